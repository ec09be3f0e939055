package openlight.co.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import openlight.co.lib.utils.LogUtil;

/**
 * The back camera and what its characteristics give: lens focal lengths, the zoom ratios between
 * lenses A (widest), B and C (longest), and the output sizes.
 */
public class CameraInfo {
    private static final String TAG = CameraInfo.class.getSimpleName();
    /**
     * Dots on each half of the zoom wheel: A to B, then B to C.
     */
    private static final int ZOOM_STEPS_PER_LENS = 26;

    private static CameraInfo sInstance;

    private final String mCameraId;
    private final CameraCharacteristics mCharacteristics;
    private final float[] mFocalLengths;

    /**
     * Prime focal lengths offered by the zoom fling, in tenths of a millimetre of the lens.
     */
    public enum SimulatedPrimeFocalLengths {
        FL_28(28), FL_35(35), FL_50(50), FL_70(70), FL_85(85), FL_105(105), FL_150(150);

        private final float mFocalLength;

        SimulatedPrimeFocalLengths(float focalLength) {
            mFocalLength = focalLength;
        }

        /**
         * 28 for video, 35 for the photo modes.
         */
        public static float getDefaultFocalLength(CameraMode mode) {
            return mode.isVideo() ? FL_28.mFocalLength : FL_35.mFocalLength;
        }
    }

    private CameraInfo(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String cameraId = null;
        CameraCharacteristics characteristics = null;
        try {
            for (String id : manager.getCameraIdList()) {
                characteristics = manager.getCameraCharacteristics(id);
                cameraId = id;
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    break;
                }
            }
        } catch (CameraAccessException e) {
            LogUtil.e(TAG, "Cannot read the cameras", e);
        }
        mCameraId = cameraId;
        mCharacteristics = characteristics;
        mFocalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS).clone();
        Arrays.sort(mFocalLengths);
    }

    public static synchronized CameraInfo get() {
        if (sInstance == null) {
            sInstance = new CameraInfo(CameraApp.get());
        }
        return sInstance;
    }

    public String getCameraId() {
        return mCameraId;
    }

    public CameraCharacteristics getCameraCharacteristics() {
        return mCharacteristics;
    }

    public StreamConfigurationMap getStreamConfigurationMap() {
        return mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    public Size getLargestJpegOutputSize() {
        return largest(ImageFormat.JPEG);
    }

    /**
     * The largest YUV size, which the raw .lri capture uses.
     */
    public Size getLargestYuvOutputSize() {
        return largest(ImageFormat.YUV_420_888);
    }

    public Rect getSensorActiveArraySize() {
        return mCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    public float getMinFocalLengthLens() {
        return mFocalLengths[0];
    }

    public float getMaxFocalLengthLens() {
        return mFocalLengths[mFocalLengths.length - 1];
    }

    public float[] getLensesFocalLengths() {
        return mFocalLengths;
    }

    public int getNumberOfLenses() {
        return mFocalLengths.length;
    }

    public boolean isOpticalZoomCapable() {
        return mFocalLengths.length > 1;
    }

    /**
     * Zoom levels of the primes within reach, ascending: 35 mm on a 28 mm lens gives 1.25.
     */
    public List<Float> getSimulatedPrimeFocalLengthRatios() {
        List<Float> ratios = new ArrayList<>();
        for (SimulatedPrimeFocalLengths prime : SimulatedPrimeFocalLengths.values()) {
            float ratio = prime.mFocalLength / (10 * getMinFocalLengthLens());
            if (ratio >= 1f && ratio <= getMaxToMinZoomRatio()) {
                ratios.add(ratio);
            }
        }
        return ratios;
    }

    public float getABZoomStepSize() {
        return (getBACamerasFocalLengthRatio() - 1f) / ZOOM_STEPS_PER_LENS;
    }

    public float getBCZoomStepSize() {
        return (getMaxToMinZoomRatio() - getBACamerasFocalLengthRatio()) / ZOOM_STEPS_PER_LENS;
    }

    /**
     * Focal length of lens B over lens A; 1 with one lens.
     */
    public float getBACamerasFocalLengthRatio() {
        return mFocalLengths[Math.min(1, mFocalLengths.length - 1)] / mFocalLengths[0];
    }

    /**
     * Focal length of lens C over lens B; 1 with fewer than three lenses.
     */
    public float getCBCamerasFocalLengthRatio() {
        return mFocalLengths.length > 2 ? mFocalLengths[2] / mFocalLengths[1] : 1f;
    }

    public float getMaxToMinZoomRatio() {
        return getMaxFocalLengthLens() / getMinFocalLengthLens();
    }

    public float getDefaultToMinFocalLengthRatio() {
        return SimulatedPrimeFocalLengths.getDefaultFocalLength(CameraMode.AUTO) / (10 * getMinFocalLengthLens());
    }

    private Size largest(int format) {
        Size largest = null;
        for (Size size : getStreamConfigurationMap().getOutputSizes(format)) {
            if (largest == null || size.getWidth() * size.getHeight() > largest.getWidth() * largest.getHeight()) {
                largest = size;
            }
        }
        return largest;
    }
}
