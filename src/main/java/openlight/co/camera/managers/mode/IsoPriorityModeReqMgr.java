/*
 * ISO-priority request setup. Every overridden request path runs the base step first and then
 * reapplies applyCommonModeSettings, so the stored ISO pick ends up on the builder. The ISO is
 * pinned by equal min and max priority values. The shutter priority range runs from zero to
 * Constants.exposureTimes[0], compensation follows the stored index, and stacked capture is off.
 */
package openlight.co.camera.managers.mode;

import android.hardware.camera2.CaptureRequest;

import openlight.co.camera.managers.capturerequest.CaptureRequestBuilder;
import openlight.co.camera.utils.CamPrefsUtils;
import openlight.co.camera.utils.Constants;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

public class IsoPriorityModeReqMgr extends ModeReqMgr {
    private static final String TAG = Utils.safeTag(IsoPriorityModeReqMgr.class);

    @Override
    public void resetSettingsOnCaptureComplete(CaptureRequest.Builder builder) {
        super.resetSettingsOnCaptureComplete(builder);
        // The base method only handles locks and the flash request, so the ISO-priority values are
        // written back onto the same builder afterwards.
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
        // The base only chooses between starting focus and starting AE metering; the ISO settings
        // are then written to the builder it was given.
        super.startAeOrFocus(builder);
        applyCommonModeSettings(builder);
    }

    @Override
    protected void setTransferRequest(CaptureRequest.Builder captureBuilder) {
        super.setTransferRequest(captureBuilder);
        applyCommonModeSettings(captureBuilder);
    }

    @Override
    protected void applyCommonModeSettings(CaptureRequest.Builder captureBuilder) {
        super.applyCommonModeSettings(captureBuilder);
        // getSensitivity falls back to ISO_100 and stores that index when the saved ISO index is
        // out of range.
        int isoValue = getSensitivity();
        Constants.ExposureCompValues exposureComp =
                Constants.ExposureCompValues.forIndex(CamPrefsUtils.getExpCompIndex());
        CaptureRequestBuilder.setAeCompensation(captureBuilder, exposureComp.getExposureCompensationVal());

        LogUtil.d(TAG, "Iso Value: " + isoValue);

        CaptureRequestBuilder.setSensitivity(captureBuilder, isoValue);
        // Equal bounds fix ISO at the pick; e.g. a pick of 400 gives the priority range 400 to
        // 400.
        CaptureRequestBuilder.setIsoPriority(captureBuilder, isoValue, isoValue);
        CaptureRequestBuilder.setShutterPriority(captureBuilder, 0L, Constants.exposureTimes[0]);
        CaptureRequestBuilder.setStackedCaptureState(captureBuilder, false);
    }
}
