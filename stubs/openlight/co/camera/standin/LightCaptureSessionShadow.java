package openlight.co.camera.standin;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Stand-in for a capture session of the Light camera. Each request is answered on its own target
 * surfaces (LightCamera.writeFrame) and with a result made from the request (LightCamera.result).
 * A repeating request gives one frame when set and one more after each single capture, as the
 * preview stream of a device goes on beside it; tick() gives one more.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class LightCaptureSessionShadow extends ShadowCameraCaptureSessionImpl {
    private static LightCaptureSessionShadow sLast;

    @RealObject
    private CameraCaptureSessionImpl mSession;
    private final LightCamera.State mState = new LightCamera.State();
    private CaptureRequest mRepeating;
    private CameraCaptureSession.CaptureCallback mRepeatingCallback;
    private Handler mRepeatingHandler;
    private int mSequence;

    /** The session created last. */
    public static LightCaptureSessionShadow last() {
        return sLast;
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) {
        sLast = this;
        mRepeating = request;
        mRepeatingCallback = callback;
        mRepeatingHandler = handler;
        return shoot(request, callback, handler);
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        sLast = this;
        int sequence = shoot(request, callback, handler);
        tick();
        return sequence;
    }

    @Implementation
    protected void stopRepeating() {
        mRepeating = null;
    }

    @Implementation
    protected void abortCaptures() {
        mRepeating = null;
    }

    /** The repeating request now in force, or null. */
    public CaptureRequest getRepeatingRequest() {
        return mRepeating;
    }

    /** One more frame of the repeating request. */
    public void tick() {
        if (mRepeating != null) shoot(mRepeating, mRepeatingCallback, mRepeatingHandler);
    }

    private synchronized int shoot(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                   Handler handler) {
        final int sequence = ++mSequence;
        final long frame = mState.nextFrame();
        final long timestamp = LightCamera.timestampOf(frame);
        for (Surface surface : request.getTargets()) {
            LightCamera.writeFrame(surface, request, timestamp);
        }
        final TotalCaptureResult result = LightCamera.result(mSession.getDevice().getId(), request, mState,
                sequence, frame, timestamp);
        if (callback != null) {
            (handler != null ? handler : new Handler(Looper.myLooper())).post(() -> {
                callback.onCaptureStarted(mSession, request, timestamp, frame);
                callback.onCaptureCompleted(mSession, request, result);
                callback.onCaptureSequenceCompleted(mSession, sequence, frame);
            });
        }
        return sequence;
    }
}
