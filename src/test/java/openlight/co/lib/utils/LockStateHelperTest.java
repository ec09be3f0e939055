/*
 * Checks when locked_names in the camera preferences is cleared. LockStateHelper, registered on
 * the app, records screen_off_time on screen off. On a later screen on, it clears the names only
 * if the screen was off long enough. Utils.updateLockedState is checked for the unlocked and
 * locked cases. Screen broadcasts are followed by idling the main looper, so the registered
 * receiver runs before the assertions.
 */
package openlight.co.lib.utils;

import android.app.KeyguardManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import openlight.co.camera.CameraApp;
import openlight.co.camera.TestApp;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class LockStateHelperTest {
    private CameraApp mApp;
    private Prefs mPrefs;

    @Before
    public void setUp() throws Exception {
        mApp = TestApp.restart();
        mPrefs = CamPrefsFactory.get();
    }

    @Test
    public void lockedNamesAreClearedOnlyAfterTheScreenWasOffLongEnough() {
        shadowOf(mApp.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        new LockStateHelper().register(mApp);
        mPrefs.putValue("locked_names", "L16_00001.jpg");

        screen(Intent.ACTION_SCREEN_OFF);
        long offTime = mPrefs.getLongValue("screen_off_time");
        assertTrue(offTime > 0);
        screen(Intent.ACTION_SCREEN_ON);
        // A screen on right after screen off, with almost no time between them, keeps the names.
        assertEquals("L16_00001.jpg", mPrefs.getStringValue("locked_names"));

        // as if the screen had gone off six seconds ago
        mPrefs.putValue("screen_off_time", offTime - 6000);
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals("", mPrefs.getStringValue("locked_names"));
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // After clearing, the last broadcast sent carries locked_names as its cam_pref_key extra.
        assertEquals("locked_names", sent.get(sent.size() - 1).getStringExtra("cam_pref_key"));
    }

    @Test
    public void unlockingForgetsTheLockedNames() {
        mPrefs.putValue("locked_names", "L16_00001.jpg");
        assertTrue(Utils.get().updateLockedState());
        // While the device is unlocked, the names are removed and read back as null. Once it is
        // locked, the same call leaves an empty string instead.
        assertEquals(null, mPrefs.getStringValue("locked_names"));
        shadowOf(mApp.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        assertTrue(Utils.get().updateLockedState());
        assertEquals("", mPrefs.getStringValue("locked_names"));
    }

    private void screen(String action) {
        mApp.sendBroadcast(new Intent(action));
        idleMainLooper();
    }
}
