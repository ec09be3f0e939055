/*
 * Singleton that runs auto-exposure for the camera2 preview: it writes AE metering regions into
 * CameraManager's shared preview request builder, fires a one-shot precapture AE trigger before a
 * still capture, locks AE, and tracks hard-key AE lock and flash-on-lock requests. The state moves
 * from IDLE to METERING in startAeMetering, to LOCKED in lockAe, and back to IDLE through
 * resetAeMetering or setMeteringCompleted. In the precapture path, preCaptureTrigger submits a
 * single capture whose callback records the frame number and hands off to
 * CameraManager.aeWaitingConvergence. If the submit or the capture fails, it goes straight to
 * triggerCaptureToHal. Every request change is applied by having CameraManager restart the
 * repeating preview request.
 */
package openlight.co.camera.managers.autoexposure;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.view.MotionEvent;

import openlight.co.camera.AutoFitTextureView;
import openlight.co.camera.listener.HardKeyManager;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.capture.CaptureManager;
import openlight.co.camera.managers.capturerequest.CaptureRequestBuilder;
import openlight.co.camera.managers.capturerequest.CaptureRequestManager;
import openlight.co.camera.managers.focus.FocusManager;
import openlight.co.camera.models.MeteringPoint;
import openlight.co.camera.utils.CameraState;
import openlight.co.camera.utils.MeteringRect;
import openlight.co.camera.utils.Provider;
import openlight.co.camera.utils.TimingLoggerUtil;
import openlight.co.camera.utils.Util;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.LogUtil;

/**
 * Takes care of the AE that is needed to take a proper photo.
 */
public class AutoExposureManager {
    private static final String TAG = AutoExposureManager.class.getSimpleName();
    private static final int TOTAL_FRAME_SKIP_ON_METERING = 7;
    private final CameraState mCameraState = CameraState.get();
    private final Prefs mCamPref = CamPrefsFactory.get();
    private final TimingLoggerUtil mTimingLoggerUtil = TimingLoggerUtil.get();
    /**
     * Each provider calls the static get() on every use, so the manager singletons are looked up
     * when they are needed rather than fixed when this class is constructed.
     */
    private final Provider<CameraManager> mCameraManager = CameraManager::get;
    private final Provider<CaptureRequestManager> mCaptureRequestManager = CaptureRequestManager::get;
    private final Provider<FocusManager> mFocusManager = FocusManager::get;
    /**
     * One metering point is shared by updateMeteringPoint, getROI and updateAeArea, and
     * updateAeArea may move it to the center.
     */
    private final MeteringPoint mAeMeteringPoint = new MeteringPoint();
    private AeUiUpdate mAeUiUpdateListener;
    /**
     * Set true after any successful startAeMetering, but only read in center-weighted mode. When
     * it is true there, AE regions are cleared instead of being recomputed.
     */
    private boolean mCenterMeteringOnce = false;
    private State mCurrentState = State.IDLE;
    /**
     * Overwritten by each progressed or completed result of the precapture request, so it holds
     * the latest frame number seen for that trigger.
     */
    private long mAeTriggerFrameNumber = 0;
    private boolean mIsAeHwLock = false;
    private boolean mIsFlashReqOnAeLocked = false;
    private String mPreviousMeteringMode;

    private final CameraCaptureSession.CaptureCallback mPreCaptureAECallback = new CameraCaptureSession.CaptureCallback() {

        // Runs for partial and total results alike, so one trigger request can reach
        // aeWaitingConvergence more than once.
        private void process(CaptureResult result) {
            mAeTriggerFrameNumber = result.getFrameNumber();
            LogUtil.d(TAG, "[AE] Precapture Trigger callback with AE state: " +
                    result.get(CaptureResult.CONTROL_AE_STATE) + " in frameNumber: " +
                    mAeTriggerFrameNumber);
            mCameraManager.get().aeWaitingConvergence();
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
            process(result);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            process(result);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            LogUtil.e(TAG, "mPreCaptureAECallback Capture Failed : Reason: " + failure.getReason() + " Sequence Id " + failure.getSequenceId() + " frameNumer " + failure.getFrameNumber());
            LogUtil.w(TAG, "AE Pre-capture Trigger Failed. Directly going for capture");
            // With no AE result to wait on, capture goes ahead without convergence.
            mCameraManager.get().triggerCaptureToHal();
        }
    };

    // States of AE metering
    public enum State {
        IDLE, METERING, LOCKED
    }

    /**
     * we don't want anybody else creating AutoExposureManager other than using AutoExposureManager.get()
     */
    private AutoExposureManager() {
        // Seeds the mode that shouldAutoMeteringBeTriggered compares against, so the first check
        // after start reports no change if the preference is unchanged.
        mPreviousMeteringMode = mCamPref.getStringValue("metering_setting");
    }

    // singleton class
    private static final AutoExposureManager sInstance = new AutoExposureManager();

    public static AutoExposureManager get() {
        return sInstance;
    }

    /**
     * Handles AE lock by the hard key
     *
     * @param focusAction long press/up
     */
    public void setAeHwLock(HardKeyManager.KeyAction focusAction) {
        // Only UP and LONG_PRESS are handled; any other action leaves the state untouched.
        // LONG_PRESS only raises the flag and does not change any request here.
        switch (focusAction) {
            case UP:
                // if AE lock was from long press
                if (mIsAeHwLock) {
                    LogUtil.d(TAG, "UP of capture hard key, releasing AE Lock that was locked by a long press of focus hard key");
                    // The flag must be cleared first, because clearFlashRequestOnAeUnlock and
                    // resetAeLockPostCapture both act only when it is false.
                    mIsAeHwLock = false;
                    clearFlashRequestOnAeUnlock();
                    resetAeLockPostCapture();
                }
                break;

            case LONG_PRESS:
                LogUtil.d(TAG, "FOCUS LONG_PRESS");
                mIsAeHwLock = true;
                break;
        }
    }

    /**
     * Precapture sequence that involves PRECAPTURE_METERING trigger to run AE Convergence
     * before submitting the capture request to camera HAL.
     */
    public void preCaptureTrigger(final CaptureRequest.Builder repeatingCaptureRequest) {
        try {
            // Set pre-capture AE metering trigger
            LogUtil.i(TAG, "Initiate Pre-capture Trigger");
            // START is written into the caller's builder, so it stays there until
            // resetPreCaptureTrigger sets it back to IDLE.
            repeatingCaptureRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            mTimingLoggerUtil.captureTiming(TimingLoggerUtil.TimeToCaptureSplits.AE_PRE_CAPTURE_TRIGGER);
            CameraManager cameraManager = mCameraManager.get();
            // This is a single capture, not a repeating request, so the trigger is sent once, and
            // mPreCaptureAECallback runs on the camera background handler.
            cameraManager.getCameraCaptureSession().capture(repeatingCaptureRequest.build(), mPreCaptureAECallback, cameraManager.getCameraBackgroundHandler());
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            LogUtil.e(TAG, "Exception trying to set precapture AE Metering trigger. Directly going for capture", e);
            // If the trigger cannot be submitted, the capture still proceeds, just without AE
            // convergence.
            mCameraManager.get().triggerCaptureToHal();
        }
    }

    /**
     * Reset the precapture trigger.
     */
    public void resetPreCaptureTrigger(final CaptureRequest.Builder repeatingCaptureRequest) {
        try {
            // Returning the trigger to IDLE and restarting the repeating request keeps later
            // preview frames from repeating the START trigger.
            repeatingCaptureRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            mCameraManager.get().startRepeatingRequestInPreview();
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogUtil.e(TAG, "Exception in resetPreCaptureTrigger", e);
        }
    }

    /**
     * Set the area of interest in the preview request for AE to meter upon.
     */
    public boolean startAeMetering() {
        // The state is set before the checks. Both failure paths call resetAeMetering, which puts
        // it back to IDLE, so METERING remains only on success.
        mCurrentState = State.METERING;
        AutoFitTextureView autoFitTextureView = mCameraState.getAutoFitTextureView();
        CameraManager cameraManager = mCameraManager.get();
        CameraCaptureSession cameraCaptureSession = cameraManager.getCameraCaptureSession();
        // Because of short-circuit evaluation, updateAeArea, and with it any change to the
        // builder, is skipped when there is no session.
        if (cameraCaptureSession != null &&
                updateAeArea(mAeMeteringPoint, autoFitTextureView)) {
            try {
                LogUtil.i(TAG, "[AE] Start AE Metering");
                // Resubmits the preview builder that updateAeArea just changed, so the new AE
                // regions take effect on the next frames.
                cameraCaptureSession.setRepeatingRequest(cameraManager.getPreviewRequestBuilder().build(),
                        cameraManager.getPreviewRequestCallback(), cameraManager.getCameraBackgroundHandler());
                mCenterMeteringOnce = true;
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                LogUtil.e(TAG, "Exception during start AE Metering, Reseting AE metering.", e);
                resetAeMetering();
                return false;
            }
            return true;
        } else {
            LogUtil.w(TAG, "Failed to create AE ROI. Locking AE and going for Focus directly");
            resetAeMetering();
            return false;
        }
    }

    public boolean isCenterWeighted() {
        // The constant is compared first, so an unset preference gives false rather than an
        // exception.
        return "center-weighted".equals(mCamPref.getStringValue("metering_setting"));
    }

    /**
     * Clears the AE regions when center-weighted metering has already run once.
     */
    public void resetRoiInCenterWeighted(final CaptureRequest.Builder previewRequestBuilder) {
        String mode = mCamPref.getStringValue("metering_setting");
        // Regions are cleared only after center-weighted metering has succeeded at least once.
        // Before that the center ROI stays in place.
        if ("center-weighted".equals(mode) && mCenterMeteringOnce) {
            CaptureRequestBuilder.setAeRegions(previewRequestBuilder, null);
            mCameraManager.get().startRepeatingRequestInPreview();
        }
    }

    /**
     * Resets the AE metering state.
     */
    public void resetAeMetering() {
        mCenterMeteringOnce = false;
        mCurrentState = State.IDLE;
    }

    public void onMeteringModeUpdate(String newMeteringMode) {
        // The argument is unused, and mPreviousMeteringMode is not updated here.
        resetAeMetering();
    }

    /**
     * Lock the Auto-exposure.
     */
    public void lockAe(final CaptureRequest.Builder previewRequestBuilder) {
        CameraManager cameraManager = mCameraManager.get();
        // The state is marked LOCKED before the lock flag is written. The builder then goes out
        // once through startCaptureRequest and is also restarted as the repeating preview.
        mCurrentState = State.LOCKED;
        CaptureRequestBuilder.setAeLock(previewRequestBuilder, true);
        cameraManager.startCaptureRequest();
        cameraManager.startRepeatingRequestInPreview();
    }

    /**
     * @return the frame number where AE trigger was initiated.
     */
    public long getAeTriggerFrameNumber() {
        return mAeTriggerFrameNumber;
    }

    /**
     * @return whether AE is locked by the hard key.
     */
    public boolean getAeHwLock() {
        return mIsAeHwLock;
    }

    public void setAeUiUpdateListener(AeUiUpdate aeUiUpdateListener) {
        mAeUiUpdateListener = aeUiUpdateListener;
    }

    public void setMeteringPointToCenter() {
        mAeMeteringPoint.resetToCenter();
    }

    public void updateMeteringPoint(MotionEvent event) {
        updateMeteringPoint((int) event.getX(), (int) event.getY());
    }

    public void updateMeteringPoint(int xPixel, int yPixel) {
        // In center-weighted mode the tap coordinates are ignored and the point is reset to the
        // center.
        if (isCenterWeighted()) {
            mAeMeteringPoint.resetToCenter();
        } else {
            mAeMeteringPoint.set(xPixel, yPixel);
        }
    }

    public MeteringRectangle getROI() {
        // Uses the shared metering point and takes only the rectangle part of the returned pair.
        // updateAeArea treats a null result as a failure.
        return MeteringRect.get().getMeteringRectAndScreenPoint(mAeMeteringPoint, mCameraState.getAutoFitTextureView(), true).first;
    }

    public boolean isMetering() {
        return mCurrentState == State.METERING;
    }

    public void setMeteringCompleted() {
        // Unlike resetAeMetering, this keeps mCenterMeteringOnce, so later center-weighted passes
        // still just clear the regions.
        mCurrentState = State.IDLE;
    }

    public boolean isLocked() {
        return mCurrentState == State.LOCKED;
    }

    public void setFlashReqOnAeLocked() {
        // The request is recorded only in auto camera mode. Other modes leave the flag unchanged.
        if (mCameraManager.get().getCameraMode().isAuto()) {
            mIsFlashReqOnAeLocked = true;
        }
    }

    public void clearFlashRequestOnAeUnlock() {
        // Keep the flash request while the AE hard key is held or a capture is still running
        if (!mIsAeHwLock && CaptureManager.get().isIdle()) {
            mIsFlashReqOnAeLocked = false;
        }
    }

    public boolean getFlashOnAeLocked() {
        return mIsFlashReqOnAeLocked;
    }

    /**
     * @return true if metering mode is CW and previous mode was something else
     */
    public boolean shouldAutoMeteringBeTriggered() {
        String newMeteringMode = mCamPref.getStringValue("metering_setting");
        // Each call records the current mode, so a change is reported once. For example, with the
        // previous mode not center-weighted and the new one center-weighted, the first call
        // returns true and a second call returns false.
        boolean isSame = newMeteringMode.equals(mPreviousMeteringMode);
        mPreviousMeteringMode = newMeteringMode;

        // if the mode did not change, then NO
        if (isSame) return false;

        // new mode is CW, previous was not CW so YES
        return newMeteringMode.equals("center-weighted");
    }

    public State getCurrentState() {
        return mCurrentState;
    }

    /**
     * Releases an AE lock left in place after capture and refreshes the focus UI.
     */
    private void resetAeLockPostCapture() {
        // The lock state is read from the latest per-frame result, not from the request builder.
        CaptureResult result = mCameraManager.get().getCaptureResultPerFrame();

        if (!mIsAeHwLock && result != null) {
            boolean locked = Util.valueOf(result.get(CaptureResult.CONTROL_AE_LOCK));
            // Post-capture request reset and a preview restart happen only when the frame shows AE
            // locked. The focus UI is refreshed in either case.
            if (locked) {
                mCaptureRequestManager.get().resetPostCapture(mCameraManager.get().getPreviewRequestBuilder());
                mCameraManager.get().startRepeatingRequestInPreview();
            }
            mAeUiUpdateListener.updateFocusUI();
        }
    }

    /**
     * Calculate ROI for AE Metering based on FocusTap
     * @param aeMeteringPoint  AE Touch Input Coordinates
     * @param autoFitTextureView TextureView to calculate ROI
     */
    private boolean updateAeArea(MeteringPoint aeMeteringPoint, AutoFitTextureView autoFitTextureView) {
        // There are three outcomes. Center-weighted after a first successful metering clears the
        // AE and AF regions. Center-weighted on the first pass uses an empty ROI. Touch-weighted
        // derives an ROI from the point.
        boolean isCenterWeighted = isCenterWeighted();
        LogUtil.d(TAG, "[AE] Is Center Weighted: " + isCenterWeighted + " mIsMeteringOnce: " + mCenterMeteringOnce);
        CaptureRequest.Builder previewRequestBuilder = mCameraManager.get().getPreviewRequestBuilder();
        if (isCenterWeighted) {
            if (mCenterMeteringOnce) {
                LogUtil.d(TAG, "[AE] No need to set AE ROI. Set the AE_REGION to null");
                CaptureRequestBuilder.setAeRegions(previewRequestBuilder, null);
                CaptureRequestBuilder.setAfRegions(previewRequestBuilder, null);
                return true;
            } else {
                // On the first center-weighted pass, the point is moved to the center before the
                // ROI is chosen.
                aeMeteringPoint.resetToCenter();
            }
        }

        final FocusManager focusManager = mFocusManager.get();
        MeteringRectangle aeRoi;

        // tap-weighted on center crop as AF
        if (aeMeteringPoint.isCenter() && focusManager.hasInitialFocusCompleted() && ! isCenterWeighted) {
            LogUtil.d(TAG, "[AE] Touch-Weighted, setting ROI to same as focus tap");
            aeRoi = getROI();
        } else { // proceed to center weighted on center crop
            if (isCenterWeighted) {
                LogUtil.d(TAG, "[AE] Center-Weighted, Init AE with 0 0 0 0 values");
                // new Rect() is 0,0,0,0 with weight 0, and it is still written as the single AE
                // region.
                aeRoi = new MeteringRectangle(new Rect(), 0);
            } else { // touch weighted on anywhere other than crop center
                aeRoi = MeteringRect.get().getMeteringRectAndScreenPoint(aeMeteringPoint, autoFitTextureView, true).first;
            }
        }

        LogUtil.i(TAG, "[AE] AE ROI: " + aeRoi);
        // A null ROI or a missing builder returns false, which makes startAeMetering reset the
        // state. Whenever AE regions are set, the AF regions are cleared.
        if (aeRoi != null && previewRequestBuilder != null) {
            CaptureRequestBuilder.setAeRegions(previewRequestBuilder, new MeteringRectangle[]{aeRoi});
            CaptureRequestBuilder.setAfRegions(previewRequestBuilder, null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Interface implemented by the class that wants to propagate the updated values on UI
     */
    public interface AeUiUpdate {
        /**
         * Called from resetAeLockPostCapture after the hard-key AE lock is released.
         */
        void updateFocusUI();
    }
}
