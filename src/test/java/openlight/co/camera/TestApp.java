package openlight.co.camera;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import openlight.co.TheaterMode.TheaterModeSettings;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.utils.Utils;

/**
 * Robolectric keeps the app's statics from one test to the next: this starts the app's shared
 * helpers afresh on the current test's application. The theater-mode listeners of the app's
 * singletons stay, as those singletons do.
 */
public final class TestApp {

    private TestApp() {
    }

    public static CameraApp restart() throws ReflectiveOperationException {
        CameraApp app = (CameraApp) RuntimeEnvironment.getApplication();
        Constructor<Utils> utils = Utils.class.getDeclaredConstructor(Context.class);
        utils.setAccessible(true);
        set(Utils.class, "sInstance", utils.newInstance(app));
        set(TheaterModeSettings.class, "sInstance", null);
        for (Field field : TheaterModeSettings.class.getDeclaredFields()) {
            if (field.getName().endsWith("Enabled")) {
                set(TheaterModeSettings.class, field.getName(), !field.getName().equals("sTheaterModeEnabled"));
            }
        }
        CamPrefsFactory.set(null);
        app.onCreate();
        return app;
    }

    private static void set(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
