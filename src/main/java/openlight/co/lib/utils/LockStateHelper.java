/*
 * Reacts to screen-on, screen-off and user-present broadcasts once register has been called with a
 * context; unregister takes a context to undo it. On screen off while locked, it stores the time
 * and refreshes the locked state. On a later screen on while still locked, if more than five
 * seconds have passed, it clears the stored "locked_names" value with a broadcast. Subclasses hook
 * unlocking through onUserPresent.
 */
package openlight.co.lib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;

public class LockStateHelper extends BroadcastReceiver {
    private static final String TAG = LockStateHelper.class.getSimpleName();
    private static final int MAX_OFF_TIME = 5000; //ms
    final Prefs mPrefs = CamPrefsFactory.get();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        boolean isLocked = Utils.get().isLocked();

        LogUtil.v(TAG, "onReceive() action " + action + " locked " + isLocked);

        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                if(isLocked) {
                    long offTime = mPrefs.getLongValue("screen_off_time");
                    long currentTime = System.currentTimeMillis();
                    // For example, off at 10000 ms and on at 16000 ms gives 6000 > 5000, so the
                    // names are cleared; on at 14000 ms keeps them.
                    if(currentTime - offTime > MAX_OFF_TIME)
                        mPrefs.withBroadcast(() -> mPrefs.putValue("locked_names", ""));
                }
                break;

            case Intent.ACTION_SCREEN_OFF:
                // Stays 0 when unlocked, so the stored time resets; a later locked screen-on then
                // always clears, since the difference is the whole current time.
                long offTime = 0;
                if(isLocked) {
                    offTime = System.currentTimeMillis();
                    // refresh the locked state on screen off
                    Utils.get().updateLockedState();
                }
                mPrefs.putValue("screen_off_time", offTime);
                break;

            case Intent.ACTION_USER_PRESENT:
                onUserPresent();
                break;
        }

    }

    /**
     * The default does nothing on unlock.
     */
    protected void onUserPresent(){
        // override in subclasses
    }

    public void register(Context context){
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context){
        context.unregisterReceiver(this);
    }


}
