/*
 * Shutter-priority request setup. Exposure time is pinned to the stored shutter pick by equal
 * priority bounds, ISO priority is zeroed, compensation follows the stored index, and stacked
 * capture is off. Still, burst, capture-complete, capture-start and AE/focus paths run the base
 * step and then reapply these settings. setTransferRequest is not overridden, but burst fetches
 * still get these settings through the setBurstCaptureRequest override.
 */
package openlight.co.camera.managers.mode;

import android.hardware.camera2.CaptureRequest;

import openlight.co.camera.managers.capturerequest.CaptureRequestBuilder;
import openlight.co.camera.utils.CamPrefsUtils;
import openlight.co.camera.utils.Constants;

public class ShutterPriorityModeReqMgr extends ModeReqMgr {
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
    public void startAeOrFocus(CaptureRequest.Builder builder) {
        super.startAeOrFocus(builder);
        applyCommonModeSettings(builder);
    }

    @Override
    protected void applyCommonModeSettings(CaptureRequest.Builder captureBuilder) {
        super.applyCommonModeSettings(captureBuilder);

        Constants.ExposureCompValues exposureComp =
                Constants.ExposureCompValues.forIndex(CamPrefsUtils.getExpCompIndex());
        CaptureRequestBuilder.setAeCompensation(captureBuilder, exposureComp.getExposureCompensationVal());

        // getExposureTime falls back to the SHUTTER_SPEED_1_30 entry for an out-of-range index.
        // One value feeds both exposure time and both shutter bounds, collapsing the range to that
        // time.
        long shutterSpeedValue = getExposureTime();
        CaptureRequestBuilder.setExposureTime(captureBuilder, shutterSpeedValue);
        // Zero ISO bounds, the same values setIsoExposureRange writes.
        CaptureRequestBuilder.setIsoPriority(captureBuilder, 0, 0);
        CaptureRequestBuilder.setShutterPriority(captureBuilder, shutterSpeedValue, shutterSpeedValue);
        CaptureRequestBuilder.setStackedCaptureState(captureBuilder, false);
    }
}
