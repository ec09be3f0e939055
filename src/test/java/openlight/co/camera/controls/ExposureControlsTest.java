package openlight.co.camera.controls;

import android.hardware.camera2.CaptureRequest;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import openlight.co.camera.CameraLauncher;
import openlight.co.camera.CameraMode;
import openlight.co.camera.R;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.capturerequest.CaptureRequestManager;
import openlight.co.camera.managers.mode.ManualModeReqMgr;
import openlight.co.camera.standin.LightCaptureSessionShadow;
import openlight.co.camera.utils.Constants;
import openlight.co.camera.view.wheel.FerrisWheel;
import openlight.co.lib.content.CamPrefsFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The mode wheel and the value wheels of the photo screen, down to the preview request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CameraLauncher.SCREEN)
public class ExposureControlsTest extends PhotoScreen {

    @Test
    public void modeWheelDragSwitchesToManual() {
        open();
        tap(view(R.id.toolbar_layout));
        // AUTO sits at 0 and MANUAL at 3/4 of the wheel; a pixel moves the wheel by 0.002.
        drag(view(R.id.mode_switch_parent), 375);

        assertEquals(CameraMode.MANUAL, CameraManager.get().getCameraMode());
        assertEquals(CameraMode.MANUAL.toString(), CamPrefsFactory.get().getStringValue("camera_mode_setting"));
        assertTrue(CaptureRequestManager.get().getModeReqMgr() instanceof ManualModeReqMgr);
        CaptureRequest preview = LightCaptureSessionShadow.last().getRepeatingRequest();
        // Manual mode pins the stored shutter speed.
        assertEquals(Constants.exposureTimes[CamPrefsFactory.get().getIntValue("shutter_index")],
                (long) preview.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
    }

    @Test
    public void shutterWheelDragStoresAndSendsShutterSpeed() {
        CamPrefsFactory.get().putValue("camera_mode_setting", CameraMode.SHUTTER.toString());
        CamPrefsFactory.get().putValue("shutter_index", 2);
        open();
        View bottom = view(R.id.bottom_control);
        // One shutter step is 1/8 of the wheel, 125 pixels.
        long down = hold(bottom, 250);
        ViewGroup wheels = view(R.id.ferris_wheel_layout);
        assertTrue(wheels.getChildAt(0) instanceof FerrisWheel);
        lift(bottom, down, 250);

        assertEquals(4, CamPrefsFactory.get().getIntValue("shutter_index"));
        CaptureRequest preview = LightCaptureSessionShadow.last().getRepeatingRequest();
        assertEquals(Constants.exposureTimes[4], (long) preview.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
    }
}
