package openlight.co.camera;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import openlight.co.TheaterMode.TheaterModeSettings;
import openlight.co.camera.utils.CameraPreferences;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.Utils;
import openlight.co.lightsdk.camera2.Light;

/** The application: sets up the shared helpers, the camera preferences and the Light sdk. */
public class CameraApp extends Application {
    private static final String PREFS_NAME = "camera_preferences";
    private static CameraApp sInstance;

    public static CameraApp get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Utils.init(this);
        initCamPrefs(this);
        TheaterModeSettings.init();
        Light.init(this);
    }

    /** The shared camera preferences, created on the first call. */
    public static synchronized Prefs initCamPrefs(Context context) {
        if (CamPrefsFactory.get() == null) {
            CamPrefsFactory.set(new CameraPreferences(
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)));
        }
        return CamPrefsFactory.get();
    }

    /** True on a Light device. */
    public static boolean isLight() {
        return "Light".equals(Build.MANUFACTURER);
    }
}
