/*
 * Converts touch input into camera zoom steps: a two-finger pinch and a one-finger vertical drag
 * each yield a signed step that goes to abstract hooks, and a fast vertical fling is reported with
 * a reverse flag. onTouch resets state on press and release and computes pinch steps on move, then
 * passes the event to the subclass, and only if the subclass returns true does the GestureDetector
 * see it. The inner listener handles drags, flings, taps and long presses, sharing the velocity
 * tracker, the last zoom baseline and the lowest and highest Y of the gesture. For a drag, the
 * pixels per step shrink as the drag speeds up and depend on the current zoom level.
 */
package openlight.co.camera.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import openlight.co.camera.CameraApp;
import openlight.co.camera.CameraInfo;
import openlight.co.camera.R;
import openlight.co.camera.managers.zoom.ZoomManager;
import openlight.co.lib.utils.LogUtil;

/**
 * Define Android Gestures such as scrolling, pinching
 */
public abstract class ScreenGestureListener implements View.OnTouchListener {

    private static final String TAG = "ScreenGestureListener";

    /**
     * Multiplies zoom level times minimum lens focal length into the integer checked by
     * enumContains.
     */
    private final static int LENS_TO_FOCAL_LENGTH_FACTOR = 10;
    // in which unit velocity should be compute;
    private static final int GESTURE_VELOCITY_UNIT = 1000;
    // determine how velocity should be calculate
    private static final float VELOCITY_FACTOR = 100.0f;
    /**
     * Pixels a drag must travel from the last baseline before a step is emitted at normal speed.
     */
    private static final float CAMERA_DIFF_SCROLL = 10.0f;
    /**
     * Above this speed in pixels per second, the scroll threshold drops to 5 pixels.
     */
    private static final float FAST_SCROLL_THRESHOLD_VELOCITY = 2000.0f;

    private final CameraInfo mCameraInfo;
    private final ZoomManager mZoomManager;
    private final GestureDetector mGestureDetector;

    /**
     * Obtained on the first press and cleared, not released, on later presses and releases.
     */
    private VelocityTracker mVelTracker;
    // keep track of user previous scroll store to compare later
    private float mLastDistanceBetweenFingers;
    /**
     * Highest and lowest Y seen since the press, seeded from the press Y and read by onFling.
     */
    private float mHighestScrollValue;
    private float mLowestScrollValue;
    /**
     * Pointer count at the initial press; later pointers arrive as other actions and do not update
     * it.
     */
    private int mPinchZoomPointerCount = 0;


    protected ScreenGestureListener(final Context ctx) {
        mCameraInfo = CameraInfo.get();
        mZoomManager = ZoomManager.get();
        mGestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    public int getZoomPointerCount() {
        return mPinchZoomPointerCount;
    }

    @Override
    public boolean onTouch (View v, MotionEvent event) {
        // Placeholder passed with isZoomMove false when no pinch step was produced.
        float zoomStep = -1.0f;
        boolean isZoomMove = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mHighestScrollValue = mLowestScrollValue = event.getY();
                if (mVelTracker == null) {
                    mVelTracker = VelocityTracker.obtain();
                } else {
                    mVelTracker.clear();
                }
                mVelTracker.addMovement(event);
                mPinchZoomPointerCount = event.getPointerCount();
                break;
            case MotionEvent.ACTION_UP:
                // Clearing the baseline makes the next pinch or drag seed from its own first
                // position instead of jumping from the old one.
                mLastDistanceBetweenFingers = 0;
                mPinchZoomPointerCount = 0;
                if (mVelTracker != null) {
                    mVelTracker.clear();
                }
                break;
            case MotionEvent.ACTION_MOVE:

                // handle pinch zoom
                if (event.getPointerCount()  == 2) {

                    final float currDistanceBetweenFingers = getFingerSpacing(event);
                    // if we start scrolling zoom for the first time, make sure last distance between fingers is updated
                    if (mLastDistanceBetweenFingers == 0) {
                        mLastDistanceBetweenFingers = currDistanceBetweenFingers;
                    }

                    final float diffFingersSpacing = Math.abs(currDistanceBetweenFingers -
                            mLastDistanceBetweenFingers);
                    // Changes of 30 pixels or less leave the baseline in place, so slow pinches
                    // accumulate until they pass it. Example: spacing 400 to 460 gives 60/600 =
                    // 0.1, and 460 to 400 gives -0.1.
                    if (diffFingersSpacing > 30) {
                        float diffScroll = diffFingersSpacing/600.0f;
                        zoomStep = currDistanceBetweenFingers < mLastDistanceBetweenFingers ? diffScroll * -1.0f :
                                diffScroll;
                        mLastDistanceBetweenFingers = currDistanceBetweenFingers;
                        isZoomMove = true;
                    }
                }
                break;
            default:
                break;
        }
        // The detector sees the event only when the subclass accepts it, and the touch is consumed
        // either way.
        if (onTouch(event, zoomStep, isZoomMove)) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Determine the space between the first two fingers
     */
    private static float getFingerSpacing(final MotionEvent event) {
        // Reads pointer indices 0 and 1, so the event must hold at least two pointers, which the
        // count check in onTouch ensures.
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);

        return (float)Math.sqrt(x * x + y * y);
    }

    public float calculatePixelPerStepsFromVelocity(final float velocity) {
        // magic number
        final int velocityFactor =  Math.round(Math.abs(velocity)/VELOCITY_FACTOR);
        LogUtil.d(TAG, "Velocity Factor: " + velocityFactor);
        final CameraApp cameraApp = CameraApp.get();
        final int focalLength =
                (int)Math.floor(mZoomManager.getZoomLevel() * mCameraInfo.getMinFocalLengthLens() * LENS_TO_FOCAL_LENGTH_FACTOR);
        final float maxPixelPerSteps =
                cameraApp.getResources().getDimensionPixelOffset(R.dimen.zoom_max_pixel_per_steps);
        final float minPixelPerSteps =
                cameraApp.getResources().getDimensionPixelOffset(R.dimen.zoom_min_pixel_per_step);
        final float pixelDiff =
                cameraApp.getResources().getDimensionPixelOffset(R.dimen.zoom_pixel_difference);

        // Each factor step above 1 removes pixelDiff, and the result is clamped to the min and max
        // dimensions. The doubling below comes after the clamp, so the result can reach twice the
        // max.
        float pixelPerSteps = maxPixelPerSteps - (pixelDiff * (velocityFactor - 1));
        if (pixelPerSteps < minPixelPerSteps) {
            pixelPerSteps = minPixelPerSteps;
        } else if (pixelPerSteps > maxPixelPerSteps) {
            pixelPerSteps = maxPixelPerSteps;
        }
        if (mZoomManager.enumContains(focalLength)) {
            pixelPerSteps *= 2;
        }
        return pixelPerSteps;
    }

    public float calculateScrollThreshold(final float velocity) {
        float scrollThreshold = CAMERA_DIFF_SCROLL;
        // The velocity is in pixels per second because scroll computes it with a unit of 1000.
        if (Math.abs(velocity) > FAST_SCROLL_THRESHOLD_VELOCITY) {
            scrollThreshold = 5;
        }
        return scrollThreshold;
    }

    public abstract boolean areValidEvents(final MotionEvent e1, final MotionEvent e2);

    public abstract boolean onSingleTapUp(final MotionEvent e);

    public abstract void onLongPress(final MotionEvent e);

    /**
     * Callback for every touch event on the screen
     * @param isZoomGesture : did user trigger a zoom (pinching) gesture
     * @return whether the gesture detector should process the event
     */
    public abstract boolean onTouch(final MotionEvent event,final float zoomStep,
                                                final boolean isZoomGesture);
    public abstract void onFling(final boolean isReverse);

    public abstract void onScroll(final float distanceY,final float zoomStep,final boolean hasSnapped);

    /**
     * Forwards detector callbacks to the abstract hooks after filtering by pointer count, axis and
     * speed.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            return ScreenGestureListener.this.onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(final MotionEvent e1,final MotionEvent e2, final float distanceX, final
            float distanceY) {
            // track the lowest and highest Y positions of the current scroll
            if (e2.getY() < mLowestScrollValue) {
                // The range is updated before the validity checks, so it includes moves that are
                // rejected later; with the else-if, one event moves at most one bound.
                mLowestScrollValue = e2.getY();
            } else if (e2.getY() > mHighestScrollValue) {
                mHighestScrollValue = e2.getY();
            }
            if (e1 != null && e2 != null && areValidEvents(e1, e2)) {
                if (e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1) {
                    // A horizontal-dominant move returns false without emitting a step.
                    if (Math.abs(distanceX) > Math.abs(distanceY)) {
                        // do nothing when user do horizontal scroll
                    } else {
                        mVelTracker.addMovement(e2);
                        mVelTracker.computeCurrentVelocity(GESTURE_VELOCITY_UNIT);
                        final float velocity = mVelTracker.getYVelocity();
                        // initialize last distance between fingers
                        if (mLastDistanceBetweenFingers == 0) {
                            // The first accepted drag after a reset takes its own Y as the
                            // baseline, so its first step is zero.
                            mLastDistanceBetweenFingers = e2.getY();
                        }
                        final float pixelPerSteps = calculatePixelPerStepsFromVelocity(velocity);
                        final float diffScroll = Math.abs(e2.getY() - mLastDistanceBetweenFingers);
                        final float scrollThreshold = calculateScrollThreshold(velocity);
                        LogUtil.d(TAG, "scrollThreshold: " + scrollThreshold);
                        if (Math.abs(diffScroll) > scrollThreshold) {
                            // Example: baseline 800, Y 760, 40 pixels per step and threshold 10
                            // give 40/40 = 1.0, positive because the finger moved up; moving down
                            // gives a negative step, and the baseline moves to the current Y.
                            float zoomStep = (diffScroll) / pixelPerSteps;
                            zoomStep = e2.getY() > mLastDistanceBetweenFingers ? zoomStep * -1.0f : zoomStep;
                            ScreenGestureListener.this.onScroll(distanceY, zoomStep, true);
                            mLastDistanceBetweenFingers = e2.getY();
                        } else {
                            // Below the threshold the baseline stays, so small moves add up until
                            // they cross it.
                            ScreenGestureListener.this.onScroll(distanceY, 0.0f, false);
                        }
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onFling(final MotionEvent e1,final MotionEvent e2,final float velocityX, final float velocityY) {

            if (e1 != null && e2 != null && areValidEvents(e1, e2)) {
                if (e1.getPointerCount() <= 1
                        && e2.getPointerCount() <= 1) {
                    try {
                        // Flings at or below 1500 pixels per second return false without calling
                        // the hook.
                        if (Math.abs(velocityY) > 1500.0f) {
                            final float distance = e2.getY() - e1.getY();
                            // if user scroll upward
                            if (distance <= 0) {
                                // Upward fling: reverse is reported when the lowest Y exceeds the
                                // start Y or equals the end Y.
                                if (mLowestScrollValue > e1.getY() || mLowestScrollValue == e2.getY()) {
                                    ScreenGestureListener.this.onFling(true);
                                } else {
                                    ScreenGestureListener.this.onFling(false);
                                }
                            } else if (distance > 0) {
                                // if user scroll downward
                                if (mHighestScrollValue > e2.getY() && mLowestScrollValue == e1.getY()) {
                                    ScreenGestureListener.this.onFling(true);
                                } else {
                                    ScreenGestureListener.this.onFling(false);
                                }
                            } else {
                                ScreenGestureListener.this.onFling(false);
                            }
                            // Returns the base class result, so the fling is reported even though
                            // the detector gets false by default.
                            return super.onFling(e1, e2, velocityX, velocityY);
                        }
                    } catch (final Exception error) {
                        // Any exception is logged, and the method returns false.
                        LogUtil.e(TAG, "Error on fling", error);
                    }
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            ScreenGestureListener.this.onLongPress(e);
        }
    }

}
