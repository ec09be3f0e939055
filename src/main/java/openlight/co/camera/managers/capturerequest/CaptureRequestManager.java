package openlight.co.camera.managers.capturerequest;

import android.hardware.camera2.CaptureRequest;

import java.util.EnumMap;
import java.util.Map;

import openlight.co.camera.CameraMode;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.mode.AutoModeReqMgr;
import openlight.co.camera.managers.mode.IsoPriorityModeReqMgr;
import openlight.co.camera.managers.mode.ManualModeReqMgr;
import openlight.co.camera.managers.mode.ModeReqMgr;
import openlight.co.camera.managers.mode.ShutterPriorityModeReqMgr;
import openlight.co.camera.managers.mode.VideoModeReqMgr;

/**
 * Gives the request manager of each camera mode, so the requests of the current mode carry its
 * values.
 */
public class CaptureRequestManager {
    private static CaptureRequestManager sInstance;

    private final Map<CameraMode, ModeReqMgr> mModeReqMgrs = new EnumMap<>(CameraMode.class);

    private CaptureRequestManager() {
        mModeReqMgrs.put(CameraMode.AUTO, new AutoModeReqMgr());
        mModeReqMgrs.put(CameraMode.SHUTTER, new ShutterPriorityModeReqMgr());
        mModeReqMgrs.put(CameraMode.ISO, new IsoPriorityModeReqMgr());
        mModeReqMgrs.put(CameraMode.MANUAL, new ManualModeReqMgr());
        mModeReqMgrs.put(CameraMode.VIDEO, new VideoModeReqMgr());
    }

    public static synchronized CaptureRequestManager get() {
        if (sInstance == null) {
            sInstance = new CaptureRequestManager();
        }
        return sInstance;
    }

    /**
     * The request manager of the active camera manager's mode.
     */
    public ModeReqMgr getModeReqMgr() {
        return mModeReqMgrs.get(CameraManager.get().getCameraMode());
    }

    /**
     * Undoes the capture settings on the preview builder: unlocks AE and AWB unless the hardware
     * AE lock holds them.
     */
    public void resetPostCapture(CaptureRequest.Builder previewBuilder) {
        getModeReqMgr().resetSettingsOnCaptureComplete(previewBuilder);
    }
}
