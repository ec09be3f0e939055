/*
 * Runs the image-mode control strip of the camera preview: the shutter button, the gallery
 * thumbnail, the top and bottom exposure controls that open drag wheels, and the toolbar entry
 * that opens the ancillary toolbar with a mode wheel. It also adds or removes the overlays (status
 * bar, alert view, HUD, leveler, grid, depth of field) to match string preferences read from the
 * shared Prefs. The constructor only inflates the layout. addViewToFragment must run next to
 * attach it, register listeners and wire the child views through initChildView, and closeAll
 * undoes that work. Touches on the controls flow through onTouch, which moves a WheelState through
 * its states, while delayed work such as wheel removal, hiding the confirmation image and
 * launching video is posted as messages to one main-looper Handler.
 */
package openlight.co.camera.view.primarycontrol;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import openlight.co.camera.CameraActivity;
import openlight.co.camera.CameraMode;
import openlight.co.camera.ImagePreviewFragment;
import openlight.co.camera.ImageReaderManager;
import openlight.co.camera.R;
import openlight.co.camera.VideoFragment;
import openlight.co.camera.enums.FtuView;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.haptic.Immersion;
import openlight.co.camera.haptic.PlayHaptic;
import openlight.co.camera.listener.ControlCompleteListener;
import openlight.co.camera.listener.OnSwipeTouchListener;
import openlight.co.camera.listener.OrientationListener;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.capture.CaptureManager;
import openlight.co.camera.managers.controls.ControlManager;
import openlight.co.camera.managers.focus.SmartAFTriggerMgr;
import openlight.co.camera.managers.zoom.ZoomManager;
import openlight.co.camera.metrics.CameraMetrics;
import openlight.co.camera.metrics.Metrics;
import openlight.co.camera.models.DraggerModelHelper;
import openlight.co.camera.testintent.TestIntentListener;
import openlight.co.camera.testintent.TestIntentManager;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.ancillarytoolbar.AncillaryToolbarAdapter;
import openlight.co.camera.view.ancillarytoolbar.ImageAncillaryToolbar;
import openlight.co.camera.view.cache.FontCache;
import openlight.co.camera.view.depthoffield.DepthOfField;
import openlight.co.camera.view.dragger.DraggerModel;
import openlight.co.camera.view.ftu.FtuHelper;
import openlight.co.camera.view.grid.GridView;
import openlight.co.camera.view.hud.HudLayout;
import openlight.co.camera.view.level.Leveler;
import openlight.co.camera.view.notification.AlertView;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.camera.view.statusbar.StatusBar;
import openlight.co.camera.view.thumbnail.ThumbnailView;
import openlight.co.camera.view.timer.PictureTimer;
import openlight.co.camera.view.wheel.FerrisWheel;
import openlight.co.camera.view.wheel.ModeWheel;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.AnimationUtils;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;
import openlight.co.lib.view.HistogramView;

/**
 * One object receives touches, clicks, orientation changes, timer expiry and depth-of-field
 * callbacks, so all of them act on the same view fields and wheel state.
 */
public class ImagePrimaryControl extends ControlManager implements View.OnTouchListener,
        OrientationListener, ControlCompleteListener, PictureTimer.OnTimerEventListener,
        DepthOfField.CompleteDepthListener, View.OnClickListener {
    private static final String TAG = Utils.safeTag(ImagePrimaryControl.class);

    /**
     * Message codes for mMainLooperHandler; each value selects one branch of its handleMessage.
     */
    private static final int MSG_LAUNCH_VIDEO_FRAGMENT = 0;
    private static final int MSG_HIDE_ANIMATION = 3;

    private static final int MSG_HIDE_CONFIRMATION_MSG = 2;
    /**
     * Five seconds (5000 ms) between showing a confirmation image and the
     * MSG_HIDE_CONFIRMATION_MSG that hides it.
     */
    private static final long SHOW_CONFIRMATION_MSG_DURATION = 5000L;
    private static final int MSG_REMOVE_WHEEL_VIEW = 1;
    private final Metrics mCameraMetrics = Metrics.get();
    private final CaptureManager mCaptureManager = CaptureManager.get();
    private final Prefs mCamPref = CamPrefsFactory.get();
    private final PlayHaptic mHaptic = PlayHaptic.get();
    private final Context mContext;

    private final ImagePreviewFragment mImageFragment;
    private final ViewGroup mImageFragmentView;
    private final OnSwipeTouchListener mGalleryThumbTouch;
    /**
     * Inflated in the constructor and set to null by closeAll; isVisible and setVisibility read it
     * directly, so they need it non-null.
     */
    private View mPrimaryControlView;
    private ThumbnailView mThumbnailView;
    private ImageView mCapture;
    private RelativeLayout mToolBarLayout;
    private ImageView mTopControl;
    private ImageView mBottomControl;
    private GestureDetector mGestureDetector;
    private FerrisWheel mShutterSpeedWheel;
    private FerrisWheel mExposureWheel;
    private FerrisWheel mIsoWheel;
    private ModeWheel mModeWheel;
    private RelativeLayout mModeSwitchParent;
    /**
     * Current wheel position, computed as mDragStart plus the scaled vertical finger offset from
     * mTouchStart; see setPositionOfDrag.
     */
    private float mPositionOfDrag = 0;
    private float mTouchStart = 0;
    private float mDragStart = 0;
    /**
     * Cleared on every ACTION_DOWN and set on any single-finger move while a wheel is open;
     * ACTION_UP reports the wheel first-time step as complete only when it is true.
     */
    private boolean mWheelScrolled = false;
    private boolean mIsDofEnabled = false;
    /**
     * Last aspect ratio applied; updateAspectRatio compares the preference with it to detect a
     * change.
     */
    private String mAspectRatioValue = "16:9";
    private ImageAncillaryToolbar mAncillaryToolbar;
    private Typeface mDefaultTypeFace;
    private UpdateFocusViewListener mUpdateFocusViewListener;
    private UpdatePreferenceListener mUpdatePreferenceListener;
    private LinearLayout mFerrisLayout;
    private View mCurrentWheelView;
    private StatusBar mStatusBar;
    private ImageView mConfirmationImageView;
    private TextView mModeText;
    private AlertView mAlertView;
    private HudLayout mHudLayout;
    private Leveler mLevelView;
    private GridView mGridView;
    /**
     * Moves INVISIBLE to VISIBLE in addWheelView, to CLOSING on ACTION_UP, and back to INVISIBLE
     * in removeWheelView. While CLOSING, a new touch-down does not open another wheel.
     */
    private WheelState mWheelState = WheelState.INVISIBLE;

    private View mHistogramView;

    /**
     * Last tapped point, reused each time a DepthOfField view is rebuilt.
     */
    private float mDofX;
    private float mDofY;
    private DepthOfField mDof;
    private DraggerModelHelper mDraggerModelHelper;

    /**
     * Adjustable attributes of the current mode, in order; setResource puts index 0 on the top
     * control when there are two entries, otherwise on the bottom control.
     */
    private List<PictureControls> mPictureControls = new ArrayList<>();

    private ViewGroup mGalleryThumbContainer;
    private CaptureListener mCaptureListener;

    private final ImageReaderManager mImageReaderManager = ImageReaderManager.get();

    /**
     * Bound to the main looper so queued work can touch views; closeAll removes every pending
     * message at once.
     */
    private final Handler mMainLooperHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LAUNCH_VIDEO_FRAGMENT:
                    launchVideoFragment();
                    break;
                case MSG_HIDE_ANIMATION:
                    stopAnimation();
                    showGalleryThumbTimeout();
                    break;
                case MSG_HIDE_CONFIRMATION_MSG:
                    removeConfirmation();
                    break;
                case MSG_REMOVE_WHEEL_VIEW:
                    // mCurrentWheelView was stored by tearDownFerrisWheelView when it posted this
                    // delayed message; it is cleared here so a later message cannot act on it
                    // again.
                    removeWheelView(mCurrentWheelView);
                    mCurrentWheelView = null;
                    break;
            }
        }
    };
    /**
     * Acts only while a HUD exists. EV and zoom changes refresh the HUD values, and a mode change
     * also calls mUpdatePreferenceListener, which therefore must be set through
     * setUpdatePreference before such a change arrives.
     */
    private final Prefs.OnPreferenceChangeListener mPrefChangeListener = new Prefs.OnPreferenceChangeListener() {

        @Override
        public void onPreferenceChanged(Prefs pref, String key) {
            switch (key) {
                case "ex_index":
                case "zoom_value":
                    LogUtil.v(TAG, "HUD change in EV & ZOOM preference");
                    if (isHudEnabled()) {
                        mHudLayout.updateHudValues();
                    }
                    break;
                case "camera_mode_setting":
                    LogUtil.v(TAG, "Camera mode change");
                    if (isHudEnabled()) {
                        mUpdatePreferenceListener.updatePreference();
                        mHudLayout.checkAndUpdateMode();
                        mHudLayout.updateHudValues();
                    }
                    break;
            }
        }
    };
    /**
     * Registered only when test mode is on; after a test it rebuilds the control icons and status
     * bar through testUpdateOnUi, and ignores focus ROI updates.
     */
    private final TestIntentListener mTestIntentListener = new TestIntentListener() {
        @Override
        public void updateUiAfterTest() {
            testUpdateOnUi();
        }

        @Override
        public void updateFocusROI(int x, int y) {

        }

        @Override
        public String getListenerName() {
            return ImagePrimaryControl.class.getSimpleName();
        }
    };

    /**
     * Builds state but attaches nothing; addViewToFragment must follow before any other call.
     */
    public ImagePrimaryControl(Context context, ImagePreviewFragment imageFragment, ViewGroup container) {
        mContext = context;
        mImageFragment = imageFragment;
        mImageFragmentView = container;

        mFerrisLayout = (LinearLayout) mImageFragmentView.findViewById(R.id.ferris_wheel_layout);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (mPrimaryControlView == null) {
            // Inflated with attachToRoot false so addViewToFragment can add it later with its own
            // constraint layout params.
            mPrimaryControlView = inflater
                    .inflate(R.layout.primary_control_layout, mImageFragmentView, false);
        }

        // A single tap opens the gallery only when CameraManager allows it. A null thumbnail path
        // marks the keyguard case, and that flag goes both into the metric and into the intent
        // extras.
        mGalleryThumbTouch = new OnSwipeTouchListener(context) {
            public void onSingleTap() {
                if (CameraManager.get().canGotoGallery()) {
                    Intent intent = Util.getGalleryIntent();
                    if (null != intent) {
                        String thumbnailPath = mThumbnailView.getPath();
                        //Add metric for Thumbnail View Tap
                        boolean showKeyGuard = (null == thumbnailPath);
                        mCameraMetrics.add("event_ui_gallery_open",
                                CameraMetrics.createPropertiesForCameraLocked(showKeyGuard));
                        intent.putExtra("image_path", thumbnailPath);
                        intent.putExtra("show_key_guard", showKeyGuard);
                        mContext.startActivity(intent);
                    }
                } else {
                    LogUtil.i(TAG, "Gallery Thumbnail View Single Tap: can't go to gallery");
                }
            }
        };
    }

    /**
     * Timer expiry fires the same still capture as the shutter button, so mCaptureListener must be
     * set before a timer runs.
     */
    @Override
    public void onTimerComplete() {
        mCaptureListener.captureStillPicture();
        mCameraMetrics.add("event_capture_timer_used");
    }

    /**
     * Depth-of-field callback; re-checks hud_setting, which adds or removes the HUD.
     */
    @Override
    public void updateDepth() {
        updateHudInfo();
    }

    public void setUpdateFocusViewListener(UpdateFocusViewListener listener) {
        mUpdateFocusViewListener = listener;
    }

    public void setUpdatePreference(UpdatePreferenceListener listener) {
        mUpdatePreferenceListener = listener;
    }

    public void setHistogramView(HistogramView histogramView) {
        mHistogramView = histogramView;
    }

    /**
     * Places the strip full height against the parent's end edge. The gesture detector is created
     * here, before onTouch can receive events.
     */
    @Override
    public void addViewToFragment() {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

        mGestureDetector = new GestureDetector(mContext, new GestureListener());
        if (mPrimaryControlView != null) {
            // Remove the view from fragment
            mImageFragmentView.removeView(mPrimaryControlView);
        }

        OrientationsController.get().registerOrientationListener(this);
        mImageFragmentView.addView(mPrimaryControlView, params);
        mCamPref.registerChangeListener(mPrefChangeListener);
        registerTestIntentListener();
        // Runs last, after the view is attached and the preference and orientation listeners are
        // registered.
        initChildView();
    }

    @Override
    public void initChildView() {
        mDefaultTypeFace = FontCache.get().getHarmoniaRegular();
        // A fresh dragger helper must exist before addModeWheelControl and addWheelControl read
        // its models.
        updateDraggerModelHelper();

        mModeSwitchParent = (RelativeLayout) mPrimaryControlView.findViewById(R.id.mode_switch_parent);
        mModeSwitchParent.setOnTouchListener(this);
        addModeWheelControl();

        mGalleryThumbContainer = (ViewGroup) mPrimaryControlView.findViewById(R.id.gallery_layout);
        mThumbnailView = new ThumbnailView(mContext, mGalleryThumbContainer, mGalleryThumbTouch);
        mThumbnailView.loadAndAnimateGalleryThumbnail();

        mTopControl = (ImageView) mPrimaryControlView.findViewById(R.id.top_control);
        mTopControl.setOnTouchListener(this);

        mCapture = (ImageView) mPrimaryControlView.findViewById(R.id.shutter_button);
        // A tap captures only when a CaptureListener is set; long presses are ignored.
        mCapture.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            public void onSingleTap() {
                if (mCaptureListener != null) {
                    LogUtil.d(TAG, "Soft Key capture");
                    mCaptureListener.captureStillPicture();
                    mCameraMetrics.add("event_capture_soft_key_pressed");
                }
            }

            @Override
            public void onLongPressing() {

            }
        });

        mBottomControl = (ImageView) mPrimaryControlView.findViewById(R.id.bottom_control);
        mBottomControl.setOnTouchListener(this);

        mModeText = (TextView) mPrimaryControlView.findViewById(R.id.toolbar_text);
        mToolBarLayout = (RelativeLayout) mPrimaryControlView.findViewById(R.id.toolbar_layout);
        // A tap or an upward swipe on the toolbar label both open the ancillary toolbar.
        mToolBarLayout.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            @Override
            public void onSingleTap() {
                onTapOnOpenAncillary();
            }

            @Override
            public void onScrollTop() {
                onTapOnOpenAncillary();
            }

            private void onTapOnOpenAncillary() {
                // Returns before changing any view while the capture manager is not idle.
                if (!mCaptureManager.isIdle()) {
                    // Don't show the toolbar while a capture is in progress
                    return;
                }
                // Hides the left-side controls and the status bar, opens the toolbar with a null
                // key (which shows the mode wheel), and fades the wheel icons.
                handleViewLeftControl(false);
                removeStatusBar();
                addOrShowAncillaryToolbar(null, true);
                disableWheelControl();
                // Remove Leveler and DOF
                removeLevel();
                removeDofView();
                // Cleared so that setTappedPoint does not rebuild the depth view while the toolbar
                // is open; closing the toolbar restores it through checkAndEnableDof and
                // updateDofInfo.
                mIsDofEnabled = false;
                mThumbnailView.setNeedAnimationAfterCapture(false);
                //remove icon animation when toolbar is visible
                mGalleryThumbContainer.clearAnimation();

                mCameraMetrics.add("event_ui_ancillary_opened");
            }
        });


        addUiElement();
        addWheelControl();
        // Read before checkChangesFromToolbar so updateAspectRatio finds no change during setup
        // and does not call mCaptureListener.
        mAspectRatioValue = mCamPref.getStringValue("aspect_ratio_setting");

        checkChangesFromToolbar();
        onOrientationChange(OrientationsController.get().getConfig());

        // Enabled unless the preference is exactly "dof_off"; a missing value counts as enabled.
        mIsDofEnabled = !"dof_off".equals(mCamPref.getStringValue("dof"));

        mConfirmationImageView = (ImageView) mImageFragmentView.findViewById(R.id.confirmation_msg);
    }

    /**
     * Enabling restores full alpha and shows the shutter only when neither the toolbar nor a wheel
     * is open. Disabling fades the shutter, thumbnail and toolbar label to 0.5 and swaps the wheel
     * icons for their faded versions.
     */
    public void updateControls(boolean enableControls) {
        mThumbnailView.enableIcon(enableControls);

        if (mCapture != null) {
            mCapture.setEnabled(enableControls);
        }
        mGalleryThumbContainer.setEnabled(enableControls);

        if (enableControls) {
            if (mCapture != null) {
                if (!isAncillaryToolbarVisible() && mWheelState == WheelState.INVISIBLE) {
                    mCapture.setVisibility(View.VISIBLE);
                }
                mCapture.setAlpha(1f);
            }
            mThumbnailView.setIconAlpha(1);
            mToolBarLayout.setAlpha(1);
            // The toolbar label stays hidden while the ancillary toolbar is shown.
            if (mAncillaryToolbar == null || !mAncillaryToolbar.isVisible()) {
                mToolBarLayout.setVisibility(View.VISIBLE);
            }

            enableWheelControl();
            enableStatusBar();
        } else {
            disableWheelControl();
            disableStatusBar();
            mCapture.setAlpha(0.5f);
            mThumbnailView.setIconAlpha(0.5f);
            mToolBarLayout.setAlpha(0.5f);
        }

        mToolBarLayout.setEnabled(enableControls);
    }

    /**
     * During the wheel first-time step, the toolbar label and the status bar follow the same flag.
     */
    public void updateControlsForWheelFtu(boolean visible) {
        mToolBarLayout.setEnabled(visible);
        //Show the status bar
        if (mStatusBar != null) {
            mStatusBar.setVisibility(visible);
        }
    }

    /**
     * Detaches the thumbnail touch listener so the gallery cannot open while a capture is saved,
     * and arms a 10.5 s fallback that restores the icon if stopAnimation never comes.
     */
    public void startAnimation() {
        mThumbnailView.setIconAlpha(0.5f);
        mGalleryThumbContainer.setOnTouchListener(null);
        mThumbnailView.showThumbnailLoading(true);
        setupTimer();
    }

    /**
     * Reattaches the gallery tap listener that startAnimation removed.
     */
    public void stopAnimation() {
        mThumbnailView.showThumbnailLoading(false);
        showGalleryThumb();
        LogUtil.d(TAG, "Added Gallery Thumbnail View Touch Listener");
        mGalleryThumbContainer.setOnTouchListener(mGalleryThumbTouch);
    }

    /**
     * Closes any open wheel at once (duration 0) instead of after the 600 ms delay used on
     * finger-up, then rebuilds the strip and its overlays.
     */
    public void hideWheelWhileCapture() {
        if (mWheelState == WheelState.VISIBLE) {
            tearDownFerrisWheelView(mTopControl, 0);
            tearDownFerrisWheelView(mBottomControl, 0);

            addUiElement();
            checkChangesFromToolbar();
        }
    }

    public void updateRealTimeHud(long exposureTimeNs, int iso) {
        if (isHudEnabled()) {
            mHudLayout.updateRealTime(exposureTimeNs, iso);
        }
    }

    public void updateGridView() {
        if (mGridView != null) {
            addOrShowGridView();
        }
    }

    /**
     * The point is always kept; the depth view is rebuilt on it only while depth of field is
     * enabled.
     */
    public void setTappedPoint(float x, float y) {
        mDofX = x;
        mDofY = y;
        if (mIsDofEnabled) {
            removeDofView();
            addDofView();
        }
    }

    public void closeAncillaryToolbar() {
        hideAncillaryToolbar();
    }

    public void setScrollDistance(float distance) {
        if (mDof != null) {
            mDof.setScrollDistance(distance);
        }
    }

    /**
     * Stops haptics only when a depth view exists to end its drag.
     */
    public void touchUp() {
        if (mDof != null) {
            mDof.touchUp();
            mHaptic.stopAllHaptic();
        }
    }

    public void setCaptureListener(CaptureListener listener) {
        mCaptureListener = listener;
    }

    /**
     * Fades the strip to full alpha over 150 ms, but not while the ancillary toolbar covers it.
     */
    public void openLayoutAnimation() {
        Runnable r = () -> {
            ObjectAnimator anim = ObjectAnimator.ofFloat(mPrimaryControlView, "alpha", 1);
            anim.setDuration(150);
            anim.start();
        };

        if (!isAncillaryToolbarVisible()) {
            r.run();
        }
    }

    public void hideViewsOnCaptureRequest() {
        mPrimaryControlView.setVisibility(View.INVISIBLE);
    }

    public void restoreViewsOnCaptureRequestComplete() {
        mPrimaryControlView.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the alert view on demand. addOrRemoveAlertView creates it only when
     * device_status_setting is "on", so with any other value nothing is updated.
     */
    public void showAlertView(int level, int status) {
        if (mAlertView == null) {
            addOrRemoveAlertView();
        }
        if (mAlertView != null) {
            mAlertView.updateBatteryStatus(level, status);
        }
    }

    public void updateRemainingImageCount() {
        if (mAlertView == null) {
            addOrRemoveAlertView();
        }
        if (mAlertView != null) {
            mAlertView.updateStorageAndImageCountNotification(true);
        }
    }

    /**
     * Brings the HUD, leveler, grid, depth view and aspect ratio in line with the current
     * preferences, one after another.
     */
    public void checkChangesFromToolbar() {
        updateHudInfo();
        updateLevelInfo();
        addOrShowGridView();
        updateDofInfo();
        updateAspectRatio();
    }

    public void updateHudTextOnZoomWheelView(final String text) {

        if (isHudEnabled()) {
            mHudLayout.updateHudItems(text);
        }
    }

    public void setNeedAnimationAfterCapture(boolean needAnimation) {
        mThumbnailView.setNeedAnimationAfterCapture(needAnimation);
    }

    @Override
    public String getListenerName() {
        return ImagePrimaryControl.class.getSimpleName();
    }

    /**
     * Rotates the six strip views by the view rotation angle of the config, each with the same
     * argument 50.
     */
    @Override
    public void onOrientationChange(OrientationConfig config) {
        int rotation = config.getViewRotationAngle();
        AnimationUtils.rotateOnOrientationChange(mGalleryThumbContainer, rotation, 50);
        AnimationUtils.rotateOnOrientationChange(mTopControl, rotation, 50);
        AnimationUtils.rotateOnOrientationChange(mBottomControl, rotation, 50);
        AnimationUtils.rotateOnOrientationChange(mFerrisLayout, rotation, 50);
        AnimationUtils.rotateOnOrientationChange(mCapture, rotation, 50);
        AnimationUtils.rotateOnOrientationChange(mToolBarLayout, rotation, 50);
    }

    public void resetThumbnailPath() {
        mThumbnailView.resetPath();
    }
    public void setThumbnailPath(String path) {
        mThumbnailView.setPath(path);
    }

    /**
     * Shared by the top control, the bottom control and the mode switch area. The gesture detector
     * sees every event first, so taps on the mode wheel are caught.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                LogUtil.d(TAG, "onTouch ACTION_DOWN");
                mTouchStart = ev.getY();
                mWheelScrolled = false;
                // With the toolbar open the touch drives the mode wheel; otherwise it opens the
                // exposure wheel of the touched control, but only when no wheel is open or
                // closing.
                if (isAncillaryToolbarVisible()) {
                    setUpModeWheel();
                } else {
                    //AncillaryToolbar not shown
                    setUpFerrisWheelView(v);
                    if (mWheelState == WheelState.INVISIBLE) {
                        addWheelView(v);
                        // The focus view is refreshed on wheel open unless smart autofocus is
                        // locked.
                        if (mUpdateFocusViewListener != null && !SmartAFTriggerMgr.get().isFocusLocked()) {
                            mUpdateFocusViewListener.updateFocusView();
                        }
                        onOrientationChange(OrientationsController.get().getConfig());
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                LogUtil.d(TAG, "onTouch ACTION_UP");
                if (isAncillaryToolbarVisible()) {
                    tearDownModeWheelView();
                } else {
                    // Starts the close with a 600 ms delayed removal. The first-time step counts
                    // as done only if the user really scrolled the wheel.
                    if (mWheelState == WheelState.VISIBLE) {
                        mWheelState = WheelState.CLOSING;
                        tearDownFerrisWheelView(v, 600);
                        FtuHelper helper = FtuHelper.get();
                        if (helper.isFtuPlaying() && mWheelScrolled) {
                            helper.onUserActionComplete(FtuView.WHEEL_SCREEN);
                            manageControlViews(false, false);
                        }
                    }
                }

                CameraManager manager = CameraManager.get();

                // The mode wheel may have switched to video during this gesture. For still modes
                // the strip is rebuilt if visible, and the handler stops here.
                if (!manager.getCameraMode().isVideo()) {
                    if (isVisible()) {
                        addUiElement();
                        checkChangesFromToolbar();
                    }
                    break;
                }

                int readerRefs = manager.getPendingReaderReferences();
                // With no pending image reader references the video fragment launches at once.
                // Otherwise a toast is shown and a completion listener waits; it re-checks that
                // the mode is still video before launching.
                if (readerRefs <= 0) {
                    LogUtil.v(TAG, "No pending captures, launch video fragment");
                    mMainLooperHandler.sendEmptyMessage(MSG_LAUNCH_VIDEO_FRAGMENT);
                } else {
                    Toast.makeText(Utils.getApp(), mContext.getText(R.string.saving_image_toast_msg), Toast.LENGTH_LONG).show();
                    LogUtil.v(TAG, "Waiting for captures to save");
                    mImageReaderManager.setPendingCapturesCompleteListener(() -> {
                        if (manager.getCameraMode().isVideo()) {
                            LogUtil.v(TAG, "Launching video fragment");
                            mMainLooperHandler.sendEmptyMessage(MSG_LAUNCH_VIDEO_FRAGMENT);
                        }
                    });
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Multi-finger moves are ignored. The mode wheel gets the doubled scale factor,
                // and exposure wheels move only while VISIBLE.
                if (ev.getPointerCount() == 1) {
                    if (isAncillaryToolbarVisible()) {
                        setPositionOfDrag(ev.getY(), true);
                    } else if (mWheelState == WheelState.VISIBLE) {
                        setPositionOfDrag(ev.getY(), false);
                        addDragMovement(v);
                        mWheelScrolled = true;
                    }
                }
                break;
            }
            default:
                break;
        }
        // Returns true for every event so the touched view keeps receiving the rest of the
        // gesture.
        return true;
    }

    @Override
    public void closeAll() {
        if (null == mImageFragmentView) {
            return;
        }
        // Pending messages go first so a delayed wheel removal, confirmation hide or video launch
        // cannot run against views that are about to be released.
        mMainLooperHandler.removeCallbacksAndMessages(null);
        removeConfirmation();
        hideAncillaryToolbar();
        removeStatusBar();
        removeAlertView();
        removeWheelLayout();
        removeViewsFromUi();
        removeHud();
        mCamPref.unregisterChangeListener(mPrefChangeListener);
        unregisterTestIntentListener();
        OrientationsController.get().unregisterOrientationListenerWithTag(getListenerName());
        mFerrisLayout = null;
        // Clear image controls that have been updated for mode selection
        mPictureControls.clear();
        releaseDraggerModelHelper();
        // Remove the whole View
        mImageFragmentView.removeView(mPrimaryControlView);
        mPrimaryControlView = null;
        // Cleared last so a capture that finishes after teardown cannot launch the video fragment.
        mImageReaderManager.setPendingCapturesCompleteListener(null);
    }

    @Override
    public void setVisibility(boolean makeVisible) {

        LogUtil.d(TAG, "set primary control visibility to VISIBLE");

        // GONE rather than INVISIBLE, so the strip also gives up its layout space.
        mPrimaryControlView.setVisibility(makeVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Showing rebuilds the strip and overlays and registers the preference listener again. Hiding
     * also closes the toolbar, wheels, leveler and depth view, and unregisters the listener so the
     * HUD is not updated while hidden.
     */
    public void manageControlViews(boolean makeVisible, boolean enableControls) {
        final int visibility = makeVisible ? View.VISIBLE : View.GONE;

        if (null != mPrimaryControlView) {
            mPrimaryControlView.setVisibility(visibility);
        }

        if (null != mStatusBar) {
            mStatusBar.setVisibility(makeVisible);
        }
        if (null != mAlertView) {
            mAlertView.setVisibility(makeVisible);
        }
        if (isHudEnabled()) {
            mHudLayout.setVisibility(makeVisible);
        }
        if (null != mGridView) {
            mGridView.setVisibility(visibility);
        }

        if (makeVisible) {
            openLayoutAnimation();
            addUiElement();
            checkAndEnableDof();
            checkChangesFromToolbar();
            enableWheelControl();
            handleView(mToolBarLayout, true);
            updateControls(enableControls);
            mCamPref.registerChangeListener(mPrefChangeListener);
        } else {
            mModeSwitchParent.setVisibility(visibility);
            hideAncillaryToolbar();
            removeWheelLayout();
            removeLevel();
            removeDofView();

            mCamPref.unregisterChangeListener(mPrefChangeListener);
        }
    }

    @Override
    public void removeModeSelection() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ancillary_list_item:
                handleAncillaryListItem(view);
                break;
            case R.id.close_second_level_toolbar:
                // Back from a second-level list that was opened from the first level returns to
                // the mode wheel. Otherwise the case falls through and closes the whole toolbar.
                if (mAncillaryToolbar.isFromFirstLevel()) {
                    addModeWheelView();
                    break;
                }
                // fall through to close the toolbar
            case R.id.toolbar_close_layout:
                // A full close hides any confirmation, restores the strip and overlays, re-enables
                // the controls and registers for orientation changes again.
                removeConfirmation();
                OrientationsController.get().registerOrientationListener(this);
                hideAncillaryToolbar();
                openLayoutAnimation();
                addUiElement();
                checkAndEnableDof();
                checkChangesFromToolbar();
                enableWheelControl();
                handleView(mToolBarLayout, true);
                updateControls(true);
                break;
        }
    }

    private void setupTimer() {
        // Removing first keeps a single pending timeout, so each new capture restarts the full
        // 10500 ms.
        mMainLooperHandler.removeMessages(MSG_HIDE_ANIMATION);
        mMainLooperHandler.sendEmptyMessageDelayed(MSG_HIDE_ANIMATION, 10500L);
    }

    private void showGalleryThumbTimeout() {
        if (mThumbnailView != null) {
            mThumbnailView.setIconAlpha(1f);
        }
    }

    private CameraActivity getCameraActivity() {
        return mImageFragment == null ? null : (CameraActivity) mImageFragment.getActivity();
    }

    /**
     * Each wheel is bound to one dragger model of the current helper; getDraggerModel maps a wheel
     * back to that model.
     */
    private void addWheelControl() {
        mExposureWheel = new FerrisWheel(mContext,
                mDraggerModelHelper.mExposureCompensationDraggerModel, mDefaultTypeFace);
        mShutterSpeedWheel = new FerrisWheel(mContext, mDraggerModelHelper.mShutterSpeedDraggerModel,
                mDefaultTypeFace);
        mIsoWheel = new FerrisWheel(mContext, mDraggerModelHelper.mSensitivityDraggerModel,
                mDefaultTypeFace);
    }

    private void addOrRemoveModeWheel(boolean add) {
        if (add) {
            addModeWheelView();
        } else {
            removeModeWheelView();
        }
        // HUD and alert views are dimmed while the toolbar is open and fully shown otherwise.
        setAlphaInformationViews(!isAncillaryToolbarVisible());
    }

    /**
     * With the toolbar open, the thumbnail, label and shutter are removed and the wheel icons
     * faded. Otherwise they return and the status bar is rebuilt. The alert view is re-checked in
     * both cases.
     */
    private void addUiElement() {
        if (isAncillaryToolbarVisible()) {
            mGalleryThumbContainer.setVisibility(View.GONE);
            mToolBarLayout.setVisibility(View.GONE);
            mCapture.setVisibility(View.GONE);
            disableWheelControl();
            mAncillaryToolbar.resetItems();
        } else {
            if (mGalleryThumbContainer.getAlpha() != 1) {
                showGalleryThumb();
            }
            mGalleryThumbContainer.setVisibility(View.VISIBLE);
            mToolBarLayout.setVisibility(View.VISIBLE);
            mCapture.setVisibility(View.VISIBLE);
            enableWheelControl();

            // remove the currently added status bar
            removeStatusBar();
            addStatusBar();
        }
        updateControlUiOnModeChange();

        addOrRemoveAlertView();
    }

    /**
     * With the toolbar open the control list is emptied, so setResource does nothing. Otherwise
     * the list, the mode label and the icons come from the current camera mode.
     */
    private void updateControlUiOnModeChange() {
        CameraMode mode = CameraManager.get().getCameraMode();

        if (isAncillaryToolbarVisible()) {
            mTopControl.setVisibility(View.GONE);
            mCapture.setVisibility(View.GONE);
            mBottomControl.setVisibility(View.GONE);
            mPictureControls.clear();
        } else {
            // We don't show mTopControl in AUTO mode
            mTopControl.setVisibility(mode.isAuto() ? View.GONE : View.VISIBLE);
            mCapture.setVisibility(View.VISIBLE);
            mBottomControl.setVisibility(View.VISIBLE);

            mPictureControls = getAdjustableAttributes(mode);
            setModeText(mode);
            setResource(true);
        }
    }

    private void setModeText(CameraMode mode) {
        mModeText.setText(mode.getShortLabel());
    }

    private void removeUiElementOnTap(View view) {
        if (view == null) {
            return;
        }
        mGalleryThumbContainer.setVisibility(View.INVISIBLE);
        mToolBarLayout.setVisibility(View.INVISIBLE);
        mCapture.setVisibility(View.INVISIBLE);

        removeViewsFromUi();
    }

    private void removeViewsFromUi() {
        removeStatusBar();
        removeLevel();
        hideGridView();
        removeDofView();
    }

    private void setUpModeWheel() {
        updateDraggerModelHelper();
        mPositionOfDrag = mDraggerModelHelper.mModeDraggerModel.initialPositionFromSubject();
        mDraggerModelHelper.mModeDraggerModel.setOnControlCompleteListener(this);
        mDragStart = mPositionOfDrag;
    }

    private void tearDownModeWheelView() {
        if (mModeWheel != null) {
            mModeWheel.setDragComplete();
        }
    }

    private void disableWheelControl() {
        mTopControl.setEnabled(false);
        mBottomControl.setEnabled(false);
        setResource(false);
    }

    private void enableWheelControl() {
        mTopControl.setEnabled(true);
        mBottomControl.setEnabled(true);
        updateControlUiOnModeChange();
    }

    /**
     * For a list of [EV, SHUTTER_SPEED], the top control shows the EV icon and the bottom the
     * shutter icon. For a single entry only the bottom icon changes. An empty list leaves both
     * unchanged. Faded icons are used when disabling.
     */
    private void setResource(boolean isEnable) {
        if (mPictureControls.isEmpty()) {
            return;
        }
        int resId;
        if (isEnable) {
            resId = mPictureControls.get(0).getResId();
        } else {
            resId = mPictureControls.get(0).getFadedResId();
        }
        if (mPictureControls.size() > 1) {
            mTopControl.setImageResource(resId);
            resId = (isEnable ? mPictureControls.get(1).getResId() : mPictureControls.get(1).getFadedResId());
            mBottomControl.setImageResource(resId);
        } else {
            mBottomControl.setImageResource(resId);
        }
    }

    /**
     * The order matters because the first two entries pick the icons. Shutter modes list EV then
     * shutter speed; other modes list ISO, shutter speed, EV, and each is included only when the
     * mode allows adjusting it.
     */
    private List<PictureControls> getAdjustableAttributes(CameraMode mode) {
        List<PictureControls> controls = new ArrayList<>();

        if (mode.isShutter()) {
            if (mode.isEvAdjustable()) {
                controls.add(PictureControls.EV);
            }

            if (mode.isSsAdjustable()) {
                controls.add(PictureControls.SHUTTER_SPEED);
            }
        } else {
            if (mode.isIsoAdjustable()) {
                controls.add(PictureControls.ISO);
            }

            if (mode.isSsAdjustable()) {
                controls.add(PictureControls.SHUTTER_SPEED);
            }

            if (mode.isEvAdjustable()) {
                controls.add(PictureControls.EV);
            }
        }
        return controls;
    }

    /**
     * SHUTTER maps to the exposure wheel and ISO or MANUAL to the ISO wheel; any other mode gets
     * null, so a top control touch then opens no wheel.
     */
    private FerrisWheel getTopControlWheel() {

        FerrisWheel ferrisWheel = null;
        CameraMode mode = CameraManager.get().getCameraMode();
        switch (mode) {
            case SHUTTER:
                ferrisWheel = mExposureWheel;
                break;
            case ISO:
            case MANUAL:
                ferrisWheel = mIsoWheel;
                break;
        }
        return ferrisWheel;
    }

    /**
     * MANUAL and SHUTTER use the shutter speed wheel, AUTO and ISO the exposure wheel, and other
     * modes none.
     */
    private FerrisWheel getBottomControlWheel() {

        FerrisWheel ferrisWheel = null;
        CameraMode mode = CameraManager.get().getCameraMode();
        switch (mode) {
            case MANUAL:
            case SHUTTER:
                ferrisWheel = mShutterSpeedWheel;
                break;
            case AUTO:
            case ISO:
                ferrisWheel = mExposureWheel;
                break;
        }
        return ferrisWheel;
    }

    /**
     * Returns null for a wheel that is not one of the three.
     */
    private DraggerModel getDraggerModel(FerrisWheel ferrisWheel) {

        DraggerModel draggerModel = null;
        if (ferrisWheel.equals(mExposureWheel)) {
            draggerModel = mDraggerModelHelper.mExposureCompensationDraggerModel;
        } else if (ferrisWheel.equals(mIsoWheel)) {
            draggerModel = mDraggerModelHelper.mSensitivityDraggerModel;
        } else if (ferrisWheel.equals(mShutterSpeedWheel)) {
            draggerModel = mDraggerModelHelper.mShutterSpeedDraggerModel;
        }
        return draggerModel;
    }

    /**
     * Only the top and bottom controls carry exposure wheels; touches on other views move nothing
     * here.
     */
    private void addDragMovement(View view) {

        FerrisWheel ferrisWheel = null;
        if (view == mTopControl) {
            ferrisWheel = getTopControlWheel();
        } else if (view == mBottomControl) {
            ferrisWheel = getBottomControlWheel();
        }

        if (ferrisWheel != null) {
            ferrisWheel.updateDragPosition(mPositionOfDrag);
        }
    }

    /**
     * Example: touch-down at y=800 with a start of 0.5, then a move to y=700, gives 0.5 + (-100 ×
     * 0.001) = 0.4 for an exposure wheel, or 0.3 with the 0.002 mode wheel factor. Only the mode
     * wheel is updated here; exposure wheels are moved in addDragMovement.
     */
    private void setPositionOfDrag(float currentY, boolean isFromAncillary) {
        mPositionOfDrag = mDragStart + (currentY - mTouchStart) * (isFromAncillary ? 0.002f : 0.001f);
        if (isFromAncillary) {
            if (mModeWheel != null) {
                mModeWheel.updateDragPosition(mPositionOfDrag);
            }
        }
    }

    private void setUpFerrisWheelView(View view) {

        // A new helper is built on each touch-down, so the start position is read from newly built
        // models.
        updateDraggerModelHelper();
        FerrisWheel ferrisWheel = null;
        if (view == mTopControl) {
            ferrisWheel = getTopControlWheel();
        } else if (view == mBottomControl) {
            ferrisWheel = getBottomControlWheel();
        }

        String type = null;
        if (ferrisWheel != null) {
            DraggerModel draggerModel = getDraggerModel(ferrisWheel);

            if (draggerModel != null) {
                mPositionOfDrag = draggerModel.initialPositionFromSubject();
                ((ImageView) view).setImageResource(draggerModel.mDownIcon);
                type = draggerModel.mName;
                ferrisWheel.setDragComplete(1.0f, 1.0f);
            }

            // The drag starts from the model's position, so the first move is relative to the
            // current value rather than to zero.
            mDragStart = mPositionOfDrag;
        }

        // The HUD gets the wheel's name, or null when the touched view has no wheel.
        if (isHudEnabled()) {
            mHudLayout.updateHudItems(type);
        }
    }

    private void addWheelView(View view) {
        ConstraintLayout.LayoutParams params =
                new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

        // Clearing the layout first keeps only one wheel in it at a time.
        mFerrisLayout.removeAllViews();
        mFerrisLayout.setVisibility(View.VISIBLE);

        mHaptic.playHaptic(Immersion.BRIGHTNESS_BEGIN);

        if (view == mTopControl) {
            mFerrisLayout.addView(getTopControlWheel(), params);
            // Hide the bottom control
            mBottomControl.setVisibility(View.INVISIBLE);
        } else if (view == mBottomControl) {
            mFerrisLayout.addView(getBottomControlWheel(), params);
            // Hide the top control
            mTopControl.setVisibility(mPictureControls.size() == 1 ? View.GONE : View.INVISIBLE);
        }
        // Also hides the thumbnail, label and shutter, and removes the status bar, leveler, grid
        // and depth view while the wheel is open.
        removeUiElementOnTap(view);

        mWheelState = WheelState.VISIBLE;
    }

    /**
     * Wheel indices are saved only when a wheel is open; the layout is cleared either way.
     */
    private void removeWheelLayout() {
        if (mWheelState == WheelState.VISIBLE) {
            if (mExposureWheel != null) {
                mExposureWheel.updatePreviousIndexValue();
            }
            if (mShutterSpeedWheel != null) {
                mShutterSpeedWheel.updatePreviousIndexValue();
            }
            if (mIsoWheel != null) {
                mIsoWheel.updatePreviousIndexValue();
            }
        }
        mFerrisLayout.removeAllViews();
        mFerrisLayout.setVisibility(View.GONE);
    }

    /**
     * Restores the control's up icon, saves the wheel index and clears the HUD item. With a zero
     * duration the wheel is removed now; otherwise the view is stored and removal is posted after
     * the delay.
     */
    private void tearDownFerrisWheelView(View view, int duration) {

        mHaptic.playHaptic(Immersion.BRIGHTNESS_END);

        FerrisWheel ferrisWheel = null;
        if (view == mTopControl) {
            ferrisWheel = getTopControlWheel();
        } else if (view == mBottomControl) {
            ferrisWheel = getBottomControlWheel();
        }

        if (ferrisWheel != null) {
            DraggerModel draggerModel = getDraggerModel(ferrisWheel);
            ((ImageView) view).setImageResource(draggerModel.mUpIcon);
            ferrisWheel.updatePreviousIndexValue();
            ferrisWheel.setDragComplete(1.0f, 0);
        }

        if (isHudEnabled()) {
            mHudLayout.updateHudItems(null);
        }

        if (duration == 0) {
            removeWheelView(view);
        } else {
            mCurrentWheelView = view;
            mMainLooperHandler.sendEmptyMessageDelayed(MSG_REMOVE_WHEEL_VIEW, duration);
        }
    }

    /**
     * The layout is hidden even for a null view, but the state returns to INVISIBLE only when a
     * view is given.
     */
    private void removeWheelView(View view) {
        mFerrisLayout.setVisibility(View.GONE);

        if (view == null) {
            return;
        }

        FerrisWheel ferrisWheel = null;
        if (view == mTopControl) {
            ferrisWheel = getTopControlWheel();
        } else if (view == mBottomControl) {
            ferrisWheel = getBottomControlWheel();
        }
        if (ferrisWheel != null) {
            ferrisWheel.setDragComplete(1.0f, 1.0f);
            mFerrisLayout.removeView(ferrisWheel);
        }
        LogUtil.d(TAG, "Remove Wheel view");
        mWheelState = WheelState.INVISIBLE;
    }

    /**
     * The toolbar is built once and updated on later calls. A null key opens the mode wheel and a
     * given key removes it. The histogram's bottom margin moves up to the control strip height
     * while the toolbar shows.
     */
    private void addOrShowAncillaryToolbar(String itemKey, boolean fromControl) {
        if (mAncillaryToolbar == null) {
            mAncillaryToolbar = new ImageAncillaryToolbar(
                    mContext, R.layout.ancillary_toolbar, mImageFragmentView, itemKey, fromControl);
            mAncillaryToolbar.setOnClickListener(this);
        } else {
            mAncillaryToolbar.updateToolbar(itemKey, fromControl);
        }
        mAncillaryToolbar.setVisibility(true);
        mThumbnailView.setAncillaryToolbarShown(true);

        addOrRemoveModeWheel(itemKey == null);

        // Adjust the histogram position based on ancillary toolbar
        if (mHistogramView != null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mHistogramView.getLayoutParams();
            lp.setMargins(Util.getDimen(mContext, R.dimen.histogram_margin_l), 0, 0,
                    Util.getDimen(mContext, R.dimen.primary_control_height));
            mHistogramView.setLayoutParams(lp);
        }
    }

    /**
     * Does nothing if the toolbar was never built. Otherwise the histogram returns to its normal
     * bottom margin and the mode wheel is removed.
     */
    private void hideAncillaryToolbar() {
        if (mAncillaryToolbar != null) {
            mAncillaryToolbar.setVisibility(false);

            // Revert to original histogram position
            if (mHistogramView != null) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mHistogramView.getLayoutParams();
                lp.setMargins(Util.getDimen(mContext, R.dimen.histogram_margin_l), 0, 0,
                        Util.getDimen(mContext, R.dimen.histogram_margin_b));
                mHistogramView.setLayoutParams(lp);
            }
            mThumbnailView.setAncillaryToolbarShown(false);

            addOrRemoveModeWheel(false);
        }
    }

    private void handleViewLeftControl(boolean show) {
        handleView(mGalleryThumbContainer, show);
        handleView(mToolBarLayout, show);
        handleView(mCapture, show);
        handleView(mTopControl, show);
        handleView(mBottomControl, show);
    }

    /**
     * Visibility and enabled state always change together, so a hidden control cannot take input.
     */
    private void handleView(View view, boolean show) {
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
            view.setEnabled(show);
        }
    }

    private void removeConfirmation() {
        mConfirmationImageView.setVisibility(View.GONE);
    }

    private void addModeWheelControl() {
        // One ModeWheel exists for the life of the strip and is added to or removed from its
        // parent as needed.
        mModeWheel = new ModeWheel(mContext, mDraggerModelHelper.mModeDraggerModel, mDefaultTypeFace);
    }

    private void addModeWheelView() {
        // Removing all children first keeps the wheel from being added twice.
        mModeSwitchParent.removeAllViews();
        mModeSwitchParent.addView(mModeWheel);
        mModeSwitchParent.setVisibility(View.VISIBLE);
    }

    private void removeModeWheelView() {
        if (mModeWheel != null) {
            mModeSwitchParent.setVisibility(View.GONE);
            mModeSwitchParent.removeView(mModeWheel);
        }
    }

    private void setAlphaInformationViews(boolean show) {
        if (isHudEnabled()) {
            mHudLayout.setAlpha(show);
        }
        if (mAlertView != null) {
            mAlertView.setAlpha(show);
        }
    }

    /**
     * Only turns the flag on, when the preference is exactly "dof_on" and the toolbar is closed;
     * it never turns it off.
     */
    private void checkAndEnableDof() {
        if ("dof_on".equals(mCamPref.getStringValue("dof"))
                && !isAncillaryToolbarVisible()) {
            mIsDofEnabled = true;
        }
    }

    private void addStatusBar() {
        // Built only when none exists and the strip is visible.
        if (mStatusBar == null && isVisible()) {
            mStatusBar = new StatusBar(mContext, mImageFragmentView) {

                @Override
                public void onOpenOptionSetting(String itemKey) {
                    super.onOpenOptionSetting(itemKey);

                    // Metering and image encryption open the settings activity, each passing its
                    // key in a different argument. Any other item opens the ancillary toolbar on
                    // that item and dims the HUD and alert views.
                    switch (itemKey) {
                        case "metering_setting":
                            CameraActivity activity = getCameraActivity();
                            if (activity != null) {
                                activity.launchSettingsActivity(itemKey, null);
                            }
                            break;

                        case "image_encryption_setting":
                            activity = getCameraActivity();
                            if (activity != null) {
                                activity.launchSettingsActivity(null, "image_encryption_setting");
                            }
                            break;
                        default:
                            handleViewLeftControl(false);
                            addOrShowAncillaryToolbar(itemKey, false);
                            removeStatusBar();
                            setAlphaInformationViews(false);
                            break;
                    }
                }
            };
            mStatusBar.addViewToFragment();
            mStatusBar.openLayoutAnimation();
        }
    }

    private void removeStatusBar() {
        if (mStatusBar != null) {
            mStatusBar.closeAll();
            mStatusBar = null;
        }
    }

    private void disableStatusBar() {
        if (mStatusBar != null) {
            mStatusBar.disableStatusBar();
        }
    }

    private void enableStatusBar() {
        if (mStatusBar != null) {
            mStatusBar.enableStatusBar();
        }
    }

    /**
     * Acts only on a change. The status bar and alert view are removed, and mCaptureListener is
     * told to apply the new ratio, so it must be set by then.
     */
    private void updateAspectRatio() {
        String value = mCamPref.getStringValue("aspect_ratio_setting");
        if (!mAspectRatioValue.equals(value)) {
            removeStatusBar();
            removeAlertView();

            mCaptureListener.updateAspectRatio(true);
            mAspectRatioValue = value;
            // The alert view comes back on the preview of the new ratio.
            addOrRemoveAlertView();
        }
    }

    private void updateHudInfo() {
        // Only the exact value "off" removes the HUD; any other value, missing included, adds it.
        if ("off".equals(mCamPref.getStringValue("hud_setting"))) {
            if (isHudEnabled()) {
                mHudLayout.removeOrientationControllerInHud();
            }
            removeHud();
        } else {
            addHud();
        }
    }

    private void addHud() {
        if (!isHudEnabled()) {
            // Built to match the toolbar's current state.
            mHudLayout = new HudLayout(mContext, mImageFragmentView, isAncillaryToolbarVisible());
            mHudLayout.addViewToFragment();
            mHudLayout.openLayoutAnimation();
        }
    }

    private void removeHud() {
        if (isHudEnabled()) {
            mHudLayout.closeLayoutAnimation();
            // Nulling the field is what makes isHudEnabled false.
            mHudLayout = null;
        }
    }

    private boolean isHudEnabled() {
        return mHudLayout != null;
    }

    private void updateLevelInfo() {
        // Only "level_off" removes the leveler; any other value shows it.
        if ("level_off".equals(mCamPref.getStringValue("level_setting"))) {
            removeLevel();
        } else {
            addLevel();
        }
    }

    private void addLevel() {
        // Setup order: layout, view init, sensor listener, then the view. removeLevel unregisters
        // before removing.
        if (mLevelView == null) {
            mLevelView = new Leveler(mContext);
            mLevelView.setLayout(mImageFragmentView);
            mLevelView.initView();
            mLevelView.registerListener();
            mLevelView.addLevelView();
        }
    }

    private void removeLevel() {
        if (mLevelView != null) {
            mLevelView.unregisterListener();
            mLevelView.removeView();
            mLevelView = null;
        }
    }

    private void addOrShowGridView() {
        // Applied only while the strip is visible; the grid is built once and then updated with
        // the current type.
        if (isVisible()) {
            String pref = mCamPref.getStringValue("grid_setting");
            if (mGridView == null) {
                mGridView = new GridView(mContext, pref, mImageFragmentView);
            } else {
                mGridView.updateGridType(pref);
            }
            mGridView.setVisibility(View.VISIBLE);
        }
    }

    private void hideGridView() {
        if (mGridView != null) {
            mGridView.setVisibility(View.GONE);
        }
    }

    /**
     * While the toolbar is open the flag is set but no view is added; checkChangesFromToolbar
     * rebuilds it after the toolbar closes.
     */
    private void updateDofInfo() {
        if ("dof_off".equals(mCamPref.getStringValue("dof"))) {
            removeDofView();
            mIsDofEnabled = false;
        } else {
            mIsDofEnabled = true;
            if (!isAncillaryToolbarVisible()) {
                removeDofView();
                addDofView();
            }
        }
    }

    private void addDofView() {
        // A new view is built each time at the stored point, so callers remove the old one first
        // to avoid two stacked views.
        mDof = new DepthOfField(mContext);
        mDof.setTappedPoint(mDofX, mDofY);
        mDof.setCompleteDepthListener(this);
        mImageFragmentView.addView(mDof);
    }

    private void removeDofView() {
        if (null != mDof) {
            mImageFragmentView.removeView(mDof);
            mDof = null;
        }
    }

    private void releaseDraggerModelHelper() {
        if (null != mDraggerModelHelper) {
            mDraggerModelHelper.releaseModels();
        }
    }

    private void showGalleryThumb() {
        if (mGalleryThumbContainer != null && !isAncillaryToolbarVisible()) {
            mGalleryThumbContainer.setAlpha(1);
        }
    }

    private void addOrRemoveAlertView() {
        // Only "on" keeps it. removeAlertView closes the view but keeps the reference, so a later
        // call shows that same view again instead of building a new one.
        if ("on".equals(mCamPref.getStringValue("device_status_setting"))) {
            if (mAlertView == null) {
                mAlertView = new AlertView(mContext, mImageFragmentView);
                mAlertView.addViewToFragment();
            } else {
                mAlertView.show();
            }
        } else {
            removeAlertView();
        }
    }

    private void removeAlertView() {
        if (mAlertView != null) {
            mAlertView.closeAll();
        }
    }

    private void testUpdateOnUi() {
        // Runs only in test mode with the toolbar closed.
        if (TestIntentManager.get().isTestEnabled() && !isAncillaryToolbarVisible()) {
            updateControlUiOnModeChange();
            removeStatusBar();
            addStatusBar();
        }
    }

    private void registerTestIntentListener() {
        final TestIntentManager manager = TestIntentManager.get();
        if (manager.isTestEnabled()) {
            manager.registerListener(mTestIntentListener);
        }
    }

    private void unregisterTestIntentListener() {
        final TestIntentManager manager = TestIntentManager.get();
        manager.unregisterListener(mTestIntentListener.getListenerName());
    }

    private boolean isVisible() {
        // Only VISIBLE counts; the INVISIBLE set by hideViewsOnCaptureRequest reads as not
        // visible.
        return mPrimaryControlView.getVisibility() == View.VISIBLE;
    }

    private void handleAncillaryListItem(View view) {
        AncillaryToolbarAdapter.ViewHolder holder = (AncillaryToolbarAdapter.ViewHolder) view.getTag();
        // Items without a view holder tag are ignored.
        if (null == holder) {
            return;
        }

        String key = holder.getKey();
        switch (key) {
            // Grid choices are applied at once. The keys below remove the mode wheel. Any other
            // key shows the holder's confirmation image for five seconds.
            case "grid_off":
            case "3x3":
            case "golden_ratio":
                addOrShowGridView();
                break;

            case "timer_setting":
            case "white_balance_setting":
            case "flash_setting_manual":
            case "flash_setting":
            case "burst_mode":
            case "grid_setting":
            case "cam_video_mode_caf":
            case "cam_manual_mode_caf":
            case "cam_auto_mode_caf":
                removeModeWheelView();
                break;

            default:
                // Removing the pending hide first gives each new confirmation its full display
                // time.
                mMainLooperHandler.removeMessages(MSG_HIDE_CONFIRMATION_MSG);

                mConfirmationImageView.setImageResource(holder.getConfirmationResId());
                mConfirmationImageView.setVisibility(View.VISIBLE);

                mMainLooperHandler.sendEmptyMessageDelayed(MSG_HIDE_CONFIRMATION_MSG,
                        SHOW_CONFIRMATION_MSG_DURATION);
                break;
        }
    }

    @Override
    public void onUpdateHudLayout() {

    }

    @Override
    public void onUpdateZoom(int zoom) {

    }

    @Override
    public void onUpdateUi(String value) {

    }

    @Override
    public void onTickListener() {

    }

    @Override
    public void onWheelItemSelected(String item, int value) {

    }

    @Override
    public void onSelectionComplete() {

    }

    @Override
    public void onUpdateLevelMeter() {

    }

    /**
     * Resets zoom, then replaces the activity content with a new VideoFragment; without an
     * activity nothing happens.
     */
    private void launchVideoFragment() {
        CameraActivity activity = getCameraActivity();
        if (null != activity) {
            ZoomManager.get().setZoomToDefault();
            activity.getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new VideoFragment())
                    .commit();
        }
    }

    public boolean isAncillaryToolbarVisible() {
        return (mAncillaryToolbar != null && mAncillaryToolbar.isVisible());
    }

    public void updateDraggerModelHelper() {
        // Builds a new helper on every call; wheel setup reads its models right after.
        mDraggerModelHelper = new DraggerModelHelper(mContext);
    }

    public interface UpdatePreferenceListener {
        void updatePreference();
    }

    public interface UpdateFocusViewListener {
        void updateFocusView();
    }

    /**
     * Refreshes the HUD preview values of the exposure, sensitivity and shutter models after the
     * first-time steps are reset.
     */
    public void updatePreviewPostFtuReset() {
        mDraggerModelHelper.mExposureCompensationDraggerModel.updateHudInfoInPreview();
        mDraggerModelHelper.mSensitivityDraggerModel.updateHudInfoInPreview();
        mDraggerModelHelper.mShutterSpeedDraggerModel.updateHudInfoInPreview();
    }

    /**
     * Only a single tap-up does anything, and only with the toolbar open, where it is passed to
     * the mode wheel as a mode choice.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            if (isAncillaryToolbarVisible()) {
                mModeWheel.updateModeOnTap(motionEvent);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Each control has a normal icon and a faded icon; setResource picks the faded one when the
     * controls are disabled.
     */
    public enum PictureControls {
        EV(R.drawable.capture_control_ev, R.drawable.capture_control_ev_faded),
        ISO(R.drawable.capture_control_iso, R.drawable.capture_control_iso_faded),
        SHUTTER_SPEED(R.drawable.capture_control_ss, R.drawable.capture_control_ss_faded);

        private final int mResId;
        private final int mFadedResId;

        public int getResId() {
            return mResId;
        }

        public int getFadedResId() {
            return mFadedResId;
        }

        private PictureControls(int resId, int fadedResId) {
            mResId = resId;
            mFadedResId = fadedResId;
        }
    }

    /**
     * CLOSING covers the 600 ms between finger-up and the delayed removal, during which touch-down
     * opens no new wheel and hideWheelWhileCapture does nothing.
     */
    private enum WheelState {
        INVISIBLE, VISIBLE, CLOSING,
    }

    /**
     * Implemented by the preview fragment's owner: one method fires a still capture, the other
     * applies a new aspect ratio.
     */
    public interface CaptureListener {

        void captureStillPicture();

        void updateAspectRatio(boolean restoreStatusBar);
    }

}
