package openlight.co.thermalmonitor;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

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
                return service.transact(code, data, reply, flags);
            }
        };

        IThermalMonitorService client = IThermalMonitorService.Stub.asInterface(remote);
        assertEquals(ThermalIntent.Level.COOLING, ThermalIntent.Level.valueOf(client.getCurrentLevel()));
    }
}
