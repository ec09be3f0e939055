/*
 * Hosts the settings screen. It puts a SettingsFragment, built from two optional string extras of
 * the launching intent, into settings_container and keeps the window shown over the lock screen
 * and in immersive mode. Back presses go to the fragment, and while the activity is resumed a
 * hardware key listener closes it when a key is released.
 */
package openlight.co.camera.view.setting;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import openlight.co.camera.BaseActivity;
import openlight.co.camera.R;
import openlight.co.camera.listener.HardKeyManager;
import openlight.co.camera.utils.Util;
import openlight.co.lib.utils.LogUtil;

public class SettingsActivity extends BaseActivity implements HardKeyManager.OnKeyListener {

    public static final String EXTRA_SETTINGS_INDEX_KEY = "settings_index";
    public static final String EXTRA_SETTINGS_SCROLL_TO_KEY = "settings_scroll_to_index_key";

    private static final String TAG = "SettingsActivity";

    private final HardKeyManager mHardKeyManager;

    public SettingsActivity() {
        mHardKeyManager = HardKeyManager.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        // Allow the settings to show over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first launch; a missing extra reaches newInstance as null.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String initialIndex = intent.getStringExtra(EXTRA_SETTINGS_INDEX_KEY);
            String scrollTo = intent.getStringExtra(EXTRA_SETTINGS_SCROLL_TO_KEY);
            SettingsFragment settingsFragment
                    = SettingsFragment.newInstance(initialIndex, scrollTo);
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_container, settingsFragment, SettingsFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        LogUtil.d(TAG, "onBackPressed");
        // Found by the tag used when it was added; while it exists the default back handling is
        // skipped, so the fragment decides whether to leave.
        Fragment fragment = getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        if (fragment != null) {
            ((SettingsFragment) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits key handling to the time the
        // activity is in the foreground.
        mHardKeyManager.registerKeyListener(this);
        // Applied on every resume, not only at creation.
        hideSystemUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        mHardKeyManager.unregisterKeyListener(this);
    }

    @Override
    public boolean onHardKeyEvent(HardKeyManager.KeyType key, HardKeyManager.KeyAction action) {
        // The release of any key closes the screen, and every event, key-down included, is
        // reported as handled.
        if (action == HardKeyManager.KeyAction.UP) {
            finish();
        }
        return true;
    }

    private void hideSystemUI() {
        // Hide status bar and nav bar.
        Util.hideSystemUIImmersiveSticky(getWindow().getDecorView());
    }
}
