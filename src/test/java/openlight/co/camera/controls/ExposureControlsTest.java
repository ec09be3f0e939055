/*
 * Drives the photo screen's mode wheel and value wheels with touch gestures. The results are
 * checked in the stored preferences, in the mode request manager of CaptureRequestManager, and in
 * the preview request last set repeating on the capture session. The EV test takes real photos and
 * reads the bias from their EXIF. Mode labels are found either from the wheel's own ModeBoundary
 * array or by catching the drawText calls made while drawing with native graphics.
 */
package openlight.co.camera.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.media.ExifInterface;
import android.util.Range;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import openlight.co.camera.CameraInfo;
import openlight.co.camera.CameraMode;
import openlight.co.camera.R;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.capturerequest.CaptureRequestManager;
import openlight.co.camera.managers.mode.ManualModeReqMgr;
import openlight.co.camera.standin.LightCaptureSessionShadow;
import openlight.co.camera.utils.Constants;
import openlight.co.camera.utils.MediaFileManager;
import openlight.co.camera.view.dragger.ModeBoundary;
import openlight.co.camera.view.wheel.FerrisWheel;
import openlight.co.camera.view.wheel.ModeWheel;
import openlight.co.lib.content.CamPrefsFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The mode wheel and the value wheels of the photo screen, down to the preview request.
 */
public class ExposureControlsTest extends PhotoScreen {

    @Test
    public void modeWheelDragSwitchesToManual() {
        open();
        tap(view(R.id.toolbar_layout));
        // AUTO sits at 0 and MANUAL at 3/4 of the wheel; a pixel moves the wheel by 0.002.
        drag(view(R.id.mode_switch_parent), 375);

        // The switch shows in three places: the camera manager's mode, the stored preference as
        // MANUAL's toString, and the request manager's type.
        assertEquals(CameraMode.MANUAL, CameraManager.get().getCameraMode());
        assertEquals(CameraMode.MANUAL.toString(), CamPrefsFactory.get().getStringValue("camera_mode_setting"));
        assertTrue(CaptureRequestManager.get().getModeReqMgr() instanceof ManualModeReqMgr);
        // The preview request is the repeating one on the most recent capture session.
        CaptureRequest preview = LightCaptureSessionShadow.last().getRepeatingRequest();
        // Manual mode pins the stored shutter speed.
        assertEquals(Constants.exposureTimes[CamPrefsFactory.get().getIntValue("shutter_index")],
                (long) preview.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
    }

    @Test
    public void shutterWheelDragStoresAndSendsShutterSpeed() {
        // Shutter mode starts at index 2, so the drag's effect can be told from the stored value.
        CamPrefsFactory.get().putValue("camera_mode_setting", CameraMode.SHUTTER.toString());
        CamPrefsFactory.get().putValue("shutter_index", 2);
        open();
        View bottom = view(R.id.bottom_control);
        // One shutter step is 1/8 of the wheel, 125 pixels.
        long down = hold(bottom, 250);
        // While the finger is still down, the shutter's FerrisWheel is the layout's first child,
        // so the gesture is split into hold and lift.
        ViewGroup wheels = view(R.id.ferris_wheel_layout);
        assertTrue(wheels.getChildAt(0) instanceof FerrisWheel);
        lift(bottom, down, 250);

        // 250 pixels at 125 per step are two steps, so the index goes from 2 to 4.
        assertEquals(4, CamPrefsFactory.get().getIntValue("shutter_index"));
        CaptureRequest preview = LightCaptureSessionShadow.last().getRepeatingRequest();
        // The preview pins the exposure time from the table at the new index.
        assertEquals(Constants.exposureTimes[4], (long) preview.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
    }

    @Test
    public void evWheelStepsGivePhotosOfThatBiasWithinTheDeviceRange() throws Exception {
        open();
        View bottom = view(R.id.bottom_control);
        // One EV step, half an EV, is 1/8 of the wheel, 125 pixels.
        turn(bottom, 250);
        // 250 pixels are two half-EV steps from zero, which gives +1.0.
        assertEquals(1.0, exposureBiasOfNextPhoto(), 1e-6);
        turn(bottom, -375);
        // -375 pixels are three steps down: 1.0 - 1.5 gives -0.5.
        assertEquals(-0.5, exposureBiasOfNextPhoto(), 1e-6);

        Range<Integer> range = CameraInfo.get().getCameraCharacteristics()
                .get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // 2000 pixels are 16 steps each way, past both ends, and the compensation sent must still
        // stay inside the device's range.
        for (int end : new int[]{2000, -2000}) {
            turn(bottom, end);
            assertTrue(range.contains(LightCaptureSessionShadow.last().getRepeatingRequest()
                    .get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void modeWheelTapOnLabelSwitchesModeTurnedAnyWayAndOnItsEdgeDoesNothing() {
        open();
        tap(view(R.id.toolbar_layout));
        ViewGroup wheel = view(R.id.mode_switch_parent);
        // The wheel keeps where it drew each label, as the screen draws it.
        Bitmap picture = Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the wheel once makes it record where each label sits; the bitmap is only a
        // drawing target.
        wheel.draw(new Canvas(picture));
        // A tap at (5, 5), on the wheel's edge, leaves the mode at Auto.
        tap(wheel, 5, 5);
        assertEquals(CameraMode.AUTO, CameraManager.get().getCameraMode());

        // The boundaries are indexed like the wheel itself, so indexForMode picks ISO's entry.
        ModeBoundary[] labels = ReflectionHelpers.getField(wheel.getChildAt(0), "mModeBoundaries");
        RectF iso = labels[CameraMode.indexForMode(CameraMode.ISO)].getBoundedRectangle();
        // A neighbour's label is as high as readable text.
        assertTrue(iso.height() >= 6);
        tap(wheel, iso.centerX(), iso.centerY());
        assertEquals(CameraMode.ISO, CameraManager.get().getCameraMode());

        // A tap on the middle of a label's letters, also held upside down in portrait.
        RectF shutter = drawnLabels(wheel).get(CameraMode.SHUTTER);
        pass(400);
        tap(wheel, shutter.centerX(), shutter.centerY());
        assertEquals(CameraMode.SHUTTER, CameraManager.get().getCameraMode());
        ((ModeWheel) wheel.getChildAt(0)).onOrientationChange(OrientationConfig.PORTRAIT_REVERSE);
        // The labels are measured again after the turn to PORTRAIT_REVERSE, since their drawn
        // places change with it.
        iso = drawnLabels(wheel).get(CameraMode.ISO);
        pass(400);
        tap(wheel, iso.centerX(), iso.centerY());
        assertEquals(CameraMode.ISO, CameraManager.get().getCameraMode());
    }

    /** Where the wheel drew the letters of each label, as the screen draws it. */
    private static Map<CameraMode, RectF> drawnLabels(ViewGroup wheel) {
        Map<CameraMode, RectF> labels = new HashMap<>();
        Bitmap picture = Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888);
        wheel.draw(new Canvas(picture) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // getTextBounds gives the letters' box relative to the text origin. Offsetting it
                // to (x, y) and mapping it through the canvas's current matrix gives where the
                // letters land on the wheel, rotation included.
                Rect letters = new Rect();
                paint.getTextBounds(text, 0, text.length(), letters);
                RectF box = new RectF(letters);
                box.offset(x, y);
                getMatrix().mapRect(box);
                // Labels are drawn in either their long or short form, and getModeByLabel maps
                // both back to the mode.
                labels.put(CameraMode.getModeByLabel(text), box);
                super.drawText(text, x, y, paint);
            }
        });
        return labels;
    }

    /** A photo taken now, and the exposure bias in its EXIF. */
    private double exposureBiasOfNextPhoto() throws Exception {
        List<String> before = photos();
        tap(view(R.id.shutter_button));
        awaitSaved();
        List<String> taken = photos();
        // The photos present after the shot, minus those present before, leave the one just taken.
        taken.removeAll(before);
        File photo = new File(MediaFileManager.get().getImagePath(), taken.get(0));
        // A missing tag gives NaN, which fails the caller's assertEquals instead of passing as
        // zero.
        return new ExifInterface(photo.getPath()).getAttributeDouble("ExposureBiasValue", Double.NaN);
    }
}
