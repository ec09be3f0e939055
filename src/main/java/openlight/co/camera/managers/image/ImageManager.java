package openlight.co.camera.managers.image;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import java.util.List;

import openlight.co.camera.ImageReaderManager;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.capture.CaptureBurstManager;
import openlight.co.camera.managers.capture.CaptureManager;
import openlight.co.lib.utils.LogUtil;

/**
 * The camera manager of the photo modes: its session holds the image readers, and a capture
 * sends one still request, or one a frame of a burst.
 */
public class ImageManager extends CameraManager {
    private static final String TAG = ImageManager.class.getSimpleName();
    private static final ImageManager sInstance = new ImageManager();

    private final ImageReaderManager mImageReaderManager = ImageReaderManager.get();

    private ImageManager() {
    }

    public static ImageManager get() {
        return sInstance;
    }

    @Override
    public void triggerCaptureToHal() {
        final CameraDevice device = getCameraDevice();
        final CaptureManager captureManager = CaptureManager.get();
        if (device == null) {
            captureManager.onCaptureCompleted(false);
            return;
        }
        final int frames = captureManager.getTotalCaptureForTypes();
        final CaptureBurstManager burstManager = CaptureBurstManager.get();
        try {
            // A burst builds its first request in full and only fetches on the same builder after.
            final CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            mImageReaderManager.addCaptureTargets(builder);
            burstManager.setFetchRequest(false);
            captureManager.onCaptureTriggered();
            for (int i = 0; i < frames; i++) {
                if (frames > 1) {
                    getModeReqMgr().setBurstCaptureRequest(builder);
                    burstManager.setFetchRequest(true);
                } else {
                    getModeReqMgr().setStillCaptureRequest(builder);
                }
                final CaptureRequest request = builder.build();
                mImageReaderManager.addCapture(request);
                captureStill(request);
            }
        } catch (CameraAccessException | IllegalStateException e) {
            LogUtil.e(TAG, "Cannot capture", e);
            captureManager.onCaptureCompleted(false);
        }
    }

    @Override
    public int getPendingReaderReferences() {
        return mImageReaderManager.getPendingImageCount();
    }

    @Override
    protected List<Surface> getSessionSurfaces() {
        return mImageReaderManager.createReaders(getCameraBackgroundHandler());
    }

    /**
     * The preview goes on with the histogram stream on or off, as the screen now has it.
     */
    @Override
    public void startRepeatingRequestInPreview() {
        CaptureManager.get().updateHistogram();
        super.startRepeatingRequestInPreview();
    }
}
