/*
 * Static setters that each write one camera2 key onto a builder the caller owns, such as the
 * preview builder FocusManager gets from CameraManager. A value stays on that builder and goes
 * into every request built from it afterwards, so order matters: set first, then build. The class
 * has no state of its own.
 */
package openlight.co.camera.managers.capturerequest;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Range;

import openlight.co.camera.CameraApp;

/**
 * Setters of the request values that the mode managers use. The vendor values (ISO and shutter
 * priority ranges, focus type, stacked capture) go through the Light sdk and are set on Light
 * devices only.
 */
public final class CaptureRequestBuilder {

    /**
     * Every member is static, so no instance is ever made.
     */
    private CaptureRequestBuilder() {
    }

    /**
     * The lock stays on every request built from this builder until a later call sets it to false.
     */
    public static void setAeLock(CaptureRequest.Builder builder, boolean lock) {
        builder.set(CaptureRequest.CONTROL_AE_LOCK, lock);
    }

    public static void setAwbLock(CaptureRequest.Builder builder, boolean lock) {
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, lock);
    }

    public static void setAeRegions(CaptureRequest.Builder builder, MeteringRectangle[] regions) {
        builder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
    }

    /**
     * FocusManager.setFocusPointToCenter passes null here to clear the regions of the preview.
     */
    public static void setAfRegions(CaptureRequest.Builder builder, MeteringRectangle[] regions) {
        builder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
    }

    public static void setAeMode(CaptureRequest.Builder builder, int aeMode) {
        builder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
    }

    public static void setAwbMode(CaptureRequest.Builder builder, int awbMode) {
        builder.set(CaptureRequest.CONTROL_AWB_MODE, awbMode);
    }

    public static void setAeCompensation(CaptureRequest.Builder builder, int compensation) {
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compensation);
    }

    public static void setAeTargetFpsRange(CaptureRequest.Builder builder, Range<Integer> range) {
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
    }

    /**
     * The trigger is one-shot. FocusManager sets START, builds and sends a single request, then
     * sets IDLE before restarting the repeating preview, so later frames do not start the scan
     * again.
     */
    public static void setAfTrigger(CaptureRequest.Builder builder, int trigger) {
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, trigger);
    }

    public static void setJpegOrientation(CaptureRequest.Builder builder, int orientation) {
        builder.set(CaptureRequest.JPEG_ORIENTATION, orientation);
    }

    public static void setLensFocalLength(CaptureRequest.Builder builder, float focalLength) {
        builder.set(CaptureRequest.LENS_FOCAL_LENGTH, focalLength);
    }

    public static void setScalarRegion(CaptureRequest.Builder builder, Rect region) {
        builder.set(CaptureRequest.SCALER_CROP_REGION, region);
    }

    /**
     * camera2 takes the sensitivity in ISO units.
     */
    public static void setSensitivity(CaptureRequest.Builder builder, int sensitivity) {
        builder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity);
    }

    /**
     * camera2 takes the exposure time in nanoseconds, so 1/100 s is 10000000.
     */
    public static void setExposureTime(CaptureRequest.Builder builder, long exposureTime) {
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
    }

    /**
     * On devices where CameraApp.isLight() is false, this and the three setters below leave the
     * builder untouched, so callers need no check of their own.
     */
    public static void setIsoPriority(CaptureRequest.Builder builder, int min, int max) {
        if (CameraApp.isLight()) {
            lightBuilder(builder).setIsoPriority(min, max);
        }
    }

    public static void setShutterPriority(CaptureRequest.Builder builder, long min, long max) {
        if (CameraApp.isLight()) {
            lightBuilder(builder).setShutterPriority(min, max);
        }
    }

    public static void setStackedCaptureState(CaptureRequest.Builder builder, boolean enabled) {
        if (CameraApp.isLight()) {
            lightBuilder(builder).enableStackedCaptureState(enabled);
        }
    }

    public static void setFocusType(CaptureRequest.Builder builder, int focusType) {
        if (CameraApp.isLight()) {
            lightBuilder(builder).setFocusType(focusType);
        }
    }

    /**
     * Whether the array (null counts as empty) holds the value.
     */
    public static boolean contains(int[] array, int value) {
        if (array != null) {
            // A linear scan that stops at the first match. For example, contains({2, 4}, 4)
            // returns true after two steps, and an empty or null array gives false.
            for (int item : array) {
                if (item == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only called behind the isLight checks above.
     */
    private static openlight.co.lightsdk.camera2.CaptureRequest.Builder lightBuilder(CaptureRequest.Builder builder) {
        return openlight.co.lightsdk.camera2.CaptureRequest.Builder.get(builder);
    }
}
