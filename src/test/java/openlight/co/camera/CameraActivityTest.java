/*
 * Drives the camera activity under Robolectric at the screen configuration CameraLauncher
 * provides; each test starts it through CameraLauncher and tears it down afterwards. The tests
 * press the on-screen shutter or the camera key and expect a JPEG and a matching .lri file. They
 * also disconnect the camera and expect a restart alarm, change the histogram preference, and send
 * low-battery and thermal states to expect alert activities. CameraLauncher.idle runs after each
 * action so posted work can finish.
 */
package openlight.co.camera;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.view.alerts.AlertActivity;
import openlight.co.camera.view.alerts.LowBatteryFragment;
import openlight.co.camera.view.alerts.ThermalShutdownFragment;
import openlight.co.camera.view.thumbnail.ThumbnailView;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.thermalmonitor.ThermalIntent;
import openlight.co.thermalmonitor.ThermalMonitorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo screen started as the launcher starts it: a photo from either shutter to file, and a
 * failed capture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CameraLauncher.SCREEN)
public class CameraActivityTest {
    private ActivityController<CameraActivity> mController;

    @Before
    public void start() {
        mController = CameraLauncher.startCamera();
    }

    @After
    public void stop() {
        // Pause, stop and destroy, in that order, take the activity through a normal teardown
        // before the next test starts it again.
        mController.pause().stop().destroy();
    }

    @Test
    public void onScreenShutterSavesPhoto() throws Exception {
        View shutter = mController.get().findViewById(R.id.shutter_button);
        long down = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (10, 10) form one tap on the shutter view.
        shutter.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shutter.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertPhotoSaved();
    }

    @Test
    public void hardwareShutterKeySavesPhoto() throws Exception {
        mController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        mController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        assertPhotoSaved();
    }

    @Test
    public void captureFailureRestartsApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Disconnecting the platform camera first makes the following shutter press fail.
        shadowOf((android.hardware.camera2.CameraManager) app.getSystemService(
                android.hardware.camera2.CameraManager.class)).triggerDisconnect();
        CameraLauncher.idle();
        mController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        CameraLauncher.idle();

        // The failure is expected to finish the activity and schedule an alarm whose pending
        // intent reopens CameraActivity.
        assertTrue(mController.get().isFinishing());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(CameraActivity.class.getName(), shadowOf(alarms.getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void toolbarHistogramChoiceShowsHistogram() {
        CamPrefsFactory.get().putValue("histogram_setting", "histogram_on");
        CameraLauncher.idle();
        assertEquals(View.VISIBLE, mController.get().findViewById(R.id.histogram).getVisibility());
    }

    @Test
    public void lowBatteryAndOverheatingShowAlerts() {
        Application app = RuntimeEnvironment.getApplication();
        // Level 5 of scale 100 is 5% charge; as a sticky broadcast it also reaches receivers
        // registered later.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100));
        CameraLauncher.idle();
        assertEquals(LowBatteryFragment.TAG, shadowOf(app).getNextStartedActivity()
                .getStringExtra(AlertActivity.EXTRAS_FRAGMENT_TAG));

        ThermalMonitorStandIn.install(app, ThermalIntent.Level.SHUTDOWN);
        // After the thermal level is set to SHUTDOWN, the activity is paused and resumed, and the
        // next started activity is expected to carry the thermal-shutdown fragment tag.
        mController.pause().resume();
        CameraLauncher.idle();
        assertEquals(ThermalShutdownFragment.TAG, shadowOf(app).getNextStartedActivity()
                .getStringExtra(AlertActivity.EXTRAS_FRAGMENT_TAG));
    }

    private void assertPhotoSaved() throws InterruptedException {
        CameraLauncher.idle();
        // Waits at most 500 rounds of 10 ms, five seconds in all, while the camera manager reports
        // image readers still pending.
        for (int i = 0; i < 500 && CameraManager.get().getPendingReaderReferences() > 0; i++) {
            Thread.sleep(10);
            CameraLauncher.idle();
        }
        BasePreviewFragment fragment = (BasePreviewFragment) mController.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
        // The thumbnail view is a private field of the primary control, so it is read by
        // reflection; its path names the saved JPEG.
        ThumbnailView thumbnail = ReflectionHelpers.getField(fragment.mPrimaryControl, "mThumbnailView");
        String jpeg = thumbnail.getPath();
        assertNotNull(jpeg);
        assertTrue(jpeg.endsWith(".jpg"));
        assertTrue(new File(jpeg).length() > 0);
        // The .lri file is expected beside the JPEG under the same name, with the extension
        // swapped.
        assertTrue(new File(jpeg.replace(".jpg", ".lri")).length() > 0);
    }
}
