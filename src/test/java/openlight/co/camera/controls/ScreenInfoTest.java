/*
 * Checks what the photo screen lays over its preview: the histogram and its extra preview target,
 * the battery and storage readouts with their alert banner, the turned status bar badges, the
 * HUD's ISO and shutter text, and the assist hints. Each test opens the screen through the base
 * class and then drives it through preference changes, a sticky battery broadcast, orientation
 * updates, taps and drags, and tick() on the last capture session, which the tests use to produce
 * preview frames. Results computed off the main thread are waited for by polling with short sleeps
 * and CameraLauncher.idle(). onScreen() maps a view's bounds into window coordinates through each
 * parent's transform, so the HUD checks still hold when the HUD is rotated.
 */
package openlight.co.camera.controls;

import android.content.Intent;
import android.graphics.RectF;
import android.hardware.camera2.CaptureResult;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import openlight.co.camera.CameraLauncher;
import openlight.co.camera.CameraMode;
import openlight.co.camera.R;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.standin.LightCamera;
import openlight.co.camera.standin.LightCaptureSessionShadow;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.view.HistogramView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * What the photo screen shows over the preview: histogram, status bar and alert view, HUD and
 * assist hints, and how an aspect ratio change reopens the camera under them.
 */
public class ScreenInfoTest extends PhotoScreen {

    @Test
    public void histogramTurnedOnCountsPreviewFramesUntilTurnedOff() throws Exception {
        set("histogram_setting", "histogram_off");
        // Opened with the histogram off, so turning it on afterwards tests a change made while the
        // screen runs.
        open();
        // The toolbar, or another app through the preferences provider, turns it on.
        set("histogram_setting", "histogram_on");
        CameraLauncher.idle();
        HistogramView histogram = view(R.id.histogram);
        assertEquals(View.VISIBLE, histogram.getVisibility());
        // Tries up to 100 rounds while the bins still sum to zero; each round ticks a frame,
        // sleeps 10 ms for the work off the main thread, and idles the main thread.
        for (int i = 0; i < 100 && Arrays.stream((int[]) ReflectionHelpers.getField(histogram, "mBins")).sum() == 0; i++) {
            LightCaptureSessionShadow.last().tick();
            Thread.sleep(10);
            CameraLauncher.idle();
        }
        assertTrue(Arrays.stream((int[]) ReflectionHelpers.getField(histogram, "mBins")).sum() > 0);

        // Counted while the histogram is on; turning it off must remove exactly one target from
        // the repeating request.
        int targets = LightCaptureSessionShadow.last().getRepeatingRequest().getTargets().size();
        set("histogram_setting", "histogram_off");
        CameraLauncher.idle();
        assertEquals(View.GONE, histogram.getVisibility());
        assertEquals(targets - 1, LightCaptureSessionShadow.last().getRepeatingRequest().getTargets().size());
    }

    @Test
    public void batteryAndStorageShowWithBanners() throws Exception {
        open();
        // A sticky broadcast, so a receiver that registers later still gets it; level 9 on a scale
        // of 100 shows as 9% and brings up the battery alert.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 9).putExtra(BatteryManager.EXTRA_SCALE, 100));
        awaitStorage();
        assertEquals("9%", ((TextView) view(R.id.text_battery)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.rl_notification_alert).getVisibility());
        assertEquals(mController.get().getString(R.string.alert_battery_notification),
                ((TextView) view(R.id.text_info_alert)).getText().toString());
        pass(5000);
        assertEquals(View.GONE, view(R.id.rl_notification_alert).getVisibility());
    }

    @Test
    public void aspectRatioChangeReopensCameraAndKeepsStatus() throws Exception {
        open();
        // Kept so the identity check below can prove that a new session was built rather than this
        // one reused.
        Object session = LightCaptureSessionShadow.last();
        set("aspect_ratio_setting", "16:9");
        // The change is taken up as the controls come back, here on closing the toolbar.
        tap(view(R.id.toolbar_layout));
        tap(view(R.id.toolbar_close_layout));

        // The aspect ratio change built a new session, and that session already has a repeating
        // request.
        assertNotSame(session, LightCaptureSessionShadow.last());
        assertNotNull(LightCaptureSessionShadow.last().getRepeatingRequest());
        assertEquals(View.GONE, view(R.id.layout_pad).getVisibility());
        assertNotNull(view(R.id.badge_list));
        awaitStorage();
        assertEquals(View.VISIBLE, view(R.id.alert_layout).getVisibility());
    }

    @Test
    public void statusBarAddedWhileHeldInPortraitTurnsItsBadges() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1);
        open();
        // Portrait is set before the toolbar closes, so the status bar is added back while the
        // phone is held in portrait.
        OrientationsController.get().update(0);
        // Closing the toolbar adds the status bar again, its badges not yet laid out.
        tap(view(R.id.toolbar_layout));
        tap(view(R.id.toolbar_close_layout));
        pass(100);
        ViewGroup badges = view(R.id.badge_list);
        // Checked first because the loop below would pass with no badges at all.
        assertTrue(badges.getChildCount() > 0);
        for (int i = 0; i < badges.getChildCount(); i++) {
            // update(0) means portrait, so each badge must be turned 90 degrees.
            assertEquals(90f, badges.getChildAt(i).getRotation(), 0f);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hudShowsIsoAndShutterOfThePreviewClearOfTheCountBanner() throws Exception {
        // Auto-rotate is on, so the views turn as the phone does.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1);
        open();
        awaitStorage();
        assertEquals(View.VISIBLE, view(R.id.rl_notification_alert).getVisibility());
        // Rotation 0 before any orientation update.
        assertHudOnScreenClearOfBanner(0);
        // Held in portrait.
        OrientationsController.get().update(0);
        pass(100);
        assertHudOnScreenClearOfBanner(90);
        // Returned to 270 before the HUD values are read.
        OrientationsController.get().update(270);

        CaptureResult result = afterPreviewFrames();
        assertEquals(String.valueOf(result.get(CaptureResult.SENSOR_SENSITIVITY)), hudText("mIso"));
        // The shutter text is "1/" followed by the rounded reciprocal of the exposure in seconds;
        // an exposure of 4,000,000 ns gives 1e9 / 4e6 = 250, so "1/250".
        assertEquals("1/" + Math.round(1e9 / result.get(CaptureResult.SENSOR_EXPOSURE_TIME)), hudText("mShutter"));
    }

    @Test
    public void hudShowsWhatTheWheelsSetInManual() {
        set("camera_mode_setting", CameraMode.MANUAL.toString());
        // The wheels start at known indexes; the turns below move them four ISO steps and two
        // shutter steps from here, to 800 and 1/250.
        CamPrefsFactory.get().putValue("iso_index", 2);
        CamPrefsFactory.get().putValue("shutter_index", 4);
        open();
        // One ISO step is 1/10 of its wheel, 100 pixels; one shutter step is 1/8, 125 pixels.
        turn(view(R.id.top_control), 400);
        turn(view(R.id.bottom_control), 250);
        // The returned result is not used; only the frames matter, so the HUD takes a reading.
        afterPreviewFrames();
        assertEquals("800", hudText("mIso"));
        assertEquals("1/250", hudText("mShutter"));
    }

    @Test
    public void assistHintsShowWhatTheCameraSensesInAutoOnly() {
        open();
        // place() sets what the camera reports next; tick() delivers a frame with it, and
        // pass(100) lets the hints update.
        LightCamera.place(true, false, true, false);
        LightCaptureSessionShadow.last().tick();
        pass(100);
        assertEquals(View.VISIBLE, view(R.id.low_light_assist).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.hand_shake_assist).getVisibility());

        // On a tripod only the tripod hint stays.
        LightCamera.place(true, true, false, false);
        LightCaptureSessionShadow.last().tick();
        pass(100);
        assertEquals(View.VISIBLE, view(R.id.tripod_detect_assist).getVisibility());
        assertEquals(View.GONE, view(R.id.low_light_assist).getVisibility());
        assertEquals(View.GONE, view(R.id.hand_shake_assist).getVisibility());

        // Another mode hides it: AUTO sits at 0 and MANUAL at 3/4 of the mode wheel.
        tap(view(R.id.toolbar_layout));
        // MANUAL sits at 3/4 of the mode wheel and is reached at 375 px, so the wheel spans 500
        // px.
        drag(view(R.id.mode_switch_parent), 375);
        pass(100);
        assertEquals(View.GONE, view(R.id.tripod_detect_assist).getVisibility());
    }

    /** Waits for the alert view's storage count, worked out off the main thread. */
    private void awaitStorage() throws InterruptedException {
        // Idles once first, so a count that was already posted is seen without sleeping.
        CameraLauncher.idle();
        // Up to 200 rounds of 10 ms, about two seconds, until the count text is no longer empty.
        for (int i = 0; i < 200 && ((TextView) view(R.id.remaining_image_count)).getText().length() == 0; i++) {
            Thread.sleep(10);
            CameraLauncher.idle();
        }
        // parseInt throws on text that is not a number, and that fails the test as well.
        assertTrue(Integer.parseInt(((TextView) view(R.id.remaining_image_count)).getText().toString()) > 0);
    }

    /** The last result after some preview frames; the HUD takes a reading at most every half second. */
    private static CaptureResult afterPreviewFrames() {
        // Three frames 500 ms apart, so at least one of them comes after the half-second gap.
        for (int i = 0; i < 3; i++) {
            LightCaptureSessionShadow.last().tick();
            pass(500);
        }
        return CameraManager.get().getCaptureResultPerFrame();
    }

    private void assertHudOnScreenClearOfBanner(float rotation) {
        // The HUD view sits two private fields deep: the primary control's mHudLayout, then its
        // mHudView.
        ViewGroup hud = ReflectionHelpers.getField(primaryControl("mHudLayout"), "mHudView");
        assertEquals(rotation, hud.getRotation(), 0f);
        RectF window = onScreen(mController.get().getWindow().getDecorView());
        for (int i = 0; i < hud.getChildCount(); i++) {
            RectF item = onScreen(hud.getChildAt(i));
            // Each HUD child must lie wholly inside the decor view and overlap neither the count
            // text nor the info text of the banner.
            assertTrue(window.contains(item));
            assertFalse(RectF.intersects(item, onScreen(view(R.id.text_number_alert))));
            assertFalse(RectF.intersects(item, onScreen(view(R.id.text_info_alert))));
        }
    }

    /** Where the view is drawn in the window, turned as it and its parents are. */
    private static RectF onScreen(View view) {
        // Starts from the view's own bounds at the origin; at each level it applies that view's
        // transform and then its offset in the parent, climbing until the parent is not a View.
        // For example, a 100x40 view rotated 90 degrees about its centre maps to (30,-30,70,70)
        // before its left and top are added.
        RectF rect = new RectF(0, 0, view.getWidth(), view.getHeight());
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            v.getMatrix().mapRect(rect);
            rect.offset(v.getLeft(), v.getTop());
        }
        return rect;
    }

    private String hudText(String item) {
        // Reads the named TextView field of the HUD layout, such as mIso or mShutter.
        return ReflectionHelpers.<TextView>getField(primaryControl("mHudLayout"), item).getText().toString();
    }
}
