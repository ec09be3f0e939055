package openlight.co.camera.listener;

/**
 * Receives callbacks when the list of ancillary controls are selected.
 */
public interface AncillaryCamToolBarListener {
    /**
     * Called when the metering mode is set.
     * @param meteringModeTag tag of the newly selected metering mode
     */
    void updateMeteringMode(String meteringModeTag);

    /**
     * Called when the histogram is toggled.
     * @param isChecked whether histogram is enabled
     */
    void updateHistogram(boolean isChecked);
}
