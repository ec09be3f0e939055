package openlight.co.lib.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import openlight.co.lib.R;

/**
 * Pages through a tutorial laid over a container. The tutorial's layout holds its pages (each an
 * FtuScreen) in screensContainer; a page's first button goes back, its second goes on, and the
 * last page's second button or Skip ends the tutorial.
 */
public class FtuController {

    /**
     * Told before each page change, and when the tutorial ends.
     */
    public interface OnScreenChangedListener {
        void done();

        /**
         * Returns false to keep the current page.
         */
        boolean aboutToShowScreen(int from, int to);
    }

    private final ViewGroup mContainer;
    private final View mDimmer;
    private final View mRoot;
    private final ViewGroup mScreens;
    private int mIndex;
    private OnScreenChangedListener mListener;

    public FtuController(ViewGroup container, View dimmer, int layoutResId, int startIndex) {
        mContainer = container;
        mDimmer = dimmer;
        mRoot = LayoutInflater.from(container.getContext()).inflate(layoutResId, container, false);
        mScreens = mRoot.findViewById(R.id.screensContainer);
        mIndex = startIndex;
        for (int i = 0; i < mScreens.getChildCount(); i++) {
            View screen = mScreens.getChildAt(i);
            final int index = i;
            screen.findViewById(R.id.button1).setOnClickListener(v -> showScreen(index - 1));
            screen.findViewById(R.id.button2).setOnClickListener(v -> showScreen(index + 1));
        }
        View skip = mRoot.findViewById(R.id.button_skip);
        if (skip != null) {
            skip.setOnClickListener(v -> done());
        }
    }

    public void setOnScreenChangedListener(OnScreenChangedListener listener) {
        mListener = listener;
    }

    /**
     * Lays the tutorial over the container at its current page, or takes it away.
     */
    public void show(boolean show) {
        mContainer.removeView(mRoot);
        if (show) {
            mContainer.addView(mRoot);
            mContainer.setVisibility(View.VISIBLE);
            showPage(mIndex);
        }
        if (mDimmer != null) {
            mDimmer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void showScreen(int index) {
        if (index >= mScreens.getChildCount()) {
            done();
        } else if (index >= 0 && (mListener == null || mListener.aboutToShowScreen(mIndex, index))) {
            showPage(index);
        }
    }

    private void showPage(int index) {
        mIndex = index;
        for (int i = 0; i < mScreens.getChildCount(); i++) {
            mScreens.getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    private void done() {
        if (mListener != null) {
            mListener.done();
        } else {
            show(false);
        }
    }
}
