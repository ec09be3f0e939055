/*
 * Turns test broadcasts into camera setting changes, captures and focus requests. startTest checks
 * the enable flag, matches each extra's key against the CITest keys and posts a message with that
 * test's event number and the extra's string value. Messages are posted only while the camera is
 * open. The handler callback maps the number back to a CITest and calls the matching change
 * method. Those methods update the preview request builder, the camera prefs, or both, and then
 * notify the registered listeners through updateUiForTest or focusForTest so the UI reflects the
 * new state.
 */
package openlight.co.camera.testintent;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Range;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import openlight.co.camera.CameraInfo;
import openlight.co.camera.CameraMode;
import openlight.co.camera.enums.BurstMode;
import openlight.co.camera.enums.CafMode;
import openlight.co.camera.enums.FlashMode;
import openlight.co.camera.enums.TimerMode;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.zoom.ZoomManager;
import openlight.co.camera.utils.CameraState;
import openlight.co.camera.utils.Constants;
import openlight.co.camera.utils.Provider;
import openlight.co.camera.utils.SoundManager;
import openlight.co.camera.utils.TimingLoggerUtil;
import openlight.co.camera.utils.Util;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.FeatureManager;
import openlight.co.lib.utils.LogUtil;

/**
 * {@link TestIntentManager} provides a framework which accepts programmatic input
 * to the camera to perform desired operations. Broadcasting intents to
 * {@link TestIntentReceiver#TEST_INTENT_ACTION} is all that is required to test camera
 * functionality.
 * <p/>
 * Sample intent broadcast for business logic:
 * am broadcast -a "openlight.co.intent.CITEST_INTENT" --es "iso_test" "78"
 * Sample intent broadcast for capture:
 * am broadcast -a "openlight.co.intent.CITEST_INTENT" --es "capture_test" "null"
 */

public class TestIntentManager {

    private static final String TAG = "TestIntentManager";
    private static final String SETTING_AUTO = "auto";
    private static final String SETTING_ON = "on";

    private static final String BURST_3 = "3";
    private static final String BURST_6 = "6";

    private static final String CENTER = "center";
    private static final String OTHER = "other";

    // bounds for random focus points
    private static final int MAX_PREVIEW_WIDTH_4_3 = 1440;
    /**
     * The random focus point uses these as exclusive upper bounds, so x falls in 0..1439 and y in
     * 0..1079.
     */
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    // exposure compensation steps per EV
    private static final int EV_STEPS = 6;

    /**
     * Created eagerly when the class loads, so the constructor's storage check runs at that moment
     * and never again.
     */
    private static final TestIntentManager sInstance = new TestIntentManager();
    private final Prefs mCamPref = CamPrefsFactory.get();
    /**
     * The method reference calls CameraManager.get() on every use instead of holding an instance
     * captured at construction.
     */
    private final Provider<CameraManager> mCameraManager = CameraManager::get;
    private final CameraInfo mCamInfo = CameraInfo.get();
    // adding a test intent feature file to external storage also enables this
    private boolean mTestIntentEnabled = FeatureManager.get().getBoolean("feature" +
            ".cli_support", true);
    /**
     * The UI and focus notifications walk this list in registration order; a name can be
     * registered more than once.
     */
    private final List<TestIntentListener> mRegisteredListeners = new ArrayList<>();

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs it, which here is the
     * thread that first loads this class; every test action runs on that thread, one message at a
     * time.
     */
    private final Handler mTestEventHandler = new Handler((msg) -> {
        String value = (String) msg.obj;
        // msg.what is a CITest event number; forIndex uses it as an array index, so a number
        // outside 0..12 throws instead of reaching the default branch.
        CITest test = CITest.forIndex(msg.what);
        switch (test) {
            case FOCAL_LENGTH: {
                LogUtil.d(TAG, "Executing Camera Focal Length Change");
                changeZoom(value);
                break;
            }
            case MODE: {
                LogUtil.d(TAG, "Executing Camera Mode Change");
                changeMode(value);
                break;
            }
            case ISO: {
                LogUtil.d(TAG, "Executing Camera ISO Change");
                changeIso(value);
                break;
            }
            case EXPOSURE_TIME: {
                LogUtil.d(TAG, "Executing Camera Exposure Time Change");
                changeExposureTime(value);
                break;
            }
            case EV: {
                LogUtil.d(TAG, "Executing Camera AutoExposure Change");
                changeExposureCompensation(value);
                break;
            }
            case FLASH: {
                LogUtil.d(TAG, "Executing Camera Flash Change");
                changeFlash(value);
                break;
            }
            case BURST: {
                LogUtil.d(TAG, "Executing Camera Burst Change");
                changeBurst(value);
                break;
            }
            case AUDIO: {
                LogUtil.d(TAG, "Executing Camera Audio Change");
                changeAudio(value);
                break;
            }
            case METERING: {
                LogUtil.d(TAG, "Executing Camera Metering Change");
                changeMetering(value);
                break;
            }
            case TIMER: {
                LogUtil.d(TAG, "Executing Camera Timer Change");
                changeTimer(value);
                break;
            }
            case FOCUS: {
                LogUtil.d(TAG, "Executing Focus");
                focusAtPoint(value);
                break;
            }
            case CAF: {
                LogUtil.d(TAG, "Executing CAF Mode Change");
                changeCaf(value);
                break;
            }
            case TRIGGER_CAPTURE: {
                LogUtil.d(TAG, "Triggering Capture");
                triggerCapture();
                break;
            }
            default: {
                LogUtil.e(TAG, "Unknown message, ignoring");
            }
        }
        // Returning true marks the message as consumed by the callback.
        return true;
    });

    private TestIntentManager() {
        // check storage for enabling file (fkitten.txt or lightest.txt);
        // this is only checked once, when the manager is created
        File sdcard = Environment.getExternalStorageDirectory();
        File kitten = new File(sdcard, "fkitten.txt");
        File lightest = new File(sdcard, "lightest.txt");
        // The feature flag defaults to true, so either marker file only matters when the feature
        // flag turns the flag off.
        mTestIntentEnabled = mTestIntentEnabled || kitten.exists() || lightest.exists();
    }

    public static TestIntentManager get() {
        return sInstance;
    }

    public boolean isTestEnabled() {
        return mTestIntentEnabled;
    }

    public void registerListener(TestIntentListener listener) {
        mRegisteredListeners.add(listener);
    }

    /**
     * Matches names case-insensitively and removes every listener with that name, going through
     * the iterator so removal during the loop does not throw ConcurrentModificationException.
     */
    public synchronized void unregisterListener(String listenerName) {
        if (!mRegisteredListeners.isEmpty()) {
            Iterator<TestIntentListener> listenerIter = mRegisteredListeners.iterator();
            while (listenerIter.hasNext()) {
                TestIntentListener next = listenerIter.next();
                if (next.getListenerName().equalsIgnoreCase(listenerName)) {
                    listenerIter.remove();
                }
            }
        }
    }

    void startTest(Bundle bundle) {
        if (!mTestIntentEnabled) {
            LogUtil.i(TAG, "Missing file to enable test. Please install and restart app.");
            return;
        }
        if (bundle == null) {
            return;
        }
        // Bundle.getString returns null for an extra that is not a String, so such a value reaches
        // the change method as null; unknown keys are silently skipped.
        Set<String> keys = bundle.keySet();

        // check received intent against available tests
        for (String key : keys) {
            String value = bundle.getString(key);
            // A key can match at most one test because all thirteen keys differ, but several keys
            // in one bundle post several messages, run in posting order.
            for (CITest test : CITest.values()) {
                if (key.equals(test.getTestKey())) {
                    sendMessage(test.getEventMessage(), value);
                }
            }
        }
    }

    private void sendMessage(int what, String value) {
        // Requests that arrive while the camera is closed are dropped rather than queued for
        // later.
        if (CameraState.get().isCameraOpen()) {
            mTestEventHandler.sendMessage(mTestEventHandler.obtainMessage(what, value));
        }
    }

    private void triggerCapture() {
        // The soft-button split is recorded before captureStart so the capture timing measures
        // from this simulated press.
        TimingLoggerUtil.get().captureTiming(TimingLoggerUtil.TimeToCaptureSplits.SOFT_BUTTON_PRESS);
        mCameraManager.get().captureStart();
    }

    /**
     * The value is focal length times ten, clamped to the lens range and divided by the minimum,
     * giving a zoom factor relative to the widest lens; e.g. a minimum of 28 and maximum of 150
     * mean "2000" clamps to 1500 and gives 1500/280 ≈ 5.36.
     */
    private void changeZoom(String value) {
        float cameraMinZoom = 10.0F * mCamInfo.getMinFocalLengthLens();
        float cameraMaxZoom = 10.0F * mCamInfo.getMaxFocalLengthLens();
        float zoomAttempt = Float.parseFloat(value);
        if (zoomAttempt > cameraMaxZoom) {
            zoomAttempt = cameraMaxZoom;
        }
        if (zoomAttempt < cameraMinZoom) {
            zoomAttempt = cameraMinZoom;
        }
        float zoom = zoomAttempt / (10.0F * CameraInfo.get().getMinFocalLengthLens());

        ZoomManager.get().setZoomForTest(zoom);
        updateUiForTest();
    }

    private void changeMode(String mode) {
        CameraMode newMode = CameraMode.getModeByLabel(mode);
        LogUtil.d(TAG, "Camera Mode changed: " + newMode.getLabel());

        CameraManager.get().setCameraMode(newMode);
        updateUiForTest();
    }

    private void changeIso(String isoAttempt) {
        CameraManager cm = mCameraManager.get();
        CaptureRequest.Builder requestBuilder = cm.getPreviewRequestBuilder();
        // The requested number is turned into a sensitivity-table index, and the ISO applied is
        // that table's value, so it can differ from the request.
        int sensitivityIndex = Util.getCurrentIso(Integer.valueOf(isoAttempt));
        int isoVal = Constants.SensitivityValues.forIndex(sensitivityIndex).getSensitivityVal();
        if (requestBuilder != null) {
            requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, isoVal);
            cm.startRepeatingRequestInPreview();
        }

        // The index is saved even when there is no preview builder, so the stored setting can
        // change without the preview changing.
        mCamPref.putValue("iso_index", sensitivityIndex);

        LogUtil.i(TAG, "Updated ISO to " + isoVal);
    }

    private void changeExposureTime(String value) {
        CameraManager cm = mCameraManager.get();
        CaptureRequest.Builder requestBuilder = cm.getPreviewRequestBuilder();
        long selected = parseExposureTime(value);
        // As with ISO, the parsed nanoseconds are snapped to the nearest table entry by index, and
        // that table value is what the preview gets.
        int shutterIndex = Util.shutterSpeedIndex(selected);
        long clampedExposure = Constants.exposureTimes[shutterIndex];
        if (requestBuilder != null) {
            requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, clampedExposure);
            cm.startRepeatingRequestInPreview();
        }

        mCamPref.putValue("shutter_index", shutterIndex);

        LogUtil.i(TAG, "Updated Exposure Time to " + clampedExposure);
    }

    private void changeExposureCompensation(String evAttempt) {
        CameraManager cm = mCameraManager.get();
        CaptureRequest.Builder requestBuilder = cm.getPreviewRequestBuilder();
        CameraCharacteristics characteristics = mCamInfo.getCameraCharacteristics();
        Range<Integer> evRange = characteristics.get(CameraCharacteristics
                .CONTROL_AE_COMPENSATION_RANGE);
        float requestedExposureTime = Float.valueOf(evAttempt);
        // The request is in EV units and the camera wants steps, six per EV; "1.5" gives
        // round(9.0) = 9, then the result is clamped to the device's compensation range.
        int exposureValue = Math.round(EV_STEPS * requestedExposureTime);
        if (exposureValue > evRange.getUpper()) {
            exposureValue = evRange.getUpper();
        }
        if (exposureValue < evRange.getLower()) {
            exposureValue = evRange.getLower();
        }

        if (requestBuilder != null) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureValue);
            cm.startRepeatingRequestInPreview();
        }

        // store the index of the matching exposure compensation value
        for (Constants.ExposureCompValues values : Constants.ExposureCompValues.values()) {
            if (exposureValue == values.getExposureCompensationVal()) {
                mCamPref.putValue("ex_index", values.getExposureCompensationIndex());
            }
        }
    }

    private void changeFlash(String flashMode) {
        String prefsKey;
        CameraManager cm = CameraManager.get();
        // Auto and non-auto modes keep separate flash prefs, so a change made in one mode leaves
        // the other mode's setting untouched.
        if (cm.getCameraMode().isAuto()) {
            prefsKey = "flash_setting";
        } else {
            prefsKey = "flash_setting_manual";
        }
        // valueOf needs the exact, case-sensitive constant name; any other text throws
        // IllegalArgumentException inside the handler.
        mCamPref.putValue(prefsKey, FlashMode.valueOf(flashMode).getPrefsKey());
        updateUiForTest();
    }

    private void changeCaf(String cafMode) {
        String prefsKey;
        CameraMode camMode = CameraManager.get().getCameraMode();
        // Video is checked before manual, so a mode that reports both writes the video key.
        if (camMode.isVideo()) {
            prefsKey = "cam_video_mode_caf";
        } else if (camMode.isManual()) {
            prefsKey = "cam_manual_mode_caf";
        } else {
            prefsKey = "cam_auto_mode_caf";
        }

        mCamPref.putValue(prefsKey, CafMode.valueOf(cafMode).getPrefsKey());
        updateUiForTest();
    }

    private void changeBurst(String burstIntent) {
        // Only the stored burst pref changes here; listeners read it when refreshed.
        mCamPref.putValue("burst_mode", BurstMode.valueOf(burstIntent).getPrefsKey());
        updateUiForTest();
    }

    private void changeAudio(String value) {
        // The value is upper-cased only for the enum lookup; the pref stores the text exactly as
        // sent, e.g. "modern".
        SoundManager.Theme selectedTheme = SoundManager.Theme.valueOf(value.toUpperCase());
        switch (selectedTheme) {
            case OFF:
            case CLASSIC:
            // Each listed theme writes the pref and then falls through to the default branch's
            // break; sound is re-checked whatever the theme.
            case MODERN: {
                mCamPref.putValue("device_audio_setting", value);
            }
            default: {
                break;
            }
        }
        SoundManager.get().checkAndEnableSound();
    }

    private void changeMetering(String meteringMode) {
        switch (meteringMode) {
            case "center-weighted": {
                mCamPref.putValue("metering_setting", "center-weighted");
                break;
            }
            case "touch-weighted": {
                mCamPref.putValue("metering_setting", "touch-weighted");
                break;
            }
            case "spot": {
                // Spot only logs, and any other unrecognized string changes nothing, yet the UI
                // refresh below still runs.
                LogUtil.d(TAG, "Spot Metering is not enabled on device yet");
            }
        }
        updateUiForTest();
    }

    private void changeTimer(String value) {
        mCamPref.putValue("timer_setting", TimerMode.valueOf(value).getPrefsKey());
        updateUiForTest();
    }

    /**
     * Focuses at the preview origin for "center" or at a random point for "other".
     */
    private void focusAtPoint(String point) {
        // Point names other than the two constants do nothing, and no listener is notified.
        switch (point) {
            case CENTER: {
                focusForTest(0, 0);
                break;
            }
            case OTHER: {
                int rngX = getRandomNumber(MAX_PREVIEW_WIDTH_4_3);
                int rngY = getRandomNumber(MAX_PREVIEW_HEIGHT);
                focusForTest(rngX, rngY);
                break;
            }
        }
    }

    private int getRandomNumber(int bound) {
        // A new Random per call is enough here since only two values are drawn per focus request.
        Random rng = new Random();
        return rng.nextInt(bound);
    }

    // accepts "1/x" fractions or decimal seconds, returns nanoseconds
    private long parseExposureTime(String et) {
        if (et.contains("/")) {
            String[] inputs = et.split("/");
            long divisor = Long.valueOf(inputs[inputs.length - 1]);
            return 1000000000L / divisor;
        } else {
            return (long) (Float.valueOf(et) * 1E09F);
        }
    }

    private void updateUiForTest() {
        for (TestIntentListener listener : mRegisteredListeners) {
            listener.updateUiAfterTest();
        }
    }

    /**
     * Coordinates are passed to listeners as given; mapping them onto the preview is left to each
     * listener.
     */
    private void focusForTest(int x, int y) {
        for (TestIntentListener listener : mRegisteredListeners) {
            listener.updateFocusROI(x, y);
        }
    }

    /**
     * Maps broadcast extra keys to handler message numbers; each number equals the constant's
     * ordinal, so forIndex on a constant's event number yields that same constant.
     */
    private enum CITest {
        // @formatter:off
        FOCAL_LENGTH("focal_length_test", 0),
        MODE("mode_test", 1),
        ISO("iso_test", 2),
        EXPOSURE_TIME("exposure_test", 3),
        EV("ev_test", 4),
        FLASH("flash_test", 5),
        BURST("burst_test", 6),
        AUDIO("audio_test", 7),
        METERING("metering_test", 8),
        TIMER("timer_test", 9),
        FOCUS("focus_test", 10),
        CAF("caf_test", 11),
        TRIGGER_CAPTURE("capture_test", 12),
        ;
        // @formatter:on
        private static final CITest[] sVals = values();
        /**
         * Extra key matched exactly and case-sensitively against the broadcast's keys.
         */
        private final String mTestKey;
        /**
         * Used as Message.what and as the index back into sVals; must stay equal to the ordinal.
         */
        private final int mEventMsg;

        CITest(String testKey, int msg) {
            mTestKey = testKey;
            mEventMsg = msg;
        }

        String getTestKey() {
            return mTestKey;
        }

        int getEventMessage() {
            return mEventMsg;
        }

        static CITest forIndex(int index) {
            return sVals[index];
        }
    }
}
