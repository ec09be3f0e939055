package openlight.co.camera.view.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reports the battery level, in percent, and the plugged interface on each battery change. The
 * change broadcast is sticky, so the first report comes as soon as the monitor is registered.
 */
public abstract class BatteryStatusMonitor {

    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level < 0 || scale <= 0) {
                return;
            }
            onBatteryUpdate(level * 100 / scale,
                    intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
        }
    };

    /**
     * Called with the battery level in percent and the EXTRA_PLUGGED value.
     */
    public abstract void onBatteryUpdate(int percentage, int pluggedInterface);

    public void register(Context context) {
        if (!mRegistered) {
            context.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            mRegistered = true;
        }
    }

    /**
     * Safe to call when not registered.
     */
    public void unregister(Context context) {
        if (mRegistered) {
            context.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }
}
