package openlight.co.camera.controls;

import android.content.Intent;
import android.hardware.camera2.CaptureRequest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import openlight.co.camera.CameraLauncher;
import openlight.co.camera.R;
import openlight.co.camera.standin.LightCaptureSessionShadow;
import openlight.co.camera.view.ancillarytoolbar.AncillaryToolbarAdapter;
import openlight.co.camera.view.grid.GridView;
import openlight.co.camera.view.setting.SettingsActivity;
import openlight.co.lib.content.CamPrefsFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ancillary toolbar of the photo screen: its items, their options, and where each choice goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CameraLauncher.SCREEN)
public class ToolbarTest extends PhotoScreen {

    @Test
    public void flashOnReachesRequestAndShowsConfirmation() {
        set("flash_setting", "flash_off");
        open();
        tap(view(R.id.toolbar_layout));
        choose("flash_setting");
        choose("flash_on");

        assertEquals("flash_on", CamPrefsFactory.get().getStringValue("flash_setting"));
        assertEquals(View.VISIBLE, view(R.id.confirmation_msg).getVisibility());
        CaptureRequest preview = LightCaptureSessionShadow.last().getRepeatingRequest();
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int) preview.get(CaptureRequest.CONTROL_AE_MODE));
        pass(5000);
        assertEquals(View.GONE, view(R.id.confirmation_msg).getVisibility());
    }

    @Test
    public void eachItemStoresItsChoice() {
        open();
        int badges = badgeCount();
        tap(view(R.id.toolbar_layout));
        String[][] choices = {{"white_balance_setting", "wb_cloudy"}, {"grid_setting", "3x3"},
                {"burst_mode", "burst_3"}, {"timer_setting", "5s"}, {"cam_auto_mode_caf", "cam_caf_mode_afs"}};
        for (String[] choice : choices) {
            choose(choice[0]);
            choose(choice[1]);
            assertEquals(choice[1], CamPrefsFactory.get().getStringValue(choice[0]));
            tap(view(R.id.close_second_level_toolbar));
        }
        CaptureRequest preview = LightCaptureSessionShadow.last().getRepeatingRequest();
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, (int) preview.get(CaptureRequest.CONTROL_AWB_MODE));

        tap(view(R.id.toolbar_close_layout));
        GridView grid = find(screen(), GridView.class);
        assertNotNull(grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The burst and timer badges join the status bar.
        assertEquals(badges + 2, badgeCount());
    }

    @Test
    public void settingsItemOpensSettingsScreen() {
        open();
        tap(view(R.id.toolbar_layout));
        choose("camera_settings");
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    /** Taps the toolbar item of this key. */
    private void choose(String key) {
        RecyclerView list = view(R.id.video_ancillary_recycler);
        list.measure(0, 0);
        list.layout(0, 0, 2000, 200);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (key.equals(((AncillaryToolbarAdapter.ViewHolder) item.getTag()).getKey())) {
                item.performClick();
                CameraLauncher.idle();
                return;
            }
        }
        throw new AssertionError("No toolbar item " + key);
    }

    private int badgeCount() {
        return ((RecyclerView) view(R.id.badge_list)).getAdapter().getItemCount();
    }

    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) return type.cast(child);
        }
        return null;
    }
}
