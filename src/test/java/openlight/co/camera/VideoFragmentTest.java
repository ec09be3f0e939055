/*
 * Each test stores a camera mode, marks the video walkthrough done and starts CameraActivity
 * through CameraLauncher. It then drives the activity with touch events on its views and checks
 * VideoManager's recording state, the view tree, and the files under MediaFileManager's image
 * path. start lists that directory right after launch, so newVideos counts only videos made by the
 * test itself. touch and showPreview idle the main looper after acting, so each assertion sees the
 * screen's reaction. stop tears down the shared controller after each test, unless the test has
 * already done so and cleared it.
 */
package openlight.co.camera;

import android.app.Fragment;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import openlight.co.camera.managers.video.VideoManager;
import openlight.co.camera.utils.CameraState;
import openlight.co.camera.utils.MediaFileManager;
import openlight.co.camera.utils.VideoBuilder;
import openlight.co.camera.view.alerts.OverlayWarningView;
import openlight.co.camera.view.ftu.FtuHelper;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.media.MediaRecorderShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video screen as the launcher starts it: reached from the photo screen's mode wheel and
 * back, recording from the record control to file, each setup of a recorder to a file of its own,
 * in segments past the length cap, the mute icon, a pause while recording, and a recorder error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CameraLauncher.SCREEN)
public class VideoFragmentTest {
    /**
     * Null before start and after a test destroys the activity itself, which is why stop() checks
     * it.
     */
    private ActivityController<CameraActivity> mController;
    /**
     * Names only, not paths; newVideos compares them with File.getName().
     */
    private List<String> mVideosBefore;

    @Before
    public void loadThumbnailsInPlace() {
        // A thumbnail still loading once a test has ended would land on its destroyed activity.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        if (mController != null) {
            // A test that destroys the activity itself sets mController to null, so this teardown
            // is skipped for it.
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void modeWheelSwitchesToVideoAndBackEachScreenWithItsWalkthroughAndLensAlert() {
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setName("Light Proximity sensors");
        // The sensor is added before the camera starts, so it is already in the SensorManager when
        // the screen looks for sensors.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(proximity);
        start(CameraMode.AUTO);
        // The first use of video.
        ReflectionHelpers.<Prefs>getField(FtuHelper.get(), "mCameraPref").putValue("ftu_video_user", true);
        // With no movement this touch is a plain tap; it puts up the mode wheel that the next
        // touch drags.
        touch(mController.get().findViewById(R.id.toolbar_layout), 0);
        // Down the wheel from Auto to Video, the last mode.
        touch(mController.get().findViewById(R.id.mode_switch_parent), 500);
        // At 0.002 of the wheel per pixel, 500 pixels move the wheel through 1.0, its whole
        // length.
        assertTrue(screen() instanceof VideoFragment);

        // The walkthrough only appears once the preview has a surface.
        showPreview();
        // The four walkthrough pages must come in this order. Each must be on screen before its
        // next button is clicked, and 300 ms lets the page change run. After the last page, the
        // first-use flag is cleared.
        for (int step : new int[]{R.id.ftu_video, R.id.ftu_video_specs, R.id.ftu_video_limitation,
                R.id.ftu_video_finish}) {
            View shown = mController.get().findViewById(step);
            assertTrue(shown.isShown());
            shown.findViewById(R.id.ftu_video_next).performClick();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        assertFalse(FtuHelper.get().isFirstTimeVideoUser());
        assertLensTwoShownCovered(proximity);

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(mController.get().findViewById(R.id.toolbar_layout), 0);
        ViewGroup wheelLayout = mController.get().findViewById(R.id.drag_wheel_layout);
        // The drag starts on the wheel's first child, and -500 pixels take the wheel back through
        // 1.0 to Auto.
        touch(wheelLayout.getChildAt(0), -500);
        assertTrue(screen() instanceof ImagePreviewFragment);
        // The photo screen is a new fragment with a texture view of its own, so it needs its
        // surface handed to it again.
        showPreview();
        assertLensTwoShownCovered(proximity);
    }

    @Test
    public void recordControlRecordsToNextFile() throws InterruptedException {
        startVideo();
        tapRecord();
        assertTrue(VideoManager.get().isRecording());
        // The timer reads the wall clock, which Robolectric leaves running.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView timer = mController.get().findViewById(R.id.timer_view);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // One second of wall clock and then a second of main-looper time pass, so the timer reads
        // exactly one second.
        assertEquals("00:00:01", timer.getText().toString());
        // The window keeps the screen on while recording.
        assertTrue((mController.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        tapRecord();
        assertFalse(VideoManager.get().isRecording());
        assertEquals(View.GONE, timer.getVisibility());
        List<File> videos = newVideos();
        assertEquals(1, videos.size());
        // The saved file is named L16_, five digits and .mp4, and it has content.
        assertTrue(videos.get(0).getName().matches("L16_\\d{5}\\.mp4"));
        assertTrue(videos.get(0).length() > 0);
        // Once the video is saved, nothing is left at the temporary recording path.
        assertFalse(new File(MediaFileManager.get().getVideoTempFilePath()).exists());
    }

    @Test
    public void recorderSetUpAgainNamesANewFile() throws Exception {
        startVideo();
        // The builder is made directly, with the camera device taken from VideoManager by
        // reflection, so setUpMediaRecorder can be called twice without the record control.
        VideoBuilder builder = new VideoBuilder.VBuilders(RuntimeEnvironment.getApplication())
                .setDevice(ReflectionHelpers.callInstanceMethod(VideoManager.get(), "getCameraDevice"))
                .setCameraCharacterictic(CameraInfo.get().getCameraCharacteristics())
                .buildIfComplete();
        builder.setUpMediaRecorder();
        // The output path is read from the recorder's shadow after each setup.
        String first = shadowOf(builder.getMediaRecorder()).getOutputPath();
        // The file name counts whole seconds.
        Thread.sleep(1000);
        builder.setUpMediaRecorder();
        assertNotEquals(first, shadowOf(builder.getMediaRecorder()).getOutputPath());
        // The test releases the recorder, since no screen control owns this builder's recorder.
        builder.getMediaRecorder().release();
    }

    @Test
    public void lengthCapSplitsIntoNumberedSegments() {
        startVideo();
        tapRecord();
        // Twenty-five minutes of main-looper time pass the length cap: one segment is already
        // saved and recording goes on into the next.
        ShadowLooper.idleMainLooper(25, TimeUnit.MINUTES);
        CameraLauncher.idle();
        assertEquals(1, newVideos().size());
        assertTrue(VideoManager.get().isRecording());

        tapRecord();
        List<File> videos = newVideos();
        assertEquals(2, videos.size());
        String first = videos.get(0).getName();
        // The second segment takes the first one's name with _002 before the extension, for
        // example L16_00012.mp4 and L16_00012_002.mp4.
        assertEquals(first.replace(".mp4", "_002.mp4"), videos.get(1).getName());
        assertTrue(videos.get(1).length() > 0);
    }

    @Test
    public void muteIconShowsWithAudioAndMutesMic() {
        startVideo();
        View mute = mController.get().findViewById(R.id.mute_mic_view);
        // With the default preferences the mute icon shows; a tap on it mutes the microphone
        // through AudioManager.
        assertEquals(View.VISIBLE, mute.getVisibility());
        touch(mute, 0);
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        assertTrue(audio.isMicrophoneMute());

        CamPrefsFactory.get().putValue("device_microphone_setting", "on");
        // The stored preference is read again when the activity pauses and resumes, and with it
        // set to "on" the icon is gone.
        mController.pause().resume();
        CameraLauncher.idle();
        assertEquals(View.GONE, mute.getVisibility());
    }

    @Test
    public void pauseWhileRecordingSavesBeforeTeardown() {
        startVideo();
        tapRecord();
        mController.pause();
        // Pausing alone stops the recording, saves a non-empty file and closes the camera; stop
        // and destroy come after.
        assertEquals(1, newVideos().size());
        assertTrue(newVideos().get(0).length() > 0);
        assertFalse(CameraState.get().isCameraOpen());
        mController.stop().destroy();
        // Keeps stop() from running pause, stop and destroy on the destroyed activity a second
        // time.
        mController = null;
    }

    @Test
    public void recorderErrorShowsInOverlay() {
        startVideo();
        tapRecord();
        // An error is delivered to the recorder's listener just as the platform recorder would
        // deliver it, while recording.
        MediaRecorderShadow.reportError(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        CameraLauncher.idle();
        View overlay = mController.get().findViewById(R.id.overlay_warning_view);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        TextView message = overlay.findViewById(R.id.warning_message);
        assertEquals(mController.get().getString(R.string.video_record_stop_error), message.getText().toString());
        assertFalse(VideoManager.get().isRecording());

        // A tap fades it out; shown again before the fade ends, it stays.
        overlay.performClick();
        ((OverlayWarningView) overlay).setVisibility(true);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // 600 ms would have ended the fade, and the overlay is still visible because it was shown
        // again first.
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    private void startVideo() {
        start(CameraMode.VIDEO);
    }

    private void start(CameraMode mode) {
        // Stored as the mode's toString, which CameraMode.getMode reads back.
        CamPrefsFactory.get().putValue("camera_mode_setting", mode.toString());
        // The user has taken the video walkthrough; FtuHelper keeps the preferences of the app
        // that first made it, so they are set there.
        ReflectionHelpers.<Prefs>getField(FtuHelper.get(), "mCameraPref").putValue("ftu_video_user", false);
        mController = CameraLauncher.startCamera();
        // Listed after the launch, so files written while the camera started are not counted as
        // new videos.
        mVideosBefore = Arrays.asList(new File(MediaFileManager.get().getImagePath()).list());
    }

    private void tapRecord() {
        // Lets a second of main-thread time pass before each tap on the record control.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(mController.get().findViewById(R.id.video_record_control), 0);
    }

    /** A finger put down on the view, moved down by dy (up if negative) and lifted. */
    private static void touch(View view, float dy) {
        long down = SystemClock.uptimeMillis();
        // All three events share one down time. The move comes 20 ms and the lift 40 ms after it,
        // at x 10, with y going from 10 to 10 + dy.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 10, 10 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
        CameraLauncher.idle();
    }

    /** The new screen's preview gets its surface, as the compositor hands it. */
    private static void showPreview() {
        AutoFitTextureView view = CameraState.get().getAutoFitTextureView();
        // A texture with name 0 is handed over, and the listener is called by hand, as no
        // compositor runs.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        CameraLauncher.idle();
    }

    /** Lens 2 covered, in one reading of the five proximity sensors: the screen shows it. */
    private void assertLensTwoShownCovered(Sensor proximity) {
        // Sends five readings, one per lens, with values[1] holding the lens number 1 to 5.
        // values[0] is 150 for lens 2 and 0 for the others, and each reading's timestamp is its
        // lens number.
        for (int lens = 1; lens <= 5; lens++) {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                    .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                            .setValues(new float[]{lens == 2 ? 150 : 0, lens}).setTimestamp(lens).build(), proximity);
        }
        CameraLauncher.idle();
        // The block is looked up in whichever screen is current, so this holds for both the video
        // and the photo screen.
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.proximity_block_2).getVisibility());
    }

    private Fragment screen() {
        // The current screen is the fragment placed in the activity's content view.
        return mController.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The videos saved since the camera started, in name order. */
    private List<File> newVideos() {
        List<File> videos = new ArrayList<>();
        for (File file : new File(MediaFileManager.get().getImagePath()).listFiles()) {
            if (file.getName().endsWith(".mp4") && !mVideosBefore.contains(file.getName())) {
                videos.add(file);
            }
        }
        // Sorted by File.compareTo, that is by path. A segment follows its first part because '.'
        // sorts before '_', so L16_00012.mp4 comes before L16_00012_002.mp4.
        Collections.sort(videos);
        return videos;
    }
}
