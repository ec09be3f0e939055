package openlight.co.camera.listener;

/**
 * Will be called when camera is stationary after the movement subsided
 */
public interface SignificantMotionListener {
    /**
     * Runs on the main thread once motion has stayed below threshold.
     */
    public void onMotionDetected();
}
