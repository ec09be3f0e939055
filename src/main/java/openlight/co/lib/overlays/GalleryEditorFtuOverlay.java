package openlight.co.lib.overlays;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import openlight.co.lib.R;

/**
 * Tutorial of the gallery editor laid over a container: its text and a pulsing circle where the
 * edit wheel is. A tap anywhere takes it away.
 */
public class GalleryEditorFtuOverlay {

    private final ViewGroup mParent;
    private final View mView;

    /**
     * @param backgroundResId drawable shown behind the tutorial
     */
    public GalleryEditorFtuOverlay(Context context, ViewGroup parent, int backgroundResId) {
        mParent = parent;
        mView = LayoutInflater.from(context).inflate(R.layout.ftu_edit_layout, parent, false);
        mView.setBackgroundResource(backgroundResId);
    }

    /**
     * Shows the tutorial until it is tapped.
     */
    public void addView() {
        mParent.addView(mView);
        mParent.setVisibility(View.VISIBLE);
        ObjectAnimator pulse = ObjectAnimator.ofFloat(mView.findViewById(R.id.anim_circle),
                "alpha", 1f, 0.2f);
        pulse.setDuration(800L);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.start();
        mView.setOnClickListener(v -> {
            pulse.cancel();
            mParent.removeView(mView);
        });
    }
}
