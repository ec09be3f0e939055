/*
 * Checks how the camera's stored settings map to their enums. It covers the defaults a restarted
 * app holds, the round trip from each timer and grid mode to its key and back, what unknown or
 * null keys resolve to, and the order in which the first-use tour screens follow each other.
 */
package openlight.co.camera.enums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import openlight.co.camera.TestApp;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PrefsKeysTest {

    @Test
    public void defaultSettingsNameModes() throws Exception {
        TestApp.restart();
        Prefs prefs = CamPrefsFactory.get();
        // The flash default is read from the manual-mode key, not from flash_setting.
        assertEquals(FlashMode.OFF, FlashMode.getModeByPrefsKey(prefs.getStringValue("flash_setting_manual")));
        assertEquals(CafMode.AFD, CafMode.getModeByPrefsKey(prefs.getStringValue("cam_auto_mode_caf")));
        assertEquals(MeteringMode.CENTER_WEIGHTED, MeteringMode.forTag(prefs.getStringValue("metering_setting")));
        // White balance is compared as the raw stored string against AUTO's key, with no lookup in
        // between.
        assertEquals(AwbMode.AUTO.getPrefsKey(), prefs.getStringValue("white_balance_setting"));
        for (TimerMode mode : TimerMode.values()) {
            assertEquals(mode, TimerMode.getModeByPrefsKey(mode.getPrefsKey()));
        }
        for (GridMode mode : GridMode.values()) {
            assertEquals(mode, GridMode.getModeByPrefsKey(mode.getPrefsKey()));
        }
    }

    @Test
    public void unknownValuesFallBack() {
        assertEquals(AwbMode.AUTO, AwbMode.getModeByPrefsKey("wb_moonlight"));
        assertEquals(TimerMode.OFF, TimerMode.getModeByPrefsKey(null));
        // Unlike the other lookups, an unknown metering tag gives null rather than a default mode.
        assertNull(MeteringMode.forTag("spot"));
    }

    @Test
    public void toursRunInOrderAndStopAtTheirEnd() {
        FtuView view = FtuView.WELCOME_SCREEN;
        // The last expected step repeats FINISH_SCREEN, because asking a finished tour for its
        // next screen returns that same screen.
        for (FtuView next : new FtuView[]{FtuView.ZOOM_SCREEN, FtuView.PRIME_SCREEN, FtuView.WHEEL_SCREEN,
                FtuView.FOCUS_SCREEN, FtuView.FINISH_SCREEN, FtuView.FINISH_SCREEN}) {
            view = view.getNext();
            assertEquals(next, view);
        }
        assertEquals(FtuView.VIDEO_SCREEN_FINISH, FtuView.VIDEO_SCREEN.getNext().getNext().getNext());
        assertEquals(FtuView.VIDEO_SCREEN, FtuView.getFtuViewFromResId(openlight.co.camera.R.string.ftu_replay_video));
    }
}
