/*
 * Turns groups of readings from a multi-lens proximity sensor into obstruction events, and
 * combines lasting multi-lens blocking with low ambient light into in-pocket events, all sent to
 * one registered OnObstructionEventListener. The single shared instance must get init before a
 * listener is set, because registration uses the SensorManager and the sensors that init looks up.
 * Proximity events are counted in groups of five; each event at or above the threshold sets the
 * bit named by its second value, and after the fifth event the bitfield is compared with the last
 * one acted on. When two or more lenses are blocked, the ambient light sensor is registered and
 * two timestamps track how long blocking and darkness have lasted; both must exceed the timeout
 * before onInPocket fires. An all-clear reading, a settings change or clearing the listener resets
 * that timing, and bright light restarts the darkness timing.
 */
package openlight.co.camera.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import openlight.co.TheaterMode.TheaterModeSettings;
import openlight.co.camera.metrics.Metrics;
import openlight.co.camera.view.ftu.FtuHelper;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.FeatureManager;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

/**
 * This class detects lens obstruction events (fired when the set of blocked lenses changes
 * and when all lenses become unblocked). It also detects in pocket events by monitoring
 * the proximity sensors and the ambient light sensor over a continuous time window.
 */
public class LensObstructionDetector {

    private static final String TAG = Utils.safeTag(LensObstructionDetector.class);
    /**
     * A reading whose first value is at or above this counts as the lens named by its second value
     * being blocked.
     */
    private static final int PROXIMITY_THRESHOLD_MAX = 100;
    /**
     * Both the number of events gathered before a reading is evaluated and the highest bit
     * position that convertBitsToPositionArray reports.
     */
    private static final int NUM_PROXIMITY_SENSORS_ON_DEVICE = 5;
    private static final String PROXIMITY_SENSOR_NAME = "Light Proximity sensors";

    /**
     * The feature value is in seconds with a default of 30, so the default window is 30000 ms; the
     * blocking time and the darkness time must each exceed it.
     */
    private static final long MAX_IN_POCKET_DURATION = TimeUnit.SECONDS.toMillis(
            FeatureManager.get().getInt("in.pocket.timeout", 30));
    /**
     * Light values below this (default 2, in lux as reported by TYPE_LIGHT) count as dark.
     */
    private static final float MAX_IN_POCKET_ILLUMINANCE =
            FeatureManager.get().getFloat("in.pocket.als.max.val", 2);
    private static final LensObstructionDetector sInstance = new LensObstructionDetector();
    private final FtuHelper mFtuHelper = FtuHelper.get();
    private final Prefs mCameraPref = CamPrefsFactory.get();
    private final TheaterModeSettings mTheaterModeSettings = TheaterModeSettings.get();
    private Sensor mProximitySensor;
    private Sensor mAmbientLightSensor;
    private SensorManager mSensorManager;
    private OnObstructionEventListener mOnObstructionEventListener;
    /**
     * Last bitfield acted on; it is set back to 0 after an all-clear, so the next nonzero set
     * always counts as a change.
     */
    private int mPreviousBlockedLensesBitField;
    // Maps each bit in bitfield to the position of the lens.
    // Bit value = 1 --> Obstructed
    private int mBlockedLensesBitField;
    /**
     * Events received in the current group; it goes back to 0 once the fifth event has been
     * evaluated.
     */
    private int mProximityEventCount;
    /**
     * Long.MAX_VALUE means darkness has not started; now minus this value is then negative, so the
     * timeout check cannot pass.
     */
    private long mLowIlluminanceStartTime = Long.MAX_VALUE;
    /**
     * Same unset marker, for the time multi-lens blocking began; the first multi-lens reading sets
     * it and only a reset clears it.
     */
    private long mLastLensesBlockedTime = Long.MAX_VALUE;
    private boolean mProximityListenerRegistered;
    private boolean mAlsListenerRegistered;
    private boolean mInPocketDetectionEnabled;
    private boolean mLensBlockedDetectionEnabled;
    /**
     * Set once onInPocket has fired, so that callback is not repeated until an out-of-pocket
     * reset.
     */
    private boolean mCurrentlyInPocket;

    private LensObstructionDetector() {
    }

    public static LensObstructionDetector get() {
        return sInstance;
    }

    /**
     * Gathers proximity events into the bitfield and evaluates it on every fifth counted event.
     */
    private final SensorEventListener mProximityListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Readings during first-time-use playback are dropped before counting, so they neither
            // advance the group nor set bits.
            if (mFtuHelper.isFtuPlaying()) {
                return;
            }
            if (event.sensor == mProximitySensor) {
                // With no listener the event is not counted, so groups of five only form while a
                // listener is set.
                if (mOnObstructionEventListener == null) {
                    return;
                }
                mProximityEventCount++;
                if (mProximityEventCount == 0) {
                    mBlockedLensesBitField = 0;
                }
                if ((event.values[0]) >= PROXIMITY_THRESHOLD_MAX) {
                    // Example: values {120, 3} set bit 3, giving 8; a later {150, 1} in the same
                    // group ORs in 2, giving 10.
                    int bitRepresentation = (1 << ((int) event.values[1]));
                    mBlockedLensesBitField = mBlockedLensesBitField | bitRepresentation;
                }
                detectLensBlockedTransition();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Accuracy changes are ignored
        }

        /**
         * This method processes the bitfield representation of lenses. For each lens, it
         * will decide if this lens is currently obstructed or not.
         * It calls obstruction method on the corresponding listener.
         */
        void detectLensBlockedTransition() {
            // Wait for all callbacks to return so we know the sensor state
            if (mProximityEventCount == NUM_PROXIMITY_SENSORS_ON_DEVICE) {
                // An exception from any listener callback is caught and logged, so the counters
                // below are still reset and the next group of five starts clean.
                try {
                    // An all-clear reading also ends any in-pocket state and timing, and
                    // unregisters the ALS.
                    if (mBlockedLensesBitField == 0) {
                        mOnObstructionEventListener.onNoObstruction();
                        if (mCurrentlyInPocket) {
                            mOnObstructionEventListener.onOutOfPocket();
                        }
                        resetInPocketStatus();
                        mPreviousBlockedLensesBitField = 0;
                    } else {
                        // onObstruction fires only when the set of blocked lenses changes. A
                        // repeated identical set of two or more only advances the in-pocket timing.
                        if (mBlockedLensesBitField != mPreviousBlockedLensesBitField) {
                            mPreviousBlockedLensesBitField = mBlockedLensesBitField;
                            int numLensesObstructed = Integer.bitCount(mBlockedLensesBitField);
                            // Only the onObstruction alert is gated by this setting; the all-clear
                            // callback above fires whether or not this feature is on.
                            if (mLensBlockedDetectionEnabled && numLensesObstructed >0) {
                                List<Integer> lensesObstructed = convertBitsToPositionArray
                                        (mBlockedLensesBitField);
                                mOnObstructionEventListener.onObstruction(lensesObstructed);
                            }
                            long currentTimestamp = System.currentTimeMillis();
                            // In-pocket timing needs at least two blocked lenses; a changed set
                            // with a single blocked lens neither starts nor resets it.
                            if(numLensesObstructed > 1) {
                                processEventForInPocketMode();
                                // Keeps only the first multi-lens time, so moving between
                                // different multi-lens sets keeps the original start.
                                if (currentTimestamp < mLastLensesBlockedTime) {
                                    mLastLensesBlockedTime = currentTimestamp;
                                }
                            }
                        } else if (Integer.bitCount(mBlockedLensesBitField) > 1) {
                            processEventForInPocketMode();
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "Exception in lens obstruction event listener", e);
                }
                // Reset counters for the next reading
                mProximityEventCount = 0;
                mBlockedLensesBitField = 0;
            }
        }

        // Example: bitfield 20 (binary 10100) has bits 2 and 4 set, so the result is [2, 4]; bit 0
        // and bits above 5 are not examined.
        List<Integer> convertBitsToPositionArray(int blockedLensesBitField) {
            /*
             * Converts bits 1 to 5 to the corresponding list of lens positions.
             */
            int position = 1;
            List<Integer> positions = new ArrayList<>();
            while (position <= NUM_PROXIMITY_SENSORS_ON_DEVICE) {
                int bit = 1 << position;
                if ((bit & blockedLensesBitField) != 0) {
                    positions.add(position);
                }
                ++position;
            }
            return positions;
        }
    };

    /**
     * Reads the settings, keeps the last sensor whose name matches case-insensitively, picks the
     * default light sensor, and re-runs onSettingsUpdate on each theater-mode settings change.
     */
    public void init(Context context) {
        readUserSettings();
        mSensorManager = (SensorManager) context.getApplicationContext().getSystemService(
                Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            for (Sensor sensor : mSensorManager.getSensorList(Sensor.TYPE_ALL)) {
                if (sensor.getName().equalsIgnoreCase(PROXIMITY_SENSOR_NAME)) {
                    mProximitySensor = sensor;
                }
            }
            mAmbientLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        }
        mTheaterModeSettings.addListener(() -> onSettingsUpdate());
    }

    /**
     * A non-null listener registers the proximity sensor first, only if a feature is enabled; null
     * tears down both sensors, and unregistering the proximity sensor also clears the bitfield
     * state.
     */
    public void setOnObstructionEventListener(OnObstructionEventListener cb) {
        if (cb != null) {
            registerProximitySensor();
            mOnObstructionEventListener = cb;
        } else {
            unregisterProximitySensor();
            unregisterAmbientLightSensor();
            mOnObstructionEventListener = null;
        }
    }

    private void unregisterProximitySensor() {
        if(mProximityListenerRegistered) {
            // The flag is cleared before the call, so even a failed unregister leaves the listener
            // marked as not registered.
            mProximityListenerRegistered = false;
            try {
                mSensorManager.unregisterListener(mProximityListener);
                resetAllState();
                LogUtil.d(TAG, "Proximity sensor unregistration successful");
            } catch (Exception e) {
                LogUtil.e(TAG, "Exception in Proximity Sensor: ", e);
            }
        }
    }

    private void registerProximitySensor() {
        // If both features are off or already registered do not register again
        boolean featureEnabled =
                mLensBlockedDetectionEnabled || mInPocketDetectionEnabled;
        if (!featureEnabled || mProximityListenerRegistered) {
            LogUtil.d(TAG, "Proximity sensor not registered or disabled from Settings");
            return;
        }
        resetAllState();
        // Stores the result of registration, so a false return leaves the flag clear and a later
        // call tries again.
        mProximityListenerRegistered = mSensorManager.registerListener(mProximityListener,
                mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        LogUtil.d(TAG, "Proximity sensor registration successful: " + mProximityListenerRegistered);
    }

    /**
     * Clears the reading state and the blocking start time, but not the darkness timing or
     * mCurrentlyInPocket, which belong to the light sensor side.
     */
    private void resetAllState(){
        mLastLensesBlockedTime = Long.MAX_VALUE;
        mBlockedLensesBitField = 0;
        mPreviousBlockedLensesBitField = 0;
        mProximityEventCount = 0;
    }

    private void unregisterAmbientLightSensor() {
        if (mAlsListenerRegistered) {
            try {
                mAlsListenerRegistered = false;
                mLowIlluminanceStartTime = Long.MAX_VALUE;
                mCurrentlyInPocket = false;
                mSensorManager.unregisterListener(mALSEventListener);
                LogUtil.d(TAG, "ALS unregistration successful: " + mAlsListenerRegistered);
            } catch (Exception e) {
                LogUtil.e(TAG, "Exception in Ambient Light Sensor: ", e);
            }
        }
    }

    private void registerAmbientLightSensor() {
        // Reached on every multi-lens reading while in-pocket detection runs, so this guard keeps
        // it to one registration; each new registration starts darkness timing fresh.
        if (mAlsListenerRegistered) return;
        mLowIlluminanceStartTime = Long.MAX_VALUE;
        mCurrentlyInPocket = false;
        mAlsListenerRegistered = mSensorManager.registerListener(mALSEventListener,
                mAmbientLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        LogUtil.d(TAG, "ALS registration successful: " + mAlsListenerRegistered);
    }

    private void processEventForInPocketMode() {
        // Skipped when the feature is off or onInPocket has already fired, so the callback and the
        // metric are sent once per in-pocket stay.
        if (!mInPocketDetectionEnabled || mCurrentlyInPocket) return;
        if (detectInPocketStateTransition()) {
            mOnObstructionEventListener.onInPocket();
            Metrics.get().add("event_in_pocket_mode");
            mCurrentlyInPocket = true;
        }
    }

    private boolean detectInPocketStateTransition() {
        if (mCurrentlyInPocket) return true;
        registerAmbientLightSensor();
        boolean inPocket = false;
        long currentTimestamp = System.currentTimeMillis();
        // First multi-lens reading: start the blocking clock and report not in pocket yet.
        if (currentTimestamp < mLastLensesBlockedTime) {
            mLastLensesBlockedTime = System.currentTimeMillis();
        } else if (currentTimestamp - mLastLensesBlockedTime > MAX_IN_POCKET_DURATION) {
            // Example with the default 30 s: blocking started at 0 s and darkness at 2 s; a
            // reading at 33 s gives 33 s and 31 s, both over 30 s, so it returns true, while at 31
            // s the darkness test gives 29 s and fails.
            if (currentTimestamp - mLowIlluminanceStartTime > MAX_IN_POCKET_DURATION) {
                LogUtil.i(TAG, "Detected In Pocket, lens blocked "
                        + (currentTimestamp - mLastLensesBlockedTime) + "ms ago, low illuminance"
                        + " since " + (currentTimestamp - mLowIlluminanceStartTime) + "ms.");
                inPocket = true;
            }
        }
        return inPocket;
    }

    /**
     * Rebuilds from scratch: the proximity sensor is dropped and in-pocket state cleared, the
     * listener is told no obstruction and out of pocket whatever the prior state, and the sensor
     * is registered again if either feature is still on.
     */
    public void onSettingsUpdate() {
        readUserSettings();
        unregisterProximitySensor();
        resetInPocketStatus();
        // Clear any obstruction and in-pocket state held by the active listener
        if (mOnObstructionEventListener != null) {
            mOnObstructionEventListener.onNoObstruction();
            mOnObstructionEventListener.onOutOfPocket();
        }
        if (mInPocketDetectionEnabled || mLensBlockedDetectionEnabled) {
            registerProximitySensor();
        }
    }

    private void readUserSettings() {
        // Each feature is on only when theater mode does not disable it and its preference reads
        // exactly "on".
        mInPocketDetectionEnabled = !mTheaterModeSettings.isPocketDetectionDisabled() &&
                mCameraPref.getStringValue("inpocket_detection_setting").equals("on");
        mLensBlockedDetectionEnabled = !mTheaterModeSettings.isLensBlockedAlertDisabled() &&
                mCameraPref.getStringValue("lens_blocked_detector_setting").equals("on");
    }

    /**
     * Also unregisters the light sensor, so darkness is timed anew from the next multi-lens
     * reading.
     */
    private void resetInPocketStatus() {
        mLastLensesBlockedTime = Long.MAX_VALUE;
        mLowIlluminanceStartTime = Long.MAX_VALUE;
        mCurrentlyInPocket = false;
        unregisterAmbientLightSensor();
    }

    /**
     * Tracks how long light has stayed below the threshold; the in-pocket check on the proximity
     * side reads mLowIlluminanceStartTime.
     */
    private final SensorEventListener mALSEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            long currentTimestamp = System.currentTimeMillis();
            if (event.sensor == mAmbientLightSensor) {
                if (event.values[0] < MAX_IN_POCKET_ILLUMINANCE) {
                    // Only the first dark reading sets the start; later dark readings keep it.
                    if (currentTimestamp < mLowIlluminanceStartTime) {
                        mLowIlluminanceStartTime = currentTimestamp;
                    }
                } else {
                    // Any bright reading restarts the darkness wait, and when already in pocket it
                    // reports out of pocket and unregisters this listener through
                    // resetInPocketStatus.
                    mLowIlluminanceStartTime = Long.MAX_VALUE;
                    if (mCurrentlyInPocket) {
                        mOnObstructionEventListener.onOutOfPocket();
                        resetInPocketStatus();
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Lens obstruction event listener interface.
     */
    public abstract static class OnObstructionEventListener {
        /**
         * Receives lens positions from 1 to 5 in ascending order, only when the blocked set
         * changes and lens-blocked detection is on.
         */
        public abstract void onObstruction(List<Integer> lensPositions);
        public abstract void onNoObstruction();
        public abstract void onInPocket();
        public abstract void onOutOfPocket();
    }
}
