/*
 * Auto-mode request setup. Each still, burst and capture-complete request first gets the shared
 * base settings. Its ISO and shutter priority ranges are then set to zero by setIsoExposureRange.
 */
package openlight.co.camera.managers.mode;

import android.hardware.camera2.CaptureRequest;

import openlight.co.camera.managers.capturerequest.CaptureRequestBuilder;

public class AutoModeReqMgr extends ModeReqMgr {

    @Override
    public void setStillCaptureRequest(CaptureRequest.Builder captureBuilder) {
        super.setStillCaptureRequest(captureBuilder);
        setIsoExposureRange(captureBuilder);
    }

    @Override
    public void setBurstCaptureRequest(CaptureRequest.Builder captureBuilder) {
        super.setBurstCaptureRequest(captureBuilder);
        setIsoExposureRange(captureBuilder);
    }

    @Override
    public void resetSettingsOnCaptureComplete(CaptureRequest.Builder builder) {
        super.resetSettingsOnCaptureComplete(builder);
        setIsoExposureRange(builder);
    }

    @Override
    protected void applyCommonModeSettings(CaptureRequest.Builder captureBuilder) {
        super.applyCommonModeSettings(captureBuilder);
        // Stacked capture follows the stacked_capture_state preference and is on only for the
        // exact string "on". Any other stored value turns it off.
        CaptureRequestBuilder.setStackedCaptureState(captureBuilder,
                mCamPref.getStringValue("stacked_capture_state").equals("on"));

        setIsoExposureRange(captureBuilder);
    }
}
