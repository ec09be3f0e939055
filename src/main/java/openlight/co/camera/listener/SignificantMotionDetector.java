package openlight.co.camera.listener;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import openlight.co.camera.CameraApp;
import openlight.co.camera.managers.zoom.ZoomManager;
import openlight.co.lib.utils.FeatureManager;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

/**
 * Encapsulate the logic if a significant motion has been registered within a period of time that is below
 * the given threshold
 */
public class SignificantMotionDetector implements SensorEventListener {

    private static final String TAG = Utils.safeTag(SignificantMotionDetector.class);

    /**
     * These flags are read once, when the class loads.
     */
    private static final boolean SIGNIFICANT_MOTION_ENABLED = FeatureManager.get().getBoolean("motion.detect", true);
    private static final float ACCEL_LOW_PASS_FILTER_ALPHA = FeatureManager.get().getFloat(
            "accel.lowpass.alpha", 0.85f);

    /**
     * Static fields are set in order. The constructor runs while DEFAULT_SENSOR_TYPE and the
     * stable time are still null and 0, so it must not read them.
     */
    private static final SignificantMotionDetector sInstance = new SignificantMotionDetector();
    private static final SensorType DEFAULT_SENSOR_TYPE = getDefaultSensorType();
    private static final int TIME_SINCE_LAST_MOVEMENT_ABOVE_THRESHOLD = FeatureManager.get().getInt(
            "motion.stable.time", 300);

    private final SensorManager mSensorManager;
    private final Sensor mGyroscopeSensor;
    private final Sensor mAccelSensor;
    private final ZoomManager mZoomManager;
    /**
     * The estimate starts at zero, so first samples look like large moves. For example, z=9.8
     * gives gravity 0.15 * 9.8 = 1.47, a residual of 8.33, well past 1.4.
     */
    private final float[] mGravity = new float[3];
    private SignificantMotionListener mSignificantMotionListener = null;
    /**
     * Fires once no above-threshold sample has arrived for the stable time. Each new motion pushes
     * it back.
     */
    private final Runnable mStationaryRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSignificantMotionListener != null) {
                mSignificantMotionListener.onMotionDetected();
            }
        }
    };
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    
    private SignificantMotionDetector() {
        mSensorManager = CameraApp.get().getSystemService(SensorManager.class);
        mGyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mAccelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mZoomManager = ZoomManager.get();
    }

    public static SignificantMotionDetector get() {
        return sInstance;
    }

    /**
     * A new call replaces the previous listener. When the feature is off, the listener is stored
     * but no sensor is registered, so it is never called.
     */
    public void registerListener(final SignificantMotionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        mSignificantMotionListener = listener;
        if (SIGNIFICANT_MOTION_ENABLED) {
            switch (DEFAULT_SENSOR_TYPE) {
                case GYRO:
                    mSensorManager.registerListener(this, mGyroscopeSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    break;
                case ACCEL:
                    mSensorManager.registerListener(this, mAccelSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    break;
                default:
                    // don't register, nothing to do
                    break;
            }
            LogUtil.d(TAG, "registerListener");
        }
    }

    public void unregisterListener(final SignificantMotionListener listener) {
        if (!listener.equals(mSignificantMotionListener)) {
            throw new IllegalArgumentException("Trying to unregister a listener that was not previously registered");
        }
        // Drop the pending callback first so a removed listener is never called.
        mHandler.removeCallbacks(mStationaryRunnable);
        mSensorManager.unregisterListener(this);
        mSignificantMotionListener = null;
        LogUtil.d(TAG, "unregisterListener");
    }
    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Dispatch follows the configured type, not the sensor that produced the event.
        DEFAULT_SENSOR_TYPE.processEvent(event, this);
    }

    private void processAccelEvent(final SensorEvent event) {
        final float x = event.values[0];
        final float y = event.values[1];
        final float z = event.values[2];
        // Isolate the force of gravity with the low-pass filter.
        mGravity[0] = ACCEL_LOW_PASS_FILTER_ALPHA * mGravity[0] + (1 - ACCEL_LOW_PASS_FILTER_ALPHA) * x;
        mGravity[1] = ACCEL_LOW_PASS_FILTER_ALPHA * mGravity[1] + (1 - ACCEL_LOW_PASS_FILTER_ALPHA) * y;
        mGravity[2] = ACCEL_LOW_PASS_FILTER_ALPHA * mGravity[2] + (1 - ACCEL_LOW_PASS_FILTER_ALPHA) * z;

        float xDiff = x - mGravity[0];
        float yDiff = y - mGravity[1];
        float zDiff = z - mGravity[2];
        // The allowed deviation shrinks with zoom. At zoom 2 the default 1.4 becomes 0.7.
        final float threshold = SensorType.ACCEL.getThreshold() / mZoomManager.getZoomLevel();

        if (Math.abs(xDiff) > threshold || Math.abs(yDiff) > threshold || Math.abs(zDiff) > threshold) {
            // remove all previously added stationary runnable
            mHandler.removeCallbacks(mStationaryRunnable);
            // if there is a significant motion detected , we meed to post another runnable to detect stationary
            mHandler.postDelayed(mStationaryRunnable, TIME_SINCE_LAST_MOVEMENT_ABOVE_THRESHOLD);
        }
    }

    private void processGryoEvent(final SensorEvent event) {
        final float x = event.values[0];
        final float y = event.values[1];
        final float z = event.values[2];

        // Calculate the angular speed of the sample
        final double omegaMagnitude = Math.sqrt(x * x + y * y + z * z);
        // The gyroscope magnitude is in rad/s and is compared with a threshold that does not scale
        // with zoom.
        if (omegaMagnitude > SensorType.GYRO.getThreshold()) {
            // remove all previously added stationary runnable
            mHandler.removeCallbacks(mStationaryRunnable);
            // if there is a significant motion detected , we meed to post another runnable to detect stationary
            mHandler.postDelayed(mStationaryRunnable, TIME_SINCE_LAST_MOVEMENT_ABOVE_THRESHOLD);
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) { }

    private static SensorType getDefaultSensorType() {
        // Any value other than "gyro", including a missing one, selects the accelerometer.
        return "gyro".equals(FeatureManager.get().getString("motion.type")) ?
                SensorType.GYRO : SensorType.ACCEL;
    }

    /**
     * Enum which stores event specific logic
     */
    private enum SensorType {
        GYRO("gyro.threshold", 0.7f) {
            @Override
            public void processEvent(final SensorEvent event, final SignificantMotionDetector detector) {
                detector.processGryoEvent(event);
            }

        },
        ACCEL("accel.threshold", 1.4f) {
            @Override
            public void processEvent(final SensorEvent event, final SignificantMotionDetector detector) {
                detector.processAccelEvent(event);
            }
        }
        ;
        private final float mThreshold;

        SensorType(final String thresholdFeatureName, final float thresholdDefault) {
            // Each threshold is read once, when the enum initialises.
            mThreshold = FeatureManager.get().getFloat(thresholdFeatureName, thresholdDefault);
        }

        public float getThreshold() {
            return mThreshold;
        }
        /**
         * Process the given sensor event
         *
         * @param event    Sensor event to be processed
         * @param detector Main detector instance
         */
        public abstract void processEvent(final SensorEvent event, final SignificantMotionDetector detector);
    }
}
