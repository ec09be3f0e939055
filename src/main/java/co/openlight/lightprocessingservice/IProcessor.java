/*
 * Client and service sides of the processing service's Binder interface. Each Proxy method has
 * call write the interface token and its argument, send one synchronous transaction, and check the
 * reply for a remote exception; the method then reads its result. Stub.onTransact checks the
 * token, rebuilds the argument and calls the matching method. The argument is a ProcessRequest, or
 * a listener binder wrapped by IProcessListener.Stub.asInterface. It writes the result after
 * writeNoException. Proxy and Stub must agree on DESCRIPTOR, on the four codes and on the order of
 * values in each reply.
 */
package co.openlight.lightprocessingservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.function.Consumer;

/** The Light processing service (another app), reached by bindService: the client side of its AIDL. */
public interface IProcessor extends IInterface {

    /** Results of later requests go to listener too. */
    void registerProcessListener(IProcessListener listener) throws RemoteException;

    void unregisterProcessListener(IProcessListener listener) throws RemoteException;

    /** Processes the request's .lri into the images it names; the path of the processed image, or null. */
    String createProcessedImage(ProcessRequest request) throws RemoteException;

    /** Tells the service that the client is done with the request's processed images. */
    boolean postProcessingComplete(ProcessRequest request) throws RemoteException;

    /** The service side; asInterface gives the client of a binder. */
    abstract class Stub extends Binder implements IProcessor {
        private static final String DESCRIPTOR = "co.openlight.lightprocessingservice.IProcessor";
        /**
         * These are offsets from FIRST_CALL_TRANSACTION in declaration order; changing one breaks
         * calls from a peer built with the old numbers.
         */
        static final int TRANSACTION_registerProcessListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterProcessListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_createProcessedImage = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_postProcessingComplete = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local service itself, or a proxy to a remote one; null for a null binder. */
        public static IProcessor asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IProcessor ? (IProcessor) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_registerProcessListener:
                case TRANSACTION_unregisterProcessListener:
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a binder: asInterface wraps a remote one in a Proxy
                    // and gives null when the client sent a null binder.
                    IProcessListener listener = IProcessListener.Stub.asInterface(data.readStrongBinder());
                    if (code == TRANSACTION_registerProcessListener) {
                        registerProcessListener(listener);
                    } else {
                        unregisterProcessListener(listener);
                    }
                    reply.writeNoException();
                    return true;
                case TRANSACTION_createProcessedImage:
                    data.enforceInterface(DESCRIPTOR);
                    // A null path is written as null and readString on the proxy side returns it
                    // as null.
                    String path = createProcessedImage(data.readTypedObject(ProcessRequest.CREATOR));
                    // The exception header must come before the result because the proxy reads it
                    // first.
                    reply.writeNoException();
                    reply.writeString(path);
                    return true;
                case TRANSACTION_postProcessingComplete:
                    data.enforceInterface(DESCRIPTOR);
                    boolean done = postProcessingComplete(data.readTypedObject(ProcessRequest.CREATOR));
                    reply.writeNoException();
                    // The boolean travels as an int; the proxy takes any nonzero value as true.
                    reply.writeInt(done ? 1 : 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IProcessor {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerProcessListener(IProcessListener listener) throws RemoteException {
                // These calls return no data, so the reply is recycled at once; call has already
                // rethrown any remote exception.
                call(TRANSACTION_registerProcessListener, data -> writeListener(data, listener)).recycle();
            }

            @Override
            public void unregisterProcessListener(IProcessListener listener) throws RemoteException {
                call(TRANSACTION_unregisterProcessListener, data -> writeListener(data, listener)).recycle();
            }

            @Override
            public String createProcessedImage(ProcessRequest request) throws RemoteException {
                // call hands back the reply unrecycled; the finally below recycles it even when
                // readString throws.
                Parcel reply = call(TRANSACTION_createProcessedImage, data -> data.writeTypedObject(request, 0));
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean postProcessingComplete(ProcessRequest request) throws RemoteException {
                Parcel reply = call(TRANSACTION_postProcessingComplete, data -> data.writeTypedObject(request, 0));
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            private static void writeListener(Parcel data, IProcessListener listener) {
                // A null listener is sent as a null binder, which the service side turns back into
                // null.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
            }

            /** Sends what args writes; the caller reads and recycles the reply. */
            private Parcel call(int code, Consumer<Parcel> args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    args.accept(data);
                    // Flags 0: the transaction is synchronous and the reply is complete on return.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows in this process any exception that the service recorded in the
                    // reply.
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is not needed after transact, so it is recycled on every
                    // path.
                    data.recycle();
                }
            }
        }
    }
}
