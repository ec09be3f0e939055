package openlight.co.camera.listener;

/**
 * Notified of the rotation to apply to the image.
 */
public interface OnRotateImageListener {
    void setRotate(float rotation);
}
