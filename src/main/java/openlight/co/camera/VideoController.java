/*
 * Runs the on-screen controls of the video screen around a recording. It takes recording-state,
 * save and error callbacks from VideoManager, orientation changes from the orientations
 * controller, and clicks and touches from its own views, and turns them into what the primary
 * control, ancillary toolbar, grid, mode wheel, timer and warning overlay show. A main-looper
 * Handler carries three delayed messages: a one-second timer tick, a delayed re-enable of the
 * primary control, and a maximum-duration timeout that stops the current file and continues
 * recording. onResume builds views lazily and registers this object as a listener, and clear
 * undoes those registrations and drops every pending message.
 */
package openlight.co.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import openlight.co.camera.enums.FtuView;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.listener.OrientationListener;
import openlight.co.camera.managers.video.VideoManager;
import openlight.co.camera.managers.zoom.ZoomManager;
import openlight.co.camera.models.DraggerModelHelper;
import openlight.co.camera.utils.CameraPreferences;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.alerts.OverlayWarningView;
import openlight.co.camera.view.ancillarytoolbar.VideoAncillaryToolbar;
import openlight.co.camera.view.cache.FontCache;
import openlight.co.camera.view.ftu.FtuHelper;
import openlight.co.camera.view.ftu.ImageFtuBaseController;
import openlight.co.camera.view.grid.GridView;
import openlight.co.camera.view.primarycontrol.VideoPrimaryControl;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.camera.view.wheel.ModeWheel;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.AnimationUtils;
import openlight.co.lib.utils.FeatureManager;
import openlight.co.lib.utils.LogUtil;

/**
 * One instance serves as VideoManager status listener, orientation listener and FTU listener, and
 * as the click and touch listener of the views it creates.
 */
public class VideoController implements View.OnClickListener, View.OnTouchListener, VideoManager.OnStatusListener,
        OrientationListener, FtuHelper.FtuHelperListener {

    /**
     * Callback fired once a saved video has been handled; onResume resets it to null, and
     * VideoFragment sets it to finish teardown after stopping a live recording.
     */
    public interface OnStatusListener {
        void onMediaSaveComplete();
    }

    private static final String TAG = "VideoController";
    /**
     * Turns vertical drag pixels into mode-wheel position units, for example a 250 px drag moves
     * the wheel by 0.5.
     */
    private static final float MODE_DRAG_SENSITIVITY = .002f;
    private static final int ENABLE_PRIMARY_CONTROL_DELAY_MS = 1_000;
    /**
     * Read from the "video.length.max" feature value in minutes when the class loads; the default
     * of 25 gives 1,500,000 ms per recorded segment.
     */
    private static final long RECORDING_MAX_DURATION_MS = TimeUnit.MINUTES.toMillis(
            FeatureManager.get().getInt("video.length.max", 25));
    private static final int TIMER_UPDATE_DELAY_MS = 1_000;
    private static final int TIMER_VIEW_ORIENTATION_ANIMATION_MS = 10;
    /**
     * What codes of the messages that mHandler handles; they are posted only from this class.
     */
    private static final int MSG_UPDATE_RECORD_TIMER = 300;
    private static final int MSG_ENABLE_PRIMARY_CONTROL = 301;
    private static final int MSG_RECORDING_MAX_DURATION_REACHED = 302;

    private final Context mContext;
    private final View mFtuDimmer;
    private final ViewGroup mFtuContainer;
    private final ViewGroup mRootContainer;
    private final TextView mTimerView;
    /**
     * Formats elapsed time, not a clock time; the constructor sets it to GMT so that an elapsed
     * time of 0 ms renders as 00:00:00 rather than shifted by the local offset.
     */
    private final SimpleDateFormat mTimerDateFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Reused on every timer tick instead of allocating a new Date each second.
     */
    private final Date mTimerDate = new Date();

    private VideoAncillaryToolbar mAncillaryToolbar;
    private GridView mGridView;
    private VideoPrimaryControl mPrimaryControl;
    private ModeWheel mModeWheel;
    private ViewGroup mModeDragLayout;
    private DraggerModelHelper mDraggerModelHelper;
    /**
     * Wheel position at touch down; a move adds the scaled finger displacement to it.
     */
    private float mDragStart;
    /**
     * Y coordinate of the finger at touch down.
     */
    private float mTouchStart;
    private Typeface mDefaultTypeFace;
    private OnStatusListener mStatusListener;
    /**
     * Wall-clock time when RECORDING was reported; set back to 0 when any other state arrives.
     */
    private long mRecordingStartMills;
    private final OrientationsController mOrientationController = OrientationsController.get();
    private final VideoManager mVideoManager = VideoManager.get();
    private final FtuHelper mFtuHelper = FtuHelper.get();
    private final OverlayWarningView mOverlayWarningView;
    /**
     * Bound to the main looper, so every message handler below can touch views directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_ENABLE_PRIMARY_CONTROL:
                    // Re-enables the controls that onRecordStatusChange disables on every state
                    // change.
                    mPrimaryControl.enableControls(true);
                    break;
                case MSG_UPDATE_RECORD_TIMER:
                    updateTimerSeconds();
                    // Reposts itself, so ticks continue every second until onRecordStatusChange or
                    // clear removes the message.
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_RECORD_TIMER, TIMER_UPDATE_DELAY_MS);
                    break;
                case MSG_RECORDING_MAX_DURATION_REACHED:
                    // Acts only if a recording is still running; otherwise the timeout is dropped
                    // and not re-armed.
                    if (mVideoManager.isRecording()) {
                        mVideoManager.setCurrentState(VideoManager.State.CONTINUE_RECORDING);
                        mVideoManager.stopRecording();
                        Toast.makeText(mContext, R.string.restart_video_recording, Toast.LENGTH_LONG).show();
                        mVideoManager.continueRecording();
                        // Re-armed after continueRecording, so each continued segment gets its own
                        // full RECORDING_MAX_DURATION_MS.
                        mHandler.sendEmptyMessageDelayed(MSG_RECORDING_MAX_DURATION_REACHED,
                                RECORDING_MAX_DURATION_MS);
                    }
                    break;
            }
        }
    };

    /**
     * Looks up the timer and warning views in the root container that the caller supplies. The
     * context must be an Activity, because later code casts it to one to reach the window and
     * fragment manager.
     */
    VideoController(Context context, ViewGroup rootContainer, ViewGroup ftuContainer,
            View ftuDimmer) {
        mContext = context;
        mRootContainer = rootContainer;
        mFtuContainer = ftuContainer;
        mFtuDimmer = ftuDimmer;
        mTimerView = mRootContainer.findViewById(R.id.timer_view);
        // Must run after mTimerView is assigned, since it rewrites that view's layout params for
        // the current orientation.
        updateTimerViewOrientation(OrientationsController.get().getConfig());
        mOverlayWarningView = mRootContainer.findViewById(R.id.overlay_warning_view);
        mTimerDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public void ftuUpdatePrimaryControl() {
        // Guarded because the primary control is created lazily in addOrShowPrimaryControl.
        if (mPrimaryControl != null) {
            mPrimaryControl.setVisibility(true);
        }
    }

    @Override
    public void onClick(View view) {
        // The close button hides the toolbars and shows the primary control, a tap on the toolbar
        // layout opens them, and an ancillary list item re-reads the grid preference and redraws
        // the grid.
        switch (view.getId()) {
            case R.id.toolbar_close_layout:
                updateToolbarsVisibility(true);
                break;

            case R.id.toolbar_layout:
                updateToolbarsVisibility(false);
                break;

            case R.id.ancillary_list_item:
                addOrShowGridView();
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                LogUtil.d(TAG, "onTouch Down");
                if (isModeWheelVisible()) {
                    mTouchStart = event.getY();
                    setUpModeWheel();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && isModeWheelVisible()) {
                    setModeWheelDragPosition(event.getY());
                }
                break;

            case MotionEvent.ACTION_UP:
                LogUtil.d(TAG, "onTouch UP");
                if (isModeWheelVisible()) {
                    tearDownModeWheelView();
                }
                if (!mVideoManager.getCameraMode().isVideo()) {
                    LogUtil.d(TAG, "Launching image fragment");
                    ZoomManager.get().setZoomToDefault();
                    ((Activity) mContext).getFragmentManager().beginTransaction()
                            .replace(android.R.id.content, new ImagePreviewFragment())
                            .commit();
                }
                break;
        }

        return true;
    }

    @Override
    public void onMediaSaveComplete(String path) {
        LogUtil.d(TAG, "Media save complete: " + path);
        mPrimaryControl.updateThumbnailPath(path);
        Prefs prefs = CamPrefsFactory.get();
        if (prefs instanceof CameraPreferences) {
            ((CameraPreferences) prefs).addLockedName(path);
        }
        if (mStatusListener != null) {
            mStatusListener.onMediaSaveComplete();
        }
        mHandler.sendEmptyMessageDelayed(MSG_ENABLE_PRIMARY_CONTROL, ENABLE_PRIMARY_CONTROL_DELAY_MS);
    }

    @Override
    public void onRecordStatusChange(VideoManager.State state) {
        LogUtil.d(TAG, "Record status change: " + state.toString());
        Window window = ((Activity) mContext).getWindow();
        if (state == VideoManager.State.RECORDING) {
            mRecordingStartMills = System.currentTimeMillis();
            mOverlayWarningView.setVisibility(View.GONE);
            mTimerView.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessageDelayed(MSG_RECORDING_MAX_DURATION_REACHED,
                    RECORDING_MAX_DURATION_MS);
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_RECORD_TIMER, TIMER_UPDATE_DELAY_MS);
            mHandler.sendEmptyMessageDelayed(MSG_ENABLE_PRIMARY_CONTROL, TIMER_UPDATE_DELAY_MS);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mPrimaryControl.setThumbnailSpinnerVisibility(true);
            mHandler.removeMessages(MSG_UPDATE_RECORD_TIMER);
            mRecordingStartMills = 0;
            mTimerView.setVisibility(View.GONE);
            mTimerView.setText(mContext.getText(R.string.video_timer_default));
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Disabled in both cases so the record button cannot be hit again until
        // MSG_ENABLE_PRIMARY_CONTROL arrives from the delay above, onMediaSaveComplete or
        // onCaptureSessionConfigured.
        mPrimaryControl.enableControls(false);
        mPrimaryControl.updateRecordControlDrawable(state == VideoManager.State.RECORDING);
    }

    @Override
    public void onError(VideoManager.ErrorType type) {
        mTimerView.setVisibility(View.GONE);
        // Error types not listed below keep this generic stop-error text.
        int textResource = R.string.video_record_stop_error;
        switch (type) {
            case FILE_SAVE_FAILED:
                textResource = R.string.recorder_video_save_failed;
                break;

            case MAX_FILE_SIZE_REACHED:
                textResource = R.string.video_recording_stopped;
                break;

            case VIDEO_RECORD_START_FAILED:
                textResource = R.string.video_record_start_error;
                break;
        }
        mOverlayWarningView.setContent(textResource, 0);
        mOverlayWarningView.setVisibility(true);
    }

    @Override
    public void onStopRecording() {
        // Cancels the pending maximum-duration timeout so it cannot fire after recording has
        // stopped.
        mHandler.removeMessages(MSG_RECORDING_MAX_DURATION_REACHED);
    }

    public void onResume() {
        // Builds or shows the primary control and grid before this object registers with
        // VideoManager. The controls stay disabled until a capture session is configured, and any
        // teardown listener left from a previous pause is cleared.
        addOrShowPrimaryControl();
        addOrShowGridView();

        mVideoManager.setStatusListener(this);
        mPrimaryControl.enableControls(false);
        setStatusListener(null);

        mOrientationController.registerOrientationListener(this);
        // Pushes the current orientation to the primary control at once instead of waiting for the
        // next change.
        mPrimaryControl.onOrientationChanged(mOrientationController.getConfig());

        if (mFtuHelper.isFirstTimeVideoUser()) {
            mFtuHelper.setFtuHelperListener(this);
            mFtuHelper.showImageFtu(mFtuContainer, null, mFtuDimmer, FtuView.VIDEO_SCREEN,
                    ImageFtuBaseController.FtuType.SINGLE_RUN);
            // For a first-time user, close=true still takes the else branch of
            // updateToolbarsVisibility, so the primary control is hidden and the toolbars stay
            // closed while the FTU runs; ftuUpdatePrimaryControl shows the control again.
            updateToolbarsVisibility(true);
        }
    }

    public void clear() {
        mVideoManager.setStatusListener(null);
        // Unregisters by the same tag that getListenerName returns.
        mOrientationController.unregisterOrientationListenerWithTag(getListenerName());
        // Passing null removes every pending message, including the timer tick and the
        // maximum-duration timeout, so none of them fires after teardown.
        mHandler.removeCallbacksAndMessages(null);
        hideAllControlViews();
    }

    @Override
    public void onOrientationChange(OrientationConfig config) {
        mPrimaryControl.onOrientationChanged(config);
        updateTimerViewOrientation(config);
    }

    @Override
    public String getListenerName() {
        return TAG;
    }

    void onCaptureSessionConfigured() {
        // Posts an immediate enable only when none is pending; if a delayed enable is already
        // queued, the controls wait for that one instead.
        if (!mHandler.hasMessages(MSG_ENABLE_PRIMARY_CONTROL)) {
            mHandler.sendEmptyMessage(MSG_ENABLE_PRIMARY_CONTROL);
        }
    }

    void setStatusListener(OnStatusListener listener) {
        mStatusListener = listener;
    }

    boolean isModeWheelVisible() {
        return mModeDragLayout != null && mModeDragLayout.getVisibility() == View.VISIBLE;
    }

    boolean isAncillaryToolbarVisible() {
        return mAncillaryToolbar != null && mAncillaryToolbar.isVisible();
    }

    void updateToolbarsVisibility(boolean close) {
        // With close=true and no FTU running, this hides the toolbar and mode wheel and shows the
        // primary control. Otherwise it hides the primary control and, outside the FTU, opens the
        // toolbar. The mode wheel is added only when not recording, so the mode cannot be switched
        // during a recording.
        if (close && !mFtuHelper.isFirstTimeVideoUser()) {
            setAncillaryToolbarVisibility(false);
            setModeDragViewVisibility(View.GONE);
            mPrimaryControl.setVisibility(true);
        } else {
            mPrimaryControl.setVisibility(false);
            if (!mFtuHelper.isFirstTimeVideoUser()) {
                addOrShowAncillaryToolbar();
                if (!mVideoManager.isRecording()) {
                    addOrShowModeDragView();
                }
            }
        }
    }

    /**
     * Each helper checks for null, so this is safe to call before any of the views exist.
     */
    void hideAllControlViews() {
        setPrimaryControlVisibility(false);
        setAncillaryToolbarVisibility(false);
        setModeDragViewVisibility(View.GONE);
    }

    void addOrShowPrimaryControl() {
        // Created once with this object as its click listener; later calls only reset the
        // thumbnail and set visibility.
        if (mPrimaryControl == null) {
            mPrimaryControl = new VideoPrimaryControl(mContext, R.layout.video_primary_control,
                    mRootContainer);
            mPrimaryControl.setOnClickListener(this);
        }
        mPrimaryControl.resetThumbnailPath();
        // Kept hidden while the first-time video tutorial applies.
        setPrimaryControlVisibility(!mFtuHelper.isFirstTimeVideoUser());
    }

    private void addOrShowGridView() {
        // Re-reads "grid_setting" on every call, so a changed preference takes effect the next
        // time the grid is shown.
        String gridType = CamPrefsFactory.get().getStringValue("grid_setting");
        if (mGridView == null) {
            mGridView = new GridView(mContext, gridType, mRootContainer);
        } else {
            mGridView.updateGridType(gridType);
        }
        mGridView.setVisibility(View.VISIBLE);
    }

    private void setUpModeWheel() {
        // A fresh helper is built on every touch down only to read the starting position. The
        // wheel keeps the model it was constructed with in addOrShowModeDragView.
        mDraggerModelHelper = new DraggerModelHelper(mContext);
        mDragStart = mDraggerModelHelper.mModeDraggerModel.initialPositionFromSubject();
    }

    private void tearDownModeWheelView() {
        // Ending a drag before the wheel exists is ignored.
        if (mModeWheel != null) {
            mModeWheel.setDragComplete();
        }
    }

    private void setPrimaryControlVisibility(boolean visible) {
        if (mPrimaryControl != null) {
            mPrimaryControl.setVisibility(visible);
        }
    }

    private void addOrShowAncillaryToolbar() {
        if (mAncillaryToolbar == null) {
            mAncillaryToolbar = new VideoAncillaryToolbar(mContext, R.layout.ancillary_toolbar,
                    mRootContainer);
            mAncillaryToolbar.setOnClickListener(this);
        } else {
            mAncillaryToolbar.resetItemsToFirstLevel();
        }
        setAncillaryToolbarVisibility(true);

    }

    private void setAncillaryToolbarVisibility(boolean visible) {
        if (mAncillaryToolbar != null) {
            mAncillaryToolbar.setVisibility(visible);
        }
    }

    private void addOrShowModeDragView() {
        // The layout, font and dragger helper are looked up once and reused. The wheel is built
        // once from that helper's model, with this object as its touch listener.
        if (mModeDragLayout == null) {
            mModeDragLayout = mRootContainer.findViewById(R.id.drag_wheel_layout);
            mDefaultTypeFace = FontCache.get().getHarmoniaRegular();
            mDraggerModelHelper = new DraggerModelHelper(mContext);
        }

        if (mModeWheel == null) {
            mModeWheel = new ModeWheel(mContext, mDraggerModelHelper.mModeDraggerModel,
                    mDefaultTypeFace);
            mModeDragLayout.removeView(mModeWheel);
            mModeDragLayout.addView(mModeWheel);
            mModeWheel.setOnTouchListener(this);
        }
        mModeDragLayout.setVisibility(View.VISIBLE);
    }

    private void setModeDragViewVisibility(int visibility) {
        if (mModeDragLayout != null) {
            mModeDragLayout.setVisibility(visibility);
        }
    }

    private void setModeWheelDragPosition(float y) {
        // Example: with a touch start at y=800 and a move to y=550, dragDelta is -250 × 0.002 =
        // -0.5, so the wheel goes to mDragStart - 0.5; dragging up lowers the position.
        final float dragDelta = (y - mTouchStart) * MODE_DRAG_SENSITIVITY;
        mModeWheel.updateDragPosition(mDragStart + dragDelta);
    }

    private void updateTimerSeconds() {
        // Elapsed milliseconds are formatted as a GMT time of day, for example 75,000 ms gives
        // "00:01:15".
        mTimerDate.setTime(System.currentTimeMillis() - mRecordingStartMills);
        final String timerText = mTimerDateFormat.format(mTimerDate);
        mTimerView.setText(timerText);
    }

    private void updateTimerViewOrientation(OrientationConfig orientationConfig) {
        final int viewRotationAngle = orientationConfig.getViewRotationAngle();
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) mTimerView.getLayoutParams();
        // In landscape the timer is pinned to the root's end with a top margin. In portrait it is
        // pinned to the root's bottom with a left margin. The constraint and margin of the other
        // layout are cleared so the two do not combine.
        if (orientationConfig == OrientationConfig.LANDSCAPE ||
                orientationConfig == OrientationConfig.LANDSCAPE_REVERSE) {
            params.endToEnd = mRootContainer.getId();
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.topMargin = Util.getDimen(mContext, R.dimen.video_timer_top_margin);
            params.leftMargin = 0;
        } else {
            params.bottomToBottom = mRootContainer.getId();
            params.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            params.leftMargin = Util.getDimen(mContext,
                    R.dimen.video_timer_left_margin_portrait);
            params.topMargin = 0;
        }
        mTimerView.setLayoutParams(params);
        // The rotation animation runs for only 10 ms, so the timer turns almost at once.
        AnimationUtils.rotateOnOrientationChange(mTimerView, viewRotationAngle,
                TIMER_VIEW_ORIENTATION_ANIMATION_MS);
    }

    /**
     * This and the following FTU callbacks are required by FtuHelperListener but need no action on
     * the video screen.
     */
    @Override
    public void ftuRemovePrimaryControl() {
        // Do nothing
    }

    @Override
    public void ftuResetZoomOnComplete() {
        // Do nothing
    }

    @Override
    public void ftuRemoveZoomView() {
        // Do nothing
    }

    @Override
    public void ftuShowZoomView() {
        // Do nothing
    }

    @Override
    public void ftuUpdateCurrentView(FtuView view) {
        // Do nothing
    }

    @Override
    public void ftuUpdatePrimaryControlOnComplete() {
        // Do nothing
    }
}
