/*
 * Launches the camera screen with a proximity sensor and a light sensor registered in
 * Robolectric's sensor manager, then feeds it sensor events and theater-mode changes. It checks
 * that blocked lenses show a marker until cleared and that theater mode can turn off the lens
 * alert and the shutter click. It also checks that two blocked lenses add one sensor listener
 * which clearing removes, and that an accelerometer event reaches a motion listener after a delay.
 * The helpers wait by sleeping and idling, since work also runs off the main thread.
 */
package openlight.co.camera.utils;

import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import openlight.co.camera.CameraActivity;
import openlight.co.camera.CameraLauncher;
import openlight.co.camera.R;
import openlight.co.camera.TestApp;
import openlight.co.camera.listener.SignificantMotionDetector;
import openlight.co.camera.listener.SignificantMotionListener;
import openlight.co.theatermode.TheaterModeProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's sensors on the camera screen: the Light proximity sensors over the five lenses
 * (each reading is one event per lens: its value, then its position), the light sensor, and the
 * motion sensor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CameraLauncher.SCREEN)
public class DeviceSensorsTest {
    /**
     * Robolectric's sensor manager, used to add sensors, send events and inspect the registered
     * listeners.
     */
    private ShadowSensorManager mSensors;
    private Sensor mProximity;
    private ActivityController<CameraActivity> mController;

    @Before
    public void start() throws Exception {
        // The theater-mode settings listen on this test's application.
        TestApp.restart();
        mSensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        mProximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(mProximity).setName("Light Proximity sensors");
        // Both sensors are added before startCamera, so they already exist when the screen
        // launches.
        mSensors.addSensor(mProximity);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(light).setName("Ambient light sensor");
        mSensors.addSensor(light);
        mController = CameraLauncher.startCamera();
    }

    @After
    public void stop() {
        mController.pause().stop().destroy();
    }

    @Test
    public void blockedLensesShowUntilClearedAndTheaterModeTurnsTheAlertOff() throws Exception {
        // Readings of 150 and 120 both count as blocked, on lenses 2 and 4; lens 1 reads 0 and its
        // view is GONE.
        read(0, 150, 0, 120, 0);
        assertEquals(View.VISIBLE, mController.get().findViewById(R.id.proximity_block_2).getVisibility());
        assertEquals(View.VISIBLE, mController.get().findViewById(R.id.proximity_block_4).getVisibility());
        assertEquals(View.GONE, mController.get().findViewById(R.id.proximity_block_1).getVisibility());
        read(0, 0, 0, 0, 0);
        // Once every lens clears, the marker views are removed rather than hidden, so the lookup
        // returns null.
        assertNull(mController.get().findViewById(R.id.proximity_block_2));

        read(150, 0, 0, 0, 0);
        // Theater mode is on with the lens_blocked_alert column at 0, so a blocked lens 1 then
        // adds no marker.
        theaterMode(1, "lens_blocked_alert");
        assertNull(mController.get().findViewById(R.id.proximity_block_1));
        // A further reading, now with two blocked lenses, still shows nothing.
        read(150, 150, 0, 0, 0);
        assertNull(mController.get().findViewById(R.id.proximity_block_1));
    }

    @Test
    public void lensesBlockedThenClearedLeaveNoInPocketWatch() {
        List<SensorEventListener> listening = new ArrayList<>(mSensors.getListeners());
        // Two blocked lenses start the in-pocket watch, which listens to the light sensor.
        read(0, 150, 150, 0, 0);
        // Exactly one listener is added for the in-pocket watch.
        assertEquals(listening.size() + 1, mSensors.getListeners().size());
        read(0, 0, 0, 0, 0);
        // Clearing removes that listener and leaves the others as they were, in the same order.
        assertEquals(listening, mSensors.getListeners());
    }

    @Test
    public void theaterModeWithoutSoundsSilencesTheShutterUntilTurnedOff() throws Exception {
        // The click count is global to Robolectric, so the test compares against a baseline.
        int clicks = ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK);
        theaterMode(1, "sound_notifications");
        // With theater mode on and sound_notifications at 0, the capture plays no click.
        capture();
        assertEquals(clicks, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        theaterMode(0, "sound_notifications");
        capture();
        // With theater mode turned off again, the next capture plays exactly one click.
        assertEquals(clicks + 1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void motionListenerHearsTheCameraComeToRest() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        mSensors.addSensor(accelerometer);
        AtomicInteger rests = new AtomicInteger();
        SignificantMotionListener listener = rests::incrementAndGet;
        SignificantMotionDetector.get().registerListener(listener);
        // One accelerometer reading, after which the listener must not be told at once.
        mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{6f, 0f, 9.8f}).setTimestamp(1L).build());
        assertEquals(0, rests.get());
        // Only after 400 ms of main-looper time does the listener hear of rest, exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, rests.get());
        // The detector is shared, so the listener is removed before later tests run.
        SignificantMotionDetector.get().unregisterListener(listener);
    }

    /** The device's theater mode turned on (1) or off (0), with the feature column off. */
    private static void theaterMode(int enabled, String feature) throws InterruptedException {
        // Registers the theater-mode provider under its authority so the update below reaches it.
        Robolectric.setupContentProvider(TheaterModeProvider.class, "openlight.co.theatermode.provider");
        ContentValues values = new ContentValues();
        values.put("theater_mode_enabled", enabled);
        values.put(feature, 0);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                Uri.parse("content://openlight.co.theatermode.provider/settings"), values, null, null);
        // The change broadcast makes the app act on the new settings; the loop gives it about 1 s
        // (50 × 20 ms) of sleeps and idles.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("openlight.co.action.THEATER_MODE_CHANGED"));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            CameraLauncher.idle();
        }
    }

    /** A tap on the shutter, a while after the last one, and the capture through. */
    private void capture() throws InterruptedException {
        // Runs 400 ms of main-looper time first, so this tap comes a while after any earlier one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View shutter = mController.get().findViewById(R.id.shutter_button);
        long down = SystemClock.uptimeMillis();
        // A down and an up at (5, 5) with the same time make a tap; the loop that follows gives
        // the capture about 0.5 s.
        shutter.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shutter.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 5, 5, 0));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            CameraLauncher.idle();
        }
    }

    /** One reading of the five proximity sensors, lens 1 to 5. */
    private void read(float... values) {
        // Each lens sends its own event carrying its reading and then its number, with the lens
        // number as timestamp, so lens 1's event has timestamp 1.
        for (int lens = 1; lens <= values.length; lens++) {
            mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mProximity)
                    .setValues(new float[]{values[lens - 1], lens}).setTimestamp(lens).build(), mProximity);
        }
        // Idles once after all five events, so the screen handles the whole reading together.
        CameraLauncher.idle();
    }
}
