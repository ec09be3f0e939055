package openlight.co.camera.proto;

/**
 * The settings of one capture that go into the header of its .lri file.
 */
public class CameraCaptureRequestInfo {
    private final int mAwbMode;
    private final float mEvOffset;
    private final boolean mAspectRatio;
    private final int mOrientationAngle;

    /**
     * @param awbMode          a CONTROL_AWB_MODE_* value
     * @param evOffset         exposure offset in EV
     * @param aspectRatio      true for 4:3, false for 16:9
     * @param orientationAngle device angle of the capture
     */
    public CameraCaptureRequestInfo(int awbMode, float evOffset, boolean aspectRatio, int orientationAngle) {
        mAwbMode = awbMode;
        mEvOffset = evOffset;
        mAspectRatio = aspectRatio;
        mOrientationAngle = orientationAngle;
    }

    public int getAwbMode() {
        return mAwbMode;
    }

    public float getEvOffset() {
        return mEvOffset;
    }

    public boolean getAspectRatio() {
        return mAspectRatio;
    }

    public int getOrientationAngle() {
        return mOrientationAngle;
    }
}
