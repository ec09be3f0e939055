/*
 * Video-mode request setup that ignores user picks for white balance, compensation and flash. AWB
 * is auto, compensation is the EXPOSURE_COMP_00 table value, and AE mode is plain ON. The base
 * flow calls these overrides. set3AControlRequest calls setAfMode, which switches AF to continuous
 * video with an idle trigger.
 */
package openlight.co.camera.managers.mode;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;

import openlight.co.camera.enums.AwbMode;
import openlight.co.camera.managers.capturerequest.CaptureRequestBuilder;
import openlight.co.camera.utils.Constants;

public class VideoModeReqMgr extends ModeReqMgr {

    @Override
    int getAwbMode() {
        return AwbMode.AUTO.getCaptureRequestModeValue();
    }

    @Override
    protected void setAfMode(CameraCharacteristics cameraCharacteristics, CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        CaptureRequestBuilder.setAfTrigger(builder, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
    }

    @Override
    protected int getExposureCompValue() {
        int exposureCompIndex = Constants.ExposureCompValues.EXPOSURE_COMP_00.getExposureCompensationIndex();
        Constants.ExposureCompValues exposureComp = Constants.ExposureCompValues.forIndex(exposureCompIndex);
        return exposureComp.getExposureCompensationVal();
    }

    @Override
    protected int getAeModeForFlash() {
        return CaptureRequest.CONTROL_AE_MODE_ON;
    }
}
