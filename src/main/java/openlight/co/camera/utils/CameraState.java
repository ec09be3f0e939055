package openlight.co.camera.utils;

import openlight.co.camera.AutoFitTextureView;

/** What the camera is doing now, set by the camera code and read by the rest. */
public class CameraState {
    private static final CameraState sInstance = new CameraState();
    private volatile boolean mCameraOpen;
    private final StillCaptureMode mStillCaptureMode = StillCaptureMode.SINGLE;
    private volatile AutoFitTextureView mAutoFitTextureView;

    /** How a still capture is taken. */
    public enum StillCaptureMode {
        SINGLE, BURST
    }

    public static CameraState get() {
        return sInstance;
    }

    public boolean isCameraOpen() {
        return mCameraOpen;
    }

    public void setCameraOpen(boolean open) {
        mCameraOpen = open;
    }

    public StillCaptureMode getStillCaptureMode() {
        return mStillCaptureMode;
    }

    /** The view that shows the preview; null while there is none. */
    public AutoFitTextureView getAutoFitTextureView() {
        return mAutoFitTextureView;
    }

    public void setAutoFitTextureView(AutoFitTextureView view) {
        mAutoFitTextureView = view;
    }
}
