/*
 * Launches SettingsActivity from an intent carrying the settings index extra and taps its
 * RecyclerView rows as a user would. Each test then checks the stored camera preferences, the
 * title and which adapter the list shows. Every interaction is followed by idling the main looper,
 * so click handlers, fragment changes and preference writes settle before the assertions. Rows are
 * addressed by SettingAdapter.SettingsId ordinals, so that enum's order has to match the order of
 * the shown rows.
 */
package openlight.co.camera.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import openlight.co.camera.R;
import openlight.co.camera.TestApp;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.theatermode.TheaterModeProvider;

/**
 * The settings screen, built from its intent as the camera starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private SettingsActivity mActivity;

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    /**
     * A null key opens the top-level list. A key such as "metering_setting" opens that setting's
     * option list directly.
     */
    private void open(String settingsIndexKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.EXTRA_SETTINGS_INDEX_KEY, settingsIndexKey);
        mActivity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Prefs prefs() {
        return CamPrefsFactory.get();
    }

    private String title() {
        return ((TextView) mActivity.findViewById(R.id.setting_title)).getText().toString();
    }

    private RecyclerView list() {
        return mActivity.findViewById(R.id.setting_list);
    }

    /** Taps the row at the position of the shown list. */
    private void tapRow(int position) {
        // Scrolling first makes the RecyclerView bind the row. findViewHolderForAdapterPosition
        // returns null for a position that has no bound view.
        list().scrollToPosition(position);
        idle();
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Taps the option with the given text in a second-level list. */
    private void tapOption(String text) {
        // Rows are scrolled into view one by one until an item_title matches. The click goes to
        // the row's setting_item_container, and running past the last row fails the test.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            list().scrollToPosition(i);
            idle();
            View row = list().findViewHolderForAdapterPosition(i).itemView;
            if (text.equals(((TextView) row.findViewById(R.id.item_title)).getText().toString())) {
                row.findViewById(R.id.setting_item_container).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + text);
    }

    private void pressBack() {
        mActivity.onBackPressed();
        idle();
    }

    @Test
    public void extrasOpenTheSettingsFragmentAtTheNamedList() {
        open("metering_setting");
        assertNotNull(mActivity.getFragmentManager().findFragmentByTag(SettingsFragment.TAG));
        assertEquals(mActivity.getString(R.string.setting_title_metering), title());
        assertTrue(list().getAdapter() instanceof SettingOptionAdapter);
    }

    @Test
    public void switchRowStoresItsPreference() {
        open(null);
        // The device status switch starts at "on", and a single tap on its row writes "off".
        assertEquals("on", prefs().getStringValue("device_status_setting"));
        tapRow(SettingAdapter.SettingsId.DEVICE_STATUS.ordinal());
        assertEquals("off", prefs().getStringValue("device_status_setting"));
    }

    @Test
    public void optionListStoresTheChoiceAndBackReturnsToTheListThenCloses() {
        open(null);
        tapRow(SettingAdapter.SettingsId.EXPOSURE_INFO.ordinal());
        assertEquals(mActivity.getString(R.string.setting_title_exposure_info), title());
        tapOption("always off");
        assertEquals("always off", prefs().getStringValue("device_exp_info_setting"));
        // the exposure info setting is what turns the HUD on or off
        assertEquals("off", prefs().getStringValue("hud_setting"));

        // The first back returns from the option list to the top-level list without closing. Only
        // the second back finishes the activity.
        pressBack();
        assertEquals(mActivity.getString(R.string.setting_title), title());
        assertTrue(list().getAdapter() instanceof SettingAdapter);
        assertFalse(mActivity.isFinishing());
        pressBack();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void rowTurnedOffByTheaterModeShowsWhyAndStaysOnTheList() {
        // The provider is registered under its authority so the app's content resolver reaches it.
        // The update turns theater mode on and haptic feedback off, and the broadcast announces
        // the change before the settings open.
        Robolectric.setupContentProvider(TheaterModeProvider.class,
                "openlight.co.theatermode.provider");
        ContentValues values = new ContentValues();
        values.put("theater_mode_enabled", 1);
        values.put("haptic_feedback", 0);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                Uri.parse("content://openlight.co.theatermode.provider/settings"), values, null, null);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("openlight.co.action.THEATER_MODE_CHANGED"));
        idle();
        open(null);
        // A row that theater mode disables shows the disabled message and keeps the top-level
        // title. The audio row, which is not affected, still opens its own list.
        tapRow(SettingAdapter.SettingsId.HAPTIC.ordinal());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.setting_disabled_message)
                .getVisibility());
        assertEquals(mActivity.getString(R.string.setting_title), title());
        tapRow(SettingAdapter.SettingsId.AUDIO.ordinal());
        assertEquals(mActivity.getString(R.string.setting_title_audio), title());
    }

    @Test
    public void dofWheelStoresItsValueOnBack() {
        open(null);
        tapRow(SettingAdapter.SettingsId.DOF.ordinal());
        View screen = mActivity.getFragmentManager().findFragmentByTag(SettingsFragment.TAG)
                .getView();
        // This is a leftward drag at y 100 from x 300. Moves go in 20 px steps at 20 ms apart: x
        // 280 at +20 ms down to x 200 at +100 ms. The up follows at +200 ms.
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int x = 280; x >= 200; x -= 20) {
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE,
                    x, 100, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 200, 100, 0));
        pressBack();
        // The value is read only after back, where it is stored. The check only asks for a value
        // above 50, the direction the drag moved it.
        int stored = Integer.parseInt(prefs().getStringValue("dof_setting"));
        assertTrue("dof " + stored, stored > 50);
        assertEquals(mActivity.getString(R.string.setting_title), title());
    }

    @Test
    public void resetTutorialsAsksAndThenWritesTheFlags() {
        // Both flags are given non-default values first, so a write made by the reset can be seen.
        prefs().putValue("ftu_user", true);
        prefs().putValue("qualityFtuState", "done");
        open(null);
        tapRow(SettingAdapter.SettingsId.FTU_RESET.ordinal());
        View confirm = mActivity.findViewById(R.id.confirm);
        assertNotNull(confirm);
        // Opening the confirmation alone writes nothing; the flags change only on confirm.
        assertTrue(prefs().getBooleanValue("ftu_user"));
        confirm.performClick();
        idle();
        assertFalse(prefs().getBooleanValue("ftu_user"));
        assertFalse(prefs().getBooleanValue("ftu_edit_user"));
        assertFalse(prefs().getBooleanValue("gallery_show_tutorial"));
        assertEquals("start", prefs().getStringValue("qualityFtuState"));
        // After confirming, the confirmation view is removed from the screen.
        assertEquals(null, mActivity.findViewById(R.id.confirm));
    }

    @Test
    public void releasingAHardKeyClosesTheScreen() {
        open(null);
        // A camera key DOWN alone keeps the screen open; the matching UP finishes it.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertFalse(mActivity.isFinishing());
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        assertTrue(mActivity.isFinishing());
    }
}
