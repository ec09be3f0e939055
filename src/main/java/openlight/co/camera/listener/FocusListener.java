package openlight.co.camera.listener;

/**
 * Listener for focus state changes.
 */
public interface FocusListener {
    /**
     * Called when camera has focused.
     */
    void focusCompleted();

    /**
     * Called when focus has failed.
     */
    void focusFailed();

    /**
     * Called when focusing has started.
     */
    void focusStarted();
}
