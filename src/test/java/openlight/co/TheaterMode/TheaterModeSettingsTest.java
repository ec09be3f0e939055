package openlight.co.TheaterMode;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import openlight.co.camera.CameraApp;
import openlight.co.camera.TestApp;
import openlight.co.camera.utils.CamPrefsUtils;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.theatermode.TheaterModeProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class TheaterModeSettingsTest {
    private CameraApp mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestApp.restart();
        CamPrefsFactory.get().putValue("flash_setting", "flash_on");
    }

    @Test
    public void readsTheProviderAgainOnEachChange() throws Exception {
        Robolectric.setupContentProvider(TheaterModeProvider.class, "openlight.co.theatermode.provider");
        settle();
        AtomicInteger changes = new AtomicInteger();
        TheaterModeSettings settings = TheaterModeSettings.get();
        settings.addListener(changes::incrementAndGet);

        ContentValues values = new ContentValues();
        values.put("theater_mode_enabled", 1);
        values.put("flash_light", 0);
        values.put("sound_notifications", 0);
        mApp.getContentResolver().update(Uri.parse("content://openlight.co.theatermode.provider/settings"), values, null, null);
        mApp.sendBroadcast(new Intent("openlight.co.action.THEATER_MODE_CHANGED"));
        settle();

        assertTrue(changes.get() > 0);
        assertTrue(settings.isFlashLightDisabled());
        assertEquals("flash_off", CamPrefsUtils.getFlash());
        assertTrue(settings.isAudioDisabled());
        assertFalse(settings.isHapticFeedbackDisabled());
        assertFalse(settings.isPocketDetectionDisabled());
    }

    @Test
    public void withoutTheProviderEveryFeatureStaysEnabled() throws Exception {
        settle();
        AtomicInteger changes = new AtomicInteger();
        TheaterModeSettings.get().addListener(changes::incrementAndGet);
        mApp.sendBroadcast(new Intent("openlight.co.action.THEATER_MODE_CHANGED"));
        settle();

        assertTrue(changes.get() > 0);
        assertEquals("flash_on", CamPrefsUtils.getFlash());
        TheaterModeSettings settings = TheaterModeSettings.get();
        assertFalse(settings.isFlashLightDisabled() || settings.isAudioDisabled()
                || settings.isHapticFeedbackDisabled() || settings.isPocketDetectionDisabled()
                || settings.isLensBlockedAlertDisabled());
    }

    /** Lets the background read finish and its result reach the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idleMainLooper();
        }
    }
}
