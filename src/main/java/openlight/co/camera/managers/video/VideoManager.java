package openlight.co.camera.managers.video;

import openlight.co.camera.managers.CameraManager;
import openlight.co.lib.utils.LogUtil;

/**
 * The camera manager of the video mode. For now it gives the preview of the video screen only:
 * the recording itself (the recorder, its file, its errors) comes with the video issue.
 */
public class VideoManager extends CameraManager {
    private static final String TAG = VideoManager.class.getSimpleName();
    private static final VideoManager sInstance = new VideoManager();

    private volatile State mCurrentState = State.IDLE;
    private OnStatusListener mStatusListener;

    /**
     * States of a recording.
     */
    public enum State {
        IDLE, RECORDING, CONTINUE_RECORDING
    }

    /**
     * What can go wrong while recording.
     */
    public enum ErrorType {
        FILE_SAVE_FAILED, MAX_FILE_SIZE_REACHED, VIDEO_RECORD_START_FAILED
    }

    /**
     * The screen's part of a recording.
     */
    public interface OnStatusListener {
        void onMediaSaveComplete(String path);

        void onRecordStatusChange(State state);

        void onError(ErrorType type);

        void onStopRecording();
    }

    private VideoManager() {
    }

    public static VideoManager get() {
        return sInstance;
    }

    public void setStatusListener(OnStatusListener listener) {
        mStatusListener = listener;
    }

    public void setCurrentState(State state) {
        mCurrentState = state;
    }

    public boolean isRecording() {
        return mCurrentState == State.RECORDING;
    }

    public void startRecording() {
        LogUtil.w(TAG, "Recording is not written yet");
    }

    public void stopRecording() {
        LogUtil.w(TAG, "Recording is not written yet");
    }

    public void continueRecording() {
        LogUtil.w(TAG, "Recording is not written yet");
    }
}
