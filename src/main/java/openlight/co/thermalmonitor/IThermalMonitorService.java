/*
 * Defines a one-call binder interface that asks a remote service for its current thermal level as
 * a string, with both the server and client halves of the usual AIDL pattern. A service implements
 * Stub and returns it from onBind, and a client passes the bound IBinder to asInterface. The proxy
 * writes the interface token, and the stub checks it and runs getCurrentLevel. The stub then
 * writes a no-exception marker followed by the string, and the proxy reads them back in that same
 * order.
 */
package openlight.co.thermalmonitor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The thermal monitor app's service, reached by bindService: the client side of its AIDL. */
public interface IThermalMonitorService extends IInterface {

    /** The name of the current ThermalIntent.Level. */
    String getCurrentLevel() throws RemoteException;

    /** The service side; asInterface gives the client of a binder. */
    abstract class Stub extends Binder implements IThermalMonitorService {
        private static final String DESCRIPTOR = "openlight.co.thermalmonitor.IThermalMonitorService";
        /**
         * The only transaction code; every other code goes to Binder's own handling.
         */
        static final int TRANSACTION_getCurrentLevel = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it when client
            // and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local service itself, or a proxy to a remote one; null for a null binder. */
        public static IThermalMonitorService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IThermalMonitorService ? (IThermalMonitorService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_getCurrentLevel) {
                data.enforceInterface(DESCRIPTOR);
                String level = getCurrentLevel();
                // The status marker must come before the string, because the proxy calls
                // readException before readString.
                reply.writeNoException();
                reply.writeString(level);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IThermalMonitorService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getCurrentLevel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call that blocks until the reply parcel is
                    // filled.
                    mRemote.transact(TRANSACTION_getCurrentLevel, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
