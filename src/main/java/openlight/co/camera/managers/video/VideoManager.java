package openlight.co.camera.managers.video;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import openlight.co.camera.CameraApp;
import openlight.co.camera.CameraInfo;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.metrics.CameraMetrics;
import openlight.co.camera.metrics.Metrics;
import openlight.co.camera.utils.MediaFileManager;
import openlight.co.camera.utils.VideoBuilder;
import openlight.co.lib.utils.LogUtil;

/**
 * The camera manager of the video mode: its session holds the preview and the media recorder's
 * surface, with TEMPLATE_RECORD requests. A recording goes to MediaFileManager's temp file, which
 * takes the next file name when the recording stops; a recording that goes on past its length
 * cap is saved in numbered segments. Each session has a recorder of its own, set up from the video
 * preferences, so a new session follows every recording.
 */
public class VideoManager extends CameraManager {
    private static final String TAG = VideoManager.class.getSimpleName();
    private static final VideoManager sInstance = new VideoManager();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final MediaFileManager mMediaFileManager = MediaFileManager.get();
    private volatile State mCurrentState = State.IDLE;
    private OnStatusListener mStatusListener;
    private MediaRecorder mMediaRecorder;
    private Surface mRecorderSurface;
    private boolean mSegmentOfRecording;
    private boolean mStartOnSessionConfigured;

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
        FILE_SAVE_FAILED, MAX_FILE_SIZE_REACHED, VIDEO_RECORD_START_FAILED, VIDEO_RECORD_STOP_FAILED,
        MEDIA_RECORDER_ERROR
    }

    /**
     * The screen's part of a recording; called on the main thread.
     */
    public interface OnStatusListener {
        void onMediaSaveComplete(String path);

        void onRecordStatusChange(State state);

        void onError(ErrorType type);

        void onStopRecording();
    }

    private final MediaRecorder.OnErrorListener mErrorListener = (recorder, what, extra) ->
            mMainHandler.post(() -> {
                LogUtil.e(TAG, "Media recorder error " + what + ", " + extra);
                Metrics.get().add(CameraMetrics.EVENT_MEDIA_RECORDER_ERROR,
                        CameraMetrics.createPropertiesForMediaRecorderError(what, extra));
                notifyError(ErrorType.MEDIA_RECORDER_ERROR);
                stopRecording();
            });

    private final MediaRecorder.OnInfoListener mInfoListener = (recorder, what, extra) ->
            mMainHandler.post(() -> {
                LogUtil.d(TAG, "Media recorder info " + what + ", " + extra);
                Metrics.get().add(CameraMetrics.EVENT_MEDIA_RECORDER_INFO,
                        CameraMetrics.createPropertiesForMediaRecorderInfo(what, extra));
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    stopRecording();
                    notifyError(ErrorType.MAX_FILE_SIZE_REACHED);
                }
            });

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

    /**
     * Sends the preview to the recorder too and starts it. A new recording starts the segment
     * numbers again; the next segment of one goes on with them.
     */
    public void startRecording() {
        final CaptureRequest.Builder builder = getPreviewRequestBuilder();
        if (mMediaRecorder == null || builder == null) {
            mCurrentState = State.IDLE;
            notifyError(ErrorType.VIDEO_RECORD_START_FAILED);
            return;
        }
        mSegmentOfRecording = mCurrentState == State.CONTINUE_RECORDING;
        if (!mSegmentOfRecording) {
            mMediaFileManager.resetVideoSuffixNumber();
        }
        builder.addTarget(mRecorderSurface);
        startRepeatingRequestInPreview();
        try {
            mMediaRecorder.start();
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "Cannot start recording", e);
            Metrics.get().add(CameraMetrics.EVENT_MEDIA_RECORDER_START_FAILED);
            builder.removeTarget(mRecorderSurface);
            startRepeatingRequestInPreview();
            mCurrentState = State.IDLE;
            notifyError(ErrorType.VIDEO_RECORD_START_FAILED);
            return;
        }
        mCurrentState = State.RECORDING;
        if (mStatusListener != null) mStatusListener.onRecordStatusChange(mCurrentState);
    }

    /**
     * Stops the recorder and saves its file under the next name, or the next segment's name.
     * Unless the recording goes on (state CONTINUE_RECORDING), a new session brings the recorder
     * of the next recording.
     */
    public void stopRecording() {
        if (mMediaRecorder == null || mCurrentState == State.IDLE) {
            return;
        }
        final boolean continuing = mCurrentState == State.CONTINUE_RECORDING;
        if (!continuing) {
            mCurrentState = State.IDLE;
        }
        if (mStatusListener != null) mStatusListener.onStopRecording();
        final CaptureRequest.Builder builder = getPreviewRequestBuilder();
        if (builder != null) {
            builder.removeTarget(mRecorderSurface);
            startRepeatingRequestInPreview();
        }
        boolean recorded = true;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "Cannot stop recording", e);
            Metrics.get().add(CameraMetrics.EVENT_MEDIA_RECORDER_STOP_FAILED);
            recorded = false;
        }
        releaseRecorder();
        if (!continuing) {
            restartSession();
        }
        if (mStatusListener != null) mStatusListener.onRecordStatusChange(mCurrentState);
        if (!recorded) {
            notifyError(ErrorType.VIDEO_RECORD_STOP_FAILED);
            return;
        }
        final String path = mSegmentOfRecording ? mMediaFileManager.getVideoFilePathWithSuffix()
                : mMediaFileManager.getVideoFilePath();
        if (TextUtils.isEmpty(path)
                || !new File(mMediaFileManager.getVideoTempFilePath()).renameTo(new File(path))) {
            LogUtil.e(TAG, "Cannot save the video as " + path);
            notifyError(ErrorType.FILE_SAVE_FAILED);
            return;
        }
        MediaScannerConnection.scanFile(CameraApp.get(), new String[]{path}, null, null);
        if (mStatusListener != null) mStatusListener.onMediaSaveComplete(path);
    }

    /**
     * Records the next segment, once the new session runs.
     */
    public void continueRecording() {
        mStartOnSessionConfigured = true;
        restartSession();
    }

    @Override
    public void closeCamera() {
        super.closeCamera();
        releaseRecorder();
        mCurrentState = State.IDLE;
        mStartOnSessionConfigured = false;
    }

    @Override
    protected int getPreviewTemplate() {
        return CameraDevice.TEMPLATE_RECORD;
    }

    /**
     * A recorder set up from the video preferences, recording to the temp file; its surface joins
     * the session.
     */
    @Override
    protected List<Surface> getSessionSurfaces() {
        final VideoBuilder videoBuilder = new VideoBuilder.VBuilders(CameraApp.get())
                .setDevice(getCameraDevice())
                .setCameraCharacterictic(CameraInfo.get().getCameraCharacteristics())
                .buildIfComplete();
        videoBuilder.setOutputFile(mMediaFileManager.getVideoTempFilePath());
        mMediaRecorder = videoBuilder.getMediaRecorder();
        try {
            videoBuilder.setUpMediaRecorder();
            mRecorderSurface = mMediaRecorder.getSurface();
        } catch (IOException | RuntimeException e) {
            LogUtil.e(TAG, "Cannot set up the media recorder", e);
            releaseRecorder();
            return Collections.emptyList();
        }
        mMediaRecorder.setOnErrorListener(mErrorListener);
        mMediaRecorder.setOnInfoListener(mInfoListener);
        return Collections.singletonList(mRecorderSurface);
    }

    @Override
    protected void onSessionConfigured() {
        if (mStartOnSessionConfigured) {
            mStartOnSessionConfigured = false;
            mMainHandler.post(this::startRecording);
        }
    }

    private void restartSession() {
        final Handler handler = getCameraBackgroundHandler();
        if (handler != null) {
            handler.post(() -> {
                if (getCameraDevice() != null) createCameraPreviewSession();
            });
        }
    }

    private void releaseRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
            mRecorderSurface = null;
        }
    }

    private void notifyError(ErrorType type) {
        if (mStatusListener != null) mStatusListener.onError(type);
    }
}
