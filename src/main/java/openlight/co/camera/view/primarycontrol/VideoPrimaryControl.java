/*
 * Builds the video-mode control strip. It wires the record button, gallery thumbnail and toolbar
 * inside the inherited base view to one click handler. That handler toggles recording through the
 * shared VideoManager, opens the gallery, or forwards toolbar taps to the inherited click
 * listener. The thumbnail view is created during construction, before the record and toolbar
 * fields are looked up, and callers later feed it a path and a loading state. Enabling, recording
 * state and orientation changes only restyle or rotate these views.
 */
package openlight.co.camera.view.primarycontrol;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import openlight.co.camera.R;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.listener.OnSwipeTouchListener;
import openlight.co.camera.managers.video.VideoManager;
import openlight.co.camera.metrics.CameraMetrics;
import openlight.co.camera.metrics.Metrics;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.thumbnail.ThumbnailView;
import openlight.co.lib.utils.AnimationUtils;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

/**
 * Video primary view.
 */

public class VideoPrimaryControl extends BaseControl {
    private static final String TAG = Utils.safeTag(VideoPrimaryControl.class);
    private static final float DISABLE_ALPHA = 0.5f;
    private static final float ENABLE_ALPHA = 1.0f;
    private final Metrics mCameraMetrics;
    private final VideoManager mVideoManager;
    private final ImageView mRecordControlView;
    private final ViewGroup mToolbarView;
    /**
     * Assigned inside initThumbnailView rather than in the constructor body, which is why this
     * field and the gallery container are not final.
     */
    private ThumbnailView mThumbnailView;
    private ViewGroup mGalleryThumbContainer;

    public VideoPrimaryControl(Context context, int viewLayoutID, ViewGroup rootParent) {
        super(context, viewLayoutID, rootParent);
        mVideoManager = VideoManager.get();
        mCameraMetrics = Metrics.get();
        initThumbnailView();
        // Removing and re-adding the base view moves it to the end of rootParent's children, so it
        // is drawn above its siblings; removeView does nothing if it was not a child yet.
        rootParent.removeView(mBaseControlView);
        rootParent.addView(mBaseControlView);

        mRecordControlView = (ImageView) mBaseControlView.findViewById(R.id.video_record_control);
        mToolbarView = (ViewGroup) mBaseControlView.findViewById(R.id.toolbar_layout);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.video_record_control:
                // The same tap stops a recording in progress or starts a new one, depending on the
                // manager's current state.
                if (mVideoManager.isRecording()) {
                    mVideoManager.stopRecording();
                } else {
                    mVideoManager.startRecording();
                }
                break;
            case R.id.gallery_layout:
                LogUtil.d(TAG, "Go to gallery");
                gotoGallery();
                break;
            case R.id.toolbar_layout:
                // Toolbar taps are only forwarded; with no listener set they are ignored.
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(view);
                }
                break;
        }
    }

    public void updateThumbnailPath(String videoPath) {
        mThumbnailView.setPath(videoPath);
    }

    public void resetThumbnailPath() {
        mThumbnailView.resetPath();
    }

    public void setThumbnailSpinnerVisibility(boolean isVisible) {
        mThumbnailView.showThumbnailLoading(isVisible);
    }

    /**
     * Disabling dims the record button and toolbar to half opacity and turns off their clicks and
     * the thumbnail icon. Enabling restores full opacity and also hides the thumbnail spinner, so
     * a pending loading indicator is cleared whenever the controls come back.
     */
    public synchronized void enableControls(boolean isEnable) {
        float alpha = isEnable ? ENABLE_ALPHA : DISABLE_ALPHA;
        mRecordControlView.setAlpha(alpha);
        mToolbarView.setAlpha(alpha);
        mBaseControlView.setEnabled(isEnable);
        mRecordControlView.setEnabled(isEnable);
        mThumbnailView.enableIcon(isEnable);
        mToolbarView.setEnabled(isEnable);

        if (isEnable) {
            mThumbnailView.showThumbnailLoading(false);
        }
    }

    public void updateRecordControlDrawable(boolean isRecording) {
        mRecordControlView.setImageResource(isRecording ? R.drawable.capture_control_recording_stop
                : R.drawable.capture_control_recording_start);
        // The thumbnail icon is half transparent while recording and fully opaque otherwise.
        mThumbnailView.setIconAlpha(isRecording ? DISABLE_ALPHA : ENABLE_ALPHA);
    }

    public void onOrientationChanged(OrientationConfig config) {
        int viewRotation = config.getViewRotationAngle();
        AnimationUtils.rotateOnOrientationChange(mToolbarView,viewRotation,50);
        AnimationUtils.rotateOnOrientationChange(mGalleryThumbContainer,viewRotation,50);
    }

    //---------------------------- Helper method ----------------------------//
    private void initThumbnailView() {
        // A single tap on the thumbnail opens the gallery before the listener's default single-tap
        // handling runs.
        final OnSwipeTouchListener swipeListener = new OnSwipeTouchListener(mContext) {
            @Override
            public void onSingleTap() {
                LogUtil.d(TAG, "on galleryThumb single tap");
                gotoGallery();
                super.onSingleTap();
            }
        };
        mGalleryThumbContainer = (ViewGroup) mBaseControlView.findViewById(R.id.gallery_layout);
        mThumbnailView = new ThumbnailView(mContext, mGalleryThumbContainer, swipeListener);

        // All three views route to onClick, which tells them apart by view id.
        mBaseControlView.findViewById(R.id.video_record_control).setOnClickListener(this);
        mBaseControlView.findViewById(R.id.gallery_layout).setOnClickListener(this);
        mBaseControlView.findViewById(R.id.toolbar_layout).setOnClickListener(this);

        mThumbnailView.loadAndAnimateGalleryThumbnail();
    }

    private void gotoGallery() {
        // Nothing happens if the manager refuses gallery access or no gallery intent is available.
        if (mVideoManager.canGotoGallery()) {
            Intent intent = Util.getGalleryIntent();

            if (intent != null) {
                String path = mThumbnailView.getPath();
                // With no thumbnail path, for example before anything is recorded, isPreview is
                // true: the metric marks the camera as locked, image_path is null and
                // show_key_guard is true. With a path, both flags are false.
                boolean isPreview = path == null;

                mCameraMetrics.add("event_ui_gallery_open", CameraMetrics.createPropertiesForCameraLocked(isPreview));
                intent.putExtra("image_path", path);
                intent.putExtra("show_key_guard", isPreview);
                mContext.startActivity(intent);
            }
        }
    }


}
