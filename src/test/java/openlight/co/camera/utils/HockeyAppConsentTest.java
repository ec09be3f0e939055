package openlight.co.camera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;

import com.melrolia.AprUploadService.provider.SettingProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import openlight.co.camera.metrics.Metrics;

/**
 * HockeyAppUtil reads the consent once per process. The extra (empty) instrumented package gives
 * this class a Robolectric sandbox of its own, where it is read afresh, as after a restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "openlight.co.camera.utils.consent.")
public class HockeyAppConsentTest {

    @Test
    public void withConsentOnAUserBuildInitStartsUsageTrackingAndEventsReachMetricsManager() {
        ShadowBuild.setType("user");
        ContentValues consent = new ContentValues();
        consent.put("service_on", true);
        Robolectric.setupContentProvider(SettingProvider.class, SettingProvider.AUTHORITY)
                .update(Uri.parse("content://" + SettingProvider.AUTHORITY + "/RecordSet/1"), consent, null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // HockeySDK refuses the withheld placeholder app id, so the crash manager and the metrics
        // registration after it never start.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> HockeyAppUtil.init(activity, activity.getIntent()));
        assertEquals("App ID length must be 32 characters.", refused.getMessage());
        assertTrue(HockeyAppUtil.IS_HOCKEYAPP_ENABLED);
        assertTrue(activity.getSharedPreferences("HockeyApp", 0).getLong("startTime" + activity.hashCode(), 0) > 0);

        assertFalse(HockeyAppUtilTest.metricsManagerLogged());
        Metrics.get().add("event_capture_single");
        assertTrue(HockeyAppUtilTest.metricsManagerLogged());
    }
}
