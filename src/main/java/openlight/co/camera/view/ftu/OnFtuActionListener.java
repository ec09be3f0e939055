package openlight.co.camera.view.ftu;

/**
 *  Callbacks for user actions on FTU screens.
 */
public interface OnFtuActionListener {
    /**
     * Screens report button presses here and completed scroll gestures through onScreenScrolled.
     */
    void onButtonClicked();
    void onScreenScrolled();
}
