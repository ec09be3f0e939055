/*
 * Turns raw touches into overridable callbacks for a tap, a long press, its release, a long press
 * followed by a downward slide, vertical scroll direction, and a fling in one of four directions;
 * every hook is empty by default. onTouch keeps its own press, release and slide state from the
 * masked action and then hands every event to a GestureDetector, whose inner listener calls the
 * hooks. isLongPress is the state shared between them: the detector's long-press callback sets it,
 * and onTouch reads it on later moves and clears it on release.
 */
package openlight.co.camera.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import openlight.co.camera.view.customviews.TouchImageView;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

public class OnSwipeTouchListener implements View.OnTouchListener {

        private final static String TAG = Utils.safeTag(OnSwipeTouchListener.class);

        private final GestureDetector gestureDetector;
        /**
         * Set on every press and cleared by a long-press slide; while it is set, the next release
         * fires onLongPressRelease.
         */
        private boolean isCallBackOnRelease = false;
        /**
         * Set only by the detector's long-press callback and cleared on release, so a slide counts
         * only after a long press in the same gesture.
         */
        private boolean isLongPress = false;
        /**
         * Downward travel in pixels from the press point that a slide must exceed.
         */
        private static final int MIN_SLIDE_DISTANCE = 200;
        /**
         * Y of the press, used as the baseline for slide distance.
         */
        private float yPoint;

        public OnSwipeTouchListener(Context ctx){
            gestureDetector = new GestureDetector(ctx, new GestureListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {

                switch(event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        isCallBackOnRelease = true;
                        yPoint = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Fires on every release that no slide cancelled, whether or not a long
                        // press came first.
                        if(isCallBackOnRelease) {
                            onLongPressRelease();
                            isCallBackOnRelease = false;
                        }
                        isLongPress = false;
                        yPoint = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Positive when the finger is below the press point. Example: a press at
                        // y=300 and a move to y=520 give 220, which exceeds 200; after a long
                        // press this fires onLongPressAndSlide on this move and on each later move
                        // past the line, and the release callback is suppressed.
                        long slideDistance = (long) (event.getY()-yPoint);
                        if (slideDistance > MIN_SLIDE_DISTANCE && isLongPress) {
                            isCallBackOnRelease = false;
                            onLongPressAndSlide();
                        }
                        break;
                }
            } catch(IllegalArgumentException iae) {
                iae.printStackTrace();
            }
            // Every event, including those handled above, still reaches the detector, which drives
            // the inner callbacks.
            return gestureDetector.onTouchEvent(event);
        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

            private static final int SWIPE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                OnSwipeTouchListener.this.onSingleTap();
                return super.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                onLongPressing();
                isLongPress = true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                super.onScroll(e1, e2, distanceX, distanceY);
                LogUtil.d(TAG, "[SWIPE] Swipe diff: " + distanceY);
                // distanceY is the previous Y minus the current Y, so a negative value means the
                // finger moved down; this fires on every scroll event, and zero counts as top.
                if (distanceY < 0) {
                    onScrollBottom();
                } else {
                    onScrollTop();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // We only care about the swipe events if the image isn't zoomed
                if (TouchImageView.normalizedScale != 1.0f) {
                    return false;
                }
                boolean result = false;
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    // Check if we are swiping more up/down or left/right
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                onSwipeRight();
                            } else {
                                onSwipeLeft();
                            }
                        }
                    } else {
                        if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffY > 0) {
                                onSwipeBottom();
                            } else {
                                onSwipeTop();
                            }
                        }
                    }
                    // True once the fling has been classified, even if neither threshold was
                    // passed; any exception while reading the events leaves it false.
                    result = true;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return result;
            }

        }

        public void onSingleTap(){}

        public void onLongPressing(){}

        public void onScrollTop() {}

        public void onScrollBottom() {}

        public void onLongPressRelease() {}

        public void onLongPressAndSlide() {}

        public void onZoomEnd(){}

        public void onSwipeLeft(){}

        public void onSwipeRight(){}

        public void onSwipeTop(){}

        public void onSwipeBottom(){}

    }
