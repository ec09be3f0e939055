package openlight.co.camera.view.rotate;

import android.provider.Settings;
import android.view.OrientationEventListener;

import java.util.ArrayList;
import java.util.List;

import openlight.co.camera.CameraApp;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.listener.OrientationListener;

/**
 * Keep track of the current orientation of the application. When the update method of this class
 * is invoked and the orientation changes, this notifies its registered {@link OrientationListener}
 * to alert them that orientation is changed.
 * <p>
 * View that registered itself to this should override {@link OrientationListener#onOrientationChange(OrientationConfig)}
 * to update themselves.
 */

public class OrientationsController {

    private static final int THRESHOLD_ORIENTATION_SWITCH = 45;
    private static final int PORTRAIT_REVERSE_PERFECT_ORIENTATION_ANGLE = 180;
    private static final int PORTRAIT_PERFECT_ORIENTATION_ANGLE = 0;
    private static final int PORTRAIT_PERFECT_ORIENTATION_OTHER = 360;
    private static final int LANDSCAPE_REVERSSE_PERFECT_ORIENTATION_ANGLE = 90;
    private static final int LANDSCAPE_PERFECT_ORIENTATION_ANGLE = 270;
    private static final int SYSTEM_ORIENTATION_UNLOCKED = 1;
    /**
     * Created eagerly, so get() never returns null.
     */
    private static final OrientationsController sInstance = new OrientationsController();
    private final ArrayList<OrientationListener> mOrientationListeners;
    /**
     * Stays landscape until the first update that maps to another orientation. Listeners are not
     * told the initial value.
     */
    private OrientationConfig mOrientationConfig = OrientationConfig.LANDSCAPE;


    private OrientationsController() {
        mOrientationListeners = new ArrayList<>();
    }

    public static OrientationsController get() {
        return sInstance;
    }

    /**
     * Register a class that listen to orientation change.
     * NOTE: Only register if system orientation is unlocked (locked variable is set by user and
     * a listener that is not registered stays in landscape mode only)
     *
     * @param orientationListener {@link OrientationListener} instance
     */
    public void registerOrientationListener(OrientationListener orientationListener) {
        // Duplicates are dropped, and the caller is not told when a listener is skipped. The
        // auto-rotate setting is read only here, so turning it on later does not add listeners
        // that were skipped.
        if (!mOrientationListeners.contains(orientationListener) && isSystemOrientationUnLocked()) {
            mOrientationListeners.add(orientationListener);
        }
    }


    /**
     * Names are matched case-insensitively and every match is removed. Matches are collected first
     * because removing during the loop would throw ConcurrentModificationException.
     */
    public void unregisterOrientationListenerWithTag(String tag) {
        if (!mOrientationListeners.isEmpty()) {
            ArrayList<OrientationListener> listenerToRemove = new ArrayList<>();
            for (OrientationListener listener : mOrientationListeners) {
                if (listener.getListenerName().equalsIgnoreCase(tag)) {
                    listenerToRemove.add(listener);
                }
            }
            if (!listenerToRemove.isEmpty()) {
                mOrientationListeners.removeAll(listenerToRemove);
            }
        }
    }

    /**
     * Get the active current orientation
     */
    public OrientationConfig getConfig() {
        return mOrientationConfig;
    }

    /**
     * Update the controller orientation and update all listeners.
     *
     * @param orientation orientation value of what the controller should be.
     */
    public void update(int orientation) {
        // An unknown orientation keeps the last config and notifies no one.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        OrientationConfig newOrientation = OrientationConfig.LANDSCAPE;

        // Checks run in this order. With 45 as the threshold, 0 to 45 and 316 to 359 map to
        // portrait, 46 to 135 to reverse landscape, 136 to 225 to reverse portrait, and 226 to 315
        // to landscape. Values above 359 count as portrait. Negative values other than unknown
        // fall back to landscape.
        if (isPortrait(orientation)) {
            newOrientation = OrientationConfig.PORTRAIT;
        } else if (isLandscapeReverse(orientation)) {
            newOrientation = OrientationConfig.LANDSCAPE_REVERSE;
        } else if (isPortraitReverse(orientation)) {
            newOrientation = OrientationConfig.PORTRAIT_REVERSE;
        } else if (isLandscape(orientation)) {
            newOrientation = OrientationConfig.LANDSCAPE;
        }

        // Listeners fire only when the orientation band changes, so small movements inside a band
        // cause no callbacks.
        if (mOrientationConfig != newOrientation) {
            mOrientationConfig = newOrientation;
            callListeners(mOrientationConfig);
        }
    }

    /**
     * Notify listeners that orientation is changed
     *
     * @param orientationConfig current orientation config
     */
    private void callListeners(OrientationConfig orientationConfig) {

        // A copy is iterated, so listeners can register or unregister during the callback without
        // ConcurrentModificationException.
        List<OrientationListener> listenerList = new ArrayList<>(mOrientationListeners);
        for (OrientationListener orientationListener : listenerList) {
            orientationListener.onOrientationChange(orientationConfig);
        }
    }

    private boolean isSystemOrientationUnLocked() {
        // A missing setting reads as 0, which counts as locked. Only the value 1 means auto-rotate
        // is on.
        return Settings.System.getInt(CameraApp.get().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == SYSTEM_ORIENTATION_UNLOCKED;
    }

    /**
     * @param orientation system orientation value
     * @return true if current orientation is landscape
     */

    private boolean isLandscape(int orientation) {
        return orientation > LANDSCAPE_PERFECT_ORIENTATION_ANGLE - THRESHOLD_ORIENTATION_SWITCH &&
                orientation <= LANDSCAPE_PERFECT_ORIENTATION_ANGLE + THRESHOLD_ORIENTATION_SWITCH;
    }

    /**
     * @param orientation system orientation value
     * @return true if current orientation is landscape and reverse
     */

    private boolean isLandscapeReverse(int orientation) {
        return orientation > LANDSCAPE_REVERSSE_PERFECT_ORIENTATION_ANGLE - THRESHOLD_ORIENTATION_SWITCH &&
                orientation <= LANDSCAPE_REVERSSE_PERFECT_ORIENTATION_ANGLE + THRESHOLD_ORIENTATION_SWITCH;
    }


    /**
     * @param orientation system orientation value
     * @return true if current orientation is portrait
     */
    private boolean isPortrait(int orientation) {
        return (orientation >= PORTRAIT_PERFECT_ORIENTATION_ANGLE &&
                orientation <= PORTRAIT_PERFECT_ORIENTATION_ANGLE + THRESHOLD_ORIENTATION_SWITCH) ||
                orientation > PORTRAIT_PERFECT_ORIENTATION_OTHER - THRESHOLD_ORIENTATION_SWITCH;
    }


    /**
     * @param orientation system orientation value
     * @return true if current orientation is portrait and reverse
     */
    private boolean isPortraitReverse(int orientation) {
        return orientation > PORTRAIT_REVERSE_PERFECT_ORIENTATION_ANGLE - THRESHOLD_ORIENTATION_SWITCH &&
                orientation <= PORTRAIT_REVERSE_PERFECT_ORIENTATION_ANGLE + THRESHOLD_ORIENTATION_SWITCH;
    }

}
