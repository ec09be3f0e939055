package openlight.co.camera.managers.capture;

/**
 * Keeps the state of a burst: whether the next request only fetches a further frame of the burst
 * already set up, and the device angle that all frames of the burst share.
 */
public class CaptureBurstManager {
    private static final CaptureBurstManager sInstance = new CaptureBurstManager();

    private boolean mFetchRequest;
    private int mBurstOrientation;

    private CaptureBurstManager() {
    }

    public static CaptureBurstManager get() {
        return sInstance;
    }

    public boolean getIfFetchRequest() {
        return mFetchRequest;
    }

    /**
     * False before the first request of a burst, true for the ones after it.
     */
    public void setFetchRequest(boolean fetchRequest) {
        mFetchRequest = fetchRequest;
    }

    public void setBurstOrientation(int deviceAngle) {
        mBurstOrientation = deviceAngle;
    }

    public int getBurstOrientation() {
        return mBurstOrientation;
    }
}
