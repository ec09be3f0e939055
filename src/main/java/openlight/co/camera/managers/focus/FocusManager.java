package openlight.co.camera.managers.focus;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import openlight.co.camera.listener.FocusListener;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.capturerequest.CaptureRequestBuilder;
import openlight.co.camera.managers.capturerequest.CaptureRequestManager;
import openlight.co.lib.utils.LogUtil;

/**
 * Runs one autofocus scan at a time: sends the AF trigger with the mode's focus settings, follows
 * the AF state of the preview frames after it, and tells the listener whether focus locked.
 */
public class FocusManager {
    private static final String TAG = FocusManager.class.getSimpleName();
    private static final FocusManager sInstance = new FocusManager();

    private FocusListener mFocusListener;
    private boolean mFocusing;
    private long mTriggerFrameNumber = -1;
    private boolean mFocusingFirstTime = true;
    private boolean mInitialFocusCompleted;

    private final CameraCaptureSession.CaptureCallback mTriggerCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            mTriggerFrameNumber = result.getFrameNumber();
        }
    };

    private FocusManager() {
    }

    public static FocusManager get() {
        return sInstance;
    }

    public void setFocusListener(FocusListener focusListener) {
        mFocusListener = focusListener;
    }

    /**
     * True until the first scan ends.
     */
    public boolean isFocusingFirstTime() {
        return mFocusingFirstTime;
    }

    public boolean hasInitialFocusCompleted() {
        return mInitialFocusCompleted;
    }

    /**
     * Drops a running scan, so the next tap or capture focuses anew.
     */
    public void resetFocusStateToIdle() {
        mFocusing = false;
        mTriggerFrameNumber = -1;
    }

    /**
     * Clears the AF regions of the preview, so focus goes to the centre.
     */
    public void setFocusPointToCenter() {
        CaptureRequest.Builder builder = CameraManager.get().getPreviewRequestBuilder();
        if (builder != null) {
            CaptureRequestBuilder.setAfRegions(builder, null);
        }
    }

    /**
     * Sends the AF trigger on the preview request; the preview goes on with the trigger idle.
     */
    public void startFocus() {
        final CameraManager cameraManager = CameraManager.get();
        final CaptureRequest.Builder builder = cameraManager.getPreviewRequestBuilder();
        final CameraCaptureSession session = cameraManager.getCameraCaptureSession();
        if (builder == null || session == null) {
            return;
        }
        mFocusing = true;
        mTriggerFrameNumber = -1;
        if (mFocusListener != null) mFocusListener.focusStarted();
        CaptureRequestManager.get().getModeReqMgr().setFocusCaptureRequest(builder);
        CaptureRequestBuilder.setAfTrigger(builder, CaptureRequest.CONTROL_AF_TRIGGER_START);
        try {
            session.capture(builder.build(), mTriggerCallback, cameraManager.getCameraBackgroundHandler());
        } catch (CameraAccessException | IllegalStateException e) {
            LogUtil.e(TAG, "Cannot trigger focus", e);
            focusDone(false);
        }
        CaptureRequestBuilder.setAfTrigger(builder, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        cameraManager.startRepeatingRequestInPreview();
    }

    /**
     * Follows the AF state of a preview frame after the trigger.
     */
    public void onPreviewResult(CaptureResult result) {
        if (!mFocusing || mTriggerFrameNumber < 0 || result.getFrameNumber() <= mTriggerFrameNumber) {
            return;
        }
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        if (afState != null && afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
            focusDone(true);
        } else if (afState != null && afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
            focusDone(false);
        }
    }

    private void focusDone(boolean focused) {
        LogUtil.d(TAG, "[AF] focus " + (focused ? "locked" : "failed"));
        mFocusing = false;
        mFocusingFirstTime = false;
        mInitialFocusCompleted = true;
        if (mFocusListener != null) {
            if (focused) {
                mFocusListener.focusCompleted();
            } else {
                mFocusListener.focusFailed();
            }
        }
        CameraManager.get().onFocusCompleted();
    }
}
