/*
 * Drives AlertActivity under Robolectric by launching it with an intent whose fragment-tag extra
 * picks the alert. Each test then checks which fragment sits in the alert container and when the
 * activity finishes itself. The battery test sends sticky ACTION_BATTERY_CHANGED broadcasts, and
 * the thermal test changes the level on an installed ThermalMonitorStandIn. After every change the
 * main looper is idled, so the activity's receivers and posted work run before the assertions.
 * setUp restarts the test app, so each test starts from a restarted app.
 */
package openlight.co.camera.view.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import openlight.co.camera.R;
import openlight.co.camera.TestApp;
import openlight.co.thermalmonitor.ThermalIntent;
import openlight.co.thermalmonitor.ThermalMonitorStandIn;

/**
 * The full-screen alerts, built from the intent that names their fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertScreenTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    private AlertActivity open(String fragmentTag) {
        Intent intent = new Intent(mApp, AlertActivity.class)
                .putExtra(AlertActivity.EXTRAS_FRAGMENT_TAG, fragmentTag);
        // setup() runs create, start and resume. The looper idle after it lets posted fragment
        // transactions commit, so that findFragmentById can see the fragment.
        AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, intent).setup()
                .get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void battery(int level) {
        // The broadcast is sticky, so a receiver the activity registers later still gets the
        // latest level. With a scale of 100, the level reads directly as a percentage.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lowBatteryScreenClosesAtTwelvePercent() {
        battery(5);
        AlertActivity activity = open(LowBatteryFragment.TAG);
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.alert_container));
        // 11 percent keeps the screen open and 12 percent finishes it, which pins the closing
        // threshold between them.
        battery(11);
        assertFalse(activity.isFinishing());
        battery(12);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thermalScreenFollowsTheMonitorUntilItCools() {
        ThermalMonitorStandIn monitor = ThermalMonitorStandIn.install(mApp,
                ThermalIntent.Level.SHUTDOWN);
        AlertActivity activity = open(ThermalShutdownFragment.TAG);
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.alert_container));
        assertFalse(activity.isFinishing());
        monitor.setLevel(ThermalIntent.Level.COOLING);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyOrUnknownTagLeavesTheScreenEmpty() {
        // Neither the empty tag nor a tag that matches no fragment may add any child to the alert
        // container.
        for (String tag : new String[]{"", "Unknown"}) {
            AlertActivity activity = open(tag);
            assertEquals(0, ((ViewGroup) activity.findViewById(R.id.alert_container))
                    .getChildCount());
        }
    }
}
