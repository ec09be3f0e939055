/*
 * Shows and hides a focus-failure alert overlay inside a supplied container. Each time show(true)
 * changes the state, a fresh root is inflated from the layout resource. init then binds the
 * focus-fail layout and registers this controller as its action listener, displayFtuScreen fades
 * in the layout chosen for the current view, and the root is added to the container. Showing also
 * restarts the base class's no-response timer, and show(false) clears the container. Repeated
 * calls with the same flag do nothing.
 */
package openlight.co.camera.view.ftu.ftuAlert;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import openlight.co.camera.R;
import openlight.co.camera.enums.FtuView;
import openlight.co.camera.view.ftu.BaseFtuLayout;
import openlight.co.camera.view.ftu.FtuAnimationUtils;
import openlight.co.camera.view.ftu.ImageFtuBaseController;
import openlight.co.lib.utils.Utils;

public class ImageFtuAlertController extends ImageFtuBaseController {
    private static final String TAG = Utils.safeTag(ImageFtuBaseController.class);

    private final ViewGroup mContainer;
    private final LayoutInflater mLayoutInflater;

    private final int mResId;

    private ImageFtuFocusFail mFocusFailed;

    /**
     * The default view fixes which layout displayFtuScreen fades in; the inflater is taken from
     * the container's context.
     */
    public ImageFtuAlertController(ViewGroup container, int resId,
                                   FtuView defaultView) {
        mContainer = container;
        mResId = resId;
        mCurrentView = defaultView;
        mLayoutInflater = LayoutInflater.from(mContainer.getContext());
    }

    @Override
    public void setFtuActionListener(final FtuActionListener listener) {
        super.setFtuActionListener(listener);
    }

    @Override
    protected void onIncorrectResponseInPrime() {
    }

    @Override
    public void show(final boolean shouldShow) {
        if (shouldShow != mIsShown) {
            mIsShown = shouldShow;
            if (mIsShown) {
                mRootContainer = (ViewGroup)
                        mLayoutInflater.inflate(mResId, mContainer, false);
                // init must run before displayFtuScreen, because getViewForFtu returns
                // mFocusFailed, which init assigns from the newly inflated root.
                init();
                displayFtuScreen();
                mContainer.addView(mRootContainer);

                // Re-schedule the delayed MSG_NO_RESPONSE_ON_IMAGE_FTU for 5 seconds from now
                mMainLooperHandler.removeMessages(MSG_NO_RESPONSE_ON_IMAGE_FTU);
                mMainLooperHandler.sendEmptyMessageDelayed(MSG_NO_RESPONSE_ON_IMAGE_FTU,
                        NO_RESPONSE_DURATION);

            } else {
                // Removes every child of the container, not just the root that was added on show.
                mContainer.removeAllViews();
            }
        }
    }

    @Override
    protected void displayFtuScreen() {
        final View viewToFadeIn = getViewForFtu(mCurrentView);
        FtuAnimationUtils.fadeIn(viewToFadeIn, () -> setViewVisibility(viewToFadeIn, true), 100L);
    }

    @Override
    protected BaseFtuLayout getViewForFtu(FtuView view) {
        // Only FOCUS_FAILED maps to a layout; every other value yields null.
        switch (view) {
            case FOCUS_FAILED:
                return mFocusFailed;
            default:
                break;
        }
        return null;
    }

    private void init() {
        // Init BaseFtuLayouts
        mFocusFailed = (ImageFtuFocusFail) mRootContainer
                .findViewById(R.id.ftu_focus_failed);

        mFocusFailed.setOnFtuActionListener(this);
    }

    @Override
    protected void updateVisibilityOfView(boolean shouldShow) {
    }
}
