package openlight.co.camera.controls;

import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CaptureRequest;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import openlight.co.camera.CameraLauncher;
import openlight.co.camera.R;
import openlight.co.camera.managers.autoexposure.AutoExposureManager;
import openlight.co.camera.managers.zoom.ZoomManager;
import openlight.co.camera.standin.LightCaptureSessionShadow;
import openlight.co.camera.view.focus.CrossHair;
import openlight.co.camera.view.zoom.ZoomWheel;
import openlight.co.lib.content.CamPrefsFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Touches and keys on the preview of the photo screen: focus and metering, and zoom.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CameraLauncher.SCREEN)
public class GesturesTest extends PhotoScreen {

    @Test
    public void tapFocusesThereAndMetersAsTheMeteringModeSays() {
        open();
        AutoExposureManager ae = AutoExposureManager.get();
        Object centre = ae.getROI();
        tap(screen(), 700, 400);
        CrossHair crossHair = view(R.id.cross_hair_view);
        assertTrue(ReflectionHelpers.<Boolean>getField(crossHair, "mShown"));
        assertEquals(700f, ReflectionHelpers.<Float>getField(crossHair, "mX"), 0f);
        // The camera focused there.
        assertEquals(Color.GREEN, ReflectionHelpers.<Paint>getField(crossHair, "mPaint").getColor());
        // Center-weighted metering keeps the centre.
        assertEquals(centre, ae.getROI());

        set("metering_setting", "touch-weighted");
        CameraLauncher.idle();
        tap(screen(), 700, 400);
        assertNotEquals(centre, ae.getROI());
        CaptureRequest preview = LightCaptureSessionShadow.last().getRepeatingRequest();
        assertEquals(ae.getROI(), preview.get(CaptureRequest.CONTROL_AE_REGIONS)[0]);
    }

    @Test
    public void focusKeyHeldLocksAeUntilReleased() {
        open();
        mController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
        mController.get().dispatchKeyEvent(KeyEvent.changeFlags(
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS, 1), KeyEvent.FLAG_LONG_PRESS));
        CameraLauncher.idle();
        assertTrue(AutoExposureManager.get().getAeHwLock());
        mController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FOCUS));
        CameraLauncher.idle();
        assertFalse(AutoExposureManager.get().getAeHwLock());
    }

    @Test
    public void flingZoomsToNextPrime() {
        open();
        float before = ZoomManager.get().getZoomLevel();
        swipe(screen(), 900, 800, 300, 100);

        float zoom = ZoomManager.get().getZoomLevel();
        assertTrue(zoom > before);
        CaptureRequest preview = LightCaptureSessionShadow.last().getRepeatingRequest();
        assertEquals(zoom, preview.get(new CaptureRequest.Key<>("co.light.zoom_factor", float.class)), 0f);
        ZoomWheel wheel = view(R.id.zoom_wheel);
        assertEquals(zoom, ReflectionHelpers.<Float>getField(wheel, "mZoomLevel"), 0f);
        assertEquals(wheel.getZoomValue(), CamPrefsFactory.get().getFloatValue("zoom_value"), 0f);
    }
}
