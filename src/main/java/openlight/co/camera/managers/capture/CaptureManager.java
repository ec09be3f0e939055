package openlight.co.camera.managers.capture;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

import openlight.co.camera.managers.CameraManager;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.utils.LogUtil;

/**
 * Runs one capture job at a time: the self-timer, the number of frames (one, or the burst of the
 * "burst_mode" preference) and the screen's updates while the frames are taken.
 */
public class CaptureManager {
    private static final String TAG = CaptureManager.class.getSimpleName();
    private static final CaptureManager sInstance = new CaptureManager();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private CaptureUiUpdate mUiUpdateListener;
    private boolean mIdle = true;
    private int mTotalCaptures = 1;
    private int mCompletedCaptures;

    /**
     * The screen's part of a capture; the calls arrive on the main thread, except updateHistogram.
     */
    public interface CaptureUiUpdate {
        void onUpdateUiForCapture();

        void onStartTimerForCapture(String timer);

        void onUpdateCaptureImageVisiblity(int visibility);

        void onStartAnimationForSingleCapture();

        void onStartAnimationForBurstCapture();

        void onCaptureComplete();

        void onCaptureFailure();

        void updateUiOnCaptureComplete();

        void enableControls();

        void disableControls();

        void updateHudInfo(int iso, long shutterSpeed, boolean updateHudDirectly);

        void updateHistogram();
    }

    private CaptureManager() {
    }

    public static CaptureManager get() {
        return sInstance;
    }

    public void setUiUpdateListener(CaptureUiUpdate listener) {
        mUiUpdateListener = listener;
    }

    public boolean isIdle() {
        return mIdle;
    }

    /**
     * Starts a capture job unless one runs: the timer first if "timer_setting" has one.
     */
    public void captureStart() {
        if (!mIdle) {
            LogUtil.w(TAG, "Capture already running");
            return;
        }
        mIdle = false;
        mCompletedCaptures = 0;
        final String burst = CamPrefsFactory.get().getStringValue("burst_mode");
        mTotalCaptures = "burst_off".equals(burst) ? 1 : Integer.parseInt(burst.substring("burst_".length()));
        final String timer = CamPrefsFactory.get().getStringValue("timer_setting");
        if (!"timer_off".equals(timer) && mUiUpdateListener != null) {
            onUi(ui -> ui.onStartTimerForCapture(timer));
        } else {
            startCapture();
        }
    }

    public void takePictureOnTimerComplete() {
        startCapture();
    }

    /**
     * The number of frames of the current job.
     */
    public int getTotalCaptureForTypes() {
        return mTotalCaptures;
    }

    /**
     * Called as the frames go to the camera.
     */
    public void onCaptureTriggered() {
        onUi(mTotalCaptures > 1 ? CaptureUiUpdate::onStartAnimationForBurstCapture
                : CaptureUiUpdate::onStartAnimationForSingleCapture);
    }

    /**
     * Called for each frame the camera completes or fails; the job ends with the last one.
     */
    public void onCaptureCompleted(boolean success) {
        if (!success) {
            resetCapture();
            onUi(CaptureUiUpdate::onCaptureFailure);
        } else if (++mCompletedCaptures >= mTotalCaptures) {
            resetCapture();
            onUi(ui -> {
                ui.onCaptureComplete();
                ui.updateUiOnCaptureComplete();
                ui.enableControls();
            });
        }
    }

    public void resetRequestCounterForCapture() {
        mCompletedCaptures = 0;
    }

    public void resetCapture() {
        mIdle = true;
    }

    public void updateHudInfo(int iso, long shutterSpeed) {
        onUi(ui -> ui.updateHudInfo(iso, shutterSpeed, false));
    }

    /**
     * Lets the screen add the histogram stream to the preview, on the calling thread, before the
     * preview starts.
     */
    public void updateHistogram() {
        CaptureUiUpdate listener = mUiUpdateListener;
        if (listener != null) listener.updateHistogram();
    }

    private void startCapture() {
        onUi(ui -> {
            ui.disableControls();
            ui.onUpdateUiForCapture();
        });
        CameraManager.get().startCapture();
    }

    private void onUi(Consumer<CaptureUiUpdate> call) {
        mMainHandler.post(() -> {
            CaptureUiUpdate listener = mUiUpdateListener;
            if (listener != null) call.accept(listener);
        });
    }
}
