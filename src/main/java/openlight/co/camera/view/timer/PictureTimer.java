/*
 * Shows a countdown overlay of mTimer seconds, centred on the given fragment view, and reports
 * each change of the shown second and the end to an optional listener. addViewToFragment must run
 * before startTimer, since it attaches the view and fills mTickerLayout and mTickerText, which the
 * countdown uses. When the countdown ends, the overlay fades, is removed and stops following
 * orientation changes; endTimer stops the countdown early and drops the listener but leaves the
 * view attached.
 */
package openlight.co.camera.view.timer;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import openlight.co.camera.R;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.listener.OrientationListener;
import openlight.co.camera.managers.controls.ControlManager;
import openlight.co.camera.view.cache.FontCache;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.camera.view.rotate.RotateLayout;
import openlight.co.lib.utils.AnimationUtils;
import openlight.co.lib.utils.LogUtil;

public class PictureTimer extends ControlManager implements OrientationListener {

    private static final String TAG = PictureTimer.class.getSimpleName();

    /**
     * Ticks come every 500 ms, but onTick changes the text only when the rounded-up second
     * changes, so the digit moves about once a second.
     */
    private static final int TIMER_INTERVAL = 500;
    /**
     * Held in seconds; startTimer multiplies by 1000 to get the CountDownTimer length.
     */
    private final long mTimer;
    private RotateLayout mTickerLayout;
    private TextView mTickerText;
    private CountDownTimer mTickCounter;

    /**
     * The last text shown, kept so that repeated ticks within the same second are skipped.
     */
    private String mText;

    private OnTimerEventListener mOnTimerEventListener;
    private View mPictureTimerView;
    private ViewGroup mImageFragmentView;

    public PictureTimer(Context context, ViewGroup imageFragment, long timer){

        mTimer = timer;
        mImageFragmentView = imageFragment;
        mPictureTimerView = LayoutInflater.from(context).inflate(R.layout.still_shot_timer_layout, mImageFragmentView, false);
    }

    @Override
    public void addViewToFragment() {
        // Wrap-content size with all four edges tied to the parent centres the overlay in the
        // fragment view.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

        mImageFragmentView.addView(mPictureTimerView, layoutParams);
        // Unregistered in removeModeSelection by the same getListenerName tag.
        OrientationsController.get().registerOrientationListener(this);
        initChildView();
    }

    @Override
    public void initChildView() {
        mTickerLayout = mPictureTimerView.findViewById(R.id.timer_layout);
        mTickerText = mPictureTimerView.findViewById(R.id.timer_text);

        final Typeface harmoniaRegular = FontCache.get().getHarmoniaRegular();
        mTickerText.setTypeface(harmoniaRegular);

        // Shows the full count before the first tick arrives.
        mTickerText.setText(String.format(Locale.getDefault(), "%d", mTimer));
    }

    private class PictureCountDownTimer extends CountDownTimer {

        PictureCountDownTimer(long millisInFuture, long interval) {
            super(millisInFuture, interval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Rounds up to whole seconds: 2500 ms gives (2500+999)/1000 = 3, 2000 ms gives 2 and 1
            // ms gives 1, so 0 is never printed before onFinish.
            String result = Long.toString((millisUntilFinished + 999L)/1000L);
            LogUtil.d(TAG, "millisUntilFinished: " + millisUntilFinished + " text: " + result);
            // Two ticks can give the same value, so the text and onTickListener change only on a
            // new second.
            if (!TextUtils.equals(mText, result)) {
                mText = result;
                mTickerText.setText(result);

                if (mOnTimerEventListener != null)
                    mOnTimerEventListener.onTickListener();
            }
        }

        @Override
        public void onFinish() {
            if (mOnTimerEventListener != null)
                mOnTimerEventListener.onTimerComplete();

            // After notifying completion, the overlay fades out and is detached from the fragment
            // view.
            mTickCounter.cancel();
            closeAll();
        }
    }

    public void startTimer() {
        // A new counter is built on each start; endTimer cancels the one made here.
        mTickCounter = new PictureCountDownTimer(mTimer * 1000L, TIMER_INTERVAL);
        AnimationUtils.alphaAppear(mTickerLayout);
        mTickCounter.start();
    }

    public void endTimer() {
        mTickCounter.cancel();
        mOnTimerEventListener = null;
    }

    @Override
    public void removeModeSelection() {
        if (mImageFragmentView != null) {
            // Both steps are skipped when no fragment view was given.
            OrientationsController.get().unregisterOrientationListenerWithTag(getListenerName());
            mImageFragmentView.removeView(mPictureTimerView);
        }
    }

    @Override
    public void closeAll() {
        AnimationUtils.alphaDisappear(mTickerLayout);
        removeModeSelection();
    }

    @Override
    public void setVisibility(boolean visible) {
        mPictureTimerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onOrientationChange(OrientationConfig config) {
        AnimationUtils.rotateOnOrientationChange(mTickerLayout, config.getViewRotationAngle(),
                10);
    }

    @Override
    public String getListenerName() {
        return PictureTimer.class.getSimpleName();
    }

    public void setOnTimerEventListener(OnTimerEventListener listener) {
        mOnTimerEventListener = listener;
    }

    public interface OnTimerEventListener {
        void onTimerComplete();
        void onTickListener();
    }
}
