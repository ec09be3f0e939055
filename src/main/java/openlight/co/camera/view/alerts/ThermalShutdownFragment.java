/*
 * Shows the thermal-shutdown warning and finishes the host activity when ThermalManager reports a
 * level that has dropped back. It listens only while the fragment is resumed.
 */
package openlight.co.camera.view.alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import openlight.co.camera.R;
import openlight.co.lib.thermal.ThermalManager;
import openlight.co.lib.utils.Utils;
import openlight.co.lib.view.LightFragment;
import openlight.co.thermalmonitor.ThermalIntent;

/**
 * Thermal Shutdown Alert Fragment to display the thermal shutdown warning
 */

public class ThermalShutdownFragment extends LightFragment implements ThermalManager.ThermalStateListener {

    public static final String TAG = Utils.safeTag(ThermalShutdownFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(R.layout.fragment_thermal_shutdown, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so this fragment is registered as a listener only
        // between resume and pause.
        ThermalManager.get()
                      .registerThermalStateListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ThermalManager.get()
                      .unregisterThermalStateListener(this);
    }

    @Override
    public void onTemperatureChange(ThermalIntent.Level level) {
        // Only SAFE or COOLING closes the alert. Any other level leaves the warning on screen.
        if (ThermalIntent.Level.SAFE == level || ThermalIntent.Level.COOLING == level) {
            getActivity().finish();
        }
    }
}
