package openlight.co.camera.managers;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import openlight.co.camera.CameraApp;
import openlight.co.camera.CameraInfo;
import openlight.co.camera.CameraMode;
import openlight.co.camera.enums.AwbMode;
import openlight.co.camera.enums.FlashMode;
import openlight.co.camera.managers.autoexposure.AutoExposureManager;
import openlight.co.camera.managers.capture.CaptureManager;
import openlight.co.camera.managers.capturerequest.CaptureRequestManager;
import openlight.co.camera.managers.focus.FocusManager;
import openlight.co.camera.managers.mode.ModeReqMgr;
import openlight.co.camera.utils.CameraState;
import openlight.co.camera.utils.FaceDetector;
import openlight.co.lib.utils.LogUtil;

/**
 * Drives the camera through camera2: opens it, runs the session and its repeating preview
 * request, feeds each preview result to the HUD, focus and AE, and takes captures. One subclass is
 * active at a time (photo or video), set by the fragment on screen.
 */
public abstract class CameraManager {
    private static final String TAG = CameraManager.class.getSimpleName();

    private static CameraManager sActive;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private volatile State mState = State.CLOSED;
    private CameraMode mCameraMode = CameraMode.AUTO;
    private CameraUiUpdate mUiUpdateListener;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private Surface mPreviewSurface;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private volatile CaptureResult mCaptureResultPerFrame;
    private boolean mCaptureRequested;
    private boolean mWaitingAeConvergence;
    private int mCapturesInFlight;

    /**
     * States of the camera device.
     */
    public enum State {
        CLOSED, OPENING, OPENED, PREVIEW, CLOSING
    }

    /**
     * The screen's part of the camera: told when the session runs and when the mode changed.
     */
    public interface CameraUiUpdate {
        void onCaptureSessionConfigured();

        void updateModeChange();

        /** The camera's low-light hint: 1 shows it, another value hides it. */
        void updateLowLightAssist(Byte value);

        /** The camera's tripod hint: 1 shows it, another value hides it. */
        void updateTripodAssist(Byte value);

        void updateHandshakeAssist(boolean enabled);
    }

    public static CameraManager get() {
        return sActive;
    }

    /**
     * Makes the given manager the active one.
     */
    public static void set(CameraManager cameraManager) {
        sActive = cameraManager;
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            setCurrentCameraState(State.OPENED);
            CameraState.get().setCameraOpen(true);
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            LogUtil.w(TAG, "Camera disconnected");
            closeCamera();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            LogUtil.e(TAG, "Camera error " + error);
            closeCamera();
        }
    };

    private final CameraCaptureSession.StateCallback mSessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            if (mCameraDevice == null) {
                return;
            }
            mCaptureSession = session;
            try {
                mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(getPreviewTemplate());
            } catch (CameraAccessException e) {
                LogUtil.e(TAG, "Cannot create the preview request", e);
                return;
            }
            mPreviewRequestBuilder.addTarget(mPreviewSurface);
            getModeReqMgr().setPreviewRequest(mPreviewRequestBuilder);
            onSessionConfigured();
            setCurrentCameraState(State.PREVIEW);
            startRepeatingRequestInPreview();
            if (mUiUpdateListener != null) mUiUpdateListener.onCaptureSessionConfigured();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            LogUtil.e(TAG, "Capture session configuration failed");
        }
    };

    private final CameraCaptureSession.CaptureCallback mPreviewRequestCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            onPreviewResult(result);
        }
    };

    private final CameraCaptureSession.CaptureCallback mStillCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            onStillCaptureDone(true);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                    android.hardware.camera2.CaptureFailure failure) {
            LogUtil.e(TAG, "Capture failed: " + failure.getReason());
            onStillCaptureDone(false);
        }
    };

    public void startBackgroundThread() {
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }

    public void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
            } catch (InterruptedException e) {
                LogUtil.w(TAG, "Interrupted while stopping the background thread", e);
            }
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    public Handler getCameraBackgroundHandler() {
        return mBackgroundHandler;
    }

    /**
     * Opens the back camera; the preview starts once it is open.
     */
    public void openCamera() {
        setCurrentCameraState(State.OPENING);
        android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager)
                CameraApp.get().getSystemService(Context.CAMERA_SERVICE);
        try {
            manager.openCamera(CameraInfo.get().getCameraId(), mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            LogUtil.e(TAG, "Cannot open the camera", e);
            setCurrentCameraState(State.CLOSED);
        }
    }

    public void closeCamera() {
        setCurrentCameraState(State.CLOSING);
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
        mPreviewRequestBuilder = null;
        mCaptureRequested = false;
        mWaitingAeConvergence = false;
        CameraState.get().setCameraOpen(false);
        setCurrentCameraState(State.CLOSED);
    }

    public void setCurrentCameraState(State state) {
        mState = state;
    }

    public boolean isCameraOpeningOrClosing() {
        return mState == State.OPENING || mState == State.CLOSING;
    }

    public void setUiUpdateListener(CameraUiUpdate listener) {
        mUiUpdateListener = listener;
    }

    public CameraCaptureSession getCameraCaptureSession() {
        return mCaptureSession;
    }

    public CaptureRequest.Builder getPreviewRequestBuilder() {
        return mPreviewRequestBuilder;
    }

    public CameraCaptureSession.CaptureCallback getPreviewRequestCallback() {
        return mPreviewRequestCallback;
    }

    /**
     * The result of the latest preview frame, null before the first.
     */
    public CaptureResult getCaptureResultPerFrame() {
        return mCaptureResultPerFrame;
    }

    /**
     * Sends the preview request again, with what was changed on its builder.
     */
    public void startRepeatingRequestInPreview() {
        if (mCaptureSession == null || mPreviewRequestBuilder == null) {
            return;
        }
        try {
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewRequestCallback,
                    mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            LogUtil.e(TAG, "Cannot start the preview", e);
        }
    }

    public CameraMode getCameraMode() {
        return mCameraMode;
    }

    /**
     * Sets the mode stored in the preferences, as the screen comes up.
     */
    public void updateCameraMode(CameraMode cameraMode) {
        mCameraMode = cameraMode;
    }

    /**
     * Changes the mode: the preview request is built again with the new mode's values.
     */
    public void setCameraMode(CameraMode cameraMode) {
        mCameraMode = cameraMode;
        refreshPreview();
        if (mUiUpdateListener != null) mUiUpdateListener.updateModeChange();
    }

    /**
     * Applies a white balance choice, once the toolbar has stored it.
     */
    public void updateAwb(AwbMode awbMode) {
        mMainHandler.post(this::refreshPreview);
    }

    /**
     * Applies a flash choice, once the toolbar has stored it.
     */
    public void updateAeMode(FlashMode flashMode) {
        mMainHandler.post(this::refreshPreview);
    }

    /**
     * Starts a capture job; CaptureManager runs the timer and counts the frames.
     */
    public void captureStart() {
        CaptureManager.get().captureStart();
    }

    /**
     * The mode meters or focuses first; the capture follows through startCaptureRequest.
     */
    public void startCapture() {
        if (mPreviewRequestBuilder == null) {
            CaptureManager.get().onCaptureCompleted(false);
            return;
        }
        mCaptureRequested = true;
        getModeReqMgr().startAeOrFocus(mPreviewRequestBuilder);
    }

    public void startAeMetering() {
        if (!AutoExposureManager.get().startAeMetering()) {
            startFocus();
        }
    }

    public void startFocus() {
        FocusManager.get().startFocus();
    }

    /**
     * Called once focus settled: a requested capture goes on with AE locked.
     */
    public void onFocusCompleted() {
        if (mCaptureRequested) {
            AutoExposureManager.get().lockAe(mPreviewRequestBuilder);
        }
    }

    /**
     * Goes on with a requested capture: the mode triggers AE precapture or the capture itself.
     */
    public void startCaptureRequest() {
        if (mCaptureRequested) {
            mCaptureRequested = false;
            getModeReqMgr().startCapture(mPreviewRequestBuilder);
        }
    }

    /**
     * After the AE precapture trigger: the capture goes once a later frame has converged.
     */
    public void aeWaitingConvergence() {
        mWaitingAeConvergence = true;
    }

    /**
     * Sends the still requests to the camera; nothing for a manager without stills.
     */
    public void triggerCaptureToHal() {
    }

    public void decrementCapturesInFlight() {
        if (mCapturesInFlight > 0) mCapturesInFlight--;
    }

    public int getPendingReaderReferences() {
        return 0;
    }

    public boolean canGotoGallery() {
        return CaptureManager.get().isIdle() && mCapturesInFlight == 0;
    }

    protected ModeReqMgr getModeReqMgr() {
        return CaptureRequestManager.get().getModeReqMgr();
    }

    protected CameraDevice getCameraDevice() {
        return mCameraDevice;
    }

    /**
     * Surfaces of the session besides the preview.
     */
    protected List<Surface> getSessionSurfaces() {
        return Collections.emptyList();
    }

    /**
     * Called when the session runs, before the preview starts.
     */
    protected void onSessionConfigured() {
    }

    /**
     * Sends one still request, counted until the camera completes it.
     */
    protected void captureStill(CaptureRequest request) throws CameraAccessException {
        mCapturesInFlight++;
        mCaptureSession.capture(request, mStillCaptureCallback, mBackgroundHandler);
    }

    /**
     * The template of the preview request.
     */
    protected int getPreviewTemplate() {
        return CameraDevice.TEMPLATE_PREVIEW;
    }

    /**
     * A new session on the preview and the subclass surfaces; the preview starts once it runs.
     */
    protected void createCameraPreviewSession() {
        SurfaceTexture texture = CameraState.get().getAutoFitTextureView().getSurfaceTexture();
        mPreviewSurface = new Surface(texture);
        List<Surface> outputs = new ArrayList<>();
        outputs.add(mPreviewSurface);
        outputs.addAll(getSessionSurfaces());
        try {
            mCameraDevice.createCaptureSession(outputs, mSessionCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "Cannot create the capture session", e);
        }
    }

    private void refreshPreview() {
        if (mPreviewRequestBuilder != null) {
            getModeReqMgr().setPreviewRequest(mPreviewRequestBuilder);
            startRepeatingRequestInPreview();
        }
    }

    private void onPreviewResult(CaptureResult result) {
        mCaptureResultPerFrame = result;
        Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        Long exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        if (iso != null && exposure != null) {
            CaptureManager.get().updateHudInfo(iso, exposure);
        }
        FocusManager.get().onPreviewResult(result);
        FaceDetector.get().onFacesDetected(result.get(CaptureResult.STATISTICS_FACES));
        final CameraUiUpdate ui = mUiUpdateListener;
        if (ui != null) {
            ui.updateLowLightAssist(openlight.co.lightsdk.camera2.CaptureResult.getLowLightAssist(result));
            ui.updateTripodAssist(openlight.co.lightsdk.camera2.CaptureResult.getTripodAssist(result));
            ui.updateHandshakeAssist(openlight.co.lightsdk.camera2.CaptureResult.isHandShakeDetected(result));
        }

        final AutoExposureManager autoExposureManager = AutoExposureManager.get();
        final boolean aeSettled = isAeSettled(result);
        if (autoExposureManager.isMetering() && aeSettled) {
            autoExposureManager.setMeteringCompleted();
            startFocus();
        }
        if (mWaitingAeConvergence && aeSettled
                && result.getFrameNumber() > autoExposureManager.getAeTriggerFrameNumber()) {
            mWaitingAeConvergence = false;
            triggerCaptureToHal();
        }
    }

    private static boolean isAeSettled(CaptureResult result) {
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        return aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                || aeState == CaptureResult.CONTROL_AE_STATE_LOCKED;
    }

    private void onStillCaptureDone(boolean success) {
        decrementCapturesInFlight();
        CaptureManager.get().onCaptureCompleted(success);
        if (mCapturesInFlight == 0 && mPreviewRequestBuilder != null) {
            CaptureRequestManager.get().resetPostCapture(mPreviewRequestBuilder);
            startRepeatingRequestInPreview();
        }
    }
}
