/*
 * Checks that HockeyApp stays off without user consent on a user build, and that a crash makes the
 * app schedule its launch intent again and then exit. metricsManagerLogged reads Robolectric's
 * captured log, so it reports on every event logged so far in the running test; the consent test
 * in this package calls it too. The crash test swaps in a security manager for its duration and
 * restores it in a finally block, so later tests can still exit normally.
 */
package openlight.co.camera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.melrolia.AprUploadService.provider.SettingProvider;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import openlight.co.camera.CameraActivity;
import openlight.co.camera.listener.LightCrashListener;
import openlight.co.camera.metrics.Metrics;

@RunWith(RobolectricTestRunner.class)
public class HockeyAppUtilTest {

    /** Whether MetricsManager logged anything, as it does for each event that reaches it. */
    static boolean metricsManagerLogged() {
        // ShadowLog keeps every log line of the current test, so any tag starting with
        // HA-MetricsManager counts, whichever event caused it.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.tag.startsWith("HA-MetricsManager"));
    }

    @Test
    public void withoutConsentOnAUserBuildDiagnosticsStayOffAndMetricsRecordNothing() {
        // On a user build only the consent setting decides whether diagnostics run.
        ShadowBuild.setType("user");
        // The settings provider is registered but nothing is written to it, unlike the consent
        // test that sets service_on, so no consent is found.
        Robolectric.setupContentProvider(SettingProvider.class, SettingProvider.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        HockeyAppUtil.init(activity, activity.getIntent());
        Metrics.get().add("event_capture_single");

        assertFalse(HockeyAppUtil.IS_HOCKEYAPP_ENABLED);
        // The default of 0 comes back only if init stored no start time for this activity.
        assertEquals(0, activity.getSharedPreferences("HockeyApp", 0).getLong("startTime" + activity.hashCode(), 0));
        assertFalse(metricsManagerLogged());
    }

    @Test
    public void aCrashSchedulesTheLaunchIntentAgainAndExits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent launch = new Intent(activity, CameraActivity.class);
        // The PendingIntent wraps a copy of launch, so launch stays available for the component
        // comparison at the end.
        PendingIntent restart = PendingIntent.getActivity(activity, 0, new Intent(launch), PendingIntent.FLAG_CANCEL_CURRENT);
        LightCrashListener listener = new LightCrashListener(activity, null, restart);

        SecurityManager previous = System.getSecurityManager();
        // This manager turns System.exit into a SecurityException so the test JVM survives. The
        // empty checkPermission lets every other check pass, including the restore in the finally
        // block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Calling getDescription takes the listener down its restart path, which ends in exit
            // status 2 according to this assertion.
            assertEquals("exit 2", assertThrows(SecurityException.class, listener::getDescription).getMessage());
        } finally {
            // The previous manager goes back even if the assertion fails, or later tests could not
            // exit.
            System.setSecurityManager(previous);
        }

        // The restart must be an RTC alarm whose operation starts the CameraActivity component
        // taken from launch.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(launch.getComponent(), shadowOf(alarm.operation).getSavedIntent().getComponent());
    }
}
