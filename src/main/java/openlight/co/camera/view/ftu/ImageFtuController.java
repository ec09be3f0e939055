/*
 * Runs a sequence of first-use tutorial screens inside one inflated layout. On construction it
 * finds each screen view, registers itself as their listener, and maps each FtuView value to its
 * screen through getViewForFtu. show attaches or detaches that layout along with the backdrop and
 * dimmer. On first display or on resume, show calls displayFtuScreen, which advances mCurrentView
 * and cross-fades from mPreviousView to it. Gesture callbacks from the zoom, prime and wheel
 * screens post MSG_USER_INPUT_COMPLETE or MSG_INCORRECT_USER_RESPONSE to mMainLooperHandler. The
 * skip button jumps to the next screen.
 */
package openlight.co.camera.view.ftu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import openlight.co.camera.R;
import openlight.co.camera.enums.FtuView;
import openlight.co.camera.view.ftu.ftuVideo.VideoFtuScreen;
import openlight.co.lib.utils.LogUtil;

public class ImageFtuController extends ImageFtuBaseController {
    private static final String TAG = ImageFtuController.class.getSimpleName();

    /**
     * One field per screen, each looked up in init from mRootContainer and returned by
     * getViewForFtu for its FtuView; mPrime is a second ImageFtuZoom instance found under its own
     * id.
     */
    private ImageFtuCoverScreen mWelcome;
    private ImageFtuZoom        mZoom;
    private ImageFtuZoom        mPrime;
    private ImageFtuWheel       mWheel;
    private ImageFtuFocus       mFocus;
    private ImageFtuCoverScreen mEnd;
    private VideoFtuScreen      mVideoStart;
    private VideoFtuScreen      mVideoSpec;
    private VideoFtuScreen      mVideoLimitation;
    private VideoFtuScreen      mVideoEnd;
    /**
     * Shown only in PLAY_ALL while zoom, prime or wheel is on screen, and hidden again after each
     * click.
     */
    private TextView            mSkip;

    private final int mResId;
    /**
     * Host that mRootContainer is added to by show(true); hiding removes every child of this
     * container, not only mRootContainer.
     */
    private final ViewGroup mContainer;
    private final LayoutInflater mLayoutInflater;
    /**
     * On show, the backdrop is turned on only for SINGLE_RUN, while the dimmer is turned on for
     * every show; hiding turns both off.
     */
    private final View mBackDrop;
    private final View mDimmer;

    public ImageFtuController(ViewGroup container, View backdrop, View dimmer, int resId,
                                                  FtuView currentView,
                                                  FtuType currentType) {
        mContainer = container;
        mBackDrop = backdrop;
        mDimmer = dimmer;
        mResId = resId;
        mCurrentView = currentView;
        // Previous equals current at the start, so the first displayFtuScreen in IDLE fades the
        // starting screen out and back in rather than from another screen.
        mPreviousView = mCurrentView;
        mCurrentType = currentType;
        mLayoutInflater = LayoutInflater.from(mContainer.getContext());
        // attachToRoot is false, so the layout gets the container's layout params but is not
        // attached; show(true) adds it later.
        mRootContainer = (ViewGroup) mLayoutInflater.inflate(mResId, mContainer, false);
        // init must run after inflation because it looks up children of mRootContainer.
        init();
    }

    // ------ Event Listeners methods
    public void onScrollToZoomComplete() {
        // The guard drops late zoom callbacks once the tutorial has moved to another screen.
        if (mCurrentView == FtuView.ZOOM_SCREEN) {
            // Removing before re-sending keeps one pending MSG_USER_INPUT_COMPLETE, so a repeated
            // completion restarts the 2000 ms wait instead of queueing another.
            mMainLooperHandler.removeMessages(MSG_USER_INPUT_COMPLETE);
            mMainLooperHandler.sendEmptyMessageDelayed(MSG_USER_INPUT_COMPLETE,
                    DISPLAY_POST_USER_INTERACTION_DELAY);
        }
    }

    /**
     * Same debounce as onScrollToZoomComplete, but only while the prime screen is current;
     * onIncorrectResponseInPrime also lands here.
     */
    public void onFlickToPrimeComplete() {
        if (mCurrentView == FtuView.PRIME_SCREEN) {
            mMainLooperHandler.removeMessages(MSG_USER_INPUT_COMPLETE);
            mMainLooperHandler.sendEmptyMessageDelayed(MSG_USER_INPUT_COMPLETE,
                    DISPLAY_POST_USER_INTERACTION_DELAY);
        }
    }

    /**
     * Unlike zoom and prime, the wheel posts MSG_USER_INPUT_COMPLETE at once with no delay.
     */
    public void onWheelScrollComplete() {
        if (mCurrentView == FtuView.WHEEL_SCREEN) {
            mMainLooperHandler.removeMessages(MSG_USER_INPUT_COMPLETE);
            mMainLooperHandler.sendEmptyMessage(MSG_USER_INPUT_COMPLETE);
        }
    }

    /**
     * Only prime and wheel arm the 5000 ms MSG_INCORRECT_USER_RESPONSE, and each call restarts
     * that countdown.
     */
    public void setDelayIncorrectUserResponse() {
        if (mCurrentView == FtuView.PRIME_SCREEN || mCurrentView == FtuView.WHEEL_SCREEN) {
            mMainLooperHandler.removeMessages(MSG_INCORRECT_USER_RESPONSE);
            mMainLooperHandler.sendEmptyMessageDelayed(MSG_INCORRECT_USER_RESPONSE,
                    NO_RESPONSE_DURATION);
        }
    }

    @Override
    public void setFtuActionListener(FtuActionListener listener) {
        super.setFtuActionListener(listener);
    }

    @Override
    protected void updateVisibilityOfView(boolean show) {
        // Only the skip button follows this flag; animateOnDisplay passes true in PLAY_ALL.
        setViewVisibility(mSkip, show);
    }

    @Override
    public void onClick(View v) {
        // Skip clears the animation-playing flag before advancing, then hides itself;
        // animateOnDisplay shows it again if the next screen is zoom, prime or wheel in PLAY_ALL.
        if (v == mSkip) {
            FtuAnimationUtils.setOnAnimationPlaying(false);
            // To ensure no race condition because of the number of posted tasks, check for null
            if (mRootContainer != null) {
                displayFtuScreen();
                setViewVisibility(mSkip, false);
            }
        }
    }

    @Override
    protected void show(boolean show) {
        // Repeated calls with the same value return here, so mRootContainer is never added a
        // second time, which addView would reject because it already has a parent.
        if (show == mIsShown) {
            return;
        }

        mIsShown = show;

        // In PLAY_ALL, resuming onto an interactive screen shows skip at once, without waiting for
        // the fade-in.
        if (mIsShown) {
            if (mCurrentType == FtuType.PLAY_ALL &&
                   (mCurrentView == FtuView.ZOOM_SCREEN ||
                    mCurrentView == FtuView.PRIME_SCREEN ||
                    mCurrentView == FtuView.WHEEL_SCREEN)) {
                setViewVisibility(mSkip, true);

            }
            else if (mCurrentType == FtuType.SINGLE_RUN) {
                setViewVisibility(mBackDrop, true);
            }
            LogUtil.d(TAG, "FTU_ current state: " + mCurrentState);
            if (mCurrentState == FtuState.IDLE || mCurrentState == FtuState.PAUSED) {
                // This is the case for first display of the FTU the very first time ever or on a
                // reconfiguration of the ImageFtuController.
                // Paused state handles the case where the app gets resumed from sleep and the FTU
                // should continue from where it left.
                displayFtuScreen();
            }
            setViewVisibility(mDimmer, true);
            mContainer.addView(mRootContainer);
        } else {
            setViewVisibility(mBackDrop, false);
            setViewVisibility(mDimmer, false);
            mContainer.removeAllViews();
        }
    }

    @Override
    protected void displayFtuScreen() {
        // PAUSED and RUNNING move to mCurrentView.getNext(); any other state, such as IDLE, shows
        // the current view again without advancing.
        mCurrentView = mCurrentState == FtuState.PAUSED ||
                mCurrentState == FtuState.RUNNING ? mCurrentView.getNext() : mCurrentView;
        // showScreen looks up both screens before mPreviousView is overwritten on the next line,
        // so the later asynchronous fades still use the old screen as the source.
        showScreen();
        mPreviousView = mCurrentView;
        updateCurrentView();

        // Setting RUNNING here is what makes the next call, such as a skip click, advance instead
        // of repeating the same screen.
        if (isPlayAll()) {
            mCurrentState = FtuState.RUNNING;
        }
    }

    @Override
    protected BaseFtuLayout getViewForFtu(final FtuView ftuView) {
        switch (ftuView) {
            case WELCOME_SCREEN:
                return mWelcome;
            case ZOOM_SCREEN:
                return mZoom;
            case PRIME_SCREEN:
                return mPrime;
            case WHEEL_SCREEN:
                return mWheel;
            case FOCUS_SCREEN:
                return mFocus;
            case FINISH_SCREEN:
                return mEnd;
            case VIDEO_SCREEN:
                return mVideoStart;
            case VIDEO_SCREEN_SPECS:
                return mVideoSpec;
            case VIDEO_SCREEN_LIMITATION:
                return mVideoLimitation;
            case VIDEO_SCREEN_FINISH:
                return mVideoEnd;
        }
        // Any FtuView without a case yields null, which makes showScreen skip the transition.
        return null;
    }

    @Override
    protected void onIncorrectResponseInPrime() {
        // A wrong response on prime restarts the same 2000 ms MSG_USER_INPUT_COMPLETE timer as a
        // completed flick.
        onFlickToPrimeComplete();
    }

    private void init() {
        // The casts require the layout at mResId to declare these ids with these view classes; a
        // missing id gives null, and the listener calls below would then throw.
        mWelcome = (ImageFtuCoverScreen) mRootContainer.findViewById(R.id.ftu_welcome);
        mZoom = (ImageFtuZoom) mRootContainer.findViewById(R.id.ftu_zoom);
        mPrime = (ImageFtuZoom) mRootContainer.findViewById(R.id.ftu_prime);
        mWheel = (ImageFtuWheel) mRootContainer.findViewById(R.id.ftu_wheel);
        mFocus = (ImageFtuFocus) mRootContainer.findViewById(R.id.ftu_focus);
        mEnd = (ImageFtuCoverScreen) mRootContainer.findViewById(R.id.ftu_end);
        mVideoStart = (VideoFtuScreen) mRootContainer.findViewById(R.id.ftu_video);
        mVideoSpec= (VideoFtuScreen) mRootContainer.findViewById(R.id.ftu_video_specs);
        mVideoLimitation= (VideoFtuScreen) mRootContainer.findViewById(R.id.ftu_video_limitation);
        mVideoEnd= (VideoFtuScreen) mRootContainer.findViewById(R.id.ftu_video_finish);
        mSkip = (TextView) mRootContainer.findViewById(R.id.ftu_skip);

        // Every screen reports its button and gesture actions back to this controller.
        mWelcome.setOnFtuActionListener(this);
        mZoom.setOnFtuActionListener(this);
        mPrime.setOnFtuActionListener(this);
        mWheel.setOnFtuActionListener(this);
        mFocus.setOnFtuActionListener(this);
        mEnd.setOnFtuActionListener(this);
        mVideoStart.setOnFtuActionListener(this);
        mVideoSpec.setOnFtuActionListener(this);
        mVideoLimitation.setOnFtuActionListener(this);
        mVideoEnd.setOnFtuActionListener(this);
        mSkip.setOnClickListener(this);
    }

    private void showScreen() {
        final BaseFtuLayout fromView = getViewForFtu(mPreviousView);
        final BaseFtuLayout toView = getViewForFtu(mCurrentView);
        // Nothing animates unless both screens are mapped; the fade-in starts only from the
        // fade-out's callback, after the old screen has been hidden.
        if (fromView != null && toView != null) {
            FtuAnimationUtils.fadeOut(fromView, () -> {
                ImageFtuController.this.setViewVisibility(fromView, false);
                fadeInScreen(toView);
            }, 100L);
        }
    }

    /**
     * hideView runs once the screen is visible, so buttons and touch listeners match the current
     * type. animateOnDisplay reads mCurrentView when the fade ends.
     */
    private void fadeInScreen(final BaseFtuLayout toView) {
        FtuAnimationUtils.fadeIn(toView, () -> {
            ImageFtuController.this.setViewVisibility(toView, true);
            toView.hideView(ImageFtuController.this.mCurrentType);
            animateOnDisplay(mCurrentView);
        }, 100L);
    }

    private void animateOnDisplay(FtuView view) {
        // Cover and focus screens return null here, but only the zoom, prime and wheel cases below
        // touch the image.
        View image = getViewForFtu(view).getImageView();
        switch (view) {
            case ZOOM_SCREEN:
            case WHEEL_SCREEN:
                FtuAnimationUtils.translateUpAndDownAnimation(image, true);
                if (isPlayAll()) {
                    updateVisibilityOfView(true);
                }
                break;
            case PRIME_SCREEN:
                // The prime image is hidden before flickToPrimeAnimation runs on it.
                setViewVisibility(image, false);
                FtuAnimationUtils.flickToPrimeAnimation(image, true);
                if (isPlayAll()) {
                    updateVisibilityOfView(true);
                }
                break;
        }
    }
}
