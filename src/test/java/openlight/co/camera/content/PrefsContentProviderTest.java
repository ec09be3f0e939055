/*
 * Reaches the camera's preferences the way another app would: by ContentResolver.call on the prefs
 * authority, with the key as the argument and a "type" and "value" in the extras. It also checks
 * that adding a locked name sends a broadcast carrying just the file name. A third test checks
 * that change listeners may unregister themselves while they are being notified. Before each test
 * the app's shared helpers are restarted on that test's application, so CamPrefsFactory hands out
 * preferences for this test.
 */
package openlight.co.camera.content;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import openlight.co.camera.CameraApp;
import openlight.co.camera.TestApp;
import openlight.co.camera.utils.CameraPreferences;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrefsContentProviderTest {
    /**
     * Must match the authority given to setupContentProvider, or resolver.call reaches no
     * provider.
     */
    private static final Uri URI = Uri.parse("content://openlight.co.camera.prefs");
    private CameraApp mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestApp.restart();
    }

    @Test
    public void otherAppsGetPutAndRemovePreferences() {
        // Registers the provider under that authority on this test's application.
        Robolectric.setupContentProvider(PrefsContentProvider.class, "openlight.co.camera.prefs");
        ContentResolver resolver = mApp.getContentResolver();

        // Strings go as type 4. Before any put, get gives "classic" for this key.
        assertEquals("classic", call(resolver, "get_preference", "device_audio_setting", 4, null).getString("value"));
        call(resolver, "put_preference", "device_audio_setting", 4, "modern");
        assertEquals("modern", CamPrefsFactory.get().getStringValue("device_audio_setting"));
        // A remove ignores the type (0 here); after it, get gives "classic" again rather than
        // "modern".
        call(resolver, "remove_preference", "device_audio_setting", 0, null);
        assertEquals("classic", call(resolver, "get_preference", "device_audio_setting", 4, null).getString("value"));

        Bundle extras = new Bundle();
        extras.putInt("type", 1);
        // An int has to go in as an int extra, which the call helper cannot do, since it puts
        // "value" as a string.
        extras.putInt("value", 42);
        resolver.call(URI, "put_preference", "lastFileNumber", extras);
        assertEquals(42, call(resolver, "get_preference", "lastFileNumber", 1, null).getInt("value"));
        // An int key that was never set reads back as -1.
        assertEquals(-1, call(resolver, "get_preference", "shared_pref_update", 1, null).getInt("value"));
    }

    @Test
    public void lockedNamesAreBroadcastToOtherApps() {
        CameraPreferences prefs = (CameraPreferences) CamPrefsFactory.get();
        prefs.addLockedName("/sdcard/DCIM/Camera/L16_00001.jpg");
        prefs.putValue("locked_names", "");
        // A name is added, locked_names is cleared with an empty string, and a second name is
        // added. Only one broadcast is seen, and it carries the bare file name L16_00002.jpg, not
        // the path.
        prefs.addLockedName("/sdcard/DCIM/Camera/L16_00002.jpg");

        List<Intent> intents = shadowOf(mApp).getBroadcastIntents();
        assertEquals(1, intents.size());
        Intent intent = intents.get(0);
        assertEquals("openlight.co.lightcamera.broadcast.ACTION_CAMERA_PREF_CHANGED", intent.getAction());
        assertEquals("locked_names", intent.getStringExtra("cam_pref_key"));
        assertEquals("L16_00002.jpg", intent.getStringExtra("cam_pref_value"));
        // The flags are exactly FLAG_INCLUDE_STOPPED_PACKAGES and nothing else.
        assertEquals(Intent.FLAG_INCLUDE_STOPPED_PACKAGES, intent.getFlags());
    }

    @Test
    public void listenersMayUnregisterInTheirCallback() {
        Prefs prefs = CamPrefsFactory.get();
        List<String> keys = new ArrayList<>();
        // Two listeners each unregister themselves inside their callback. The one change must
        // still reach both, once each, and the notification must not fail while its listener list
        // shrinks.
        for (int i = 0; i < 2; i++) {
            prefs.registerChangeListener(new Prefs.OnPreferenceChangeListener() {
                @Override
                public void onPreferenceChanged(Prefs changed, String key) {
                    keys.add(key);
                    changed.unregisterChangeListener(this);
                }
            });
        }
        prefs.putValue("zoom_value", 2.0f);
        assertEquals(Arrays.asList("zoom_value", "zoom_value"), keys);
    }

    private static Bundle call(ContentResolver resolver, String method, String key, int type, String value) {
        Bundle extras = new Bundle();
        // The value is put as a string even when null, which is how the get and remove calls pass
        // no value.
        extras.putInt("type", type);
        extras.putString("value", value);
        return resolver.call(URI, method, key, extras);
    }
}
