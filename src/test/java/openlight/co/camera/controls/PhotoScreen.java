package openlight.co.camera.controls;

import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import openlight.co.camera.AutoFitTextureView;
import openlight.co.camera.CameraActivity;
import openlight.co.camera.CameraLauncher;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.capture.CaptureManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import openlight.co.camera.utils.CameraState;
import openlight.co.camera.utils.MediaFileManager;
import openlight.co.lib.content.CamPrefsFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * The photo screen started as the launcher starts it, and a user's touches on its views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CameraLauncher.SCREEN)
public abstract class PhotoScreen {
    protected ActivityController<CameraActivity> mController;

    /** Opens the photo screen, with the preferences that the test has set. */
    protected void open() {
        mController = CameraLauncher.startCamera();
    }

    private Map<String, ?> mPrefs;

    @Before
    public void keepPreferences() {
        mPrefs = preferences().getAll();
    }

    /**
     * The camera preferences outlive the test, as the app's singletons do: the values that the
     * test and the app wrote go back, once the work that the screen left running is done.
     */
    @After
    public void close() throws InterruptedException {
        if (mController != null) {
            for (int i = 0; i < 20; i++) {
                Thread.sleep(10);
                CameraLauncher.idle();
            }
            mController.pause().stop().destroy();
            CameraLauncher.idle();
        }
        SharedPreferences.Editor editor = preferences().edit().clear();
        mPrefs.forEach((key, value) -> {
            if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Float) editor.putFloat(key, (Float) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        });
        editor.commit();
    }

    /** Sets a camera preference for this test only. */
    protected static void set(String key, String value) {
        CamPrefsFactory.get().putValue(key, value);
    }

    private static SharedPreferences preferences() {
        return ReflectionHelpers.getField(CamPrefsFactory.get(), "mPrefs");
    }

    /** The root view of the photo screen's fragment. */
    protected ViewGroup screen() {
        return (ViewGroup) mController.get().getFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    /** The screen paused and resumed; its new preview surface comes as the launcher's did. */
    protected void reopen() {
        mController.pause().resume();
        CameraLauncher.idle();
        AutoFitTextureView textureView = CameraState.get().getAutoFitTextureView();
        SurfaceTexture texture = new SurfaceTexture(0);
        textureView.setSurfaceTexture(texture);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture,
                textureView.getWidth(), textureView.getHeight());
        CameraLauncher.idle();
    }

    /** A field of the photo screen's primary control. */
    protected <T> T primaryControl(String field) {
        Object fragment = mController.get().getFragmentManager().findFragmentById(android.R.id.content);
        return ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "mPrimaryControl"), field);
    }

    protected <T extends View> T view(int id) {
        return mController.get().findViewById(id);
    }

    /** A finger down and up at (x, y) of the view. */
    protected static void tap(View view, float x, float y) {
        press(view, x, y);
        CameraLauncher.idle();
    }

    /** A finger down and up at (x, y), before anything that it started has run. */
    protected static void press(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        touch(view, down, MotionEvent.ACTION_UP, x, y);
    }

    protected static void tap(View view) {
        tap(view, 5, 5);
    }

    protected static void press(View view) {
        press(view, 5, 5);
    }

    /** A finger down on the view, moved by dy in steps, and lifted. */
    protected static void drag(View view, float dy) {
        lift(view, hold(view, dy), dy);
    }

    /** A drag on a wheel's control, and the time that the wheel takes to close after it. */
    protected static void turn(View view, float dy) {
        drag(view, dy);
        pass(600);
    }

    /** A finger down on the view and moved by dy in steps; returns its down time. */
    protected static long hold(View view, float dy) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, 5, 5);
        for (int step = 1; step <= 5; step++) {
            touch(view, down, MotionEvent.ACTION_MOVE, 5, 5 + dy * step / 5);
        }
        pass(50);
        return down;
    }

    protected static void lift(View view, long down, float dy) {
        touch(view, down, MotionEvent.ACTION_UP, 5, 5 + dy);
        CameraLauncher.idle();
    }

    /** Lets the given time pass on the main thread, then runs what is due. */
    protected static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        CameraLauncher.idle();
    }

    /** A finger moved from y0 to y1 at x over the given time, and lifted. */
    protected static void swipe(View view, float x, float y0, float y1, long ms) {
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            touch(view, down, down + ms * step / 10, step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    x, y0 + (y1 - y0) * step / 10);
        }
        touch(view, down, down + ms, MotionEvent.ACTION_UP, x, y1);
        pass(ms);
    }

    /**
     * Waits until no capture runs and every image is saved, and what the saving threads then
     * posted to the screen has run.
     */
    protected static void awaitSaved() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            boolean saved = CaptureManager.get().isIdle() && CameraManager.get().getPendingReaderReferences() == 0;
            CameraLauncher.idle();
            if (saved) return;
            Thread.sleep(10);
        }
    }

    /** The names of the saved photos, oldest first. */
    protected static List<String> photos() {
        List<String> names = new ArrayList<>();
        for (String name : new File(MediaFileManager.get().getImagePath()).list()) {
            if (name.endsWith(".jpg")) names.add(name);
        }
        names.sort(null);
        return names;
    }

    private static void touch(View view, long down, int action, float x, float y) {
        touch(view, down, SystemClock.uptimeMillis(), action, x, y);
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
