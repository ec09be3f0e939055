/*
 * Shows and hides the camera's assistance warnings: low light, tripod detected and hand shake. The
 * constructor inflates `warning_layout` into the given parent and keeps its three warning views.
 * `show` sets a view's visibility and then has that view, cast to `AssistScreen`, display its icon
 * and first-use message. The warnings depend on each other: a tripod warning removes the low-light
 * one and hides the hand-shake one after a delay. A hand-shake warning is only shown while the
 * tripod warning is gone. `clear` drops any delayed hide that is still pending.
 */
package openlight.co.camera.view.assistance;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import openlight.co.camera.R;

public class AssistController {
    /**
     * Time the hand-shake warning stays on screen after a tripod is detected.
     */
    private static final int HIDE_HANDSHAKE_ASSIST_DELAY_MS = 1000;
    private final View mLowLightAssistView;
    private final View mTripodAssistView;
    private final Handler mHandler;
    private View mHandShakeAssistView;

    public AssistController(ViewGroup topLayout) {
        mHandler = new Handler(Looper.getMainLooper());
        // Inflated with attachToRoot false and added explicitly below, so the parent's layout
        // params are applied without attaching twice.
        ViewGroup warningLayout = (ViewGroup) LayoutInflater.from(topLayout.getContext()).inflate(R.layout.warning_layout, topLayout, false);
        mLowLightAssistView = warningLayout.findViewById(R.id.low_light_assist);
        mTripodAssistView = warningLayout.findViewById(R.id.tripod_detect_assist);
        mHandShakeAssistView = warningLayout.findViewById(R.id.hand_shake_assist);
        topLayout.addView(warningLayout);
    }

    /**
     * Example: with the hand-shake view visible, `show(true, TRIPOD_DETECT)` shows the tripod
     * warning and removes low light at once. It then hides the hand-shake view 1000 ms later
     * through `mHideHandshakeAssist`.
     */
    public void show(boolean show, AssistType assistType) {
        if (show) {
            switch (assistType) {
                case LOW_LIGHT:
                    mLowLightAssistView.setVisibility(View.VISIBLE);
                    showAssistWarning(mLowLightAssistView);
                    break;
                case TRIPOD_DETECT:
                    mTripodAssistView.setVisibility(View.VISIBLE);
                    showAssistWarning(mTripodAssistView);
                    mLowLightAssistView.setVisibility(View.GONE);
                    if (mHandShakeAssistView.getVisibility() == View.VISIBLE) {
                        mHandler.postDelayed(mHideHandshakeAssist, HIDE_HANDSHAKE_ASSIST_DELAY_MS);
                    }
                    break;
                case HAND_SHAKE_ASSIST:
                    // Only the GONE state lets the warning through, so an INVISIBLE tripod view
                    // also blocks it.
                    if (mTripodAssistView.getVisibility() == View.GONE) {
                        // A hide still pending from an earlier tripod warning must not hide it.
                        mHandler.removeCallbacks(mHideHandshakeAssist);
                        mHandShakeAssistView.setVisibility(View.VISIBLE);
                        showAssistWarning(mHandShakeAssistView);
                    }
                    break;
            }
        } else {
            // Hiding only sets GONE and leaves any scheduled hand-shake hide in the queue.
            switch (assistType) {
                case LOW_LIGHT:
                    mLowLightAssistView.setVisibility(View.GONE);
                    break;
                case TRIPOD_DETECT:
                    mTripodAssistView.setVisibility(View.GONE);
                    break;
                case HAND_SHAKE_ASSIST:
                    mHandShakeAssistView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Passing null removes every callback and message on this handler, including the delayed
     * hand-shake hide.
     */
    public void clear() {
        mHandler.removeCallbacksAndMessages(null);
    }

    private final Runnable mHideHandshakeAssist = () -> {
        if (mHandShakeAssistView != null) {
            mHandShakeAssistView.setVisibility(View.GONE);
        }
    };

    /**
     * Each view passed here must be an `AssistScreen`, or the cast throws `ClassCastException`.
     */
    private void showAssistWarning(View warningView) {
        AssistScreen warningScreen = (AssistScreen) warningView;
        warningScreen.displayAssist();
    }

    public enum AssistType {
        LOW_LIGHT,
        TRIPOD_DETECT,
        HAND_SHAKE_ASSIST
    }
}
