package openlight.co.camera.utils;

import openlight.co.TheaterMode.TheaterModeSettings;
import openlight.co.camera.CameraMode;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;

/** Camera preference helpers. */
public class CamPrefsUtils {
    /** The f-numbers of the depth of field wheel, widest first. */
    public static final float[] DOF_F_VALUE = {1.4f, 2.0f, 2.8f, 4.0f, 5.6f, 8.0f, 11f, 16f, 22f, 32f};

    /** The stored exposure compensation index; the centre when it is out of range. */
    public static int getExpCompIndex() {
        int index = CamPrefsFactory.get().getIntValue("ex_index");
        return Util.isIndexOutOfRange(index, Constants.ExposureCompValues.maxIndex())
                ? Constants.ExposureCompValues.EXPOSURE_COMP_00.getExposureCompensationIndex() : index;
    }

    /**
     * The flash setting of the current camera mode (manual mode keeps its own); "flash_off" while
     * theater mode disables the flash light, as the toolbar and status bar show.
     */
    public static String getFlash() {
        TheaterModeSettings theaterMode = TheaterModeSettings.get();
        if (theaterMode != null && theaterMode.isFlashLightDisabled()) {
            return "flash_off";
        }
        Prefs prefs = CamPrefsFactory.get();
        boolean manual = CameraMode.getMode(prefs.getStringValue("camera_mode_setting")).isManual();
        return prefs.getStringValue(manual ? "flash_setting_manual" : "flash_setting");
    }
}
