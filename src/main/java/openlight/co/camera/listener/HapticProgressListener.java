package openlight.co.camera.listener;

/**
 * Callbacks for initializing and playing haptic feedback.
 */
public interface HapticProgressListener {
    void onInitHaptic();

    void onPlayHaptic(String prefItem);
}
