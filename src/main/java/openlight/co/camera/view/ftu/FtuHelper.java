/*
 * Eagerly created singleton that coordinates first-time-use overlays: the image walkthrough
 * controller, a quality overlay, a focus-failed alert and the gallery editor overlay. It reads and
 * writes boolean flags in camera preferences to decide what to show. Both controllers report back
 * through mFtuActionListener, which translates their events into FtuHelperListener calls to the
 * host screen. It closes controllers and updates flags on completion. The host also reports
 * gesture progress through onWaitingUserAction and onUserActionComplete. A non-null image or
 * quality controller field means an FTU is playing, and closing one always clears its field.
 */
package openlight.co.camera.view.ftu;

import android.view.View;
import android.view.ViewGroup;

import openlight.co.camera.CameraApp;
import openlight.co.camera.R;
import openlight.co.camera.enums.FtuView;
import openlight.co.camera.models.DraggerModelHelper;
import openlight.co.camera.view.ftu.ftuAlert.ImageFtuAlertController;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.overlays.FtuController;
import openlight.co.lib.overlays.GalleryEditorFtuOverlay;

public class FtuHelper {
    private static final String TAG = FtuHelper.class.getSimpleName();
    /**
     * Obtained once at construction and shared by every flag read and write below.
     */
    protected final Prefs mCameraPref;

    /**
     * Built when the class loads, so preferences are fetched once for the whole process.
     */
    private final static FtuHelper sInstance = new FtuHelper();
    private ImageFtuController mImageFtuController;
    private ImageFtuAlertController mFtuAlertController;
    private FtuController mFtuController;
    private FtuHelperListener mListener;

    public static FtuHelper get() {
        return sInstance;
    }

    private FtuHelper() {
        mCameraPref = CamPrefsFactory.get();
    }

    /**
     * Stays true until onPlayAllComplete writes false.
     */
    public boolean isFirstTimeUser() {
        return mCameraPref.getBooleanValue("ftu_user_play_all");
    }

    public boolean isFirstTimeVideoUser() {
        return mCameraPref.getBooleanValue("ftu_video_user");
    }

    /**
     * The alert controller is not counted, so an open alert does not make this true.
     */
    public boolean isFtuPlaying() {
        return mImageFtuController != null || mFtuController != null;
    }

    public void showImageFtu(ViewGroup viewGroup, View shutterButton, View primeContainer,
            FtuView currentScreen, ImageFtuBaseController.FtuType ftuType) {

        // Initialize only in first invocation
        if (mImageFtuController == null) {
            // An existing controller is reused, so arguments passed on later calls are ignored
            // until closeFtuController clears it.
            mImageFtuController = new ImageFtuController(viewGroup, shutterButton, primeContainer,
                    R.layout.image_ftu_container, currentScreen, ftuType);
        }
        // Reattached on every call so the reused controller keeps reporting to this helper.
        mImageFtuController.setFtuActionListener(mFtuActionListener);
        mImageFtuController.show(true);
    }

    public void showEditFtu(ViewGroup viewGroup, int backgroundResId) {
        // Not stored, so isFtuPlaying and closeFtu neither see nor close this overlay.
        new GalleryEditorFtuOverlay(viewGroup.getContext(), viewGroup, backgroundResId).addView();
    }

    public void showQualityFtu(ViewGroup viewGroup, View view) {
        mFtuController = new FtuController(viewGroup, view, R.layout.quality_ftu, 0);
        // When the overlay reports done, it is hidden and its field is cleared; aboutToShowScreen
        // answers true for every from/to pair.
        mFtuController.setOnScreenChangedListener(new FtuController.OnScreenChangedListener() {
            @Override
            public void done() {
                closeQualityFtu();
            }

            @Override
            public boolean aboutToShowScreen(int from, int to) {
                return true;
            }
        });
        mFtuController.show(true);
    }

    public void showFtuAlert(ViewGroup viewGroup, FtuView currentScreen) {
        // Shown only if the alert has never completed and no image or quality FTU is open; once
        // onSingleRunComplete stores the flag, this never passes again.
        if (isFirstTimeFocusFailed() && !isFtuPlaying()) {
            mFtuAlertController = new ImageFtuAlertController(viewGroup,
                    R.layout.image_ftu_alert_container, currentScreen);
            mFtuAlertController.setFtuActionListener(mFtuActionListener);
            mFtuAlertController.show(true);
        }
    }

    public void closeFtu() {
        // Closes the image walkthrough and quality overlay only; the alert and the editor overlay
        // stay.
        closeFtuController();
        closeQualityFtu();
    }

    public void setFtuHelperListener(FtuHelperListener listener) {
        mListener = listener;
    }

    public void onWaitingUserAction(FtuView view) {
        // ZOOM_SCREEN falls into PRIME_SCREEN, so both hide the overlay while waiting for the
        // gesture and start the controller's delayed incorrect-response timer; values with no case
        // do nothing.
        switch (view) {
            case ZOOM_SCREEN:
                // no break here
            case PRIME_SCREEN:
                mImageFtuController.show(false);
                mImageFtuController.setDelayIncorrectUserResponse();
                break;

            case WHEEL_SCREEN:
                if (mImageFtuController != null) {
                    mImageFtuController.setDelayIncorrectUserResponse();
                }
                break;
        }
    }

    public void onUserActionComplete(FtuView view) {
        switch (view) {
            case ZOOM_SCREEN:
                if (mImageFtuController != null) {
                    // Zoom and prime steps both remove the host's zoom view before telling the
                    // controller the gesture is done.
                    mListener.ftuRemoveZoomView();
                    mImageFtuController.onScrollToZoomComplete();
                }
                break;

            case PRIME_SCREEN:
                if (mImageFtuController != null) {
                    mListener.ftuRemoveZoomView();
                    mImageFtuController.onFlickToPrimeComplete();
                }
                break;

            case WHEEL_SCREEN:
                if (mImageFtuController != null) {
                    mImageFtuController.onWheelScrollComplete();
                }
                break;

            default:
                break;
        }
    }

    // Listener object that will get all communication events on the actions performed by user.
    private ImageFtuBaseController.FtuActionListener mFtuActionListener
            = new ImageFtuBaseController.FtuActionListener() {

        @Override
        public void onUserActionRequired(FtuView view) {
            // Without a host nothing is shown or hidden, and onWaitingUserAction is skipped too.
            if (mListener == null) {
                return;
            }
            // The wheel step needs the primary control and the zoom and prime steps need the zoom
            // view, so these are prepared before the overlay hides; video screens need nothing.
            switch (view) {
                case WHEEL_SCREEN:
                    mListener.ftuUpdatePrimaryControl();
                    onWaitingUserAction(view);
                    break;
                case ZOOM_SCREEN:
                case PRIME_SCREEN:
                    mListener.ftuShowZoomView();
                    onWaitingUserAction(view);
                    break;

                case VIDEO_SCREEN:
                case VIDEO_SCREEN_FINISH:
                case VIDEO_SCREEN_LIMITATION:
                case VIDEO_SCREEN_SPECS:
                    break;
            }
        }

        @Override
        public void onIncorrectUserResponse(FtuView view) {
            if (mListener == null) {
                return;
            }
            switch (view) {
                // A missed wheel gesture removes the control and ends the wheel step as if it had
                // been completed; a missed prime gesture only removes the zoom view, since the
                // controller runs its own prime handling.
                case WHEEL_SCREEN:
                    mListener.ftuRemovePrimaryControl();
                    if (mImageFtuController != null) {
                        mImageFtuController.onWheelScrollComplete();
                    }
                    break;
                case PRIME_SCREEN:
                    mListener.ftuRemoveZoomView();
                    break;
            }

        }

        @Override
        public void onPlayAllComplete() {
            // All screens displayed, switch back to idle mode.
            closeFtuController();
            updateDraggerModel();
            mListener.ftuUpdatePrimaryControlOnComplete();
            updateFtuPlayAllPreference();
            mListener.ftuResetZoomOnComplete();
        }

        @Override
        public void onSingleRunComplete(FtuView currentScreen) {
            // The alert path stores its flag and closes only the alert, leaving any image
            // controller open.
            if (currentScreen == FtuView.FOCUS_FAILED) {
                updateFtuAlertPreference();
                closeFtuAlertController();
            } else {
                // Only the final video screen clears the video flag, and only with a host present;
                // other single runs just close the controller.
                if (mListener != null
                        && currentScreen == FtuView.VIDEO_SCREEN_FINISH) {
                    updateVideoFtuVideoPreference();
                    mListener.ftuUpdatePrimaryControl();
                }
                closeFtuController();

            }
        }

        @Override
        public void onCurrentViewChanged(FtuView newView) {
            if (mListener != null) {
                mListener.ftuUpdateCurrentView(newView);
            }
        }
    };

    private void updateFtuPlayAllPreference() {
        mCameraPref.putValue("ftu_user_play_all", false);
    }

    private void updateVideoFtuVideoPreference() {
        mCameraPref.putValue("ftu_video_user", false);
    }

    private void updateFtuAlertPreference() {
        // The sense is inverted compared with the other flags: true means the alert has already
        // been seen, and isFirstTimeFocusFailed negates it.
        mCameraPref.putValue("ftu_user_focus_failed", true);
    }

    private void updateDraggerModel() {
        // A fresh helper is built with the application object each time.
        new DraggerModelHelper(CameraApp.get())
                .resetValues();
    }

    private void closeQualityFtu() {
        // Hiding and then clearing the field lets the next show call create a fresh overlay.
        if (mFtuController != null) {
            mFtuController.show(false);
            mFtuController = null;
        }
    }

    private void closeFtuController() {
        if (mImageFtuController != null) {
            mImageFtuController.show(false);
            mImageFtuController = null;
        }
    }

    private void closeFtuAlertController() {
        if (mFtuAlertController != null) {
            mFtuAlertController.show(false);
            mFtuAlertController = null;
        }
    }

    private boolean isFirstTimeFocusFailed() {
        return !mCameraPref.getBooleanValue("ftu_user_focus_failed");
    }

    /**
     * Host-side callbacks that let the helper change camera controls around FTU steps.
     */
    public interface FtuHelperListener {
        void ftuUpdatePrimaryControl();

        void ftuUpdatePrimaryControlOnComplete();

        void ftuRemovePrimaryControl();

        void ftuResetZoomOnComplete();

        void ftuShowZoomView();

        void ftuRemoveZoomView();

        void ftuUpdateCurrentView(FtuView view);
    }
}
