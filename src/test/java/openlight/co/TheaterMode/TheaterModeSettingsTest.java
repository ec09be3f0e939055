/*
 * Checks how TheaterModeSettings follows the theater mode provider: after the change broadcast,
 * the settings re-read the provider, update their flags and call their listeners, and for a
 * disabled flash they switch the flash preference. Each test restarts the app with flash_on stored
 * and may register a provider. It calls settle before and after the broadcast so the background
 * read and its delivery to the main thread complete.
 */
package openlight.co.TheaterMode;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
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
        // Storing flash_on first lets the tests tell whether the settings changed the preference.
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
        // Theater mode on, with flash and sound notifications at 0, is expected to disable flash
        // and audio; the columns left unset leave haptics and pocket detection enabled.
        values.put("theater_mode_enabled", 1);
        values.put("flash_light", 0);
        values.put("sound_notifications", 0);
        mApp.getContentResolver().update(Uri.parse("content://openlight.co.theatermode.provider/settings"), values, null, null);
        mApp.sendBroadcast(new Intent("openlight.co.action.THEATER_MODE_CHANGED"));
        settle();

        assertTrue(changes.get() > 0);
        assertTrue(settings.isFlashLightDisabled());
        // The stored flash_on is expected to have been overwritten with flash_off.
        assertEquals("flash_off", CamPrefsUtils.getFlash());
        assertTrue(settings.isAudioDisabled());
        assertFalse(settings.isHapticFeedbackDisabled());
        assertFalse(settings.isPocketDetectionDisabled());
    }

    @Test
    public void withoutTheProviderEveryFeatureStaysEnabled() throws Exception {
        // No provider is registered, so every feature is expected to stay enabled and the flash
        // preference to stay untouched.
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

    @Test
    public void aRowWithoutSomeColumnsIsReadAsFarAsItGoes() throws Exception {
        OlderTheaterModeProvider provider = Robolectric.setupContentProvider(OlderTheaterModeProvider.class,
                "openlight.co.theatermode.provider");
        settle();
        AtomicInteger changes = new AtomicInteger();
        TheaterModeSettings settings = TheaterModeSettings.get();
        settings.addListener(changes::incrementAndGet);
        mApp.sendBroadcast(new Intent("openlight.co.action.THEATER_MODE_CHANGED"));
        settle();

        assertTrue(changes.get() > 0);
        assertTrue(settings.isHapticFeedbackDisabled());
        assertTrue(provider.mCursor.isClosed());
    }

    /** The settings app of an older release: theater mode on, haptics off, no other column. */
    public static class OlderTheaterModeProvider extends TheaterModeProvider {
        /**
         * Kept so the test can check that the settings close the cursor after reading it.
         */
        MatrixCursor mCursor;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only two columns are offered, and the test expects haptic_feedback at 0 to be read
            // as disabled even though the other columns are missing.
            mCursor = new MatrixCursor(new String[]{"theater_mode_enabled", "haptic_feedback"});
            mCursor.addRow(new Object[]{1, 0});
            return mCursor;
        }
    }

    /** Lets the background read finish and its result reach the main thread. */
    private static void settle() throws InterruptedException {
        // Fifty rounds of 20 ms, about one second in all, idling the main looper after each sleep.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idleMainLooper();
        }
    }
}
