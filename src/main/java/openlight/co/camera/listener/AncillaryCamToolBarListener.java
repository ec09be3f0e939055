package openlight.co.camera.listener;

/**
 * Receives callbacks when the list of ancillary controls are selected.
 */
public interface AncillaryCamToolBarListener {
    /**
     * Called when the metering mode is set.
     * @param previousItemTag tag of the previously selected metering mode
     */
    void updateMeteringMode(String previousItemTag);

    /**
     * Called when the histogram is toggled.
     * @param isChecked whether histogram is enabled
     */
    void updateHistogram(boolean isChecked);
}
