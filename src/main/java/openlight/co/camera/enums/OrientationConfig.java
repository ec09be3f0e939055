package openlight.co.camera.enums;

/**
 * How the device is held. The app stays in landscape; the views turn by the view rotation angle
 * so that they stay upright, and images are turned by the device angle.
 */
public enum OrientationConfig {
    LANDSCAPE(0, 0),
    PORTRAIT(90, 90),
    LANDSCAPE_REVERSE(180, 180),
    PORTRAIT_REVERSE(-90, 270);

    private final int mViewRotationAngle;
    private final int mDeviceAngle;

    OrientationConfig(int viewRotationAngle, int deviceAngle) {
        mViewRotationAngle = viewRotationAngle;
        mDeviceAngle = deviceAngle;
    }

    /** Degrees clockwise for View.setRotation. */
    public int getViewRotationAngle() {
        return mViewRotationAngle;
    }

    /** Degrees clockwise for the JPEG orientation. */
    public int getDeviceAngle() {
        return mDeviceAngle;
    }
}
