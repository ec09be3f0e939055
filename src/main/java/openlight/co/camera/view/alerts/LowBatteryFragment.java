/*
 * Shows the low-battery warning and finishes the host activity once the battery level recovers. It
 * listens for battery updates only between resume and pause.
 */
package openlight.co.camera.view.alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import openlight.co.camera.R;
import openlight.co.camera.metrics.Metrics;
import openlight.co.camera.view.notification.BatteryStatusMonitor;
import openlight.co.lib.view.LightFragment;

/**
 * Low Battery Alert Fragment to display the low battery warning
 */

public class LowBatteryFragment extends LightFragment {

    public static final String TAG = LowBatteryFragment.class.getSimpleName();

    private final BatteryStatusMonitor mBatteryStatusMonitor = new BatteryStatusMonitor() {
        @Override
        public void onBatteryUpdate(int percentage, int pluggedInterface) {
            // A level of 12 percent or more ends the alert: a reading of 11 keeps it shown, while
            // 12 finishes the activity. The plug interface is not checked.
            if (percentage >= 12) {
                getActivity().finish();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(R.layout.fragment_low_battery, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the monitor is held only while the
        // fragment is resumed. Each resume also records one warning event.
        mBatteryStatusMonitor.register(getActivity());

        Metrics.get().add("event_low_battery_warning");
    }

    @Override
    public void onPause() {
        super.onPause();
        mBatteryStatusMonitor.unregister(getActivity());
    }
}
