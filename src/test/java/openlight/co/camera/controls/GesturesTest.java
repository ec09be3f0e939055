/*
 * Drives the photo screen's preview with taps, a held focus key, flings, pinches and slow scrolls,
 * and checks what each one changes in the singleton managers and in the repeating request of the
 * last capture session. Each test calls open() and then acts on screen(), the fragment's root
 * view, so the base class's preference restore and teardown apply to it. A preference is set
 * before open() when the screen must start with it, or after open() and followed by
 * CameraLauncher.idle() when the running screen must take it up. pinch() builds the two-finger
 * events, and assertZoomedIn() checks every place a new zoom level must reach.
 */
package openlight.co.camera.controls;

import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

import openlight.co.camera.CameraLauncher;
import openlight.co.camera.R;
import openlight.co.camera.listener.OnSwipeTouchListener;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.managers.autoexposure.AutoExposureManager;
import openlight.co.camera.managers.zoom.ZoomManager;
import openlight.co.camera.standin.LightCaptureSessionShadow;
import openlight.co.camera.view.focus.CrossHair;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.camera.view.zoom.ZoomWheel;
import openlight.co.lib.content.CamPrefsFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Touches and keys on the preview of the photo screen: focus and metering, and zoom.
 */
public class GesturesTest extends PhotoScreen {

    @Test
    public void tapFocusesThereAndMetersAsTheMeteringModeSays() {
        open();
        AutoExposureManager ae = AutoExposureManager.get();
        // Read before any tap, so it is the region chosen at start; each later ROI is compared
        // against it with equals.
        Object centre = ae.getROI();
        CrossHair crossHair = view(R.id.cross_hair_view);
        // The 4:3 preview leaves the screen's sides to the pillar boxes.
        tap(screen(), 100, 400);
        // The flag is private and is read by reflection; it stays false because x=100 falls
        // outside the preview.
        assertFalse(ReflectionHelpers.<Boolean>getField(crossHair, "mShown"));
        tap(screen(), 700, 400);
        assertTrue(ReflectionHelpers.<Boolean>getField(crossHair, "mShown"));
        // The cross hair sits at the tap's own x, 700 in screen() coordinates.
        assertEquals(700f, ReflectionHelpers.<Float>getField(crossHair, "mX"), 0f);
        // The camera focused there.
        assertEquals(Color.GREEN, ReflectionHelpers.<Paint>getField(crossHair, "mPaint").getColor());
        // Center-weighted metering keeps the centre.
        assertEquals(centre, ae.getROI());

        set("metering_setting", "touch-weighted");
        // Runs the work that the preference change posted, so the next tap already sees
        // touch-weighted metering.
        CameraLauncher.idle();
        tap(screen(), 700, 400);
        assertNotEquals(centre, ae.getROI());
        // The new ROI must also be the first AE region of the last session's repeating request,
        // which shows it reached the camera and not only the manager.
        CaptureRequest preview = LightCaptureSessionShadow.last().getRepeatingRequest();
        assertEquals(ae.getROI(), preview.get(CaptureRequest.CONTROL_AE_REGIONS)[0]);
    }

    @Test
    public void focusKeyHeldLocksAeUntilReleased() {
        open();
        mController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
        // A second down with repeat count 1 and FLAG_LONG_PRESS follows the plain down, as a held
        // key sends it; the lock is checked only after both.
        mController.get().dispatchKeyEvent(KeyEvent.changeFlags(
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS, 1), KeyEvent.FLAG_LONG_PRESS));
        CameraLauncher.idle();
        assertTrue(AutoExposureManager.get().getAeHwLock());
        // Releasing the key ends the hold, and after idle the hardware AE lock reads false again.
        mController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FOCUS));
        CameraLauncher.idle();
        assertFalse(AutoExposureManager.get().getAeHwLock());
    }

    @Test
    public void flingZoomsToNextPrime() {
        open();
        float before = ZoomManager.get().getZoomLevel();
        // From y=800 to y=100 in 100 ms, with events 10 ms apart and 70 px each, which is much
        // faster than the 2000 ms scroll in slowScrollUpZoomsIn.
        swipe(screen(), 900, 800, 300, 100);
        assertZoomedIn(before);
    }

    @Test
    public void pinchOutZoomsIn() {
        open();
        float before = ZoomManager.get().getZoomLevel();
        long down = SystemClock.uptimeMillis();
        // The first finger goes down alone; then pointer index 1 is added with ACTION_POINTER_DOWN
        // shifted by the index, so that event carries both fingers.
        pinch(down, MotionEvent.ACTION_DOWN, 1, 0);
        pinch(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 0);
        // Four moves widen the spread by 50 px each: the fingers go from y=300 and 500 (200 px
        // apart) to y=200 and 600 (400 px apart).
        for (int step = 1; step <= 4; step++) {
            pinch(down, MotionEvent.ACTION_MOVE, 2, 50 * step);
        }
        // Pointer 1 leaves at the final spread and the last finger ends the gesture with
        // ACTION_UP, so the detector sees it finish.
        pinch(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 200);
        pinch(down, MotionEvent.ACTION_UP, 1, 200);
        CameraLauncher.idle();
        assertZoomedIn(before);
    }

    @Test
    public void slowScrollUpZoomsIn() {
        open();
        float before = ZoomManager.get().getZoomLevel();
        // 300 px up over 2000 ms: eleven events 200 ms apart, 30 px each.
        swipe(screen(), 700, 800, 500, 2000);
        assertZoomedIn(before);
    }

    @Test
    public void scrollUpToTheTopEdgeZoomsIn() {
        set("aspect_ratio_setting", "16:9");
        // Opened with the 16:9 ratio set above, not the 4:3 preview the other tests use.
        open();
        float before = ZoomManager.get().getZoomLevel();
        // The last move travels farther than the height that the finger leaves.
        long down = SystemClock.uptimeMillis();
        // Moves are 500 ms apart: 300 to 260 is a 40 px step, then 260 to 0 is a 260 px step that
        // ends on the view's top edge.
        float[] ys = {300, 260, 0};
        for (int i = 0; i < ys.length; i++) {
            screen().dispatchTouchEvent(MotionEvent.obtain(down, down + 500 * i,
                    i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 700, ys[i], 0));
        }
        screen().dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, 700, 0, 0));
        // Advances the main looper to the up event's time and runs what the scroll posted.
        pass(2000);
        assertZoomedIn(before);
    }

    @Test
    public void longPressSlideNeedsALongPressInTheSameTouch() {
        // An AtomicInteger lets the anonymous listener count calls through an effectively final
        // local.
        AtomicInteger slides = new AtomicInteger();
        // A bare view, not the photo screen, so only OnSwipeTouchListener decides whether the
        // callback fires.
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnTouchListener(new OnSwipeTouchListener(view.getContext()) {
            @Override
            public void onLongPressAndSlide() {
                slides.incrementAndGet();
            }
        });
        // Held until the long press, then slid 300 px down.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The main looper's clock moves on with the finger still down, so delayed callbacks posted
        // by the down run.
        pass(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_MOVE, 5, 305, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 5, 305, 0));
        assertEquals(1, slides.get());
        pass(400);
        // The second touch holds only 50 ms before lifting and moves five 60 px steps, so without
        // a long press the count must stay at 1.
        drag(view, 300);
        assertEquals(1, slides.get());
    }

    @Test
    public void zoomWheelAttachedAgainTurnsWithThePhone() {
        // Auto-rotate is on, so the views turn as the phone does.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1);
        open();
        ZoomWheel wheel = view(R.id.zoom_wheel);
        ViewGroup parent = (ViewGroup) wheel.getParent();
        int index = parent.indexOfChild(wheel);
        // Removing the wheel and adding it back at the same index detaches and reattaches it while
        // keeping the layout order.
        parent.removeView(wheel);
        parent.addView(wheel, index);
        // Held in portrait.
        OrientationsController.get().update(0);
        // Read straight after update(0) with no pass(), so the reattached wheel must take the new
        // orientation at once.
        assertEquals(OrientationConfig.PORTRAIT, ReflectionHelpers.getField(wheel, "mCurrentOrientationConfig"));
        OrientationsController.get().update(270);
    }

    /** One or two fingers on the preview, 200 px plus the spread apart, above and below (700, 400). */
    private void pinch(long down, int action, int fingers, float spread) {
        // One PointerProperties and one PointerCoords per finger; ids 0 and 1 match the pointer
        // indexes used in the action masks; finger 0 is above y=400 and finger 1 below it.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 700;
            coords[i].y = 400 + (i == 0 ? -1 : 1) * (100 + spread / 2);
        }
        // The multi-pointer obtain() with SOURCE_TOUCHSCREEN; the down time stays at the gesture's
        // start while the event time is now, and the event is recycled because obtain() takes it
        // from a pool.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, properties,
                coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        screen().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The zoom level rose, and reached the preview request, the zoom wheel and the stored value. */
    private void assertZoomedIn(float before) {
        float zoom = ZoomManager.get().getZoomLevel();
        // Compared with the level read before the gesture, so any rise passes, not only a fixed
        // step.
        assertTrue(zoom > before);
        CaptureRequest preview = LightCaptureSessionShadow.last().getRepeatingRequest();
        // The vendor key co.light.zoom_factor is built from its name and type; the value must
        // match exactly.
        assertEquals(zoom, preview.get(new CaptureRequest.Key<>("co.light.zoom_factor", float.class)), 0f);
        ZoomWheel wheel = view(R.id.zoom_wheel);
        assertEquals(zoom, ReflectionHelpers.<Float>getField(wheel, "mZoomLevel"), 0f);
        // The stored preference is compared with the wheel's getZoomValue(), not with the
        // manager's level.
        assertEquals(wheel.getZoomValue(), CamPrefsFactory.get().getFloatValue("zoom_value"), 0f);
    }
}
