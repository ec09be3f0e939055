package openlight.co.lightsdk.process;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import co.openlight.lightprocessingservice.IProcessListener;
import co.openlight.lightprocessingservice.IProcessor;
import co.openlight.lightprocessingservice.ProcessRequest;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import openlight.co.lightsdk.camera2.Light;

public class Processor {

    private static final String TAG = Processor.class.getSimpleName();
    /**
     * Created eagerly when the class loads, and the constructor starts binding, so Light.get()
     * must already have a context before this class is first touched.
     */
    private static final Processor sInstance = new Processor();

    private CountDownLatch mDoneBindSignal;
    private volatile Status mServiceStatus = Status.NOT_BOUND;
    private RequestStatusListener mRequestStatusListener;
    private IProcessor mProcessorService;


    private Processor() {
        init();
    }


    public void registerProcessStatusListener(RequestStatusListener listener) {
        mRequestStatusListener = listener;
    }

    public void unregisterProcessStatusListener() {
        mRequestStatusListener = null;
    }

    /**
     * The service connection used to listen to Service events
     */
    private final ServiceConnection mRemoteServiceConnection = new ServiceConnection() {

        /**
         * Called when the {@link android.app.Service} associated with this {@link ServiceConnection}'s
         * {@link Intent} has been connected.  Start using the {@link IProcessor} binder here.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on the main thread once bindService succeeds; the listener is registered so
            // results arrive through mProcessListener.
            mProcessorService = IProcessor.Stub.asInterface(service);
            Log.i(TAG, "Connected to Processor Service");
            try {
                mProcessorService.registerProcessListener(mProcessListener);
            } catch (Exception e) {
                Log.e(TAG, "Error registering callback listener", e);
            }
            // The status is set before the latch is released, so a thread waking in
            // checkServiceBind or release sees BOUND.
            mServiceStatus = Status.BOUND;
            mDoneBindSignal.countDown();
        }

        /**
         * Called by the runtime during service Connection Lifecycle
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "Disconnected from Processor Service");
            // Setting NOT_BOUND makes the next processImage or postProcessingComplete call rebind
            // through init().
            mServiceStatus = Status.NOT_BOUND;
            try {
                mProcessorService.unregisterProcessListener(mProcessListener);
            } catch (Exception e) {
                Log.w(TAG, "Error unregistering callback listener", e);
            }
        }

        /**
         * Called by the runtime during service Connection Lifecycle
         */
        @Override
        public void onBindingDied(ComponentName name) {
            Log.w(TAG, "Binding died from Processor Service " + name.flattenToString());
            mServiceStatus = Status.NOT_BOUND;
            try {
                mProcessorService.unregisterProcessListener(mProcessListener);
            } catch (Exception e) {
                Log.w(TAG, "Error unregistering callback listener", e);
            }
        }
    };

    /**
     * The interface to receive process request results from the processing service
     */
    private final IProcessListener mProcessListener = new IProcessListener.Stub() {
        // Called on a binder thread; the listener field is read once per call, so a listener
        // unregistered meanwhile is simply skipped.
        @Override
        public void onSuccess(ProcessRequest request) throws RemoteException {
            RequestStatusListener listener = mRequestStatusListener;
            if(listener != null)
                listener.onSuccess(request);
        }

        @Override
        public void onError(ProcessRequest request) throws RemoteException {
            RequestStatusListener listener = mRequestStatusListener;
            if(listener != null)
                listener.onError(request);
        }
    };

    /**
     * Return the singleton instance of the Processor Object
     * @return the processor object
     */
    public static Processor get() {
        return sInstance;
    }

    /**
     * The binding state of the processor service
     */
    private enum Status {NOT_BOUND, BINDING, BOUND}

    /**
     * Returns the service's result, or null when the service could not be bound within the wait or
     * the remote call failed.
     */
    public String processImage(final ProcessRequest processRequest) {
        if(processRequest == null)
            throw new IllegalArgumentException("Process Request parameter cannot be null");

        // might throw an exception
        processRequest.validate();

        String lriImage = processRequest.getLriPath();
        File f = new File(lriImage);
        if(!f.exists())
            throw new IllegalArgumentException("LRI file does not exist " + lriImage);
        // At least one output path, DNG or JPEG, is required; either alone is accepted.
        if ((processRequest.getProcessedDngPath() == null) && (processRequest.getProcessedJpegPath() == null)) {
            throw new IllegalArgumentException("Processed image path needs to be specified");
        }

        // This may block the calling thread for up to 5 seconds while the bind completes.
        if (checkServiceBind()) {
            try {
                return mProcessorService.createProcessedImage(processRequest);
            } catch (RemoteException e) {
                Log.e(TAG, "processImage: Failed to call remote service", e);
            }
        }
        return null;
    }

    public boolean postProcessingComplete(final ProcessRequest processRequest) {
        if(processRequest == null)
            throw new IllegalArgumentException("Process Request parameter cannot be null");

        // might throw an exception
        processRequest.validate();

        // service bind has been attempted
        if (checkServiceBind()) {
            try {
                return mProcessorService.postProcessingComplete(processRequest);
            } catch (RemoteException e) {
                Log.e(TAG, "processImage: Failed to call remote service", e);
            }
        }
        return false;
    }

    /**
     * Synchronized so only one caller moves NOT_BOUND to BINDING and issues bindService for each
     * attempt; the status is checked again here under the lock.
     */
    private synchronized void init() {
        if (mServiceStatus == Status.NOT_BOUND) {
            mServiceStatus = Status.BINDING;
            // A fresh latch is needed for every bind attempt because a CountDownLatch cannot be
            // reset once counted down.
            mDoneBindSignal = new CountDownLatch(1);

            Log.i(TAG, "Attempting to bind to Processor Service");
            Intent serviceIntent = new Intent("co.openlight.lightprocessingservice.Processor");
            // Setting the package makes the intent explicit, which Android requires for
            // bindService from Android 5.0 on.
            serviceIntent.setPackage("co.openlight.lightprocessingservice");
            // A refused bind leaves NOT_BOUND, so the next call tries again, and releases waiters.
            if (!Light.get().getContext().bindService(serviceIntent, mRemoteServiceConnection, Context.BIND_AUTO_CREATE)) {
                mServiceStatus = Status.NOT_BOUND;
                mDoneBindSignal.countDown();
            }
        }
    }

    /**
     * Release Processor Service
     */
    private void release() {
        // wait for a pending bind to complete or time out
        if (mServiceStatus == Status.BINDING) {
            try {
                // If this wait ends by timeout, the status is still BINDING, so the unbind below
                // is skipped and the else branch only logs.
                mDoneBindSignal.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                Log.e(TAG, "Processor Service still binding, timed out, not attempting release", ie);
                return;
            }
        }

        // if we are bound, we break the connection
        if (mServiceStatus == Status.BOUND) {
            // Release the instance of the service used by this client/connection
            final Context context = Light.get().getContext();
            context.unbindService(mRemoteServiceConnection);

            mServiceStatus = Status.NOT_BOUND;
            Log.i(TAG, "Disconnected from remote Processor Service");
        } else {
            // no unbinding required
            Log.i(TAG, "Processor Service not bound to release");
        }
    }

    private boolean checkServiceBind() {
        // if we've not begun to bind
        if (mServiceStatus == Status.NOT_BOUND)
            init();

        // if we are not BOUND to the service, we wait for the connection to be established or timeout
        if (mServiceStatus == Status.BINDING) {
            try {
                // await returns false when the 5 seconds pass without onServiceConnected being
                // called.
                if (!mDoneBindSignal.await(5, TimeUnit.SECONDS)) {
                    Log.e(TAG, "checkServiceBind: Processor Service bind timed out");
                    return false;
                }
            } catch (InterruptedException ie) {
                Log.e(TAG, "checkServiceBind: Processor Service bind timed out", ie);
                return false;
            }
        }
        // True when the status is BOUND, or when the latch was released within the wait by a
        // connection; false when the bind was refused.
        return mServiceStatus == Status.BOUND;
    }

    /**
     * Both callbacks are delivered on binder threads, not the main thread.
     */
    public interface RequestStatusListener
    {
        void onSuccess(ProcessRequest request);
        void onError(ProcessRequest request);
    }
}
