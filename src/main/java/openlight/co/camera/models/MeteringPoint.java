package openlight.co.camera.models;

/**
 * Point to meter on, in preview view pixels; a new point is at the centre of the view.
 */
public class MeteringPoint {

    private int mX;
    private int mY;
    private boolean mIsCenter = true;

    /**
     * Moves the point to the given view pixel.
     */
    public void set(int xPixel, int yPixel) {
        mX = xPixel;
        mY = yPixel;
        mIsCenter = false;
    }

    /**
     * Moves the point back to the centre of the view.
     */
    public void resetToCenter() {
        mIsCenter = true;
    }

    public boolean isCenter() {
        return mIsCenter;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }
}
