/*
 * Wraps HockeyApp's MetricsManager behind an eagerly created singleton. register binds metrics to
 * the application once, add forwards events while the HockeyAppUtil flag is on, and unregister
 * disables user metrics. The mIsRegistered flag makes a repeated register or unregister do
 * nothing.
 */
package openlight.co.camera.metrics;

import java.util.HashMap;

import net.hockeyapp.android.metrics.MetricsManager;

import openlight.co.camera.CameraApp;
import openlight.co.camera.utils.HockeyAppUtil;
import openlight.co.lib.utils.LogUtil;

/**
 * Class to manage HockeyApp metrics
 */

public class Metrics {

    private static final String TAG = Metrics.class.getSimpleName();
    public static final String EVENT_LOW_MEMORY = "event_low_memory";
    public static Metrics sInstance = new Metrics();
    private boolean mIsRegistered = false;

    private Metrics() {
    }

    public static Metrics get() {
        return sInstance;
    }

    public final void register() {
        if (!mIsRegistered) {
            String apptoken = "YOUR_HOCKEYAPP_APP_ID";
            MetricsManager.register(CameraApp.get(), apptoken);
            mIsRegistered = true;
        }
    }

    /**
     * Gated only by the HockeyAppUtil flag, not by the registration state.
     */
    public final void add(String metric) {
        if (HockeyAppUtil.IS_HOCKEYAPP_ENABLED) {
            LogUtil.d(TAG, "Adding event: " + metric);
            MetricsManager.trackEvent(metric);
        }
    }

    public final void add(String metric, HashMap<String, String> properties) {
        if (HockeyAppUtil.IS_HOCKEYAPP_ENABLED) {
            LogUtil.d(TAG, "Adding event with properties: " + metric);
            MetricsManager.trackEvent(metric, properties);
        }
    }

    public final void unregister() {
        if (mIsRegistered) {
            MetricsManager.disableUserMetrics();
            mIsRegistered = false;
        }
    }
}
