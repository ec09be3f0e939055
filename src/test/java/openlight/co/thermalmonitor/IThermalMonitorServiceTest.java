/*
 * Tests the thermal monitor binder interface in two ways. A Stub wrapped in a plain Binder forces
 * the generated proxy to marshal getCurrentLevel through Parcels. A Stub given to Robolectric's
 * bindService checks how ThermalManager turns the reported string into a ThermalIntent.Level for
 * its listeners. It also checks that unregistering before the connection arrives leaves no bound
 * service connection.
 */
package openlight.co.thermalmonitor;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import openlight.co.lib.thermal.ThermalManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IThermalMonitorServiceTest {

    @Test
    public void aRemoteServiceAnswersThroughTheProxy() throws RemoteException {
        IThermalMonitorService.Stub service = new IThermalMonitorService.Stub() {
            @Override
            public String getCurrentLevel() {
                return ThermalIntent.Level.COOLING.name();
            }
        };
        // a binder of another process: no local interface, each call marshalled
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The raw code and parcels go straight to the stub's transact, so the call takes
                // the full write and read path of the generated code.
                return service.transact(code, data, reply, flags);
            }
        };

        // The wrapping Binder has no attached interface, so asInterface returns the proxy rather
        // than the stub itself.
        IThermalMonitorService client = IThermalMonitorService.Stub.asInterface(remote);
        assertEquals(ThermalIntent.Level.COOLING, ThermalIntent.Level.valueOf(client.getCurrentLevel()));
    }

    @Test
    public void theManagerTakesAnUnknownLevelAsSafeAndUnbindsAListenerThatLeavesEarly() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("openlight.co.thermalmonitor",
                "openlight.co.thermalmonitor.ThermalService"), new IThermalMonitorService.Stub() {
            @Override
            public String getCurrentLevel() {
                return "WARNING"; // a level of a later monitor release
            }
        });
        List<ThermalIntent.Level> levels = new ArrayList<>();
        ThermalManager.ThermalStateListener listener = levels::add;
        ThermalManager.get().registerThermalStateListener(listener);
        // Idling the main looper delivers the service connection, after which the manager asks for
        // the level and reports it.
        shadowOf(Looper.getMainLooper()).idle();
        // The unknown string "WARNING" reaches the listener exactly once, as SAFE.
        assertEquals(Collections.singletonList(ThermalIntent.Level.SAFE), levels);
        ThermalManager.get().unregisterThermalStateListener(listener);

        ThermalManager.get().registerThermalStateListener(listener);
        ThermalManager.get().unregisterThermalStateListener(listener); // before the service connects
        // No bound connection remains, so the bind requested for the early listener was undone.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
