/*
 * Hosts a full-screen alert picked by a string extra. onCreate compares the extra with the TAG of
 * the low-battery and thermal-shutdown fragments, ignoring case, and places the matching fragment
 * in the alert container. The back key does nothing, and the system bars are hidden again on every
 * resume, so the alert stays until its fragment finishes the activity.
 */
package openlight.co.camera.view.alerts;

import android.os.Bundle;
import android.text.TextUtils;

import openlight.co.camera.BaseActivity;
import openlight.co.camera.R;
import openlight.co.camera.utils.Util;
import openlight.co.lib.view.LightFragment;

/**
 * Activity to show any alerts
 */

public class AlertActivity extends BaseActivity {

    /**
     * Intent extra key. Its value is expected to be one of the fragment TAG strings.
     */
    public static final String EXTRAS_FRAGMENT_TAG = "fragment_tag";
    private static final String TAG = AlertActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alert);

        String tag = getIntent().getStringExtra(EXTRAS_FRAGMENT_TAG);
        LightFragment fragment = null;
        // A missing, empty or unmatched tag leaves fragment null, so no transaction runs and the
        // container stays empty.
        if (!TextUtils.isEmpty(tag)) {
            if (tag.equalsIgnoreCase(LowBatteryFragment.TAG)) {
                fragment = new LowBatteryFragment();
            } else if (tag.equalsIgnoreCase(ThermalShutdownFragment.TAG)) {
                fragment = new ThermalShutdownFragment();
            }
        }

        if (fragment != null) {
            getFragmentManager().beginTransaction()
                                .replace(R.id.alert_container,
                                         fragment)
                                .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bars are hidden again on every resume, not once in onCreate, so they are hidden each
        // time the activity returns to the front.
        hideSystemUI();
    }

    @Override
    public void onBackPressed() {
        // Block any back press
    }

    /**
     * Hide the system's Navigation bar and Notification bar.
     */
    private void hideSystemUI() {
        Util.hideSystemUIImmersiveSticky(getWindow().getDecorView());
    }
}
