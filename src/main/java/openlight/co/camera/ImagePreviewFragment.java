/*
 * Runs the still-photo camera screen: it sets up the preview views, waits until the camera is
 * neither opening nor closing, and then attaches the preview surface, the primary control or
 * first-time-user flow, and its listeners. Capture callbacks drive the shutter sound, the fading
 * capture overlay and the burst counter through messages on mMainLooperHandler, so view work
 * happens on that handler's thread. YUV frames from ImageReaderManager feed the histogram one at a
 * time, and ISO and shutter readings reach the HUD through a flag-throttled delayed message.
 * clear(), called from onPause, undoes the registrations made in onDelayedResume and drops every
 * queued message.
 */
package openlight.co.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Message;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import openlight.co.camera.enums.FtuView;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.listener.AncillaryCamToolBarListener;
import openlight.co.camera.listener.HardKeyManager;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.autoexposure.AutoExposureManager;
import openlight.co.camera.managers.capture.CaptureManager;
import openlight.co.camera.managers.image.ImageManager;
import openlight.co.camera.metrics.CameraMetrics;
import openlight.co.camera.testintent.TestIntentListener;
import openlight.co.camera.testintent.TestIntentManager;
import openlight.co.camera.testintent.TestIntentReceiver;
import openlight.co.camera.utils.CameraPreferences;
import openlight.co.camera.utils.Constants;
import openlight.co.camera.utils.TimingLoggerUtil;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.alerts.OverlayWarningView;
import openlight.co.camera.view.assistance.AssistController;
import openlight.co.camera.view.burst.BurstView;
import openlight.co.camera.view.face.FaceViewHelper;
import openlight.co.camera.view.focus.CrossHair;
import openlight.co.camera.view.ftu.FtuHelper;
import openlight.co.camera.view.ftu.ImageFtuBaseController;
import openlight.co.camera.view.primarycontrol.ImagePrimaryControl;
import openlight.co.camera.view.timer.PictureTimer;
import openlight.co.camera.view.zoom.ZoomWheel;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.AnimationUtils;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.view.HistogramView;

/**
 * One instance serves as the capture, timer, image-status, capture-UI, preference and
 * first-time-user callback target. onDelayedResume registers it with the managers and clear()
 * unregisters it.
 */
public class ImagePreviewFragment extends BasePreviewFragment implements ImagePrimaryControl.CaptureListener,
        PictureTimer.OnTimerEventListener,
        ImageReaderManager.OnImageStatusListener,
        CaptureManager.CaptureUiUpdate,
        ImagePrimaryControl.UpdatePreferenceListener,
        FtuHelper.FtuHelperListener {

    public static final String TAG = ImagePreviewFragment.class.getSimpleName();

    /**
     * Floor in milliseconds for the burst counter step. A 1/1000 s exposure gives 1 ms, which
     * getBurstAnimationDelay raises to 100.
     */
    private static final long MINIMUM_EXPOSURE_THRESHOLD = 100L;
    /**
     * Message codes handled in handleMessage. They share mMainLooperHandler with inherited codes
     * such as MSG_CAPTURE_COMPLETE and MSG_SHOW_PRIMARY_CONTROL, so all of these must stay
     * distinct.
     */
    private static final int MSG_BURST_ANIMATION = 100;
    private static final int MSG_PLAY_BURST_SOUND = 101;
    private static final int MSG_UPDATE_HUD = 102;
    private static final int MSG_PLAY_CAPTURE_ANIMATION = 103;
    private static final int MSG_ON_DELAYED_RESUME = 104;
    /*
     * Milliseconds
     */
    private static final long HUD_UPDATE_REFRESH_RATE_AUTO_MODE = 500;

    /*
     * Milliseconds
     */
    private static final long HUD_UPDATE_REFRESH_RATE_OTHER_MODE = 300;

    /*
     * Delayed resume retry after 3 seconds
     */
    private static final int DELAYED_RESUME_RETRY_MS = 3000;

    /*
     * Play burst sound at the rate of 4 images per second
     */
    private static final long BURST_SOUND_DELAY = 250;

    /**
     * Layout width for showing the image on image preview fragment
     */
    private final static int MAX_PREVIEW_WIDTH_4_3 = 1440;

    /**
     * Process-wide managers. This fragment only registers itself as their listener while resumed.
     */
    private final CaptureManager mCaptureManager = CaptureManager.get();
    private final ImageReaderManager mImageReaderManager = ImageReaderManager.get();

    private HistogramView mHistogram;
    private ImageView mCaptureImage;
    private Animator mCaptureAnim;
    private PictureTimer mPicTimer;
    /**
     * 1-based number of the next burst frame to display. startBurstAnimation advances it, and it
     * returns to 1 when a burst ends or the burst view is removed. It is volatile because the
     * handler and capture callbacks both read it.
     */
    private volatile int mBurstCount = 1;
    /**
     * Gate for histogram frames: true means the histogram can take the next YUV image. It is
     * cleared when a frame is handed over and set again by the histogram's callback or by
     * setHistogramEnabled.
     */
    private boolean mAcceptStart = true;
    private BurstView mBurstView;
    /**
     * Last ISO and shutter values scheduled for the HUD. updateHud compares against them, and
     * updatePreference saves them.
     */
    private long mCurrentShutterSpeed = 0;
    private int mCurrentIso;
    /**
     * Throttle for HUD refreshes. It is true when no MSG_UPDATE_HUD is pending, so that at most
     * one refresh is queued at a time.
     */
    private volatile boolean mCanUpdateHud = true;
    private boolean mIsDisplayHistogram = false;
    private ViewGroup mFtuContainer;
    private View mFtuDimmer;
    /**
     * First-time-user step to show next. It is updated by ftuUpdateCurrentView, so reopening the
     * flow continues where it stopped.
     */
    private FtuView mCurrentView = FtuView.WELCOME_SCREEN;
    private final TestIntentReceiver mTestIntentReceiver = new TestIntentReceiver();
    /**
     * Records whether the receiver is registered, so unregisterTestReceiver only unregisters a
     * registered receiver. Android throws IllegalArgumentException for an unknown receiver.
     */
    private boolean mIsTestReceiverRegistered = false;
    /**
     * Test hooks, registered only when TestIntentManager reports tests enabled.
     */
    private final TestIntentListener mTestIntentListener = new TestIntentListener() {
        @Override
        public void updateUiAfterTest() {
            // Re-applies the current zoom to the wheel, then refocuses at the new zoom.
            mZoomManager.performZoom(mZoomWheel);
            doFocusPostZoom();
        }

        @Override
        public void updateFocusROI(final int widthFactor, final int heightFactor) {
            /**
             * Using CI intent to set the ROI on screen before triggering AF.
             */
            mSmartAFTriggerMgr.processTest(widthFactor, heightFactor);
        }

        @Override
        public String getListenerName() {
            return ImagePreviewFragment.class.getSimpleName();
        }
    };
    private AssistController mAssistController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.camera_preview_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Looks up and caches the views that later lifecycle and capture callbacks use. This must
        // finish before onResume reaches onDelayedResume.
        mRootContainer = (ViewGroup) view;
        mTextureLayout = (FrameLayout) view.findViewById(R.id.texture);
        mLayoutPaddingFrame = (FrameLayout) view.findViewById(R.id.layout_pad);

        //Cross hair initialization
        mCrossHairView = (CrossHair) view.findViewById(R.id.cross_hair_view);
        // Shifts the focus cross hair by the 4:3 pillar-box padding so it lines up with the padded
        // preview.
        mCrossHairView.setLeft(Util.getDimen(getContext(), R.dimen.pillar_boxing_layout_padding_4_3));

        mZoomWheel = (ZoomWheel) view.findViewById(R.id.zoom_wheel);

        mHistogram = (HistogramView) view.findViewById(R.id.histogram);
        // Restores the histogram on/off choice from the same preference key the toolbar listener
        // watches.
        setHistogramEnabled(mCameraPref.getStringValue(
                "histogram_setting").equals("histogram_on"));

        mCaptureImage = (ImageView) view.findViewById(R.id.capture_image);

        mOverlayWarningView = (OverlayWarningView)view.findViewById(R.id.overlay_warning_view);

        // A single alpha fade from 1 to 0 on the capture overlay, reused for every capture. An end
        // listener is added per capture in showAndAnimateDimmerView and removed in
        // removeCaptureAnimListenerAndUpdateControls.
        mCaptureAnim = ObjectAnimator.ofFloat(mCaptureImage, "alpha", 1f, 0f);

        mFtuContainer = (ViewGroup)view.findViewById(R.id.ftu_image_container);
        mFtuDimmer = view.findViewById(R.id.ftu_image_dimmer);

        //Movement alert view
        final ViewGroup movementAlertContainer = (ViewGroup)view.findViewById(R.id.movement_warning_view);
        // Drives the low-light, tripod and hand-shake hints shown in the movement warning
        // container.
        mAssistController = new AssistController(movementAlertContainer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Installs the image manager as the current CameraManager before onDelayedResume reads
        // CameraManager.get().
        CameraManager.set(ImageManager.get());
        onDelayedResume();
    }

    @Override
    public void onPause() {
        // clear runs before the texture view is released and before the base pause. Listeners are
        // detached and queued messages dropped before the camera goes away.
        clear();
        releaseTextureView();
        super.onPause();
    }

    @Override
    public String getListenerName() {
        return getClass().getSimpleName();
    }

    @Override
    public void captureStillPicture() {
        // Records the soft-button timing split, then starts the capture on the current camera
        // manager.
        mTimingLoggerUtil.captureTiming(TimingLoggerUtil.TimeToCaptureSplits.SOFT_BUTTON_PRESS);
        mCameraManager.get().captureStart();
    }

    @Override
    public void onTimerComplete() {
        // The timer is torn down before the delayed picture is taken. Controls disabled in
        // onStartTimerForCapture are then re-enabled.
        resetTimer();
        mCaptureManager.takePictureOnTimerComplete();
        mIsPrimaryControlEnabled = true;
        updatePrimaryControl();
    }

    @Override
    public void onTickListener() {
        mSoundManager.playCountDownTimer();
    }

    @Override
    public void onYuvImageAvailable(final ImageReader reader) {
        // acquireLatestImage skips to the newest frame and returns null when none is queued.
        final Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }

        // A frame that arrives while the histogram is still busy is closed at once. This returns
        // its buffer to the ImageReader, whose limited image count would otherwise stall the
        // stream.
        if (!mAcceptStart) {
            image.close();
            return;
        }

        // The gate is closed before the hand-off, so later frames are dropped until the
        // histogram's callback reopens it.
        mAcceptStart = false;

        // Accept the next frame once the histogram has consumed this one
        mHistogram.setImage(image, accepted -> mAcceptStart = true);
    }


    @Override
    public void onImageSaved(final int format, final String path, final int index) {

        // Save callbacks can arrive off the UI thread, so the capture button animation is stopped
        // through runOnUiThread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mPrimaryControl != null) {
                        mPrimaryControl.stopAnimation();
                    }
                }
            });
        }

        // A JPEG sets the gallery thumbnail and is recorded as a locked name. A YUV save only
        // refreshes the remaining-image count on the UI thread.
        if (format == ImageFormat.JPEG) {
            if (mPrimaryControl != null) {
                mPrimaryControl.setThumbnailPath(path);
            }

            // The locked-name list exists only on CameraPreferences, so other preference
            // implementations skip this step.
            if (mCameraPref instanceof CameraPreferences){
                ((CameraPreferences) mCameraPref).addLockedName(path);
            }
        } else if (format == ImageFormat.YUV_420_888 && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateRemainingImageCount();
                }
            });
        }
    }

    @Override
    public void onUpdateUiForCapture() {
        // Marks the button to animate after capture and hides the wheel during the capture.
        if (mPrimaryControl != null) {
            mPrimaryControl.setNeedAnimationAfterCapture(true);
            mPrimaryControl.hideWheelWhileCapture();
        }
    }

    @Override
    public void onStartTimerForCapture(String timer) {
        // Controls are disabled and the toolbar closed for the countdown. The label drops the
        // timer string's last character and parses the rest as a long, so "10s" becomes 10. A
        // remainder that is not digits throws NumberFormatException.
        mIsPrimaryControlEnabled = false;
        if (mPrimaryControl != null) {
            mPrimaryControl.closeAncillaryToolbar();
            updatePrimaryControl();
        }
        String label = timer.substring(0, timer.length() - 1);
        mPicTimer = new PictureTimer(getActivity(), mRootContainer, Long.valueOf(label));
        mPicTimer.addViewToFragment();
        mPicTimer.setOnTimerEventListener(this);
        mPicTimer.startTimer();
    }

    @Override
    public void onUpdateCaptureImageVisiblity(final int visibility) {
        // Shows or hides the full-screen capture overlay that mCaptureAnim fades.
        mCaptureImage.setVisibility(visibility);
    }

    @Override
    public void onStartAnimationForSingleCapture() {
        captureStartAnimationAndSound();
    }

    @Override
    public void onStartAnimationForBurstCapture() {
        captureBurstStartAnimationAndSound();
    }

    @Override
    public void onCaptureComplete() {
        // Removing first leaves at most one MSG_CAPTURE_COMPLETE queued, however many captures
        // complete.
        mMainLooperHandler.removeMessages(MSG_CAPTURE_COMPLETE);
        mMainLooperHandler.sendEmptyMessage(MSG_CAPTURE_COMPLETE);

        // The focus cross hair stays after capture only when screen-based focus is locked.
        if (!mSmartAFTriggerMgr.isScreenBasedFocusLocked() && mCrossHairView != null) {
            removeFocusCrossHair();
        }
        mSmartAFTriggerMgr.stillCaptureCompleted();
    }

    @Override
    public void onCaptureFailure() {
        // A failed capture closes all camera resources and restarts the app rather than retrying.
        closeAllResourcesAndRestartApp();
    }

    @Override
    public void updateUiOnCaptureComplete() {
        // Tears down burst and single-capture feedback and re-enables controls through
        // removeCaptureAnimMessage.
        removeBurstView();
        removeCaptureAnimMessage();
    }

    @Override
    public void enableControls() {
        // Re-enables controls. Pending toolbar changes are applied before the control view is
        // refreshed.
        mIsPrimaryControlEnabled = true;

        if (mPrimaryControl!=null) {
            mPrimaryControl.checkChangesFromToolbar();
            updatePrimaryControl();
        }
    }

    @Override
    public void disableControls() {
        mIsPrimaryControlEnabled = false;
        updatePrimaryControl();
    }

    @Override
    public void updateHudInfo(int iso, long shutterSpeed, boolean updateHudDirectly) {
        // Only positive ISO and shutter readings reach the HUD, so zero or missing values from a
        // capture result are ignored.
        if (iso > 0 && shutterSpeed > 0)
            updateHud(iso, shutterSpeed, updateHudDirectly);
    }

    /**
     * Applies histogram and metering changes that arrive from the preference listener below.
     */
    private final AncillaryCamToolBarListener mAncillaryCamToolBarListener = new AncillaryCamToolBarListener() {
        @Override
        public void updateHistogram(boolean histogramState) {
            setHistogramEnabled(histogramState);
            /*
            * If settings are turned on or off, make sure camera
            * continues displaying preview
            */
            mCameraManager.get().startRepeatingRequestInPreview();
        }

        @Override
        public void updateMeteringMode(final String meteringMode) {
            LogUtil.v(TAG, "updateMeteringMode: " + meteringMode);

            // The new mode is passed to the auto-exposure manager first, which then decides
            // whether metering must run again.
            final AutoExposureManager autoExposureManager = AutoExposureManager.get();
            autoExposureManager.onMeteringModeUpdate(meteringMode);

            /*
             * Meter again right away when the new metering mode requires it
             */
            if(autoExposureManager.shouldAutoMeteringBeTriggered()) {
                LogUtil.d(TAG, "Metering mode changed to Center-weighted. Metering again.");
                // Resetting the focus state to idle is the only action taken here when a new
                // metering pass is needed.
                mFocusManager.resetFocusStateToIdle();
            }
        }
    };

    /**
     * The toolbar and the settings store the histogram and metering choices as preferences; this
     * hands them to mAncillaryCamToolBarListener.
     */
    private final Prefs.OnPreferenceChangeListener mToolbarPreferenceListener = (prefs, key) -> {
        // Keys other than these two are ignored.
        switch (key) {
            case "histogram_setting":
                mAncillaryCamToolBarListener.updateHistogram(
                        prefs.getStringValue(key).equals("histogram_on"));
                break;
            case "metering_setting":
                mAncillaryCamToolBarListener.updateMeteringMode(prefs.getStringValue(key));
                break;
        }
    };

    @Override
    public void updateLowLightAssist(final Byte lowLightDetected) {
        // Assist updates can arrive off the UI thread, so each is posted to it before touching
        // views.
        getActivity().runOnUiThread( () -> showAssist(lowLightDetected, AssistController.AssistType.LOW_LIGHT) );
    }

    @Override
    public void updateTripodAssist(Byte tripodDetected) {
        getActivity().runOnUiThread( () -> showAssist(tripodDetected, AssistController.AssistType.TRIPOD_DETECT) );
    }

    @Override
    public void updateHandshakeAssist(final boolean handShakeDetected) {
        getActivity().runOnUiThread( () -> {
            // The boolean becomes the byte 1 or 0, so showAssist applies the same "== 1" test used
            // for the Byte-based assists.
            showAssist((byte) (handShakeDetected ? 1 : 0),
                    AssistController.AssistType.HAND_SHAKE_ASSIST);
        });
    }

    @Override
    public void updateHistogram() {
        // Attaches or detaches the YUV histogram listener on the preview request, depending on
        // whether the histogram is shown.
        mImageReaderManager.setYuvListenerForHistogram(mIsDisplayHistogram, mCameraManager.get().getPreviewRequestBuilder());
    }

    @Override
    public void updateModeChange() {
        // Reopens the HUD gate, since a mode change can leave it closed with no MSG_UPDATE_HUD
        // pending to reopen it.
        mCanUpdateHud = true;
        super.updateModeChange();
    }

    @Override
    public void updateAspectRatio(final boolean isAspectRatioChanged) {
        // On a real change: the cross hair is removed, focus and metering return to center, the
        // camera closes, the background thread restarts, and the camera reopens. Nothing happens
        // when the flag is false.
        final CameraManager cameraManager = mCameraManager.get();
        if (isAspectRatioChanged) {
            removeFocusCrossHair();
            //reset metering and focus points to center after aspect ratio change
            mAutoExposureManager.setMeteringPointToCenter();
            mFocusManager.setFocusPointToCenter();
            closeCamera(cameraManager);
            cameraManager.stopBackgroundThread();
            cameraManager.startBackgroundThread();
            cameraManager.openCamera();
            // If the surface already exists, the transform is configured now for 1920x1080 (16:9)
            // or 1440x1080 (4:3), and other values configure nothing. Otherwise the surface
            // listener configures it once the surface is available.
            if (mTextureView.isAvailable()) {
                mAspectRatioChange = true;
                final String aspectRatio = mCameraPref.getStringValue("aspect_ratio_setting");

                switch (aspectRatio) {
                    case "16:9":
                        configureTransform(1920, 1080);
                        break;
                    case "4:3":
                        configureTransform(MAX_PREVIEW_WIDTH_4_3, 1080);
                        break;
                }
            } else {
                mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
            }
        }
    }

    @Override
    protected void configureTransform(int viewWidth, int viewHeight) {
        super.configureTransform(viewWidth, viewHeight);
        // The face overlay is rebuilt with the view size on every transform, so face boxes follow
        // aspect-ratio changes.
        FaceViewHelper.get().init(mRootContainer, new Size(viewWidth, viewHeight));
    }

    private void registerTestReceiver() {
        // The broadcast receiver is registered only when tests are enabled, and the flag records
        // that it was registered.
        if (TestIntentManager.get().isTestEnabled()) {
            IntentFilter filter = new IntentFilter(TestIntentReceiver.TEST_INTENT_ACTION);
            getActivity().registerReceiver(mTestIntentReceiver, filter);
            mIsTestReceiverRegistered = true;
        }
    }

    private void unregisterTestReceiver() {
        if (mIsTestReceiverRegistered) {
            getActivity().unregisterReceiver(mTestIntentReceiver);
            mIsTestReceiverRegistered = false;
        }
    }

    private void registerTestListener() {
        final TestIntentManager testIntentManager = TestIntentManager.get();
        if (testIntentManager.isTestEnabled()) {
            testIntentManager.registerListener(mTestIntentListener);
        }
    }

    private void unregisterTestListener() {
        // Removes the listener by name without checking registration, so this also runs when tests
        // were disabled.
        TestIntentManager.get().unregisterListener(mTestIntentListener.getListenerName());
    }

    private void closeCamera(final CameraManager cameraManager) {
        LogUtil.d(TAG, "mHistogramHelper.cancel()");
        // Pending histogram updates are cancelled before the camera is closed.
        mHistogram.cancelUpdate();
        cameraManager.closeCamera();
    }

    @Override
    protected void clear() {
        // Marking the camera CLOSING first makes isCameraOpeningOrClosing report it while teardown
        // runs. Passing null removes every queued message, including a pending
        // MSG_ON_DELAYED_RESUME retry.
        mCameraManager.get().setCurrentCameraState(CameraManager.State.CLOSING);
        mMainLooperHandler.removeCallbacksAndMessages(null);
        removeHudMessage();
        // Runs on every clear, whether or not a timer was active. Timer, capture-animation and
        // burst state are all reset so the next resume starts idle.
        cleanFailedTimerCapture();
        removeCaptureAnimMessage();
        removeBurstView();
        mCaptureManager.resetRequestCounterForCapture();
        // Detaches this fragment from the capture, image-status, preference and test callbacks
        // that onDelayedResume registered.
        mCaptureManager.setUiUpdateListener(null);
        mImageReaderManager.setOnImageStatusListener(null);
        mCameraPref.unregisterChangeListener(mToolbarPreferenceListener);
        mAssistController.clear();
        unregisterTestListener();
        unregisterTestReceiver();
        closeFtu();
        FaceViewHelper.get().release();
        super.clear();
    }

    private void cleanFailedTimerCapture() {
        // Decrements the in-flight capture count, resets the capture manager, re-enables controls
        // and removes the control view before the timer is torn down.
        mCameraManager.get().decrementCapturesInFlight();
        mCaptureManager.resetCapture();
        mIsPrimaryControlEnabled = true;
        removePrimaryControl();
        resetTimer();
    }

    private void resetTimer() {
        // This is null-safe and can be called repeatedly. After the first call, mPicTimer is null
        // and later calls do nothing.
        if (mPicTimer != null) {
            mPicTimer.endTimer();
            mPicTimer.closeAll();
            mPicTimer = null;
        }
    }

    private void setHistogramEnabled(final boolean enable) {
        LogUtil.v(TAG, "HistogramView::enable " + enable);
        mIsDisplayHistogram = enable;
        // The gate follows the setting. Turning the histogram off causes arriving frames to be
        // closed, and turning it on admits the next frame.
        mAcceptStart = enable;
        int visibility = enable ? View.VISIBLE : View.GONE;
        mHistogram.setVisibility(visibility);
    }

    /**
     * Orders sizes by pixel area. 1920x1080 (2073600) against 1440x1080 (1555200) gives a positive
     * result, so 1920x1080 sorts as larger.
     */
    private static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            return lhs.getWidth() * lhs.getHeight() - rhs.getWidth() * rhs.getHeight();
        }
    }

    @Override
    protected void addPrimaryControl() {
        // The control view is created only once, but its histogram, capture and preference hooks
        // are rewired on every call. The HUD gate is reopened. Nothing happens while the fragment
        // has no activity.
        if (getActivity() != null) {
            if(mPrimaryControl == null) {
                mPrimaryControl = new ImagePrimaryControl(getActivity(),
                        this, mRootContainer);
                mPrimaryControl.addViewToFragment();
            }
            mPrimaryControl.setHistogramView(mHistogram);
            mPrimaryControl.setCaptureListener(this);
            mPrimaryControl.setUpdatePreference(this);
            updateRemainingImageCount();
            mCanUpdateHud = true;
            super.addPrimaryControl();
        }
    }

    private void pillarBoxingLayoutPaddingChange(String aspectRatioValue) {
        ViewGroup.LayoutParams layoutParams = mLayoutPaddingFrame.getLayoutParams();
        // Only "4:3" changes the padding width. Other values write back the unchanged layout
        // params.
        switch (aspectRatioValue) {
            case "4:3":
                layoutParams.width = Util.getDimen(getActivity(), R.dimen.pillar_boxing_layout_padding_4_3);
                break;
            default:
                break;
        }
        mLayoutPaddingFrame.setLayoutParams(layoutParams);
    }

    @Override
    protected void updateRotateHistogramView(OrientationConfig orientationConfig) {
        if (mHistogram != null && mHistogram.isShown()) {
            int rotationAngle = orientationConfig.getViewRotationAngle();
            LogUtil.d(TAG, "UpdateHistogram: " + orientationConfig);
            AnimationUtils.rotateOnOrientationChange(mHistogram, rotationAngle, 100);
        }
    }

    @Override
    protected Size getSizeForConfigureTransform(int viewWidth, int viewHeight, boolean swappedDimensions, Point displaySize) {
        int rotatedPreviewWidth = viewWidth;
        int rotatedPreviewHeight = viewHeight;
        int maxPreviewWidth;
        int maxPreviewHeight;
        // The largest JPEG size is the fallback ratio. It is replaced by 16:9 or 4:3 when the
        // preference names one, and the padding frame is shown only for 4:3.
        Size ratio = mCameraInfo.getLargestJpegOutputSize();
        final String aspectRatio = mCameraPref.getStringValue("aspect_ratio_setting");

        switch (aspectRatio) {
            case "16:9":
                ratio = new Size(16, 9);
                mLayoutPaddingFrame.setVisibility(View.GONE);
                break;
            case "4:3":
                ratio = new Size(4, 3);
                pillarBoxingLayoutPaddingChange("4:3");
                mLayoutPaddingFrame.setVisibility(View.VISIBLE);
                break;
        }

        // When the display is rotated relative to the sensor, width and height of both the view
        // and the display swap, so sizes are compared in sensor orientation.
        if (swappedDimensions) {
            int temp = rotatedPreviewWidth;
            rotatedPreviewWidth = viewHeight;
            rotatedPreviewHeight = temp;
            maxPreviewWidth = displaySize.y;
            maxPreviewHeight = displaySize.x;
        } else {
            maxPreviewWidth = displaySize.x;
            maxPreviewHeight = displaySize.y;
        }

        // Preview bounds are capped at 1920x1080. For example, a 2280x1080 display in the
        // unswapped case gives maxima of 1920 and 1080.
        if (maxPreviewWidth > 1920) {
            maxPreviewWidth = 1920;
        }

        if (maxPreviewHeight > 1080) {
            maxPreviewHeight = 1080;
        }

        return chooseOptimalSize(mCameraInfo.getStreamConfigurationMap().getOutputSizes(SurfaceTexture.class),
                rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight,
                ratio);

    }

    @Override
    protected boolean isWithinPreview(MotionEvent event, boolean isTouchEvent) {
        boolean isWithinPreview;
        String aspectRatioValue = mCameraPref.getStringValue("aspect_ratio_setting");
        switch (aspectRatioValue) {
            case "4:3":
                final float zoomLevel = mZoomManager.getZoomLevel();
                // Below 1.25x zoom a touch is kept inside a margin. At zoom 1.0 the margins are
                // 180 in x and 135 in y, so a touch is accepted for x in 420 to 1500 and y in 135
                // to 945.
                if (isTouchEvent && zoomLevel < 1.25f) {
                        isWithinPreview = event.getX() >= (240 + getFocusKeepOutArea(true, zoomLevel))
                                && event.getX() <= (1920 -
                                  (240 + getFocusKeepOutArea(true, zoomLevel)))
                                && event.getY() >= getFocusKeepOutArea(false, zoomLevel)
                                && event.getY() <= (1080 -
                                      getFocusKeepOutArea(false, zoomLevel));
               } else {
                        isWithinPreview = event.getX() >= 240 && event.getX() <= 1680 && event.getY() >= 130;
               }
                break;
            case "1:1":
                isWithinPreview = false;
                break;
            case "16:9":
                isWithinPreview = event.getX() <= 1680;
                break;
            default:
                isWithinPreview = true;
        }

        return isWithinPreview;
    }

    @Override
    protected boolean processHardKeyCapture(HardKeyManager.KeyAction keyAction) {
        boolean handled = true;
        switch (keyAction) {
            case DOWN:
                switch (mCameraState.getStillCaptureMode()) {
                    case SINGLE:
                    case BURST: {
                        mTimingLoggerUtil.captureTiming(TimingLoggerUtil.TimeToCaptureSplits.HARD_KEY_PRESS_PROCESS);
                        final CameraManager cameraManager = mCameraManager.get();
                        LogUtil.i(TAG, "Let's capture - Hard Key Full Press");
                        cameraManager.captureStart();
                        mCameraMetrics.add(CameraMetrics.EVENT_CAPTURE_HARD_KEY_PRESSED);
                        break;
                    }
                    default:
                        LogUtil.e(TAG, "How did I get here?");
                        handled = false;
                        break;
                }
                if (mPrimaryControl != null) {
                    mPrimaryControl.hideViewsOnCaptureRequest();
                }
                break;
            case UP:
                if (mPrimaryControl != null && !mSystemUiVisible) {
                    mPrimaryControl.restoreViewsOnCaptureRequestComplete();
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * The margin grows with the distance of the zoom from 1.25, scaled by 720 in x or 540 in y. At
     * 1.25 it is 0, and at 1.0 it is round(0.25 * 720) = 180 in x and 135 in y.
     */
    private int getFocusKeepOutArea(boolean isX, float zoomLevel) {
        int keepOutArea;
        zoomLevel = Math.abs(zoomLevel - 1.25f);
        if (isX) {
            keepOutArea = Math.round(zoomLevel * 720);
        } else {
            keepOutArea = Math.round(zoomLevel * 540);
        }
        LogUtil.d(TAG, "[AF] Keep out: " + keepOutArea);
        return keepOutArea;
    }

    /**
     * A size qualifies only if it fits within the maxima and its height equals width * h / w in
     * integer math. For 4:3, 1440x1080 passes because 1440 * 3 / 4 = 1080. Qualifying sizes are
     * split by whether they cover the requested width and height.
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height, int maxWidth, int maxHeight, Size aspectRatio) {
// Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
// Collect the supported resolutions that are smaller than the preview Surface
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight && option.getHeight() == option.getWidth() * h / w)
                if (option.getWidth() >= width && option.getHeight() >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0) {
            // The smallest covering size wins. Failing that, the largest non-covering one is used,
            // and failing both, the first size the camera listed.
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new ImagePreviewFragment.CompareSizesByArea());
        } else {
            LogUtil.w(TAG, "Couldn't find any suitable preview size");
            return choices[0];
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        // Codes not listed here are not handled by this switch.
        switch (msg.what) {
            case MSG_BURST_ANIMATION :
                startBurstAnimation();
                break;

            case MSG_PLAY_BURST_SOUND :
                playBurstSound();
                break;

            case MSG_UPDATE_HUD :
                updateHudInfo();
                break;

            case MSG_PLAY_CAPTURE_ANIMATION:
                showAndAnimateDimmerView();
                break;

            // Brings the control views back with the current enabled state.
            case MSG_SHOW_PRIMARY_CONTROL :
                if (mPrimaryControl != null) {
                    mPrimaryControl.manageControlViews(true, mIsPrimaryControlEnabled);
                }
                break;
            case MSG_ON_DELAYED_RESUME :
                onDelayedResume();
                break;
        }

    }

    @Override
    protected void handleSystemUIChangeListener(final boolean visible) {
        if (visible) {
            if (mPrimaryControl != null) {
                mPrimaryControl.manageControlViews(false, mIsPrimaryControlEnabled);
            }

            hideSystemUIAfterADelay();
        } else {
            if (mFtuHelper != null && !mFtuHelper.isFtuPlaying()) {
                showPrimaryControlWithDelay(350L);
            }
        }
    }

    private void captureStartAnimationAndSound() {
        // The sound plays immediately. The fade is queued on the handler, so the view work runs on
        // the handler's thread.
        mSoundManager.playCaptureStart();
        mMainLooperHandler.sendEmptyMessage(MSG_PLAY_CAPTURE_ANIMATION);
    }

    private void captureBurstStartAnimationAndSound() {
        // Pending burst messages are removed before new ones are queued. A burst that starts while
        // one is running therefore restarts both loops instead of doubling them.
        mMainLooperHandler.removeMessages(MSG_BURST_ANIMATION);
        mMainLooperHandler.removeMessages(MSG_PLAY_BURST_SOUND);
        mSoundManager.playCaptureStart();
        mMainLooperHandler.sendEmptyMessage(MSG_BURST_ANIMATION);
        mMainLooperHandler.sendEmptyMessage(MSG_PLAY_BURST_SOUND);
    }

    private void playBurstSound() {
        // Plays one click and reposts itself every 250 ms while 1 < mBurstCount <= total + 1. The
        // animation message is queued first, so by the first click the counter is already 2. The
        // loop stops once startBurstAnimation resets the counter to 1.
        if (mBurstCount <= mCaptureManager.getTotalCaptureForTypes() + 1 && mBurstCount > 1) {
            mSoundManager.playBurstSingle();
            mMainLooperHandler.sendEmptyMessageDelayed(MSG_PLAY_BURST_SOUND, BURST_SOUND_DELAY);
        }
    }

    /**
     * Ends any running capture fade, then drops queued fade, burst-sound and burst-counter
     * messages.
     */
    private void removeCaptureAnimMessage() {
        removeCaptureAnimListenerAndUpdateControls();
        mMainLooperHandler.removeMessages(MSG_PLAY_CAPTURE_ANIMATION);
        mMainLooperHandler.removeMessages(MSG_PLAY_BURST_SOUND);
        mMainLooperHandler.removeMessages(MSG_BURST_ANIMATION);
    }

    /**
     * Acts only while the fade has been started. It strips the per-capture listener so listeners
     * do not pile up, plays the end sound, hides the overlay and re-enables controls. It is
     * synchronized because both the animation end and the teardown paths call it.
     */
    private synchronized void removeCaptureAnimListenerAndUpdateControls() {
        if (mCaptureAnim.isStarted()) {
            mCaptureAnim.removeAllListeners();
            mSoundManager.playCaptureEnd();
            onUpdateCaptureImageVisiblity(View.GONE);
            mIsPrimaryControlEnabled = true;
            updatePrimaryControl();
        }
    }

    private void startBurstAnimation() {
        // The first call of a burst adds the counter view and detaches touch and orientation
        // listeners, which removeBurstView restores.
        if (mBurstView == null) {
            mBurstView = new BurstView(mRootContainer);
            mBurstView.addViewToFragment();
            removeTouchAndOrientationListener();
        }

        long burstAnimationDelay = getBurstAnimationDelay();

        // With 3 captures, calls show 1, 2 and 3, each spaced by the exposure-based delay. The
        // fourth call resets the counter to 1, plays the end sound and shows 0.
        if (mBurstCount <= mCaptureManager.getTotalCaptureForTypes()) {
            mBurstView.updateBurstView(mBurstCount);
            mMainLooperHandler.sendEmptyMessageDelayed(MSG_BURST_ANIMATION, burstAnimationDelay);
            mBurstCount++;
        } else {
            mBurstCount = 1;
            mSoundManager.playCaptureEnd();
            mBurstView.updateBurstView(0);
        }
    }

    private void removeBurstView() {
        // Removes the counter view, resets the count, re-enables controls and reattaches the touch
        // and orientation listeners removed in startBurstAnimation.
        if (mBurstView != null) {
            LogUtil.d(TAG, "Closing BurstView");
            mBurstView.closeAll();
            mBurstView = null;
            mBurstCount = 1;
            mIsPrimaryControlEnabled = true;
            addTouchAndOrientationListener();
        }
    }

    private void showAndAnimateDimmerView() {
        // The overlay is shown and controls are disabled for the fade. The end listener added next
        // undoes both.
        mCaptureImage.setVisibility(View.VISIBLE);
        mIsPrimaryControlEnabled = false;
        updatePrimaryControl();
        mCaptureAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeCaptureAnimListenerAndUpdateControls();
            }
        });

        // The fade length comes from the latest per-frame capture result, and the anticipate
        // interpolator briefly reverses before fading.
        final long captureAnimationDuration =
            Util.getCaptureAnimationDuration(mCameraManager.get().getCaptureResultPerFrame());
        mCaptureAnim.setDuration(captureAnimationDuration);
        mCaptureAnim.setInterpolator(new AnticipateInterpolator());
        mCaptureAnim.start();
    }

    /**
     * Gives the burst counter step in milliseconds. Manual mode takes the nanosecond exposure at
     * shutter_index, so 5E8 ns gives 500 ms. Other modes use the sensor exposure in integer math,
     * so 33,333,333 ns gives 33 ms, which the 100 ms floor raises to 100.
     */
    private long getBurstAnimationDelay() {
        final CameraManager cameraManager = mCameraManager.get();
        final float delay;
        if (cameraManager.getCameraMode().isManual()) {
            LogUtil.d(TAG, "BURST index: " + mCameraPref.getIntValue("shutter_index"));
            final float exposureTime = Constants.exposureTimes[mCameraPref.getIntValue("shutter_index")];
            // nanoseconds to milliseconds
            delay = exposureTime / 1E9f * 1000f;
            LogUtil.d(TAG, "BURST Manual Mode exposure: " + delay);
        } else {
            delay = Util.valueOf(cameraManager.getCaptureResultPerFrame().get(
                    CaptureResult.SENSOR_EXPOSURE_TIME)) * 1000L / 1000000000L;
        }

        return delay < MINIMUM_EXPOSURE_THRESHOLD ? MINIMUM_EXPOSURE_THRESHOLD : (long) delay;
    }

    /**
     * Pushes the stored ISO and shutter to the HUD, then reopens the gate so the next change can
     * schedule a refresh.
     */
    private void updateHudInfo() {
        if (mPrimaryControl != null) {
                mPrimaryControl.updateRealTimeHud(mCurrentShutterSpeed, mCurrentIso);
        }
        mCanUpdateHud = true;
    }

    private void updateHud(int iso, long shutterSpeed, boolean updateHudDirectly) {
        // While the gate is closed, a reading is neither stored nor scheduled, so the HUD shows
        // the values stored when the pending refresh was queued. In auto mode a change at time 0
        // is shown at 500 ms, and changes in between are ignored.
        if (mCanUpdateHud && ((mCurrentIso != iso) ||
                (mCurrentShutterSpeed !=shutterSpeed))) {
            mCurrentShutterSpeed = shutterSpeed;
            mCurrentIso = iso;
            final long updateHudDelay;
            if (updateHudDirectly) {
                // A direct update is queued with no delay but still goes through the handler and
                // the gate.
                updateHudDelay = 0;
            } else {
                final CameraManager cameraManager = mCameraManager.get();
                updateHudDelay = cameraManager.getCameraMode().isAuto() ?
                        HUD_UPDATE_REFRESH_RATE_AUTO_MODE :
                        HUD_UPDATE_REFRESH_RATE_OTHER_MODE;
            }
            mMainLooperHandler.sendEmptyMessageDelayed(MSG_UPDATE_HUD, updateHudDelay);
            mCanUpdateHud = false;
        }
    }

    private void removeHudMessage() {
        // Closing the gate as well as removing the message prevents a late updateHud from queuing
        // a new refresh during teardown. updateModeChange, addPrimaryControl and onDelayedResume
        // reopen it.
        mCanUpdateHud = false;
        mMainLooperHandler.removeMessages(MSG_UPDATE_HUD);
    }

    private void updateRemainingImageCount() {
        if (mPrimaryControl != null) {
            mPrimaryControl.updateRemainingImageCount();
        }
    }

    private void showFtu() {
        // Starts the full image walkthrough from mCurrentView and receives its callbacks.
        if (mFtuHelper != null) {
            mFtuHelper.showImageFtu(mFtuContainer, null, mFtuDimmer,
                    mCurrentView, ImageFtuBaseController.FtuType.PLAY_ALL);
            mFtuHelper.setFtuHelperListener(this);
        }
    }

    private void closeFtu() {
        if (mFtuHelper != null) {
            mFtuHelper.closeFtu();
        }
    }

    @Override
    public void ftuShowZoomView() {
        showZoomWheelView(ZoomWheel.EventType.DISPLAY);
    }

    @Override
    public void ftuRemoveZoomView() {
        removeZoomWheelView();
    }

    @Override
    public void ftuRemovePrimaryControl() {
        if (mPrimaryControl != null) {
            mPrimaryControl.manageControlViews(false, false);
        }
    }

    /**
     * Adds the control view if none exists yet, then shows it in its walkthrough state.
     */
    @Override
    public void ftuUpdatePrimaryControl() {
        if (mPrimaryControl == null) {
            addPrimaryControl();
        }

        mPrimaryControl.updateControlsForWheelFtu(false);
        mPrimaryControl.setVisibility(true);
    }

    @Override
    public void ftuUpdatePrimaryControlOnComplete() {
        // When the walkthrough ends, controls return to their enabled state and the walkthrough
        // layout is reset. If no control exists yet, it is added instead.
        if (mPrimaryControl != null) {
            mPrimaryControl.manageControlViews(true, mIsPrimaryControlEnabled);
            mPrimaryControl.updateDraggerModelHelper();
            mPrimaryControl.updatePreviewPostFtuReset();
            mPrimaryControl.updateControlsForWheelFtu(true);
        } else {
            addPrimaryControl();
        }
    }

    @Override
    public void ftuResetZoomOnComplete() {
        mZoomManager.resetZoomAtStart();
        mZoomManager.calculateZoomLevelFromPreference();
        mZoomManager.performZoom(mZoomWheel);
        doFocusPostZoom();
    }

    @Override
    public void ftuUpdateCurrentView(final FtuView currentView) {
        mCurrentView = currentView;
        LogUtil.d(TAG, "Current FTUView: " + mCurrentView);
    }

    @Override
    public void focusFailedUpdateUi() {
        super.focusFailedUpdateUi();
        // Focus failure can be reported off the UI thread, so the focus-failed alert is posted to
        // it.
        getActivity().runOnUiThread( () -> showFocusFailedFtu() );
    }

    private void showFocusFailedFtu() {
        if (mFtuHelper != null) {
            mFtuHelper.showFtuAlert(mFtuContainer, FtuView.FOCUS_FAILED);
            mFtuHelper.setFtuHelperListener(this);
        }
    }

    @Override
    public void updatePreference() {
        // Saves the last HUD readings as indices under iso_index and shutter_index.
        // getBurstAnimationDelay reads shutter_index back in manual mode.
        updateIsoShutterValueInPreference(mCurrentIso, mCurrentShutterSpeed);
    }

    private void updateIsoShutterValueInPreference(int currentIso, long currentShutterSpeed) {
        mCameraPref.putValue("iso_index", Util.getCurrentIso(currentIso));
        mCameraPref.putValue("shutter_index", Util.shutterSpeedIndex(currentShutterSpeed));
    }

    private void showAssist(Byte detect, AssistController.AssistType type) {
        // While the walkthrough plays, assists are left unchanged. Outside auto mode they are
        // hidden whatever was detected. In auto mode a detect value of 1 shows the hint, another
        // value hides it, and null leaves it unchanged.
        if (!mFtuHelper.isFtuPlaying()) {
            if (mAssistController != null) {
                if (!mCameraManager.get().getCameraMode().isAuto()) {
                    mAssistController.show(false, type);
                } else if (detect != null) {
                    final boolean updateAssist = (detect.byteValue() == 1);
                    mAssistController.show(updateAssist, type);
                }
            }
        }
    }

    @Override
    protected void onDelayedResume() {
        // If the camera is still opening or closing, a toast is shown and the resume is retried
        // every 3 seconds through MSG_ON_DELAYED_RESUME. clear() cancels that retry on pause.
        if (mCameraManager.get().isCameraOpeningOrClosing()) {
            //Possibility of a saving in progress.
            Toast.makeText(getContext(), R.string.saving_image_toast_msg,
                    Toast.LENGTH_SHORT).show();
            mMainLooperHandler.sendEmptyMessageDelayed(MSG_ON_DELAYED_RESUME,
                    DELAYED_RESUME_RETRY_MS);
        } else {
            // Registration order matters: the surface and camera mode are set first, then the
            // walkthrough or controls, then the listeners, and the base resume runs last.
            addTextureView();

            final String cameraMode = mCameraPref.getStringValue(
                    "camera_mode_setting");
            CameraManager.get().updateCameraMode(CameraMode.getMode(cameraMode));

            if (mFtuHelper.isFirstTimeUser()) {
                showFtu();
            } else {
                addPrimaryControl();
            }
            resetThumbNailPath();
            mCanUpdateHud = true;
            mImageReaderManager.setOnImageStatusListener(this);
            mCaptureManager.setUiUpdateListener(this);
            mCameraPref.registerChangeListener(mToolbarPreferenceListener);
            registerTestReceiver();
            registerTestListener();
            super.onDelayedResume();
        }
    }

}
