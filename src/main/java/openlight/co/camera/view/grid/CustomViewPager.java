/*
 * ViewPager that jumps between pages without animation and stops intercepting touches in two
 * cases: while the mini EXIF view is flagged as shown, and for gestures with more than one
 * pointer. In those cases child views handle the touches instead of the pager.
 */
package openlight.co.camera.view.grid;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private long mStartPinchTime = 0;

    public interface OnSwipeOutListener {
        void onSwipeOutAtStart();

        void onSwipeOutAtEnd();

        void zoomIn();
    }

    private boolean isExifMiniShow = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While true, onInterceptTouchEvent returns false for every event.
     */
    public void setExifMiniShow(boolean isExifMiniShow) {
        this.isExifMiniShow = isExifMiniShow;
    }

    public long getStartPinchTime() {
        return mStartPinchTime;
    }

    @Override
    public void setCurrentItem(final int item) {
        // Forces smoothScroll to false, so each programmatic page change is instant.
        super.setCurrentItem(item, false);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // Intercept only single-pointer touches while the mini EXIF view is hidden;
        // any exception from the pager is swallowed and treated as "not intercepted".
        try {
            return !isExifMiniShow && event.getPointerCount() <= 1 && super.onInterceptTouchEvent(event);
        } catch (final Exception e) {
            return false;
        }
    }


}
