/*
 * Abstract base for controllers that step through first-time-use screens, tracking the current
 * view, a run state and whether one screen or the whole sequence plays. Button presses and scrolls
 * arrive from layouts through OnFtuActionListener. onButtonClicked either advances with
 * displayFtuScreen or reports completion to the FtuActionListener. A main-looper Handler reacts to
 * posted messages about wrong input, finished input and no response. Subclasses provide showing,
 * hiding and screen advancing.
 */
package openlight.co.camera.view.ftu;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import openlight.co.camera.enums.FtuView;

public abstract class ImageFtuBaseController implements View.OnClickListener, OnFtuActionListener,
        View.OnTouchListener {

    public enum FtuType {
        SINGLE_RUN,
        PLAY_ALL
    }

    /**
     * Implemented by the coordinator that owns the controller, which closes it and updates
     * preferences on the completion callbacks.
     */
    public interface FtuActionListener {
        /**
         * Invoked after user action is required to proceed further.
         */
        void onUserActionRequired(FtuView view);

        /**
         * Invoked in case user performed incorrect input.
         */
        void onIncorrectUserResponse(FtuView view);

        /**
         * Invoked after all screens have been played.
         */
        void onPlayAllComplete();

        void onSingleRunComplete(FtuView view);

        void onCurrentViewChanged(FtuView view);
    }

    enum FtuState {
        IDLE,
        PAUSED,
        RUNNING
    }

    protected static final int DISPLAY_POST_USER_INTERACTION_DELAY = 2000;
    /**
     * Message codes handled by mMainLooperHandler; they must stay distinct.
     */
    protected static final int MSG_INCORRECT_USER_RESPONSE = 201;
    protected static final int MSG_USER_INPUT_COMPLETE = 202;
    protected static final int MSG_NO_RESPONSE_ON_IMAGE_FTU = 203;
    protected static final int NO_RESPONSE_DURATION = 5000;
    protected FtuState mCurrentState;
    protected FtuView mCurrentView;
    protected FtuView mPreviousView;
    protected ViewGroup mRootContainer;
    protected boolean mIsShown;
    protected FtuType mCurrentType;
    private FtuActionListener mListener;

    /**
     * Bound to the main looper, so messages are handled on the UI thread whichever thread posts
     * them.
     */
    protected final Handler mMainLooperHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_INCORRECT_USER_RESPONSE:
                    if (mListener != null) {
                        // Nothing happens without a listener, including the prime-specific hook
                        // below.
                        mListener.onIncorrectUserResponse(mCurrentView);
                        if (mCurrentView == FtuView.PRIME_SCREEN) {
                            onIncorrectResponseInPrime();
                        }
                    }
                    break;

                case MSG_USER_INPUT_COMPLETE:
                    // Input is done, so the overlay is shown again and visibility is updated with
                    // skipCurrentView false.
                    show(true);
                    updateVisibilityOfView(false);
                    break;

                case MSG_NO_RESPONSE_ON_IMAGE_FTU:
                    if (mListener != null) {
                        // Always reported as FOCUS_FAILED whatever mCurrentView is, which makes
                        // the coordinator close the alert and store its flag.
                        mListener.onSingleRunComplete(FtuView.FOCUS_FAILED);
                    }
                    break;
            }
        }
    };

    public ImageFtuBaseController() {
        // A new controller starts idle and hidden until a subclass shows it.
        mCurrentState = FtuState.IDLE;
        mIsShown = false;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Invoked once user clicks the button on the current FTU screen.
     */
    @Override
    public void onButtonClicked() {
        // mCurrentView must be set before a click arrives, because switching on a null enum throws
        // NullPointerException.
        switch (mCurrentView) {
            case WELCOME_SCREEN:
                // fall through
            case FOCUS_SCREEN:
                // In play-all mode the next screen is shown; in single-run mode, for example on
                // FOCUS_SCREEN, the run ends and the coordinator closes the controller.
                if (isPlayAll()) {
                    displayFtuScreen();
                }
                if (isSingleRun() && mListener != null) {
                    mCurrentState = FtuState.IDLE;
                    mListener.onSingleRunComplete(mCurrentView);
                }
                break;

            case ZOOM_SCREEN:
                // fall through
            case VIDEO_SCREEN:
                // fall through
            case VIDEO_SCREEN_SPECS:
                // fall through
            case VIDEO_SCREEN_LIMITATION:
                // These screens advance only in single-run mode; in play-all mode the button does
                // nothing here.
                if (isSingleRun()) {
                    mCurrentState = FtuState.PAUSED;
                    displayFtuScreen();
                }
                break;

            case PRIME_SCREEN:
                // fall through
            case VIDEO_SCREEN_FINISH:
                // fall through
            case WHEEL_SCREEN:
                if (isSingleRun() && mListener != null) {
                    mCurrentState = FtuState.IDLE;
                    mListener.onSingleRunComplete(mCurrentView);
                }
                break;

            case FINISH_SCREEN:
                // The finish screen ends the sequence whatever the type, provided a listener
                // exists.
                if (mListener != null) {
                    mCurrentState = FtuState.IDLE;
                    mListener.onPlayAllComplete();
                }
                break;

            case FOCUS_FAILED:
                if (mListener != null)
                    mListener.onSingleRunComplete(FtuView.FOCUS_FAILED);
                break;

            default:
                break;
        }
    }

    /**
     * User scrolled the screen, pause the FTU.
     */
    @Override
    public void onScreenScrolled() {
        FtuAnimationUtils.setOnAnimationPlaying(false);
        if (mListener != null) {
            // The listener is told which view needs action before the overlay hides and pauses.
            mListener.onUserActionRequired(mCurrentView);
        }
        show(false);
        mCurrentState = FtuState.PAUSED;
    }

    protected void setViewVisibility(View view, boolean show) {
        // Unlike the layout's version, a null view is ignored instead of throwing.
        if (view == null) {
            return;
        }
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so touches pass through to other handlers.
        return false;
    }

    protected abstract BaseFtuLayout getViewForFtu(FtuView view);

    protected abstract void displayFtuScreen();

    protected abstract void onIncorrectResponseInPrime();

    protected void setFtuActionListener(FtuActionListener listener) {
        mListener = listener;
    }

    protected abstract void show(boolean showView);

    protected abstract void updateVisibilityOfView(boolean skipCurrentView);

    protected void updateCurrentView() {
        if (mListener != null) {
            mListener.onCurrentViewChanged(mCurrentView);
        }
    }

    protected boolean isPlayAll() {
        return mCurrentType == FtuType.PLAY_ALL;
    }

    private boolean isSingleRun() {
        return mCurrentType == FtuType.SINGLE_RUN;
    }

}
