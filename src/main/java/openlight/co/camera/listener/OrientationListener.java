package openlight.co.camera.listener;

import openlight.co.camera.enums.OrientationConfig;

/**
 * General orientation listener
 */

public interface OrientationListener {
    /**
     * Called with the new configuration each time the orientation changes.
     */
    public void onOrientationChange(OrientationConfig orientationConfig);

    /**
     * Human readable listener name
     */
    public String getListenerName();


}
