package openlight.co.camera.listener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Properties;

import openlight.co.camera.standin.LightCamera;
import openlight.co.lib.utils.FeatureManager;

/**
 * The motion detector with its feature turned off in the device's features file, which the
 * detector reads once, when it first loads: a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SignificantMotionDetectorTest {

    @Test
    public void withMotionDetectionOffARegisteredListenerUnregisters() {
        LightCamera.install(RuntimeEnvironment.getApplication());
        ReflectionHelpers.<Properties>getField(FeatureManager.get(), "mFeatures").setProperty("motion.detect", "false");
        SignificantMotionListener listener = () -> { };
        SignificantMotionDetector.get().registerListener(listener);
        SignificantMotionDetector.get().unregisterListener(listener);
    }
}
