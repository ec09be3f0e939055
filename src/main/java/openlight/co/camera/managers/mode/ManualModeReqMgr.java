/*
 * Manual-mode request setup. Both ISO and exposure time come from the stored picks, and each is
 * pinned by equal min and max priority values. Exposure compensation is reset to the middle of the
 * compensation table, and stacked capture is off. Request paths run the base step and then reapply
 * these settings. startAeOrFocus skips the base choice of metering and only starts focus.
 */
package openlight.co.camera.managers.mode;

import android.hardware.camera2.CaptureRequest;

import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.capturerequest.CaptureRequestBuilder;
import openlight.co.camera.utils.Constants;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

public class ManualModeReqMgr extends ModeReqMgr {
    private static final String TAG = Utils.safeTag(ManualModeReqMgr.class);

    @Override
    public void resetSettingsOnCaptureComplete(CaptureRequest.Builder builder) {
        super.resetSettingsOnCaptureComplete(builder);
        applyCommonModeSettings(builder);
    }

    @Override
    public void setBurstCaptureRequest(CaptureRequest.Builder captureBuilder) {
        super.setBurstCaptureRequest(captureBuilder);
        applyCommonModeSettings(captureBuilder);
    }

    @Override
    public void setStillCaptureRequest(CaptureRequest.Builder captureBuilder) {
        super.setStillCaptureRequest(captureBuilder);
        applyCommonModeSettings(captureBuilder);
    }

    @Override
    public void startCapture(CaptureRequest.Builder builder) {
        super.startCapture(builder);
        applyCommonModeSettings(builder);
    }

    @Override
    public void startAeOrFocus(CaptureRequest.Builder captureBuilder) {
        // No AE metering here: the base choice between focus and metering is bypassed and the
        // builder is not touched.
        CameraManager.get().startFocus();
    }

    @Override
    protected void setTransferRequest(CaptureRequest.Builder captureBuilder) {
        super.setTransferRequest(captureBuilder);
        applyCommonModeSettings(captureBuilder);
    }

    @Override
    protected void applyCommonModeSettings(CaptureRequest.Builder captureBuilder) {
        super.applyCommonModeSettings(captureBuilder);
        int sensitivity = getSensitivity();
        // getExposureTime falls back to the SHUTTER_SPEED_1_30 entry and stores that index when
        // the saved shutter index is out of range.
        long exposureTime = getExposureTime();
        CaptureRequestBuilder.setSensitivity(captureBuilder, sensitivity);
        CaptureRequestBuilder.setExposureTime(captureBuilder, exposureTime);
        // Compensation ignores the user pick here; the midpoint value replaces what the base call
        // wrote.
        CaptureRequestBuilder.setAeCompensation(captureBuilder, getResetAeValue());
        LogUtil.d(TAG, "Iso Value: " + sensitivity);

        CaptureRequestBuilder.setIsoPriority(captureBuilder, sensitivity, sensitivity);
        CaptureRequestBuilder.setShutterPriority(captureBuilder, exposureTime, exposureTime);
        CaptureRequestBuilder.setStackedCaptureState(captureBuilder, false);
    }

    // Exposure compensation at the middle of the range
    private int getResetAeValue() {
        // Integer division picks the middle index; e.g. maxIndex 12 gives 6, and an odd maxIndex
        // of 5 rounds down to 2.
        int resetExpCompIndex = Constants.ExposureCompValues.maxIndex() / 2;
        Constants.ExposureCompValues exposureComp = Constants.ExposureCompValues.forIndex(resetExpCompIndex);
        return exposureComp.getExposureCompensationVal();
    }
}
