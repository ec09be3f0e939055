package openlight.co.camera.view.dragger;

import android.graphics.RectF;

import openlight.co.camera.CameraMode;

/**
 * This class represents a mode and the associated bounds. This is used to determine
 * whether to select a mode changed based on the boundaries.
 */
public class ModeBoundary {

    private static final String TAG = "ModeBoundary";
    private final CameraMode mMode;
    /**
     * Holds the RectF passed in, so later changes to that rect by the caller show up here.
     */
    public final RectF mRect;

    /**
     * Constructor which takes a mode and the associated boundary
     *  @param mode CameraMode
     * @param rectF the bounds of rectF
     */
    public ModeBoundary(CameraMode mode, RectF rectF) {
        this.mMode = mode;
        this.mRect = rectF;
    }

    public CameraMode getMode() {
        return mMode;
    }

    /**
     * Get the calculated bounds of a given mode.
     *
     * @return Rect
     */
    public RectF getBoundedRectangle() {
        return mRect;
    }

    /*
     * Determines if a touch is within the bounds of this mode
     *
     * @param x pos
     * @param y pos
     * @return if the touch is within the bounds
     */
    public boolean isTouchWithinBounds(RectF rect, float x, float y) {
        // Tests only y against the passed rect, not mRect. x is ignored, and a touch exactly on
        // top or bottom counts as outside.
        return y > (rect.top) && y < (rect.bottom);
    }
}
