package openlight.co.camera.listener;

/**
 * When handling user slide input, we need a way to differentiate the degree of intention. In the case of ISO changes,
 * this is used to change the value shown on the HUD without actually committing the values until the user selects the
 * value.
 */
public interface ControlCompleteListener {
    /**
     * Call to update the level meter in the UI.
     */
    void onUpdateLevelMeter();

    /**
     * Called when the slider has been released. This indicates that intention is to make that displayed abstract value
     * concrete.
     */
    void onSelectionComplete();

    /**
     * Notification that the HUD needs to be redrawn.
     */
    void onUpdateHudLayout();

    /**
     * Call to inform the UI of an event occurs
     * @param event event to give to the UI
     */
    void onUpdateUi(String event);

    /**
     * Call to change the UI zoom level.
     * @param level zoom level
     */
    void onUpdateZoom(int level);

    /**
     * While a control is being slid, user interaction feels faster when the I/O intensive operations are executed
     * after the slide has completed.
     * @param prefItem the user preference item
     * @param nextIndex the index of the item if it had a value
     */
    void onWheelItemSelected(String prefItem, int nextIndex);
}
