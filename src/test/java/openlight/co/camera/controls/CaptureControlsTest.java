package openlight.co.camera.controls;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.time.Duration;
import java.util.List;

import openlight.co.camera.R;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.capture.CaptureManager;
import openlight.co.lib.content.CamPrefsFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shutter's companions on the photo screen: burst, self-timer, and the gallery thumbnail.
 */
public class CaptureControlsTest extends PhotoScreen {

    @Test
    public void burstOfThreeCountsAndSavesEachFrame() throws Exception {
        set("burst_mode", "burst_3");
        open();
        List<String> before = photos();
        // The stand-in answers at once: the camera thread is let through one task at a time, with
        // the time between frames that the counter waits.
        ShadowLooper camera = shadowOf(CameraManager.get().getCameraBackgroundHandler().getLooper());
        camera.pause();
        press(view(R.id.shutter_button));
        String shown = null;
        for (int i = 0; i < 100 && !(CaptureManager.get().isIdle() && camera.isIdle()); i++) {
            if (!camera.isIdle()) camera.runOneTask();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            TextView counter = view(R.id.capture_count);
            if (counter != null) shown = counter.getText().toString();
        }
        camera.unPause();
        awaitSaved();

        // The counter went up to the burst's three frames, and went with the burst.
        assertEquals("3", shown);
        assertNull(view(R.id.capture_count));
        List<String> taken = photos();
        taken.removeAll(before);
        assertEquals(3, taken.size());
    }

    @Test
    public void timerCountsDownThenCaptures() throws Exception {
        set("timer_setting", "3s");
        open();
        List<String> before = photos();
        tap(view(R.id.shutter_button));
        TextView ticker = view(R.id.timer_text);
        assertEquals("3", ticker.getText().toString());
        assertFalse(view(R.id.shutter_button).isEnabled());
        // Every badge of the status bar dims with the controls.
        assertTrue(badgeAlphas().stream().allMatch(alpha -> alpha == 0.3f));
        pass(1000);
        assertEquals("2", ticker.getText().toString());
        assertEquals(before, photos());

        pass(2100);
        awaitSaved();
        assertNull(view(R.id.timer_text));
        assertTrue(view(R.id.shutter_button).isEnabled());
        assertTrue(badgeAlphas().stream().allMatch(alpha -> alpha == 1f));
        List<String> taken = photos();
        taken.removeAll(before);
        assertEquals(1, taken.size());
    }

    @Test
    public void thumbnailOpensGalleryWithLastPhotoAndOnlyLockedNamesWhenLocked() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setType("image/*");
        ResolveInfo galleryApp = new ResolveInfo();
        galleryApp.activityInfo = new ActivityInfo();
        galleryApp.activityInfo.packageName = "gallery";
        galleryApp.activityInfo.name = "Gallery";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, galleryApp);
        open();
        tap(view(R.id.shutter_button));
        awaitSaved();

        tap(view(R.id.gallery_layout));
        Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertTrue(gallery.getStringExtra("image_path").endsWith(photos().get(photos().size() - 1)));
        assertFalse(gallery.getBooleanExtra("show_key_guard", true));

        // The phone locks, and the camera key brings the camera back on the lock screen.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        reopen();
        assertTrue((mController.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        tap(view(R.id.gallery_layout));
        gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNull(gallery.getStringExtra("image_path"));
        assertTrue(gallery.getBooleanExtra("show_key_guard", false));

        tap(view(R.id.shutter_button));
        awaitSaved();
        // Only what was taken on the lock screen may show there.
        assertEquals(photos().get(photos().size() - 1), CamPrefsFactory.get().getStringValue("locked_names"));
        // Long enough after the last tap on the thumbnail that this one is not its double tap.
        pass(400);
        tap(view(R.id.gallery_layout));
        gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(gallery.getStringExtra("image_path").endsWith(photos().get(photos().size() - 1)));

        // Unlocked with the camera in front: the names are forgotten and the next photo is not added.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class))
                .setIsDeviceLocked(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        pass(400);
        tap(view(R.id.shutter_button));
        awaitSaved();
        assertNull(CamPrefsFactory.get().getStringValue("locked_names"));
    }

    /** The alpha of each badge that the status bar shows. */
    private List<Float> badgeAlphas() {
        ViewGroup badges = view(R.id.badge_list);
        List<Float> alphas = new ArrayList<>();
        for (int i = 0; i < badges.getChildCount(); i++) {
            alphas.add(badges.getChildAt(i).findViewById(R.id.status_item).getAlpha());
        }
        return alphas;
    }
}
