/*
 * Carries a processing result from the service back to its client over Binder. Proxy.call writes
 * the interface token and the request into a parcel and sends one transaction. On the listener's
 * side, Stub.onTransact checks the token, reads the request back and calls onSuccess or onError,
 * chosen by the transaction code. Both ends must agree on DESCRIPTOR and on the two codes. The
 * request travels as a typed object, so a null request arrives as null.
 */
package co.openlight.lightprocessingservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The results of the Light processing service, as its client receives them: the client side of its AIDL. */
public interface IProcessListener extends IInterface {

    /** The request's processed images are written. */
    void onSuccess(ProcessRequest request) throws RemoteException;

    /** The request could not be processed. */
    void onError(ProcessRequest request) throws RemoteException;

    /** The listener side; asInterface gives the service a client of a listener's binder. */
    abstract class Stub extends Binder implements IProcessListener {
        private static final String DESCRIPTOR = "co.openlight.lightprocessingservice.IProcessListener";
        /**
         * The codes follow declaration order from FIRST_CALL_TRANSACTION; if they are renumbered,
         * a peer built with the old values reaches the wrong callback.
         */
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local listener itself, or a proxy to a remote one; null for a null binder. */
        public static IProcessListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // For a binder in the same process, queryLocalInterface returns the Stub itself, so
            // calls run directly without parcels; any other binder gets a Proxy.
            return local instanceof IProcessListener ? (IProcessListener) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onSuccess || code == TRANSACTION_onError) {
                // enforceInterface throws SecurityException when the caller wrote a different
                // token.
                data.enforceInterface(DESCRIPTOR);
                ProcessRequest request = data.readTypedObject(ProcessRequest.CREATOR);
                if (code == TRANSACTION_onSuccess) {
                    onSuccess(request);
                } else {
                    onError(request);
                }
                // The proxy's readException only returns normally when this header is present.
                reply.writeNoException();
                return true;
            }
            // Codes other than the two callbacks fall back to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IProcessListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSuccess(ProcessRequest request) throws RemoteException {
                call(TRANSACTION_onSuccess, request);
            }

            @Override
            public void onError(ProcessRequest request) throws RemoteException {
                call(TRANSACTION_onError, request);
            }

            private void call(int code, ProcessRequest request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedObject writes a presence marker first, which readTypedObject uses
                    // to give back null for a null request.
                    data.writeTypedObject(request, 0);
                    // Flags 0 make the call synchronous: the reply is filled in before transact
                    // returns.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally gives both pooled parcels back even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
