package openlight.co.camera.utils;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import openlight.co.camera.listener.LocationReceiver;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

/**
 * The device location for tagging images. Updates come through LocationReceiver; an alarm drops
 * a fix that has grown older than MAX_AGE_MS.
 */
public class LocationManager {
    private static final String TAG = LocationManager.class.getSimpleName();
    private static final LocationManager sInstance = new LocationManager();
    private static final long MAX_AGE_MS = 5 * 60 * 1000L;
    private static final long MIN_UPDATE_INTERVAL_MS = 10 * 1000L;
    private Location mLocation;
    private long mLocationTimeMs;
    private boolean mUpdatesRequested;

    public static LocationManager get() {
        return sInstance;
    }

    /**
     * Starts location updates once, if the app may read the location, with the device's last fix
     * as the first.
     */
    public synchronized void requestLocationUpdate() {
        Context context = Utils.getApp();
        if (mUpdatesRequested || !Utils.get().hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        android.location.LocationManager manager = context.getSystemService(android.location.LocationManager.class);
        String provider = manager.getBestProvider(new Criteria(), true);
        if (provider != null) {
            try {
                manager.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL_MS, 0,
                        broadcast(context, LocationReceiver.ACTION_LOCATION_UPDATE));
                mUpdatesRequested = true;
                // Until the first update comes, the device's last fix serves, unless expired.
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && SystemClock.elapsedRealtimeNanos()
                        - last.getElapsedRealtimeNanos() < TimeUnit.MILLISECONDS.toNanos(MAX_AGE_MS)) {
                    updateLocation(last);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                LogUtil.w(TAG, "Can't request location updates", e);
            }
        }
    }

    /** The last fix, or null if there is none or it has expired. */
    public synchronized Location getLocation() {
        return mLocation;
    }

    /** Keeps the fix and arms the alarm that expires it. */
    public synchronized void updateLocation(Location location) {
        if (location == null) {
            return;
        }
        mLocation = location;
        mLocationTimeMs = SystemClock.elapsedRealtime();
        Context context = Utils.getApp();
        context.getSystemService(AlarmManager.class).set(AlarmManager.ELAPSED_REALTIME,
                mLocationTimeMs + MAX_AGE_MS, broadcast(context, LocationReceiver.ACTION_LOCATION_ALARM));
    }

    /** Drops the fix when it is older than MAX_AGE_MS. */
    public synchronized void checkLocationIsValid() {
        if (mLocation != null && SystemClock.elapsedRealtime() - mLocationTimeMs >= MAX_AGE_MS) {
            LogUtil.d(TAG, "Location expired");
            mLocation = null;
        }
    }

    /**
     * Height of the geoid above the ellipsoid in metres, from the last fix when it gives its
     * altitude above mean sea level; 0 otherwise.
     */
    public synchronized float correctionForLatLng(double latitude, double longitude) {
        Location location = mLocation;
        if (location != null && location.hasAltitude() && location.hasMslAltitude()) {
            return (float) (location.getAltitude() - location.getMslAltitudeMeters());
        }
        return 0f;
    }

    private static PendingIntent broadcast(Context context, String action) {
        Intent intent = new Intent(action).setClass(context, LocationReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
