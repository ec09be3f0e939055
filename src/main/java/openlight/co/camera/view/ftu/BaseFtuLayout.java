/*
 * Abstract base for full-screen first-time-use overlay layouts. It forwards the subclass's button
 * presses and qualifying screen scrolls to one OnFtuActionListener. Its inner gesture listener
 * consumes every touch and reports scrolls only when the gesture starts below a fixed 200 px
 * offset from the top. Subclasses supply the per-type hiding logic and the image view.
 */
package openlight.co.camera.view.ftu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import openlight.co.camera.listener.ScreenGestureListener;
import openlight.co.lib.utils.LogUtil;

public abstract class BaseFtuLayout extends FrameLayout {

    private static final String TAG = BaseFtuLayout.class.getSimpleName();
    // The y offset in px of status bar height shown by SystemUI
    private static final int SYS_UI_STATUS_BAR_HEIGHT_OFFSET_IN_PX = 200;

    /**
     * Receives button clicks and scrolls; while it is null, both are silently dropped.
     */
    private OnFtuActionListener mListener;
    /**
     * Never assigned here; subclasses create and attach it themselves.
     */
    protected ScreenGestureListener mScreenGestureListener;

    public BaseFtuLayout(Context context) {
        super(context);
    }

    public BaseFtuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseFtuLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void hideView(ImageFtuBaseController.FtuType type);

    public abstract View getImageView();

    public void setViewVisibility(View view, boolean show) {
        // GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
        view.setVisibility(show ? VISIBLE : GONE);
    }

    public void setFtuActionListener(OnFtuActionListener listener) {
        mListener = listener;
    }

    /**
     * Subclasses call this from their own button handlers, so all screens report clicks through
     * one listener.
     */
    protected void onButtonClick() {
        if (mListener != null) {
            mListener.onButtonClicked();
        }
    }

    protected class FtuScreenGestureListener extends ScreenGestureListener {

        protected FtuScreenGestureListener(Context context) {
            super(context);
        }

        @Override
        public boolean onTouch(MotionEvent motionEvent, float scrolledValue, boolean xAxis) {
            // Returns true for every event, so this listener claims all touches on the overlay.
            return true;
        }

        @Override
        public void onScroll(float scrollDistanceX, float scrollDistanceY, boolean eventComplete) {
            LogUtil.d(TAG, "Screen scrolled");
            // A scroll is how the user leaves the overlay to perform the demonstrated gesture; the
            // controller then pauses the FTU.
            if (mListener != null) {
                mListener.onScreenScrolled();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps are reported as unhandled, so a tap alone does not advance or dismiss the
            // overlay.
            return false;
        }

        @Override
        public boolean areValidEvents(MotionEvent e1, MotionEvent e2) {
            // Only the gesture's starting event is checked; for example, a drag starting at y=150
            // is rejected and one starting at y=250 is accepted, wherever it ends.
            return isEventWithinScreen(e1);
        }

        @Override
        public void onFling(boolean eventComplete) {
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        private boolean isEventWithinScreen(MotionEvent event) {
            // Strictly greater, so a touch exactly at y=200 counts as outside.
            return event.getY() > SYS_UI_STATUS_BAR_HEIGHT_OFFSET_IN_PX;
        }
    }
}
