package openlight.co.camera.managers.focus;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;

import java.util.List;

import openlight.co.camera.CameraMode;
import openlight.co.camera.enums.CafMode;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.autoexposure.AutoExposureManager;
import openlight.co.camera.managers.capturerequest.CaptureRequestManager;
import openlight.co.lib.content.CamPrefsFactory;

/**
 * Continuous AF policy, as the current mode's stored choice (cam_*_mode_caf) says. AFS focuses on
 * taps only; AFD ("smart") also focuses on the largest face as faces come into view. A tap or test
 * point locks focus to the screen until the next capture.
 */
public class SmartAFTriggerMgr {
    /**
     * Values of the co.light.focus_type request key.
     */
    private static final int FOCUS_TYPE_SINGLE = 0;
    private static final int FOCUS_TYPE_SMART = 1;
    private static final int FOCUS_TYPE_FACE = 2;

    private static final SmartAFTriggerMgr sInstance = new SmartAFTriggerMgr();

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
     * Smart (AFD) focus is on: the toolbar has stored it as the mode's choice, which is read from
     * there.
     */
    public void init() {
    }

    /**
     * Back to single (AFS) focus, as stored by the toolbar; the face followed is let go.
     */
    public void updateAndRelease() {
        mLastFocusTriggeredFace = null;
    }

    /**
     * Whether AFD is the continuous AF choice stored for the current mode.
     */
    private static boolean isSmartFocus() {
        CameraMode mode = CameraManager.get().getCameraMode();
        String key = mode.isVideo() ? "cam_video_mode_caf"
                : mode.isManual() ? "cam_manual_mode_caf" : "cam_auto_mode_caf";
        return CafMode.getModeByPrefsKey(CamPrefsFactory.get().getStringValue(key)) == CafMode.AFD;
    }

    public int getFocusTriggerType() {
        if (mLastFocusTriggeredFace != null) {
            return FOCUS_TYPE_FACE;
        }
        return isSmartFocus() ? FOCUS_TYPE_SMART : FOCUS_TYPE_SINGLE;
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
        if (!isSmartFocus() || mScreenBasedFocusLocked) {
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
