/*
 * Plays the first-use walkthroughs on a CameraActivity started through CameraLauncher, acting as
 * the user with clicks and synthetic drags. Each step checks which walkthrough screen is shown in
 * the walkthrough container. startAsNewUser pauses the Choreographer, writes the walkthrough's
 * preference flag, cycles the activity and gives the preview a surface. pass advances the main
 * looper in 20 ms slices and then settles the camera, so timed transitions and delayed posts fire
 * in order. The controller lives in mController, so stop can close any playing walkthrough, put
 * the stored mode back to auto and tear the activity down.
 */
package openlight.co.camera.view.ftu;

import android.graphics.SurfaceTexture;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import openlight.co.camera.AutoFitTextureView;
import openlight.co.camera.CameraActivity;
import openlight.co.camera.CameraLauncher;
import openlight.co.camera.CameraMode;
import openlight.co.camera.R;
import openlight.co.camera.standin.LightCamera;
import openlight.co.camera.utils.CameraState;
import openlight.co.camera.view.setting.SettingsActivity;
import openlight.co.lib.content.CamPrefsFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first-use walkthroughs as a new user meets them on the camera screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CameraLauncher.SCREEN)
public class WalkthroughTest {
    /**
     * Every test assigns this field; stop calls pause, stop and destroy on it without a null
     * check.
     */
    private ActivityController<CameraActivity> mController;

    @After
    public void stop() {
        // FtuHelper and the preferences outlive the activity. Closing the walkthrough and
        // resetting the mode keeps a half-played or video-mode walkthrough out of the next test.
        FtuHelper.get().closeFtu();
        CamPrefsFactory.get().putValue("camera_mode_setting", CameraMode.AUTO.toString());
        mController.pause().stop().destroy();
    }

    @Test
    public void photoWalkthroughWaitsForGesturesCanBeSkippedAndDoesNotComeBack() {
        startAsNewUser("ftu_user_play_all");
        assertShown(R.id.ftu_welcome);
        click(R.id.ftu_welcome, R.id.ftu_button);
        assertShown(R.id.ftu_zoom);

        // Sliding on the zoom screen hands over to the preview, where the walkthrough waits for
        // a real zoom.
        drag(find(R.id.ftu_zoom, R.id.ftu_zoom_layout), 400, 700, 10);
        // Five seconds pass without the prime screen appearing. This shows the step advances only
        // on the preview gesture, not on a timeout.
        pass(5000);
        assertNull(find(R.id.ftu_prime, 0));
        // Ten steps move the finger on the preview from y 800 up to y 400, the zoom gesture the
        // walkthrough waits for.
        drag(previewRoot(), 400, 800, 10);
        pass(2500);
        assertShown(R.id.ftu_prime);

        // The prime step is skipped.
        find(0, R.id.ftu_skip).performClick();
        pass(300);
        assertShown(R.id.ftu_wheel);

        // The wheel step waits for a drag of a control's wheel.
        drag(find(R.id.ftu_wheel, R.id.ftu_wheel_layout), 400, 700, 10);
        pass(100);
        // The wheel gesture goes to the bottom control, rising from y 400 to y 0 in ten 40 px
        // steps.
        drag(mController.get().findViewById(R.id.bottom_control), 10, 400, 10);
        pass(300);
        assertShown(R.id.ftu_focus);
        click(R.id.ftu_focus, R.id.ftu_focus_button);
        assertShown(R.id.ftu_end);
        click(R.id.ftu_end, R.id.ftu_button);
        assertFalse(FtuHelper.get().isFtuPlaying());

        mController.pause().stop().destroy();
        // A fresh activity must neither replay the finished walkthrough nor add anything to its
        // container.
        mController = Robolectric.buildActivity(CameraActivity.class).setup();
        pass(300);
        assertFalse(FtuHelper.get().isFtuPlaying());
        assertEquals(0, container().getChildCount());
    }

    @Test
    public void videoWalkthroughRunsOnFirstVideoUse() {
        // The mode is stored before startAsNewUser, so the camera comes up in video mode, where
        // the video walkthrough runs.
        CamPrefsFactory.get().putValue("camera_mode_setting", CameraMode.VIDEO.toString());
        startAsNewUser("ftu_video_user");
        // Each of the first three screens advances with its next button. The finish screen is
        // asserted and clicked after the loop.
        for (int screen : new int[]{R.id.ftu_video, R.id.ftu_video_specs, R.id.ftu_video_limitation}) {
            assertShown(screen);
            click(screen, R.id.ftu_video_next);
        }
        assertShown(R.id.ftu_video_finish);
        click(R.id.ftu_video_finish, R.id.ftu_video_next);
        // Finishing the last screen clears the first-time video flag as well as ending playback.
        assertFalse(FtuHelper.get().isFirstTimeVideoUser());
        assertFalse(FtuHelper.get().isFtuPlaying());
    }

    @Test
    public void focusFailedTipShowsOnce() {
        startAsNewUser("ftu_user_focus_failed");
        // A tap before a plain surface, where AF finds nothing to lock on.
        LightCamera.place(false, false, false, true);
        // A drag with zero steps is a down and an up at the same point 100 ms apart, which is a
        // tap at (700, 400).
        drag(previewRoot(), 700, 400, 0);
        pass(300);
        assertShown(R.id.ftu_focus_failed);
        click(R.id.ftu_focus_failed, R.id.ftu_confirm);
        assertNull(find(R.id.ftu_focus_failed, 0));

        // The second identical tap must leave the tip hidden, since it is shown only once.
        drag(previewRoot(), 700, 400, 0);
        pass(300);
        assertNull(find(R.id.ftu_focus_failed, 0));
    }

    @Test
    public void replayFromSettingsRunsOneScreen() {
        // The settings activity is opened directly at the replay entry through the index extra.
        // Tapping its first row plays the walkthrough inside the settings activity's own
        // ftuContainer.
        mController = CameraLauncher.startCamera();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(mController.get(), SettingsActivity.class)
                        .putExtra(SettingsActivity.EXTRA_SETTINGS_INDEX_KEY, "ftu_replay_setting"))
                .setup().get();
        RecyclerView list = settings.findViewById(R.id.setting_list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.setting_item_container)
                .performClick();
        pass(300);
        ViewGroup container = settings.findViewById(R.id.ftuContainer);
        assertTrue(container.findViewById(R.id.ftu_welcome).isShown());
        container.findViewById(R.id.ftu_welcome).findViewById(R.id.ftu_button).performClick();
        pass(300);
        assertFalse(FtuHelper.get().isFtuPlaying());
        assertEquals(0, container.getChildCount());
        // Finishing the welcome screen empties the container and ends playback, but leaves the
        // settings activity open.
        assertFalse(settings.isFinishing());
    }

    /** Starts the camera as someone who has not yet seen the given walkthrough. */
    private void startAsNewUser(String ftuKey) {
        // The hint animations loop while a walkthrough plays: frames come only as time passes.
        ShadowChoreographer.setPaused(true);
        mController = CameraLauncher.startCamera();
        // Every key except "ftu_user_focus_failed" is stored as true, and that key is stored as
        // false. The pause and resume that follow put the activity through its resume path with
        // the flag already written.
        FtuHelper.get().mCameraPref.putValue(ftuKey, !ftuKey.equals("ftu_user_focus_failed"));
        mController.pause().resume();
        AutoFitTextureView view = CameraState.get().getAutoFitTextureView();
        // The test attaches a surface texture and calls the listener by hand, with the view's
        // current size, as the platform would once the texture is ready. This lets the camera
        // start its preview.
        view.setSurfaceTexture(new SurfaceTexture(0));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(),
                view.getWidth(), view.getHeight());
        pass(300);
    }

    /**
     * The walkthrough container can carry either of two ids. ftuContainer is tried first, then
     * ftu_image_container.
     */
    private ViewGroup container() {
        View video = mController.get().findViewById(R.id.ftuContainer);
        return (ViewGroup) (video != null ? video : mController.get().findViewById(R.id.ftu_image_container));
    }

    /**
     * Screen 0 means the container itself, and id 0 means the screen view itself. A missing screen
     * yields null instead of throwing, which the assertNull checks rely on.
     */
    private View find(int screen, int id) {
        View parent = screen == 0 ? container() : container().findViewById(screen);
        return parent == null || id == 0 ? parent : parent.findViewById(id);
    }

    private View previewRoot() {
        return mController.get().getFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    private void assertShown(int screen) {
        View view = find(screen, 0);
        assertTrue(view != null && view.isShown());
    }

    private void click(int screen, int button) {
        find(screen, button).performClick();
        pass(300);
    }

    /** Lets the given time pass on the main thread, then settles the camera. */
    private static void pass(long ms) {
        // Time advances in 20 ms slices rather than in one jump, so each chained post and
        // animation frame runs at its own time. Any remainder rounds up to a whole slice; for
        // example, 2500 ms runs 125 slices and 300 ms runs 15.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        CameraLauncher.idle();
    }

    /** A slow upward drag of one finger from fromY, 40 px every 100 ms. */
    private static void drag(View view, float x, float fromY, int steps) {
        // All events share the down time as their gesture start. With fromY 700 and 10 steps,
        // moves land at y 660, 620 … 300, every 100 ms. The up follows at 1100 ms at y 300. With 0
        // steps, the up comes at fromY after 100 ms.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        float y = fromY;
        for (int i = 1; i <= steps; i++) {
            y = fromY - 40 * i;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * steps + 100, MotionEvent.ACTION_UP, x, y, 0));
    }
}
