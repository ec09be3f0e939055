/*
 * Hosts the video-recording screen. It inflates the layout, wires the gesture and mute-microphone
 * views, and hands the control UI to a VideoController. onResume makes VideoManager the current
 * CameraManager, applies the saved camera mode and microphone setting, then resumes the controller
 * before the base class. onPause never tears down under a live recording: it stops the recording
 * and defers clear and texture release until the controller reports the save complete. Focus
 * behaviour is switched off and the preview is fixed at 1920x1080.
 */
package openlight.co.camera;

import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import openlight.co.camera.listener.HardKeyManager;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.video.VideoManager;
import openlight.co.camera.utils.MediaFileManager;
import openlight.co.camera.utils.MicManager;
import openlight.co.lib.utils.LogUtil;

public class VideoFragment extends BasePreviewFragment {

    public static final String TAG = "VideoFragment";

    private final VideoManager mVideoManager = VideoManager.get();
    private final MicManager mMicManager = MicManager.get();
    private ImageView mMuteMicView;
    /**
     * Kept in a field so onResume can attach it to the mute icon on every resume.
     */
    private View.OnClickListener mMutePreviewStatusOnClickListener;
    private ViewGroup mFtuContainer;
    private View mFtuDimmer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LogUtil.d(TAG, "onViewCreated");
        // These fields are inherited from BasePreviewFragment and must be set before the base
        // class uses them.
        mRootContainer = (ViewGroup) view;
        mTextureLayout = view.findViewById(R.id.texture);
        mZoomWheel = view.findViewById(R.id.zoom_wheel);
        mOverlayWarningView = view.findViewById(R.id.overlay_warning_view);
        mCrossHairView = view.findViewById(R.id.cross_hair_view);
        mScreenGestureListener = new PreviewGestureListener(getActivity());
        mRootContainer.setOnTouchListener(mScreenGestureListener);
        mFtuContainer = view.findViewById(R.id.ftuContainer);
        mFtuDimmer = view.findViewById(R.id.ftuDimmer);
        mMuteMicView = view.findViewById(R.id.mute_mic_view);
        // A tap on the mute icon mutes the microphone; another lets it record again.
        setMutePreviewStatusListener(v -> {
            final AudioManager audioManager = v.getContext().getSystemService(AudioManager.class);
            audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
        });

        // The activity is passed as the context because VideoController casts it to Activity.
        mVideoController = new VideoController(getActivity(), mRootContainer,
                mFtuContainer, mFtuDimmer);
    }

    @Override
    public void onResume() {
        addTextureView();
        // VideoManager is installed as the active camera manager before the camera mode is applied
        // to it from "camera_mode_setting".
        CameraManager.set(mVideoManager);
        final String recordingMode = mCameraPref.getStringValue("camera_mode_setting");
        mVideoManager.updateCameraMode(CameraMode.getMode(recordingMode));
        final boolean isRecordingAudio = mMicManager.updateMicFromPrefs();
        mMuteMicView.setOnClickListener(mMutePreviewStatusOnClickListener);
        // The mute icon appears only when updateMicFromPrefs reports that audio is being recorded.
        mMuteMicView.setVisibility(isRecordingAudio ? View.VISIBLE : View.GONE);
        // The controller resumes before onDelayedResume and the base onResume.
        mVideoController.onResume();
        onDelayedResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // During a recording, teardown is handed to the controller's one-shot status listener and
        // runs from onMediaSaveComplete after the stop finishes saving; otherwise it runs at once.
        // The microphone is released in both cases.
        if (mVideoManager.isRecording()) {
            mVideoController.setStatusListener(this::clearAndRelease);
            mVideoManager.stopRecording();
        } else {
            clearAndRelease();
        }
        mMicManager.release();
    }

    @Override
    public String getListenerName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onCaptureSessionConfigured() {
        super.onCaptureSessionConfigured();
        mVideoController.onCaptureSessionConfigured();
    }

    @Override
    public void triggerFocusPostZoom() {
        // Don't trigger focus on zoom in video mode
        mZoomTriggersFocus = false;
    }

    @Override
    protected boolean isWithinPreview(MotionEvent event, boolean isTouchEvent) {
        // Touch events never count as inside the preview here; other events always do.
        return !isTouchEvent;
    }

    @Override
    protected void handleSystemUIChangeListener(boolean isSystemUIVisible) {
        // When the system UI appears, the video controls are hidden and the system UI is scheduled
        // to hide again; when it disappears, the primary control comes back after 350 ms.
        if (isSystemUIVisible) {
            mVideoController.hideAllControlViews();
            hideSystemUIAfterADelay();
        } else {
            showPrimaryControlWithDelay(350L);
        }
    }

    @Override
    protected boolean processHardKeyCapture(HardKeyManager.KeyAction currentAction) {
        return true;
    }

    @Override
    protected boolean processHardKeyFocus(HardKeyManager.KeyAction currentAction) {
        return false;
    }

    @Override
    protected Size getSizeForConfigureTransform(int width, int height, boolean swappedDimensions,
                                                Point displaySize) {
        // Video preview always uses a fixed 1920x1080 size.
        return new Size(1920, 1080);
    }

    @Override
    public void updateVideoPreview() {
        // Video preview always uses a fixed 1920x1080 size.
        configureTransform(1920, 1080);
    }

    @Override
    public void focusCompleted() {
        // Do nothing
    }

    @Override
    public void focusSuccessUpdateUi() {
        // Do nothing
    }

    @Override
    public void focusFailedUpdateUi() {
        // Do nothing
    }

    @Override
    public void updateLowLightAssist(Byte value) {
        // Do nothing
    }

    @Override
    public void updateHandshakeAssist(boolean enabled) {
        // Do nothing
    }

    @Override
    public void updateTripodAssist(Byte value) {
        // Do nothing
    }

    public void setMutePreviewStatusListener(View.OnClickListener listener) {
        mMutePreviewStatusOnClickListener = listener;
    }

    @Override
    protected void clear() {
        // The camera is marked CLOSING before the controller drops its listeners and messages and
        // before the temporary video file is deleted; the base clear runs last.
        mCameraManager.get().setCurrentCameraState(CameraManager.State.CLOSING);
        mVideoController.clear();
        MediaFileManager.get().deleteTempVideoFile(); //Delete any temp video files created
        super.clear();
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            // Show the primary control
            case MSG_SHOW_PRIMARY_CONTROL:
                // The missing break falls into default, which only breaks.
                mVideoController.addOrShowPrimaryControl();
            default:
                break;
        }
    }

    /**
     * Used directly on pause or as the deferred OnStatusListener; it clears the fragment before
     * releasing the texture view.
     */
    private void clearAndRelease() {
        clear();
        releaseTextureView();
    }
}
