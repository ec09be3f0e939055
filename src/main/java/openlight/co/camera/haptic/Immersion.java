package openlight.co.camera.haptic;

/** The haptic effects, each a single pulse of a length in ms and a strength from 1 to 255. */
public enum Immersion {
    BRIGHTNESS_BEGIN(30, 200),
    BRIGHTNESS_SCROLL(10, 120),
    BRIGHTNESS_END(30, 200),
    DOF_ADJUSTING(10, 120),
    DOF_END(30, 200),
    DISPLAY_ZOOM_PRIME(25, 255),
    TOUCHSTRIP_ZOOM_PRIME(25, 255),
    DISPLAY_ZOOM_DOT(8, 100);

    final long mDurationMs;
    final int mAmplitude;

    Immersion(long durationMs, int amplitude) {
        mDurationMs = durationMs;
        mAmplitude = amplitude;
    }
}
