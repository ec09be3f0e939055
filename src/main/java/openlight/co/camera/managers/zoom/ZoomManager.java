/*
 * Tracks the camera's zoom as an absolute level relative to the shortest lens, then turns that
 * level into a lens focal length and a centred sensor crop for the preview request. Input arrives
 * either as single steps through setZoom or as a target ratio through zoomToNextPrime. performZoom
 * then picks the focal length, derives the leftover digital factor, writes both into the preview
 * builder and restarts the repeating request. One shared instance holds the current and previous
 * level and focal length, so performZoom acts only when the level has changed since its last run.
 * setZoomUpdateOnUi must be called before performZoom or initZoomValue, because both call the
 * listener without a null check.
 */
package openlight.co.camera.managers.zoom;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.view.View;

import java.util.List;

import openlight.co.camera.CameraInfo;
import openlight.co.camera.CameraMode;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.utils.Constants;
import openlight.co.camera.view.zoom.ZoomWheel;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.LogUtil;

/**
 * ZoomManager manages the zoom level, focal length and crop region of the camera preview.
 */

public class ZoomManager {
    private static final String TAG = ZoomManager.class.getSimpleName();

    /**
     * Divisor used with the minimum lens focal length in calculateZoomLevelFromPreference; for
     * example, a stored value of 35 with a minimum of 2.8 gives 35 / (10 * 2.8) = 1.25.
     */
    private static final int LENS_TO_FOCAL_LENGTH_FACTOR = 10;

    private static ZoomManager sInstance;
    private final CameraInfo mCameraInfo = CameraInfo.get();
    private final Prefs mCamPref = CamPrefsFactory.get();

    /**
     * -1 means the level has not been loaded yet; initZoomValue reads preferences only while it
     * still holds -1.
     */
    private float mZoomLevel = -1f;
    /**
     * Level applied by the last performZoom that changed anything. Starting at 0 makes the first
     * performZoom always count as a change, and calculatePrimeLevel searches outward from this
     * value rather than from mZoomLevel.
     */
    private float mPrevZoomLevel = 0;
    /**
     * Digital factor left over after the chosen lens; getZoomRect divides the sensor size by it,
     * so 1.0 means the full active array.
     */
    private float mRelativeToPrimeZoomLevel = 1.0f;

    /**
     * Cached crop region; null makes getZoomCroppedView rebuild it from mRelativeToPrimeZoomLevel.
     */
    private Rect mZoomCroppedView = null;
    private ZoomState mZoomState = ZoomState.IDLE;
    private ZoomType mZoomType = ZoomType.SCROLL;

    /**
     * Scanned in list order by calculatePrimeLevel, so it returns the nearest neighbour only when
     * the ratios are ascending.
     */
    private final List<Float> mLensRatios;

    private float mFocalLength;
    /**
     * Focal length at the last changing performZoom; a difference from the new value triggers
     * refocus.
     */
    private float mPrevFocalLength;

    private final float mABZoomStepSize;
    private final float mBCZoomStepSize;
    /**
     * Zoom level at which the step size switches in setZoom; isInBCFocalLength also compares
     * against it.
     */
    private final float mBAFocalLengthRatio;

    private ZoomUpdateOnUi mZoomUpdateOnUiListener;

    private enum ZoomState {
        ZOOMING, IDLE
    }

    public enum ZoomType {
        SCROLL, PINCH, FLING //For cursor inputs, for pinch inputs and for snap to prime inputs.
    }

    /**
     * Callbacks that performZoom and initZoomValue call on the UI side.
     */
    public interface ZoomUpdateOnUi {
        void removePendingPostZoomCallbacks();

        void triggerFocusPostZoom();

        void updateZoomWheelLayout(int visibility);
    }

    /**
     * Created lazily under the class lock. The constructor reads CameraInfo and preferences, so
     * both must be ready on the first call.
     */
    public static synchronized ZoomManager get() {
        if (sInstance == null) {
            sInstance = new ZoomManager();
        }
        return sInstance;
    }

    /**
     * Besides caching the lens constants, the constructor overwrites the stored "zoom_value" with
     * the default for the current mode through resetZoomAtStart.
     */
    private ZoomManager() {
        mLensRatios = CameraInfo.get().getSimulatedPrimeFocalLengthRatios();
        mFocalLength = mCameraInfo.getMinFocalLengthLens(); //Minimum focal length support
        mPrevFocalLength = mFocalLength;

        //First Optical
        mABZoomStepSize = mCameraInfo.getABZoomStepSize();
        //Second Optical
        mBCZoomStepSize = mCameraInfo.getBCZoomStepSize();
        mBAFocalLengthRatio = mCameraInfo.getBACamerasFocalLengthRatio();
        resetZoomAtStart();
    }

    public void startZoom() {
        mZoomState = ZoomState.ZOOMING;
    }

    /**
     * Puts the type back to SCROLL, clearing a PINCH or FLING type set by setPinchZoomType or
     * zoomToNextPrime.
     */
    public void resetZoom() {
        mZoomState = ZoomState.IDLE;
        mZoomType = ZoomType.SCROLL;
    }

    /**
     * Set the next zoom level for cursor types of inputs.
     *
     * @param delta - indicates whether the zoom level has to be increased or decreased.
     */
    public void setZoom(float delta) {

        // Only the sign of delta matters, and zero counts as a decrease. At exactly the B/A ratio
        // the direction picks the step: with a ratio of 2, a level of 2.0 and an AB step of 0.1, a
        // negative delta gives 1.9, while a positive one adds the BC step.
        float maxZoomVal = mCameraInfo.getMaxToMinZoomRatio();
        int absZoomDirection = delta > 0 ? 1 : -1;
        float stepSize = mABZoomStepSize;
        //Current zoom level is above the B/A ratio then choose lens C increments
        //Current zoom level equals the B/A ratio and direction == +ve then choose lens C increments
        if (mZoomLevel > mBAFocalLengthRatio) {
            stepSize = mBCZoomStepSize;
        } else if (mZoomLevel == mBAFocalLengthRatio) {
            stepSize = absZoomDirection == 1 ? mBCZoomStepSize : mABZoomStepSize;
        } else {
            stepSize = mABZoomStepSize;
        }
        mZoomLevel += (absZoomDirection * stepSize);
        // Clamps to [1, max]. This also lifts the initial -1 level: for example, -1 plus an AB
        // step of 0.1 becomes 1.0.
        mZoomLevel = mZoomLevel < 1.0f ? 1.0f : mZoomLevel;
        mZoomLevel = mZoomLevel > maxZoomVal ? maxZoomVal : mZoomLevel;
    }

    /**
     * Pending post-zoom callbacks are cleared on every call, even when the level is unchanged.
     * With a null wheel, the builder is not touched, but the previous values are still updated and
     * the repeating request is still restarted.
     */
    public void performZoom(ZoomWheel zoomWheel) {
        final CameraManager mgr = CameraManager.get();
        mZoomUpdateOnUiListener.removePendingPostZoomCallbacks();
        if (mPrevZoomLevel != mZoomLevel) {
            // trigger capture session call here
            LogUtil.d(TAG, "[ZOOM] Previous zoom level: " + mPrevZoomLevel + " current zoom level " + mZoomLevel);
            if (zoomWheel != null) {
                mFocalLength = calculateFocalLength();
                LogUtil.d(TAG, "[ZOOM] Previous focal length: " + mPrevFocalLength + " current focal length " + mFocalLength);
                if (mPrevFocalLength != mFocalLength) {
                    // Switching lens triggers auto focus.
                    mZoomUpdateOnUiListener.triggerFocusPostZoom();
                }
                calculateDigitalLevelBasedOnZoomLevel();
                zoomWheel.setZoomLevel();
                mZoomCroppedView = getZoomRect(mRelativeToPrimeZoomLevel);

                CaptureRequest.Builder requestBuilder = mgr.getPreviewRequestBuilder();
                requestBuilder.set(CaptureRequest.LENS_FOCAL_LENGTH, mFocalLength);
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, mZoomCroppedView);

                // The lightsdk wrapper around the same builder receives the absolute level, while
                // the crop region carries only the digital factor.
                openlight.co.lightsdk.camera2.CaptureRequest.Builder.get(requestBuilder).setZoomFactor(mZoomLevel);
                storeZoomValue(zoomWheel);
            }
            // Updated after the comparison above, so refocus fires only on the call where the lens
            // actually switches.
            mPrevFocalLength = mFocalLength;
            mgr.startRepeatingRequestInPreview();
            // Recorded last, so a repeated call with the same level returns without restarting the
            // preview.
            mPrevZoomLevel = mZoomLevel;
        }
    }

    /**
     * Increasing returns the first ratio above mPrevZoomLevel and decreasing returns the last one
     * below it. With ratios [1, 2, 4] and a previous level of 2, increasing gives 4 and decreasing
     * gives 1. If nothing qualifies, the loop ends on the last or first entry: a level of 5
     * increasing gives 4. An empty list returns 1.0.
     */
    public float calculatePrimeLevel(boolean increased) {

        int primeArrInx = mLensRatios.size() - 1;
        float calculatedLevel = 1.0f;
        float prevZoomLevel = getPrevZoomLevel();

        if (increased) { // clockwise rotation
            // Get the next prime focal length
            for (int i = 0; i <= primeArrInx; i++) {
                calculatedLevel = mLensRatios.get(i);
                if (calculatedLevel > prevZoomLevel) { //When the next focal length is > current focal length
                    break;
                }
            }
        } else { // anticlockwise rotation
            // Get the previous prime focal length
            for (int i = primeArrInx; i >= 0; i--) {
                calculatedLevel = mLensRatios.get(i);
                if (calculatedLevel < prevZoomLevel) { //When the prev focal length is < current focal length
                    break;
                }
            }
        }

        LogUtil.d(TAG, "[ZOOM] prevZoomLevel " + mPrevZoomLevel + "  calculatedLevel: " + calculatedLevel + " isIncreased: " + increased);
        return calculatedLevel;
    }

    /**
     * The FLING type persists until resetZoom.
     */
    public void zoomToNextPrime(float nextRatio, ZoomWheel zoomWheel) {
        // Update the Zoom level
        mZoomLevel = nextRatio;
        mZoomType = ZoomType.FLING;
        performZoom(zoomWheel);
    }

    /**
     * The wheel layout is hidden on every call; the level is loaded from preferences only while it
     * is still -1.
     */
    public void initZoomValue(ZoomWheel wheel) {
        mZoomUpdateOnUiListener.updateZoomWheelLayout(View.GONE);
        if (mZoomLevel == -1) {
            calculateZoomLevelFromPreference();
            wheel.setZoomLevel();
        }
    }

    /**
     * Uses exact float equality, so a focal length computed by arithmetic can miss a matching
     * prime.
     */
    public boolean enumContains(float focalLength) {
        Constants.ZoomPrimeFocalLengths[] primes = Constants.ZoomPrimeFocalLengths.values();
        boolean found = false;
        for (Constants.ZoomPrimeFocalLengths prime : primes) {
            if (prime.getFocalLength() == focalLength) {
                found = true;
                break;
            }
        }
        return found;
    }

    public void setPinchZoomType() {
        mZoomType = ZoomType.PINCH;
    }

    public void setZoomUpdateOnUi(ZoomUpdateOnUi zoomUpdateOnUi) {
        mZoomUpdateOnUiListener = zoomUpdateOnUi;
    }

    public float getZoomLevel() {
        return mZoomLevel;
    }

    public float getTempZoomLevel() {
        return mRelativeToPrimeZoomLevel;
    }

    public float getFocalLength() {
        return mFocalLength;
    }

    public ZoomType getZoomType() {
        return mZoomType;
    }

    /**
     * Built on first use after resetTempZoomLevel or startup, then reused until performZoom
     * replaces it.
     */
    public Rect getZoomCroppedView() {
        if (mZoomCroppedView == null) {
            mZoomCroppedView = getZoomRect(mRelativeToPrimeZoomLevel);
        }
        return mZoomCroppedView;
    }

    public boolean isCurrentlyZooming() {
        return mZoomState.equals(ZoomState.ZOOMING);
    }

    /**
     * Writes only to preferences; mZoomLevel and mFocalLength are left unchanged.
     */
    public void resetZoomAtStart() {
        final CameraMode mode = CameraMode.getMode(CamPrefsFactory.get().getStringValue("camera_mode_setting"));
        float focalLength = CameraInfo.SimulatedPrimeFocalLengths.getDefaultFocalLength(mode);
        mCamPref.putValue("zoom_value", focalLength);
    }

    public void resetTempZoomLevel() {
        final CameraMode mode = CameraMode.getMode(CamPrefsFactory.get().getStringValue("camera_mode_setting"));
        // Video gives 28 / 28 = 1.0 and other modes give 35 / 28 = 1.25. Both the absolute and the
        // digital level take that value, without a new focal length being computed.
        float focalLength = mode.isVideo() ? 28.0f : 35.0f;
        mRelativeToPrimeZoomLevel = focalLength / 28.0f;
        mZoomLevel = mRelativeToPrimeZoomLevel;
        mZoomCroppedView = null;
    }

    public void setZoomForTest(float zoomLevelForTest) {
        mZoomLevel = zoomLevelForTest;
    }

    public void calculateZoomLevelFromPreference() {
        final CameraMode mode = CameraMode.getMode(CamPrefsFactory.get().getStringValue("camera_mode_setting"));
        // Video mode ignores the stored value and always uses 28.
        float zoomValue = mode.isVideo() ? 28.0f : mCamPref.getFloatValue("zoom_value");
        mZoomLevel = zoomValue / (LENS_TO_FOCAL_LENGTH_FACTOR * mCameraInfo.getMinFocalLengthLens());
        calculateDigitalLevelBasedOnZoomLevel();
    }

    public void setZoomToDefault() {
        // Preferences are reset first so that calculateZoomLevelFromPreference reads the default
        // and not the last stored zoom.
        resetZoomAtStart();
        mFocalLength = mCameraInfo.getMinFocalLengthLens(); //Minimum focal length support
        calculateZoomLevelFromPreference();
    }

    /**
     * True only strictly above the ratio; a level equal to it counts as the first range.
     */
    public boolean isInBCFocalLength() {
        return mZoomLevel > mBAFocalLengthRatio;
    }

    private Rect getZoomRect(float target) {

        // Returns a rectangle centred on the active array, each half-side divided by target. A
        // 4000x3000 array at target 2 gives half-sizes of 1000 and 750, so the result is (1000,
        // 750, 3000, 2250). The int casts truncate the offsets.
        final Rect sensorRect = CameraInfo.get().getSensorActiveArraySize();
        final int centerX = sensorRect.centerX();
        final int centerY = sensorRect.centerY();

        int deltaX = (int) ((0.5f * sensorRect.width()) / target);
        int deltaY = (int) ((0.5f * sensorRect.height()) / target);

        return new Rect(centerX - deltaX, centerY - deltaY, centerX + deltaX, centerY + deltaY);
    }

    private void calculateDigitalLevelBasedOnZoomLevel() {
        // Even without optical zoom the loop below still runs; its first pass uses ratio 1, so any
        // level at or above 1 ends up as the level itself. With a single lens the loop does
        // nothing, and an optically capable camera keeps its previous value.
        if (!mCameraInfo.isOpticalZoomCapable()) {
            mRelativeToPrimeZoomLevel = mZoomLevel;
        }

        float[] focalLengths = mCameraInfo.getLensesFocalLengths();
        int size = mCameraInfo.getNumberOfLenses();
        LogUtil.d(TAG, "[ZOOM] calculated zoom level for lens with focal length: " + focalLengths.length);
        // The last lens is skipped. Each lens whose ratio the level reaches overwrites the result,
        // so the last such lens wins: with focal lengths 28, 56 and 150 at level 3, the ratio 2
        // gives 1.5.
        for (int i = 0; i < size - 1; i++) {
            float lensRatio = focalLengths[i] / focalLengths[0];
            mRelativeToPrimeZoomLevel = mZoomLevel >= lensRatio ? mZoomLevel / lensRatio : mRelativeToPrimeZoomLevel;
        }
        LogUtil.v(TAG, "[ZOOM] calculated zoom level for lens with focal length latest: " + mFocalLength + " is: " + mRelativeToPrimeZoomLevel + " Absolute zoom level " + mZoomLevel);
    }

    /**
     * The default is the first lens. With optical zoom, the highest-index lens whose ratio the
     * level reaches is chosen, excluding the last lens. For focal lengths 28, 56 and 150 at level
     * 3, the result is 56.
     */
    private float calculateFocalLength() {
        float focalLength = -1f;
        float[] focalLengths = mCameraInfo.getLensesFocalLengths();
        int size = mCameraInfo.getNumberOfLenses();
        focalLength = focalLengths[0];
        if (mCameraInfo.isOpticalZoomCapable()) {
            for (int i = 0; i <= size - 1; i++) {
                float desiredValue = focalLengths[i] / focalLengths[0];
                if (mZoomLevel >= desiredValue && i < size - 1) {
                    focalLength = focalLengths[i];
                }
            }
        }
        LogUtil.v(TAG, "[ZOOM] calculated focal Length at zoom level " + mZoomLevel + " is: " + focalLength);
        return focalLength;
    }

    private void storeZoomValue(ZoomWheel wheel) {
        // Stores the wheel's own value, not mZoomLevel, under "zoom_value";
        // calculateZoomLevelFromPreference later divides that value by 10 times the minimum focal
        // length.
        mCamPref.putValue("zoom_value", wheel.getZoomValue());
        mCamPref.putValue("focal_length", mFocalLength);
    }

    private float getPrevZoomLevel() {
        return mPrevZoomLevel;
    }
}
