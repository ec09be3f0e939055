package openlight.co.lightsdk.camera2;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * This class wraps the platform capture request and adds vendor settings for Light devices,
 * such as ISO and shutter ranges, zoom factor, focus type and burst fps.
 */
public final class CaptureRequest {

    /**
     * Returns true if stacked capture is enabled for the given request.
     */
    public static boolean isStackedCaptureEnabled(android.hardware.camera2.CaptureRequest request) {
        // Only the byte value 1 counts as enabled; any other byte, or no value, returns false.
        return Byte.valueOf((byte)1).equals(
                request.get(KeyMapperInternal.get().getVendorRequestKey(Key.CONTROL_STACKED_CAPTURE_STATE)));
    }

    private CaptureRequest(){}

    /**
     * Names a vendor key and its value class. KeyMapperInternal caches platform keys by object
     * identity, so only these constants should be passed.
     */
    static final class Key<T> {
        public static final Key<Float> CONTROL_ZOOM_FACTOR =
                new Key<>("co.light.zoom_factor", float.class);

        public static final Key<Integer> CONTROL_ISO_PRIORITY_MIN_KEY =
                new Key<>("co.light.iso_range_min", int.class);

        public static final Key<Integer> CONTROL_ISO_PRIORITY_MAX_KEY =
                new Key<>("co.light.iso_range_max", int.class);

        public static final Key<Long> CONTROL_SHUTTER_PRIORITY_MIN_KEY =
                new Key<>("co.light.shutter_range_min", long.class);

        public static final Key<Long> CONTROL_SHUTTER_PRIORITY_MAX_KEY =
                new Key<>("co.light.shutter_range_max", long.class);

        public static final Key<Integer> CONTROL_FOCUS_TYPE =
                new Key<>("co.light.focus_type", int.class);

        /**
         * Stored as byte 1 or 0, not as a boolean.
         */
        public static final Key<Byte> CONTROL_STACKED_CAPTURE_STATE =
                new Key<>("co.light.stacked_capture_state", byte.class);

        public static final Key<Integer> CONTROL_BURST_FPS =
                new Key<>("co.light.burst_fps", int.class);

        /**
         * Passed to the platform key constructor, so it must match the type of the values set.
         */
        Class<T> mClassType;
        String   mName;

        private Key(String name, Class<T> classType) {
            mClassType = classType;
            mName = name;
        }
    }

    public static final class Builder {

        private static final String TAG = "CaptureRequest$Builder";

        private static final int CONTROL_BURST_FPS_MIN_VALUE = 2;

        /**
         * Returns the same wrapper for the same platform builder. Throws IllegalStateException if
         * Light.init() has not been called.
         */
        public static Builder get(android.hardware.camera2.CaptureRequest.Builder builder) {
            if(!Light.isInitalized()) {
                throw new IllegalStateException("Light.init() must be first called before any " +
                        "other operations" );
            }

            if(mBuilderMap.containsKey(builder)) {
                return mBuilderMap.get(builder);
            }

            Builder b = new Builder(builder);
            mBuilderMap.put(builder, b);
            return b;
        }

        /**
         * Set the sensor to a specific range of iso values.
         * @param minIso
         * @param maxIso
         */
        public void setIsoPriority(int minIso, int maxIso) {
            // All Light-only setters throw before writing anything. Both values are written as
            // given, and min is not checked against max.
            if(!Util.isLightDevice()) {
                throw new UnsupportedOperationException("This operation is not supported for " +
                        "the current device");
            }

            set(Key.CONTROL_ISO_PRIORITY_MIN_KEY, minIso);
            set(Key.CONTROL_ISO_PRIORITY_MAX_KEY, maxIso);
        }

        /**
         * Set the sensor to a specific range of shutters.
         * @param minShutterPriority
         * @param maxShutterPriority
         */
        public void setShutterPriority(long minShutterPriority, long maxShutterPriority) {
            if(!Util.isLightDevice()) {
                throw new UnsupportedOperationException("This operation is not supported for " +
                        "the current device");
            }

            set(Key.CONTROL_SHUTTER_PRIORITY_MIN_KEY, minShutterPriority);
            set(Key.CONTROL_SHUTTER_PRIORITY_MAX_KEY, maxShutterPriority);
        }

        /**
         * Sets the zoom factor. Only supported on Light devices.
         * @param zoomFactor
         */
        public void setZoomFactor(float zoomFactor) {
            // Throws UnsupportedOperationException on any device that is not a Light device.
            if(!Util.isLightDevice()) {
                throw new UnsupportedOperationException("This operation is not supported for " +
                        "the current device");
            }

            set(Key.CONTROL_ZOOM_FACTOR, zoomFactor);
        }

        /**
         * Used to set the focus type for the camera. Only supported on Light devices.
         * @param focusType
         */
        public void setFocusType(int focusType) {
            if(!Util.isLightDevice()) {
                throw new UnsupportedOperationException("This operation is not supported for " +
                        "the current device");
            }

            set(Key.CONTROL_FOCUS_TYPE, focusType);
        }

        /**
         * Enables or disables stacked capture for the request.
         * @param enabled
         */
        public void enableStackedCaptureState(boolean enabled) {
            set(Key.CONTROL_STACKED_CAPTURE_STATE, enabled ? (byte)1 : (byte)0);
        }

        /**
         * Set the burst fps rate. Minimum value supported is 2.
         * @param fps
         */
        public void setBurstFps(int fps) {
            // Runs the device check before the range check, so other devices fail here even with a
            // valid fps.
            if(!Util.isLightDevice()) {
                throw new UnsupportedOperationException("This operation is not supported for " +
                        "the current device");
            }

            // 0, 1 or a negative fps throws; 2 is the lowest accepted value.
            if(fps < CONTROL_BURST_FPS_MIN_VALUE) {
                throw new IllegalArgumentException("Minimum supported burst fps is " +
                        CONTROL_BURST_FPS_MIN_VALUE);
            }

            set(Key.CONTROL_BURST_FPS, fps);
        }

        //Underlying platform builder
        private final WeakReference<android.hardware.camera2.CaptureRequest.Builder>
                    mBaseCaptureRequestBuilder;

        //Map of request and custom builders
        private static final WeakHashMap<android.hardware.camera2.CaptureRequest.Builder,
                    Builder > mBuilderMap;

        static {
            // An entry is dropped once its platform builder is collected. The value holds the
            // builder only weakly, so it does not keep its own key alive.
            mBuilderMap = new WeakHashMap<>();
        }

        //Internal method used to set a value through its vendor key
        <T> void set(Key<T> key, T value) {
            // The platform key is created on first use for each Key constant and then reused.
            android.hardware.camera2.CaptureRequest.Key<T> k =
                    KeyMapperInternal.get().getVendorRequestKey(key);
            Log.d(TAG,"Vendor Key " + k + " found for " + key.toString());
            // The weak reference is still set as long as the caller keeps the platform builder.
            mBaseCaptureRequestBuilder.get().set(k, value);
        }

        public android.hardware.camera2.CaptureRequest build() {
            // Builds from the platform builder, so values set on it directly are included too.
            return mBaseCaptureRequestBuilder.get().build();
        }

        private Builder(android.hardware.camera2.CaptureRequest.Builder builder) {
            // Held weakly so this wrapper, which the static map keeps, does not keep the platform
            // builder alive.
            mBaseCaptureRequestBuilder =
                    new WeakReference<android.hardware.camera2.CaptureRequest.Builder>(builder);
        }
    }
}
