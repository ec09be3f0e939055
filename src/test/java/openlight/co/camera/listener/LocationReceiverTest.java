/*
 * Drives LocationReceiver through a real broadcast and the alarm it schedules. A location update
 * is stored in LocationManager as the same object. An alarm fired before its trigger time leaves
 * that location in place, and the same alarm fired once the clock reaches that time clears it.
 */
package openlight.co.camera.listener;

import android.app.AlarmManager;
import android.content.Intent;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import openlight.co.camera.CameraApp;
import openlight.co.camera.TestApp;
import openlight.co.camera.utils.LocationManager;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowSystemClock.advanceBy;

@RunWith(RobolectricTestRunner.class)
public class LocationReceiverTest {
    private CameraApp mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestApp.restart();
    }

    @Test
    public void updateKeepsTheFixUntilTheAlarmFindsItStale() throws Exception {
        Location location = new Location("gps");
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        mApp.sendBroadcast(new Intent(LocationReceiver.ACTION_LOCATION_UPDATE)
                .setPackage(mApp.getPackageName()).putExtra("location", location));
        idleMainLooper();
        assertSame(location, LocationManager.get().getLocation());

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(mApp.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Fired straight away, the alarm runs while the clock is still before its trigger time.
        alarm.operation.send();
        idleMainLooper();
        assertSame("an alarm before the fix expires keeps it", location, LocationManager.get().getLocation());

        // Advances the elapsed-realtime clock by exactly the gap to the trigger time, so the
        // second send runs at that moment. For example, with a trigger at 60000 and now at 1000,
        // the clock advances by 59000.
        advanceBy(Duration.ofMillis(alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime()));
        alarm.operation.send();
        idleMainLooper();
        assertNull(LocationManager.get().getLocation());
    }
}
