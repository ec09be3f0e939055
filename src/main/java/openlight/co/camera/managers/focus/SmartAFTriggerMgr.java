package openlight.co.camera.managers.focus;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;

import java.util.List;

import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.autoexposure.AutoExposureManager;
import openlight.co.camera.managers.capturerequest.CaptureRequestManager;

/**
 * Continuous AF policy. AFS focuses on taps only; AFD ("smart") also focuses on the largest face
 * as faces come into view. A tap or test point locks focus to the screen until the next capture.
 */
public class SmartAFTriggerMgr {
    /**
     * Values of the co.light.focus_type request key.
     */
    private static final int FOCUS_TYPE_SINGLE = 0;
    private static final int FOCUS_TYPE_SMART = 1;
    private static final int FOCUS_TYPE_FACE = 2;

    private static final SmartAFTriggerMgr sInstance = new SmartAFTriggerMgr();

    private AutoFocusMode mAutoFocusMode = AutoFocusMode.AFS;
    private boolean mScreenBasedFocusLocked;
    private Face mLastFocusTriggeredFace;

    public enum AutoFocusMode {
        AFS, AFD
    }

    private SmartAFTriggerMgr() {
    }

    public static SmartAFTriggerMgr get() {
        return sInstance;
    }

    /**
     * Turns smart (AFD) focus on.
     */
    public void init() {
        mAutoFocusMode = AutoFocusMode.AFD;
    }

    /**
     * Back to single (AFS) focus; the face followed is let go.
     */
    public void updateAndRelease() {
        mAutoFocusMode = AutoFocusMode.AFS;
        mLastFocusTriggeredFace = null;
    }

    public int getFocusTriggerType() {
        if (mLastFocusTriggeredFace != null) {
            return FOCUS_TYPE_FACE;
        }
        return mAutoFocusMode == AutoFocusMode.AFD ? FOCUS_TYPE_SMART : FOCUS_TYPE_SINGLE;
    }

    /**
     * CI test: meters and focuses at the given preview point, (0, 0) meaning the centre.
     */
    public void processTest(int x, int y) {
        if (x == 0 && y == 0) {
            AutoExposureManager.get().setMeteringPointToCenter();
        } else {
            AutoExposureManager.get().updateMeteringPoint(x, y);
        }
        mScreenBasedFocusLocked = true;
        triggerFocus();
    }

    public boolean isScreenBasedFocusLocked() {
        return mScreenBasedFocusLocked;
    }

    public boolean isFocusLocked() {
        return mScreenBasedFocusLocked;
    }

    /**
     * A capture ends the screen focus lock.
     */
    public void stillCaptureCompleted() {
        mScreenBasedFocusLocked = false;
    }

    public Face getLastFocusTriggeredFace() {
        return mLastFocusTriggeredFace;
    }

    /**
     * In AFD, focuses on the largest face when it is not the face focused last.
     */
    public void processFaces(List<Face> faces) {
        if (mAutoFocusMode != AutoFocusMode.AFD || mScreenBasedFocusLocked) {
            return;
        }
        Face largest = null;
        for (Face face : faces) {
            if (largest == null || area(face.getBounds()) > area(largest.getBounds())) {
                largest = face;
            }
        }
        if (largest == null) {
            mLastFocusTriggeredFace = null;
        } else if (mLastFocusTriggeredFace == null
                || !Rect.intersects(mLastFocusTriggeredFace.getBounds(), largest.getBounds())) {
            mLastFocusTriggeredFace = largest;
            Rect bounds = largest.getBounds();
            AutoExposureManager.get().updateMeteringPoint(bounds.centerX(), bounds.centerY());
            triggerFocus();
        }
    }

    private static int area(Rect rect) {
        return rect.width() * rect.height();
    }

    private void triggerFocus() {
        CameraManager cameraManager = CameraManager.get();
        if (cameraManager.getPreviewRequestBuilder() != null) {
            CaptureRequestManager.get().getModeReqMgr().startAeOrFocus(cameraManager.getPreviewRequestBuilder());
        }
    }
}
