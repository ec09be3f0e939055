/*
 * Launches the camera activity and sends test-intent broadcasts to it. It checks that each known
 * key changes the camera mode, the preview request, the stored preferences, the zoom or the focus
 * lock as its value says, and that unknown keys or values change none of these. It also checks
 * that the focus type in the preview follows the focus choice stored for the current mode. send()
 * broadcasts and then idles, so each change has landed before it is checked.
 */
package openlight.co.camera.testintent;

import android.content.Intent;
import android.hardware.camera2.CaptureRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import openlight.co.camera.CameraActivity;
import openlight.co.camera.CameraLauncher;
import openlight.co.camera.CameraMode;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.focus.SmartAFTriggerMgr;
import openlight.co.camera.managers.zoom.ZoomManager;
import openlight.co.camera.utils.MediaFileManager;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * CI automation: openlight.co.intent.CITEST_INTENT broadcasts to the running camera, as
 * `am broadcast -a openlight.co.intent.CITEST_INTENT --es <key> <value>` sends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CameraLauncher.SCREEN)
public class CiTestIntentsTest {
    /**
     * A vendor request key, not a platform constant, built by name to read the preview's focus
     * type.
     */
    private static final CaptureRequest.Key<Integer> FOCUS_TYPE =
            new CaptureRequest.Key<>("co.light.focus_type", int.class);
    private ActivityController<CameraActivity> mController;
    /** The preferences the test intents write. */
    private Prefs mPrefs;

    @Before
    public void start() {
        mController = CameraLauncher.startCamera();
        // The preferences object that TestIntentManager writes, read from its private field so
        // that assertions see the same instance.
        mPrefs = ReflectionHelpers.getField(TestIntentManager.get(), "mCamPref");
    }

    @After
    public void stop() {
        mController.pause().stop().destroy();
        // The tests switch the mode to Manual, so the stored mode is put back to AUTO for the next
        // launch.
        CamPrefsFactory.get().putValue("camera_mode_setting", CameraMode.AUTO.toString());
    }

    @Test
    public void eachKeyChangesTheCameraAsItSays() throws Exception {
        assertTrue(TestIntentManager.get().isTestEnabled());
        send("mode_test", "Manual");
        assertEquals(CameraMode.MANUAL, CameraManager.get().getCameraMode());
        send("iso_test", "400");
        assertEquals(400, (int) preview(CaptureRequest.SENSOR_SENSITIVITY));
        send("exposure_test", "1/125");
        // 1/125 s is 8,000,000 ns, the unit of SENSOR_EXPOSURE_TIME.
        assertEquals(8_000_000L, (long) preview(CaptureRequest.SENSOR_EXPOSURE_TIME));
        send("ev_test", "-0.5");
        // In the request's compensation steps, -0.5 EV is -3.
        assertEquals(-3, (int) preview(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        send("flash_test", "ON");
        assertEquals("flash_on", mPrefs.getStringValue("flash_setting_manual"));
        send("caf_test", "AFD");
        // The CAF choice lands in the manual-mode key because the camera is now in Manual.
        assertEquals("cam_caf_mode_afd", mPrefs.getStringValue("cam_manual_mode_caf"));
        send("burst_test", "BURST_6");
        assertEquals("burst_6", mPrefs.getStringValue("burst_mode"));
        send("timer_test", "SECONDS_5");
        assertEquals("5s", mPrefs.getStringValue("timer_setting"));
        send("metering_test", "touch-weighted");
        assertEquals("touch-weighted", mPrefs.getStringValue("metering_setting"));
        send("audio_test", "modern");
        assertEquals("modern", mPrefs.getStringValue("device_audio_setting"));
        // Focal length 70 gives zoom level 2.5 and puts the 7 mm lens into the preview request.
        send("focal_length_test", "70");
        assertEquals(2.5f, ZoomManager.get().getZoomLevel(), 0.01f);
        assertEquals(7.0f, preview(CaptureRequest.LENS_FOCAL_LENGTH), 0.01f);
        send("focus_test", "center");
        assertTrue(SmartAFTriggerMgr.get().isFocusLocked());

        // Burst and timer are off, so one capture writes at once and the loop can end on the first
        // new file.
        mPrefs.putValue("burst_mode", "burst_off");
        mPrefs.putValue("timer_setting", "timer_off");
        File folder = new File(MediaFileManager.get().getImagePath());
        int files = count(folder);
        send("capture_test", "null");
        // Waits up to 500 rounds of 10 ms for the folder's file count to grow.
        for (int i = 0; i < 500 && count(folder) <= files; i++) {
            Thread.sleep(10);
            CameraLauncher.idle();
        }
        assertTrue(count(folder) > files);
    }

    @Test
    public void unknownKeyOrValueChangesNothing() {
        String[] keys = {"metering_setting", "flash_setting", "burst_mode", "timer_setting",
                "cam_auto_mode_caf", "device_audio_setting"};
        // Takes a snapshot of the stored strings, the focus lock and three preview values; all
        // must be equal after the three sends.
        String[] before = values(keys);
        boolean focusLocked = SmartAFTriggerMgr.get().isFocusLocked();
        CaptureRequest.Builder builder = CameraManager.get().getPreviewRequestBuilder();
        Object[] request = {builder.get(CaptureRequest.SENSOR_SENSITIVITY),
                builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION),
                builder.get(CaptureRequest.LENS_FOCAL_LENGTH)};
        // zoom_test is not a key the camera acts on, and spot and corner are not valid metering or
        // focus values.
        send("zoom_test", "70");
        send("metering_test", "spot");
        send("focus_test", "corner");
        assertTrue(Arrays.equals(before, values(keys)));
        assertEquals(CameraMode.AUTO, CameraManager.get().getCameraMode());
        assertTrue(Arrays.equals(request, new Object[]{builder.get(CaptureRequest.SENSOR_SENSITIVITY),
                builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION),
                builder.get(CaptureRequest.LENS_FOCAL_LENGTH)}));
        assertEquals(focusLocked, SmartAFTriggerMgr.get().isFocusLocked());
    }

    @Test
    public void focusTypeFollowsTheStoredChoiceOfTheMode() {
        // AUTO stores AFD and MANUAL stores AFS, so the two modes must give different focus types.
        mPrefs.putValue("cam_auto_mode_caf", "cam_caf_mode_afd");
        mPrefs.putValue("cam_manual_mode_caf", "cam_caf_mode_afs");
        // co.light.focus_type: 0 single, 1 smart.
        send("focus_test", "center");
        assertEquals(1, (int) preview(FOCUS_TYPE));
        send("mode_test", "Manual");
        send("focus_test", "center");
        assertEquals(0, (int) preview(FOCUS_TYPE));
        // Sending AFD while in Manual rewrites the manual choice, so focus turns smart again.
        send("caf_test", "AFD");
        send("focus_test", "center");
        assertEquals(1, (int) preview(FOCUS_TYPE));
    }

    private static void send(String key, String value) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(TestIntentReceiver.TEST_INTENT_ACTION).putExtra(key, value));
        CameraLauncher.idle();
    }

    private static <T> T preview(CaptureRequest.Key<T> key) {
        return CameraManager.get().getPreviewRequestBuilder().get(key);
    }

    private String[] values(String[] keys) {
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = mPrefs.getStringValue(keys[i]);
        }
        return values;
    }

    /**
     * Returns zero when the folder does not exist yet, since File.list returns null in that case.
     */
    private static int count(File folder) {
        String[] names = folder.list();
        return names == null ? 0 : names.length;
    }
}
