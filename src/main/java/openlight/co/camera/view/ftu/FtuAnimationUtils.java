package openlight.co.camera.view.ftu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Animations of the first-use screens: fades between screens and the looping gesture hints.
 */
public final class FtuAnimationUtils {

    private static final long HINT_DURATION_MS = 1000L;
    private static final float HINT_DISTANCE_PX = 60f;

    /**
     * True while the gesture hints loop; setOnAnimationPlaying(false) stops them.
     */
    private static boolean sOnAnimationPlaying;

    private FtuAnimationUtils() {
    }

    /**
     * Fades the view in from transparent, then runs onEnd. A null view runs nothing.
     */
    public static void fadeIn(View view, Runnable onEnd, long durationMs) {
        fade(view, 0f, 1f, onEnd, durationMs);
    }

    /**
     * Fades the view out to transparent, then runs onEnd. A null view runs nothing.
     */
    public static void fadeOut(View view, Runnable onEnd, long durationMs) {
        fade(view, 1f, 0f, onEnd, durationMs);
    }

    public static void setOnAnimationPlaying(boolean playing) {
        sOnAnimationPlaying = playing;
    }

    /**
     * Moves the image up and back down, again and again while the hints play.
     */
    public static void translateUpAndDownAnimation(View image, boolean start) {
        loop(image, start, "translationY", 0f, -HINT_DISTANCE_PX, 0f);
    }

    /**
     * Shows the image and flicks it sideways towards the prime position, again and again while
     * the hints play.
     */
    public static void flickToPrimeAnimation(View image, boolean start) {
        if (image != null) {
            image.setVisibility(View.VISIBLE);
        }
        loop(image, start, "translationX", 0f, HINT_DISTANCE_PX, 0f);
    }

    private static void fade(View view, float from, float to, Runnable onEnd, long durationMs) {
        if (view == null) {
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", from, to);
        animator.setDuration(durationMs);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setAlpha(1f);
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.start();
    }

    private static void loop(View image, boolean start, String property, float... values) {
        if (image == null) {
            return;
        }
        if (start) {
            sOnAnimationPlaying = true;
        }
        if (!sOnAnimationPlaying) {
            image.setTranslationX(0f);
            image.setTranslationY(0f);
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(image, property, values);
        animator.setDuration(HINT_DURATION_MS);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loop(image, false, property, values);
            }
        });
        animator.start();
    }
}
