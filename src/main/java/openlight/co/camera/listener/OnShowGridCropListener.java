package openlight.co.camera.listener;

/**
 * Notified when the grid crop should be shown with a given size or hidden.
 */
public interface OnShowGridCropListener {
    void onShowGridCrop(int width, int height);

    void onHideGridCrop();
}
