package openlight.co.camera;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import openlight.co.camera.enums.FtuView;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.listener.FocusListener;
import openlight.co.camera.listener.HardKeyManager;
import openlight.co.camera.listener.OrientationListener;
import openlight.co.camera.listener.ScreenGestureListener;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.autoexposure.AutoExposureManager;
import openlight.co.camera.managers.capturerequest.CaptureRequestManager;
import openlight.co.camera.managers.focus.FocusManager;
import openlight.co.camera.managers.focus.SmartAFTriggerMgr;
import openlight.co.camera.managers.zoom.ZoomManager;
import openlight.co.camera.metrics.Metrics;
import openlight.co.camera.utils.CameraState;
import openlight.co.camera.utils.LensObstructionDetector;
import openlight.co.camera.utils.Provider;
import openlight.co.camera.utils.SoundManager;
import openlight.co.camera.utils.TimingLoggerUtil;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.alerts.OverlayWarningView;
import openlight.co.camera.view.focus.CrossHair;
import openlight.co.camera.view.ftu.FtuHelper;
import openlight.co.camera.view.primarycontrol.ImagePrimaryControl;
import openlight.co.camera.view.proximity.ProximitySensorNotification;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.camera.view.zoom.ZoomWheel;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.LogUtil;

/**
 * The preview screen shared by the photo and video fragments: the texture view and its
 * transform, the camera opened once the surface is there, touches turned into focus and zoom,
 * the hardware keys, and the listeners of the camera managers.
 */
public abstract class BasePreviewFragment extends Fragment implements OrientationListener,
        CameraManager.CameraUiUpdate, ZoomManager.ZoomUpdateOnUi, AutoExposureManager.AeUiUpdate,
        FocusListener, ImagePrimaryControl.UpdateFocusViewListener, HardKeyManager.OnKeyListener {

    private static final String TAG = BasePreviewFragment.class.getSimpleName();
    protected static final int MSG_CAPTURE_COMPLETE = 201;
    protected static final int MSG_SHOW_PRIMARY_CONTROL = 202;
    private static final long HIDE_SYSTEM_UI_DELAY_MS = 3000;
    private static final long RESTART_DELAY_MS = 2000;

    protected ViewGroup mRootContainer;
    protected FrameLayout mTextureLayout;
    protected FrameLayout mLayoutPaddingFrame;
    protected CrossHair mCrossHairView;
    protected ZoomWheel mZoomWheel;
    protected OverlayWarningView mOverlayWarningView;
    protected AutoFitTextureView mTextureView;
    protected ImagePrimaryControl mPrimaryControl;
    protected ScreenGestureListener mScreenGestureListener;
    protected VideoController mVideoController;
    protected boolean mIsPrimaryControlEnabled = true;
    protected boolean mSystemUiVisible;
    protected boolean mAspectRatioChange;
    protected boolean mZoomTriggersFocus;

    protected final Prefs mCameraPref = CamPrefsFactory.get();
    private CameraManager mInstalledCameraManager;
    /**
     * The camera manager this screen installed, once it did. A screen that ends its teardown
     * later (the video screen, once its recording is saved) then closes its own camera, not the
     * next screen's.
     */
    protected final Provider<CameraManager> mCameraManager =
            () -> mInstalledCameraManager != null ? mInstalledCameraManager : CameraManager.get();
    protected final CameraInfo mCameraInfo = CameraInfo.get();
    protected final CameraState mCameraState = CameraState.get();
    protected final Metrics mCameraMetrics = Metrics.get();
    protected final ZoomManager mZoomManager = ZoomManager.get();
    protected final FocusManager mFocusManager = FocusManager.get();
    protected final AutoExposureManager mAutoExposureManager = AutoExposureManager.get();
    protected final SmartAFTriggerMgr mSmartAFTriggerMgr = SmartAFTriggerMgr.get();
    protected final TimingLoggerUtil mTimingLoggerUtil = TimingLoggerUtil.get();
    protected final SoundManager mSoundManager = SoundManager.get();
    protected final FtuHelper mFtuHelper = FtuHelper.get();

    /**
     * Runs on the main thread: MSG_CAPTURE_COMPLETE after a capture completed; every message then
     * goes to the subclass's handleMessage.
     */
    protected final Handler mMainLooperHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CAPTURE_COMPLETE && mPrimaryControl != null
                    && mCameraManager.get().getPendingReaderReferences() > 0) {
                // The thumbnail spins while the images are saved (onImageSaved stops it).
                mPrimaryControl.startAnimation();
            }
            BasePreviewFragment.this.handleMessage(msg);
        }
    };

    protected final TextureView.SurfaceTextureListener mSurfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
            final CameraManager cameraManager = mCameraManager.get();
            cameraManager.startBackgroundThread();
            cameraManager.openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final Runnable mHideSystemUiRunnable = () -> {
        if (getActivity() != null) {
            Util.hideSystemUIImmersiveSticky(getActivity().getWindow().getDecorView());
        }
    };

    private final Runnable mFocusPostZoomRunnable = this::startAeOrFocus;

    /**
     * Sets mSystemUiVisible from the decor view's flags and lets the subclass react.
     */
    private final View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityListener =
            visibility -> {
                mSystemUiVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
                handleSystemUIChangeListener(mSystemUiVisible);
            };

    private final ProximitySensorNotification mProximitySensorNotification =
            new ProximitySensorNotification();

    /**
     * Shows which lenses are blocked while any is.
     */
    private final LensObstructionDetector.OnObstructionEventListener mObstructionListener =
            new LensObstructionDetector.OnObstructionEventListener() {
        @Override
        public void onObstruction(List<Integer> lensPositions) {
            mMainLooperHandler.post(() ->
                    mProximitySensorNotification.setBlockedLensNumbers(lensPositions, mRootContainer));
        }

        @Override
        public void onNoObstruction() {
            mMainLooperHandler.post(mProximitySensorNotification::closeAll);
        }

        @Override
        public void onInPocket() {
        }

        @Override
        public void onOutOfPocket() {
        }
    };

    /**
     * A screen starts only once the screen that it replaces has paused: the framework resumes an
     * added fragment before it pauses a removed one, and the screens share the camera, the
     * walkthroughs and the listeners of the sensors.
     */
    public BasePreviewFragment() {
        setUserVisibleHint(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LensObstructionDetector.get().setOnObstructionEventListener(mObstructionListener);
        mZoomManager.setZoomUpdateOnUi(this);
        mAutoExposureManager.setAeUiUpdateListener(this);
        mFocusManager.setFocusListener(this);
        HardKeyManager.get().registerKeyListener(this);
        getActivity().getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        LensObstructionDetector.get().setOnObstructionEventListener(null);
        mProximitySensorNotification.closeAll();
        HardKeyManager.get().unregisterKeyListener(this);
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    /**
     * The common part of resuming, once the subclass has installed its camera manager: the
     * camera opens as soon as the texture view has its surface.
     */
    protected void onDelayedResume() {
        mInstalledCameraManager = CameraManager.get();
        mCameraManager.get().setUiUpdateListener(this);
        // The video screen comes here before super.onResume, which also registers this.
        mZoomManager.setZoomUpdateOnUi(this);
        mZoomManager.initZoomValue(mZoomWheel);
        addTouchAndOrientationListener();
        if (mTextureView.isAvailable()) {
            mSurfaceTextureListener.onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(),
                    mTextureView.getWidth(), mTextureView.getHeight());
        }
    }

    /**
     * Closes the camera and drops every callback and listener of the screen.
     */
    protected void clear() {
        mMainLooperHandler.removeCallbacksAndMessages(null);
        removeTouchAndOrientationListener();
        removeFocusCrossHair();
        mFocusManager.setFocusListener(null);
        final CameraManager cameraManager = mCameraManager.get();
        cameraManager.setUiUpdateListener(null);
        cameraManager.closeCamera();
        cameraManager.stopBackgroundThread();
    }

    /**
     * A new texture view in mTextureLayout; the camera opens once its surface is available.
     */
    protected void addTextureView() {
        mTextureLayout.removeAllViews();
        mTextureView = new AutoFitTextureView(getActivity());
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        mTextureLayout.addView(mTextureView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCameraState.setAutoFitTextureView(mTextureView);
    }

    protected void releaseTextureView() {
        if (mTextureView != null) {
            mTextureView.setSurfaceTextureListener(null);
            mTextureLayout.removeView(mTextureView);
        }
    }

    /**
     * Sets the preview buffer size that the subclass chooses and the matrix that fits it to the
     * view in the display's rotation.
     */
    protected void configureTransform(int viewWidth, int viewHeight) {
        final Activity activity = getActivity();
        if (activity == null || mTextureView == null) {
            return;
        }
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final int rotation = display.getRotation();
        final Integer sensorOrientation = mCameraInfo.getCameraCharacteristics()
                .get(CameraCharacteristics.SENSOR_ORIENTATION);
        final boolean sensorSideways = sensorOrientation != null
                && (sensorOrientation == 90 || sensorOrientation == 270);
        final boolean displaySideways = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        final Point displaySize = new Point();
        display.getSize(displaySize);
        final Size previewSize = getSizeForConfigureTransform(viewWidth, viewHeight,
                sensorSideways != displaySideways, displaySize);
        LogUtil.d(TAG, "Preview size " + previewSize + " for view " + viewWidth + "x" + viewHeight);
        final SurfaceTexture texture = mTextureView.getSurfaceTexture();
        if (texture != null) {
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        }

        final Matrix matrix = new Matrix();
        final RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        final RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        final float centerX = viewRect.centerX();
        final float centerY = viewRect.centerY();
        if (displaySideways) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            final float scale = Math.max((float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        mTextureView.setTransform(matrix);
    }

    /**
     * Shows the primary control enabled or disabled, as mIsPrimaryControlEnabled says.
     */
    protected void updatePrimaryControl() {
        if (mPrimaryControl != null) {
            mPrimaryControl.updateControls(mIsPrimaryControlEnabled);
        }
    }

    /**
     * Joins the primary control that the subclass created to the screen.
     */
    protected void addPrimaryControl() {
        if (mPrimaryControl != null) {
            mPrimaryControl.setUpdateFocusViewListener(this);
            updatePrimaryControl();
        }
    }

    protected void removePrimaryControl() {
        if (mPrimaryControl != null) {
            mPrimaryControl.closeAll();
            mPrimaryControl = null;
        }
    }

    /**
     * Shows the controls again after the delay (MSG_SHOW_PRIMARY_CONTROL, handled by the subclass).
     */
    protected void showPrimaryControlWithDelay(long delayMs) {
        mMainLooperHandler.removeMessages(MSG_SHOW_PRIMARY_CONTROL);
        mMainLooperHandler.sendEmptyMessageDelayed(MSG_SHOW_PRIMARY_CONTROL, delayMs);
    }

    protected void hideSystemUIAfterADelay() {
        mMainLooperHandler.removeCallbacks(mHideSystemUiRunnable);
        mMainLooperHandler.postDelayed(mHideSystemUiRunnable, HIDE_SYSTEM_UI_DELAY_MS);
    }

    protected void removeFocusCrossHair() {
        if (mCrossHairView != null) {
            mCrossHairView.hideFocus();
        }
    }

    /**
     * After a capture failed: the activity closes, which releases the camera, and the camera
     * app starts again shortly after.
     */
    protected void closeAllResourcesAndRestartApp() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        LogUtil.e(TAG, "Capture failed, restarting the camera");
        final Intent intent = new Intent(activity, CameraActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent restart = PendingIntent.getActivity(activity, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_DELAY_MS, restart);
        activity.finish();
    }

    protected void removeTouchAndOrientationListener() {
        if (mRootContainer != null) {
            mRootContainer.setOnTouchListener(null);
        }
        OrientationsController.get()
                .unregisterOrientationListenerWithTag(getListenerName());
    }

    protected void addTouchAndOrientationListener() {
        if (mScreenGestureListener == null) {
            mScreenGestureListener = new PreviewGestureListener(getActivity());
        }
        mRootContainer.setOnTouchListener(mScreenGestureListener);
        OrientationsController.get().registerOrientationListener(this);
    }

    protected void showZoomWheelView(ZoomWheel.EventType eventType) {
        if (mZoomWheel != null) {
            mZoomWheel.setCurrentEventType(eventType);
            mZoomWheel.setZoomLevel();
            mZoomWheel.setVisibility(View.VISIBLE);
        }
    }

    protected void removeZoomWheelView() {
        if (mZoomWheel != null) {
            mZoomWheel.setVisibility(View.GONE);
        }
    }

    /**
     * Focuses again once a zoom that changed the lens has ended.
     */
    protected void doFocusPostZoom() {
        if (mZoomTriggersFocus) {
            mZoomTriggersFocus = false;
            mMainLooperHandler.post(mFocusPostZoomRunnable);
        }
    }

    protected void resetThumbNailPath() {
        if (mPrimaryControl != null) {
            mPrimaryControl.resetThumbnailPath();
        }
    }

    /**
     * Shows the battery level on the screen's alert view, as charging while a charger is plugged.
     */
    void showBatteryStatus(int percentage, int pluggedInterface) {
        if (mPrimaryControl != null) {
            mPrimaryControl.showAlertView(percentage, pluggedInterface != 0
                    ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
        }
    }

    protected abstract Size getSizeForConfigureTransform(int viewWidth, int viewHeight,
                                                         boolean swappedDimensions, Point displaySize);

    protected abstract boolean isWithinPreview(MotionEvent event, boolean isTouchEvent);

    protected abstract boolean processHardKeyCapture(HardKeyManager.KeyAction keyAction);

    /**
     * The focus key: a press meters and focuses; a long press holds the AE lock until the key
     * goes up.
     */
    protected boolean processHardKeyFocus(HardKeyManager.KeyAction keyAction) {
        if (keyAction == HardKeyManager.KeyAction.DOWN) {
            startAeOrFocus();
        } else {
            mAutoExposureManager.setAeHwLock(keyAction);
        }
        return true;
    }

    protected abstract void handleMessage(Message msg);

    protected abstract void handleSystemUIChangeListener(boolean visible);

    protected void updateRotateHistogramView(OrientationConfig orientationConfig) {
    }

    /**
     * The video preview size was set; the video fragment fits its transform to it.
     */
    public void updateVideoPreview() {
    }

    @Override
    public boolean onHardKeyEvent(HardKeyManager.KeyType key, HardKeyManager.KeyAction action) {
        return key == HardKeyManager.KeyType.CAPTURE ? processHardKeyCapture(action)
                : processHardKeyFocus(action);
    }

    @Override
    public void onOrientationChange(OrientationConfig orientationConfig) {
        updateRotateHistogramView(orientationConfig);
    }

    @Override
    public void onCaptureSessionConfigured() {
        mAspectRatioChange = false;
    }

    @Override
    public void updateModeChange() {
        LogUtil.d(TAG, "Camera mode " + mCameraManager.get().getCameraMode());
    }

    @Override
    public void removePendingPostZoomCallbacks() {
        mMainLooperHandler.removeCallbacks(mFocusPostZoomRunnable);
    }

    @Override
    public void triggerFocusPostZoom() {
        mZoomTriggersFocus = true;
    }

    @Override
    public void updateZoomWheelLayout(int visibility) {
        mMainLooperHandler.post(() -> {
            if (mZoomWheel != null) {
                mZoomWheel.setVisibility(visibility);
            }
        });
    }

    /**
     * The AE lock was let go: the focus mark goes unless the user's tap holds the focus.
     */
    @Override
    public void updateFocusUI() {
        mMainLooperHandler.post(() -> {
            if (!mSmartAFTriggerMgr.isScreenBasedFocusLocked()) {
                removeFocusCrossHair();
            }
        });
    }

    /**
     * A wheel opened over the preview: the focus mark goes.
     */
    @Override
    public void updateFocusView() {
        removeFocusCrossHair();
    }

    @Override
    public void focusStarted() {
    }

    @Override
    public void focusCompleted() {
        focusSuccessUpdateUi();
    }

    @Override
    public void focusFailed() {
        focusFailedUpdateUi();
    }

    /**
     * Focus locked: the focus mark shows it.
     */
    public void focusSuccessUpdateUi() {
        showFocusResult(true);
    }

    /**
     * Focus failed: the focus mark shows it.
     */
    public void focusFailedUpdateUi() {
        showFocusResult(false);
    }

    private void showFocusResult(boolean focused) {
        mMainLooperHandler.post(() -> {
            if (mCrossHairView != null) {
                mCrossHairView.setFocusResult(focused);
            }
        });
    }

    /**
     * Meters and focuses as the mode says, at the point last set.
     */
    private void startAeOrFocus() {
        final CaptureRequest.Builder builder = mCameraManager.get().getPreviewRequestBuilder();
        if (builder != null) {
            CaptureRequestManager.get().getModeReqMgr().startAeOrFocus(builder);
        }
    }

    /**
     * Touches on the preview: a tap focuses and meters there, a pinch or a vertical scroll zooms,
     * a fling goes to the next prime focal length.
     */
    public class PreviewGestureListener extends ScreenGestureListener {

        public PreviewGestureListener(Context context) {
            super(context);
        }

        @Override
        public boolean areValidEvents(MotionEvent e1, MotionEvent e2) {
            return isWithinPreview(e1, false) && isWithinPreview(e2, false);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!isWithinPreview(e, true)) {
                return false;
            }
            mAutoExposureManager.updateMeteringPoint(e);
            if (mCrossHairView != null) {
                mCrossHairView.showFocus(e.getX(), e.getY());
            }
            startAeOrFocus();
            if (mPrimaryControl != null) {
                mPrimaryControl.setTappedPoint(e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press does nothing on the preview.
        }

        @Override
        public boolean onTouch(MotionEvent event, float zoomStep, boolean isZoomGesture) {
            if (isZoomGesture) {
                mZoomManager.setPinchZoomType();
                zoom(zoomStep);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (mZoomManager.isCurrentlyZooming()) {
                    mZoomManager.resetZoom();
                    removeZoomWheelView();
                    doFocusPostZoom();
                    mFtuHelper.onUserActionComplete(FtuView.ZOOM_SCREEN);
                }
                if (mPrimaryControl != null) {
                    mPrimaryControl.touchUp();
                }
            }
            return !isZoomGesture;
        }

        @Override
        public void onFling(boolean isReverse) {
            mZoomManager.zoomToNextPrime(mZoomManager.calculatePrimeLevel(isReverse), mZoomWheel);
            doFocusPostZoom();
            mFtuHelper.onUserActionComplete(FtuView.PRIME_SCREEN);
        }

        @Override
        public void onScroll(float distanceY, float zoomStep, boolean hasSnapped) {
            if (mPrimaryControl != null) {
                mPrimaryControl.setScrollDistance(distanceY);
            }
            if (hasSnapped) {
                zoom(zoomStep);
            }
        }

        private void zoom(float zoomStep) {
            mZoomManager.startZoom();
            mZoomManager.setZoom(zoomStep);
            showZoomWheelView(ZoomWheel.EventType.DISPLAY);
            mZoomManager.performZoom(mZoomWheel);
        }
    }
}
