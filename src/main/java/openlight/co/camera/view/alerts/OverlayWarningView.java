package openlight.co.camera.view.alerts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import openlight.co.camera.R;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.lib.utils.LogUtil;

/**
 * Overlay warning view used by the top level activities to show the
 * universal warnings such as thermal warning etc
 */

public class OverlayWarningView extends RelativeLayout {

    /**
     * Both durations are in milliseconds: a 10 s auto-dismiss and a 0.5 s fade-out.
     */
    private static final int WARNING_DISMISS_TIME = 10000;
    private static final int FADEOUT_TRANSITION_TIME = 500;

    private final int mTopMarginDimens;

    private final TextView mWarningMessage;
    private final ImageView mWarningIcon;

    /**
     * Runs when a shown warning is left untouched for WARNING_DISMISS_TIME. Finishing assumes the
     * view's context is an Activity.
     */
    private final Runnable mDismissWarningRunnable = new Runnable() {
        @Override
        public void run() {
            if (mFinishActivityOnIgnoredWarning) {
                ((Activity) getContext()).finish();
            } else {
                setVisibility(false);
            }
        }
    };

    /**
     * Read by the dismiss runnable on the UI thread; volatile makes a write from any thread
     * visible to it.
     */
    private volatile boolean mFinishActivityOnIgnoredWarning;

    public OverlayWarningView(Context context) {
        this(context, null);
    }

    public OverlayWarningView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayWarningView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View view = LayoutInflater.from(context).inflate(R.layout.overlay_warning_layout, this,
                                                         true);

        mWarningMessage = view.findViewById(R.id.warning_message);
        mWarningIcon = view.findViewById(R.id.warning_icon);
        mTopMarginDimens = Util.getDimen(context, R.dimen.video_warning_view_top_margin);

        // Has no effect while the view is not visible; setVisibility(true) applies the orientation
        // again once shown.
        onOrientationChange(OrientationsController.get()
                                                  .getConfig());
        // A tap hides the warning through setVisibility(false) and cancels the pending timeout, so
        // the host activity is not finished.
        setOnClickListener(v -> {
            removeCallbacks(mDismissWarningRunnable);
            setVisibility(false);
        });
    }

    /**
     * Portrait pins the view to parent start, top and bottom with no top margin; landscape pins
     * start, top and end with the configured top margin. 0 is ConstraintLayout's parent id. Hidden
     * views keep their old layout. Any exception, such as a parent that is not a ConstraintLayout,
     * is logged and the layout stays as it was.
     */
    public void onOrientationChange(OrientationConfig orientationConfig) {
        if (getVisibility() != VISIBLE) {
            // No need to update the view rotation as it is not visible
            return;
        }
        try {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) getLayoutParams();
            if (orientationConfig == OrientationConfig.PORTRAIT || orientationConfig == OrientationConfig.PORTRAIT_REVERSE) {
                layoutParams.topMargin = 0;
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.bottomToBottom = 0;
            } else {
                layoutParams.topMargin = mTopMarginDimens;
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.endToEnd = 0;
            }

            layoutParams.startToStart = 0;
            layoutParams.topToTop = 0;
            setLayoutParams(layoutParams);
            setRotation(orientationConfig.getViewRotationAngle());
        } catch (Exception e) {
            LogUtil.e(OverlayWarningView.class.getSimpleName(),
                      "Orientation change exception",
                      e);
        }
    }

    /**
     * Showing restarts the full 10 s timeout and ends a running fade-out first; hiding fades out
     * over 500 ms, then sets GONE and restores alpha 1 so the next show starts opaque.
     */
    public void setVisibility(boolean visible) {

        // If we get any call to cancel, clear the dismiss warning runnable
        removeCallbacks(mDismissWarningRunnable);

        if (visible) {
            // A cancelled fade-out runs its end listener now, so it cannot hide this warning later.
            animate().cancel();
            setVisibility(VISIBLE);
            postDelayed(mDismissWarningRunnable, WARNING_DISMISS_TIME);

            // Must follow setVisibility(VISIBLE), because onOrientationChange skips views that are
            // not visible.
            onOrientationChange(OrientationsController.get()
                                                      .getConfig());
        } else {
            // Hiding a view that is already hidden only cancels the timer.
            if (getVisibility() == VISIBLE) {
                animate().translationY(0)
                         .alpha(0)
                         .setDuration(FADEOUT_TRANSITION_TIME)
                         .setListener(new AnimatorListenerAdapter() {
                             @Override
                             public void onAnimationEnd(Animator animation) {
                                 super.onAnimationEnd(animation);
                                 setVisibility(GONE);
                                 setAlpha(1);
                             }
                         });
            }
        }
    }

    /**
     * A zero icon id makes the icon INVISIBLE, so it still keeps its space. Because this resets
     * the finish flag, a caller that wants the activity finished must call
     * finishActivityOnWarningInactivity(true) after setContent.
     */
    public void setContent(int warningStringResId, int warningIconResId) {
        // setContent directly cancels any previous activity finish requests,
        // to show the updated warning to the user.
        finishActivityOnWarningInactivity(false);
        if (warningIconResId == 0) {
            mWarningIcon.setVisibility(INVISIBLE);
        } else {
            mWarningIcon.setImageResource(warningIconResId);
            mWarningIcon.setVisibility(VISIBLE);
        }
        mWarningMessage.setText(warningStringResId);
    }

    /**
     * Use this method to show warning on the screen and finish the host
     * activity, after warning auto-dismiss time-out. It is expected that the
     * requester will re-affirm this request by calling this API before any
     * subsequent warnings are shown from multiple requesters.
     *
     * @param shouldFinish whether the host activity finishes when the warning times out
     */
    public void finishActivityOnWarningInactivity(boolean shouldFinish) {
        mFinishActivityOnIgnoredWarning = shouldFinish;
    }

    /**
     * Clears the status to finish activity, and clears the view.
     */
    public void clearActivityFinish() {
        mFinishActivityOnIgnoredWarning = false;
        clear();
    }

    /**
     * Clears the view, without changing the activity finish status.
     * TIP: If we want to clear the view and cancel a higher-priority activity
     * finish request, call {@link #clearActivityFinish()} instead.
     */
    public void clear() {
        removeCallbacks(mDismissWarningRunnable);
        setVisibility(false);
    }
}
