package openlight.co.thermalmonitor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the thermal monitor app's service (another app on the device): it answers the
 * thermal level that a run sets, and on each change sends the level-change broadcast that the
 * thermal monitor sends. A run hands it to bindService through Robolectric.
 */
public class ThermalMonitorStandIn extends IThermalMonitorService.Stub {

    private final Application mApp;
    private volatile ThermalIntent.Level mLevel;

    private ThermalMonitorStandIn(Application app, ThermalIntent.Level level) {
        mApp = app;
        mLevel = level;
    }

    /**
     * Makes the stand-in the service that binding to the thermal monitor reaches.
     */
    public static ThermalMonitorStandIn install(Application app, ThermalIntent.Level level) {
        ThermalMonitorStandIn service = new ThermalMonitorStandIn(app, level);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
                "openlight.co.thermalmonitor", "openlight.co.thermalmonitor.ThermalService"),
                service);
        return service;
    }

    /**
     * Changes the level and broadcasts the change.
     */
    public void setLevel(ThermalIntent.Level level) {
        mLevel = level;
        mApp.sendBroadcast(new Intent("light_lens_modules_thermal_level_changed")
                .putExtra("extra_thermal_level", level));
    }

    @Override
    public String getCurrentLevel() {
        return mLevel.name();
    }
}
