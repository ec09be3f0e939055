/*
 * Builds camera2 capture requests for each camera mode: preview, focus, still, burst, transfer and
 * capture-complete. Each request is assembled from stored preferences and singleton managers. Most
 * paths run applyCommonModeSettings, which subclasses override to add mode rules, so that hook
 * runs inside the base flow itself. Preferences are shared state: preview stores the zoom focal
 * length that still, burst and transfer requests read back, and out-of-range ISO or shutter
 * indexes are repaired in place. At capture time, AE and AWB locks follow the hardware AE lock.
 */
package openlight.co.camera.managers.mode;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import openlight.co.camera.CameraApp;
import openlight.co.camera.CameraInfo;
import openlight.co.camera.enums.AwbMode;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.autoexposure.AutoExposureManager;
import openlight.co.camera.managers.capture.CaptureBurstManager;
import openlight.co.camera.managers.capturerequest.CaptureRequestBuilder;
import openlight.co.camera.managers.focus.FocusManager;
import openlight.co.camera.managers.focus.SmartAFTriggerMgr;
import openlight.co.camera.managers.zoom.ZoomManager;
import openlight.co.camera.utils.CamPrefsUtils;
import openlight.co.camera.utils.Constants;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.LogUtil;

public abstract class ModeReqMgr {
    private static final String TAG = "ModeReqMgr";

    /**
     * Read once at class load; in startCapture it selects a HAL capture trigger instead of the AE
     * precapture trigger and reset.
     */
    private static final boolean IS_LIGHT = CameraApp.isLight();

    /**
     * Preference store read for white balance, zoom, ISO and shutter picks, and written back when
     * preview stores zoom or a bad index is repaired.
     */
    protected final Prefs mCamPref = CamPrefsFactory.get();
    private final CameraInfo mCameraInfo = CameraInfo.get();
    private final CaptureBurstManager mBurstManager = CaptureBurstManager.get();

    /**
     * The flash request is cleared and AE/AWB unlocked only when the hardware AE lock is off; with
     * the lock held the builder is left as it is.
     */
    public void resetSettingsOnCaptureComplete(CaptureRequest.Builder builder) {
        AutoExposureManager autoExposureManager = AutoExposureManager.get();

        LogUtil.d(TAG, "Ae HW Locked: " + autoExposureManager.getAeHwLock());

        if (!autoExposureManager.getAeHwLock()) {
            autoExposureManager.clearFlashRequestOnAeUnlock();

            CaptureRequestBuilder.setAeLock(builder, false);
            CaptureRequestBuilder.setAwbLock(builder, false);
        }
    }

    /**
     * The burst manager's fetch flag picks the path: a fetch gets a transfer request, otherwise a
     * full capture request is built and the current device angle is saved as the burst
     * orientation.
     */
    public void setBurstCaptureRequest(CaptureRequest.Builder captureBuilder) {
        if (mBurstManager.getIfFetchRequest()) {
            setTransferRequest(captureBuilder);
        } else {
            setCaptureRequest(captureBuilder);
            mBurstManager.setBurstOrientation(OrientationsController.get().getConfig().getDeviceAngle());
        }

        // Both branches use the saved burst orientation, so a fetch carries the angle recorded at
        // the last non-fetch burst request, not the current one.
        CaptureRequestBuilder.setJpegOrientation(captureBuilder, mBurstManager.getBurstOrientation());
    }

    public void setStillCaptureRequest(CaptureRequest.Builder captureBuilder) {
        setCaptureRequest(captureBuilder);
        CaptureRequestBuilder.setJpegOrientation(captureBuilder, OrientationsController.get().getConfig().getDeviceAngle());
    }

    /**
     * The flash-based AE mode is written before triggering.
     */
    public void startCapture(CaptureRequest.Builder builder) {
        AutoExposureManager autoExposureManager = AutoExposureManager.get();
        setPreCaptureTriggerRequest(builder);

        if (IS_LIGHT) {
            CameraManager.get().triggerCaptureToHal();
        } else {
            autoExposureManager.preCaptureTrigger(builder);
            autoExposureManager.resetPreCaptureTrigger(builder);
        }
    }

    public void startAeOrFocus(CaptureRequest.Builder captureBuilder) {
        AutoExposureManager autoExposureManager = AutoExposureManager.get();

        // Focus starts directly only when this is not the first focus and metering is
        // center-weighted; otherwise AE metering is started.
        if (!FocusManager.get().isFocusingFirstTime() && autoExposureManager.isCenterWeighted()) {
            CameraManager.get().startFocus();
        } else {
            CameraManager.get().startAeMetering();
        }
    }

    /**
     * Order matters: set3AControlRequest may set AE mode OFF for manual modes, then
     * applyCommonModeSettings writes the flash-based AE mode, and the locks are cleared last.
     */
    public void setPreviewRequest(CaptureRequest.Builder captureBuilder) {
        set3AControlRequest(captureBuilder);
        setZoomForPreviewIntially(captureBuilder);
        applyCommonModeSettings(captureBuilder);

        CaptureRequestBuilder.setAeLock(captureBuilder, false);
        CaptureRequestBuilder.setAwbLock(captureBuilder, false);
    }

    /**
     * Same 3A base as preview, but AE and AWB are locked and the focus trigger type comes from
     * SmartAFTriggerMgr.
     */
    public void setFocusCaptureRequest(CaptureRequest.Builder captureBuilder) {
        set3AControlRequest(captureBuilder);
        applyCommonModeSettings(captureBuilder);

        CaptureRequestBuilder.setAeLock(captureBuilder, true);
        CaptureRequestBuilder.setAwbLock(captureBuilder, true);
        CaptureRequestBuilder.setFocusType(captureBuilder, SmartAFTriggerMgr.get().getFocusTriggerType());

        LogUtil.d(TAG, "Setting Focus Type " + SmartAFTriggerMgr.get().getFocusTriggerType());
    }

    /**
     * Restores the focal length stored by the last preview request and clears the crop region.
     */
    public void resetZoomRequest(CaptureRequest.Builder builder) {
        float focalLengthVal = mCamPref.getFloatValue("focal_length");
        builder.set(CaptureRequest.LENS_FOCAL_LENGTH, focalLengthVal);
        builder.set(CaptureRequest.SCALER_CROP_REGION, null);
    }


    /**
     * Metering regions and FPS range are cleared for capture. The AWB mode is set from wb_value
     * before applyCommonModeSettings sets it again from white_balance_setting.
     */
    protected void setCaptureRequest(CaptureRequest.Builder captureBuilder) {
        CaptureRequestBuilder.setAeTargetFpsRange(captureBuilder, null);
        CaptureRequestBuilder.setAeRegions(captureBuilder, null);
        CaptureRequestBuilder.setAfRegions(captureBuilder, null);

        CaptureRequestBuilder.setAwbMode(captureBuilder, mCamPref.getIntValue("wb_value"));
        resetZoomRequest(captureBuilder);
        applyCommonModeSettings(captureBuilder);

        // Locks mirror the hardware AE lock, so a capture taken while it is held keeps AE and AWB
        // locked.
        final boolean isAeHwLocked = AutoExposureManager.get().getAeHwLock();
        CaptureRequestBuilder.setAeLock(captureBuilder, isAeHwLocked);
        CaptureRequestBuilder.setAwbLock(captureBuilder, isAeHwLocked);
    }

    /**
     * Subclass hook; it also runs from inside preview, focus and capture requests, so overrides
     * take effect there too.
     */
    protected void applyCommonModeSettings(CaptureRequest.Builder captureBuilder) {
        CaptureRequestBuilder.setAeCompensation(captureBuilder, getExposureCompValue());
        CaptureRequestBuilder.setAeMode(captureBuilder, getAeModeForFlash());
        CaptureRequestBuilder.setAwbMode(captureBuilder, getAwbMode());
    }

    /**
     * Transfer requests only restore zoom and compensation; AE mode, AWB mode and locks are left
     * as they were on the builder.
     */
    protected void setTransferRequest(CaptureRequest.Builder captureBuilder) {
        final float focalLengthValue = mCamPref.getFloatValue("focal_length");
        CaptureRequestBuilder.setLensFocalLength(captureBuilder, focalLengthValue);
        CaptureRequestBuilder.setScalarRegion(captureBuilder, null);
        CaptureRequestBuilder.setAeCompensation(captureBuilder, getExposureCompValue());
    }

    /**
     * Empty here; called from set3AControlRequest with the camera characteristics so a mode can
     * choose its AF mode.
     */
    protected void setAfMode(CameraCharacteristics cameraCharacteristics, CaptureRequest.Builder builder) {

    }

    /**
     * Maps the flash preference to an AE mode; e.g. "flash_auto" gives
     * CONTROL_AE_MODE_ON_AUTO_FLASH, any other unknown string gives CONTROL_AE_MODE_OFF, and a
     * null string throws at the switch.
     */
    protected int getAeModeForFlash() {
        int aeMode;
        String flashMode = CamPrefsUtils.getFlash();
        switch (flashMode) {
            case "flash_on":
                aeMode = CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
                break;
            case "flash_off":
                aeMode = CaptureRequest.CONTROL_AE_MODE_ON;
                break;
            case "flash_auto":
                aeMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
                break;
            default:
                aeMode = CaptureRequest.CONTROL_AE_MODE_OFF;
        }
        return aeMode;
    }

    protected int getExposureCompValue() {
        int exposureCompIndex = CamPrefsUtils.getExpCompIndex();
        Constants.ExposureCompValues exposureComp = Constants.ExposureCompValues.forIndex(exposureCompIndex);
        return exposureComp.getExposureCompensationVal();
    }

    /**
     * Zero for both bounds of both ranges; AutoModeReqMgr uses this on its requests.
     */
    void setIsoExposureRange(CaptureRequest.Builder captureBuilder) {
        CaptureRequestBuilder.setIsoPriority(captureBuilder, 0, 0);
        CaptureRequestBuilder.setShutterPriority(captureBuilder, 0L, 0L);
    }

    /**
     * Converts the white_balance_setting key into a camera2 AWB constant through AwbMode.
     */
    int getAwbMode() {
        String wbPrefKey = mCamPref.getStringValue("white_balance_setting");
        final AwbMode mode = AwbMode.getModeByPrefsKey(wbPrefKey);
        return mode.getCaptureRequestModeValue();
    }


    /**
     * A stored index that fails the range check is replaced by ISO_100's index and written back,
     * so later reads get the same value.
     */
    int getSensitivity() {
        int pickedIsoIndex = mCamPref.getIntValue("iso_index");

        if (Util.isIndexOutOfRange(pickedIsoIndex, Constants.SensitivityValues.maxIndex())) {
            pickedIsoIndex = Constants.SensitivityValues.ISO_100.getSensitivityIndex();
            mCamPref.putValue("iso_index", pickedIsoIndex);
        }

        return Constants.SensitivityValues.forIndex(pickedIsoIndex).getSensitivityVal();
    }

    Range<Integer> getSensitivityRange() {
        return mCameraInfo.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
    }

    long getExposureTime() {
        int pickedShutterSpeedIndex = mCamPref.getIntValue("shutter_index");

        if (Util.isIndexOutOfRange(pickedShutterSpeedIndex, Constants.ShutterSpeedValues.maxIndex())) {
            pickedShutterSpeedIndex = Constants.ShutterSpeedValues.SHUTTER_SPEED_1_30.getShutterSpeedIndex();
            mCamPref.putValue("shutter_index", pickedShutterSpeedIndex);
        }

        // The shutter index is used directly on Constants.exposureTimes, so that array must line
        // up with ShutterSpeedValues indexes.
        return Constants.exposureTimes[pickedShutterSpeedIndex];
    }

    Range<Long> getShutterRange() {
        return mCameraInfo.getCameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
    }

    private void set3AControlRequest(CaptureRequest.Builder captureBuilder)
    {
        // Sets up the 3A base: auto control mode, AE off and locked for manual camera modes, the
        // mode's AF choice, auto AWB if listed, and high-quality tonemapping.
        CameraCharacteristics characteristics = mCameraInfo.getCameraCharacteristics();

        captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

        if (CameraManager.get().getCameraMode().isManual()) {
            CaptureRequestBuilder.setAeLock(captureBuilder, true);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        }

        setAfMode(characteristics, captureBuilder);

        final int[] awbModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);

        // If the device does not list AWB auto, the builder keeps whatever AWB mode it already
        // had.
        if (CaptureRequestBuilder.contains(awbModes, CaptureRequest.CONTROL_AWB_MODE_AUTO)) {
            captureBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }

        captureBuilder.set(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_HIGH_QUALITY);
    }



    /**
     * Preview sets the stored focal_length: the zoom manager's value goes both to the request and
     * to preferences, and capture and transfer requests read it later.
     */
    private void setZoomForPreviewIntially(CaptureRequest.Builder captureBuilder) {
        float intialVal = ZoomManager.get().getFocalLength();

        LogUtil.d(TAG, "ZOOM Focal Length: " + intialVal);

        captureBuilder.set(CaptureRequest.LENS_FOCAL_LENGTH, intialVal);
        mCamPref.putValue("focal_length", intialVal);

        captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, ZoomManager.get().getZoomCroppedView());
    }

    private void setPreCaptureTriggerRequest(CaptureRequest.Builder captureBuilder) {
        CaptureRequestBuilder.setAeMode(captureBuilder, getAeModeForFlash());
    }
}
