package openlight.co.camera.utils;

import android.os.SystemClock;

import openlight.co.lib.utils.LogUtil;

/** Logs the time to capture: each split with the ms since the key or button press. */
public class TimingLoggerUtil {
    private static final String TAG = TimingLoggerUtil.class.getSimpleName();
    private static final TimingLoggerUtil sInstance = new TimingLoggerUtil();
    private long mStartMs;

    /** The steps of a capture; a press starts a new measurement. */
    public enum TimeToCaptureSplits {
        SOFT_BUTTON_PRESS, HARD_KEY_PRESS_PROCESS, AE_PRE_CAPTURE_TRIGGER
    }

    public static TimingLoggerUtil get() {
        return sInstance;
    }

    public synchronized void captureTiming(TimeToCaptureSplits split) {
        long now = SystemClock.elapsedRealtime();
        if (split != TimeToCaptureSplits.AE_PRE_CAPTURE_TRIGGER) {
            mStartMs = now;
        }
        LogUtil.d(TAG, "Time to capture: " + split + " at " + (now - mStartMs) + " ms");
    }
}
