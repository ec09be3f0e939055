/*
 * Routes two app-defined broadcasts to the LocationManager singleton. An alarm broadcast makes the
 * manager check whether its location is still valid. An update broadcast delivers a new Location
 * from its "location" extra. Any other action is logged and ignored.
 */
package openlight.co.camera.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import openlight.co.camera.utils.LocationManager;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

/**
 * Global receiver that forwards location alarm and location update broadcasts to the {@link LocationManager}.
 */
public class LocationReceiver extends BroadcastReceiver {

    /** Tag constant for logging */
    private static final String TAG = Utils.safeTag(LocationReceiver.class);

    /**
     * Constants for broadcasts
     */

    public static final String ACTION_LOCATION_UPDATE = "openlight.co.intent.LOCATION_UPDATE";
    public static final String ACTION_LOCATION_ALARM = "openlight.co.intent.LOCATION_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        LogUtil.d(TAG, "onReceive " + action);

        // Constant-first equals keeps a null action from throwing; it simply matches neither
        // branch.
        if(ACTION_LOCATION_ALARM.equals(action)) {
            LocationManager.get().checkLocationIsValid();
        } else if(ACTION_LOCATION_UPDATE.equals(action)) {
            // If the "location" extra is missing, getParcelableExtra gives null and that null is
            // passed to updateLocation as is.
            Location loc = (Location)intent.getParcelableExtra("location");
            LocationManager.get().updateLocation(loc);
        }
    }
}
