package openlight.co.camera.view.level;

import java.util.ArrayDeque;

/**
 * Smooths a stream of angles in radians over the last samples. Angles are summed as sines and
 * cosines so that values on both sides of ±π average correctly.
 */
class AngleLowPassFilter {

    private static final int LENGTH = 10;

    private float mSumSin;
    private float mSumCos;
    private final ArrayDeque<Float> mQueue = new ArrayDeque<>();

    void add(float radians) {
        mSumSin += (float) Math.sin(radians);
        mSumCos += (float) Math.cos(radians);
        mQueue.add(radians);
        if (mQueue.size() > LENGTH) {
            float old = mQueue.poll();
            mSumSin -= (float) Math.sin(old);
            mSumCos -= (float) Math.cos(old);
        }
    }

    /**
     * The mean angle of the samples, in degrees.
     */
    float degrees() {
        return (float) Math.toDegrees(Math.atan2(mSumSin, mSumCos));
    }
}
