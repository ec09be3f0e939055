package openlight.co.lib.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.List;

/** Short view animations shared by the camera views. */
public final class AnimationUtils {
    private static final int ALPHA_DURATION_MS = 300;

    private AnimationUtils() {
    }

    /** Turns the view to the given angle in degrees over the duration. */
    public static void rotateOnOrientationChange(View view, int angle, int durationMs) {
        view.animate().rotation(angle).setDuration(durationMs).start();
    }

    public static void rotateOnOrientationChange(List<View> views, int angle, int durationMs) {
        for (View view : views) {
            rotateOnOrientationChange(view, angle, durationMs);
        }
    }

    /** Fades the view in; the fade is started, and starting it again restarts it. */
    public static Animator alphaAppear(View view) {
        return fade(view, 0f, 1f);
    }

    /** Fades the view out; the fade is started, and starting it again restarts it. */
    public static Animator alphaDisappear(View view) {
        return fade(view, 1f, 0f);
    }

    private static Animator fade(View view, float from, float to) {
        Animator animator = ObjectAnimator.ofFloat(view, View.ALPHA, from, to).setDuration(ALPHA_DURATION_MS);
        animator.start();
        return animator;
    }

    /** Fades the view out, then hides it and restores its alpha. */
    public static void hideAnimation(View view) {
        view.animate().alpha(0f).setDuration(ALPHA_DURATION_MS).withEndAction(() -> {
            view.setVisibility(View.GONE);
            view.setAlpha(1f);
        }).start();
    }

    /**
     * Grows the view from nothing to full size about the pivot, given as fractions of its size.
     */
    public static void scaleOut(View view, int durationMs, AnimatorListenerAdapter listener,
            float pivotX, float pivotY) {
        view.setPivotX(view.getWidth() * pivotX);
        view.setPivotY(view.getHeight() * pivotY);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 0f, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 0f, 1f));
        set.setDuration(durationMs);
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
    }

    /** Slides the view; the positions are fractions of its own size. */
    public static void translateAnimationView(View view, float fromX, float toX, float fromY,
            float toY, Animation.AnimationListener listener, long durationMs) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(durationMs);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
