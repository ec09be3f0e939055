package openlight.co.lightsdk.camera2;

import android.os.Build;

/**
 * This class is used to abstract Light device checks
 */
class Util {
    static final String LIGHT_KEY_PREFIX = "co.openlight.";
    static boolean isLightDevice() {
        // Exact, case-sensitive match on the manufacturer string "Light".
        return Build.MANUFACTURER.equals("Light");
    }
}
