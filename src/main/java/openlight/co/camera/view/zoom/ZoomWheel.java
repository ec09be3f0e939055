/*
 * A vertical zoom wheel for the camera: 53 dot positions (0 to 52) laid out on an arc, with the
 * dot for the current zoom at the vertical centre, the current focal length as large text beside
 * it, and labels at the two end positions. setZoomLevel reads the zoom manager, maps the zoom onto
 * a wheel position through calculateZoomLevel and updateAngleOfFirst, rebuilds the focal-length
 * text, and requests a redraw. onDraw walks 26 positions either side of the centre; drawItem
 * places each dot, and drawFocalLengths draws text and triggers haptics when the centre dot is
 * drawn. Orientation changes from OrientationsController only change how the text is rotated and
 * positioned.
 */
package openlight.co.camera.view.zoom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import openlight.co.camera.CameraApp;
import openlight.co.camera.CameraInfo;
import openlight.co.camera.R;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.haptic.Immersion;
import openlight.co.camera.haptic.PlayHaptic;
import openlight.co.camera.listener.OrientationListener;
import openlight.co.camera.managers.zoom.ZoomManager;
import openlight.co.camera.view.cache.FontCache;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.lib.utils.LogUtil;

/**
 * UI for Zoom Wheel. Provides a wheel with indicators for zoom levels
 */
public class ZoomWheel extends View implements OrientationListener {

    private static final String TAG = ZoomWheel.class.getSimpleName();

    /**
     * Turns the lens focal-length values from CameraInfo into the displayed number, e.g. 2.8
     * becomes 28.
     */
    private static final int LENS_TO_FOCAL_LENGTH_FACTOR = 10;
    private static final float TEXT_SCALING_POW = 1.5f;
    private static final int ALPHA = 255;
    private static final int TEXT_FILL_ALPHA_POW = 3;
    private static final int DOTS_FILL_ALPHA_POW = 24;
    /**
     * Passed as the position of the centre text so that drawText applies no fade-in and no
     * shrinking to it.
     */
    private static final int FOCAL_LENGTH_CENTRAL_INDEX = 0;
    /**
     * Labels fewer than this many dots from the centre get the fade-in alpha in drawText.
     */
    private static final int FADE_PRIME_START_INDEX = 8;

    private final CameraInfo mCameraInfo;
    private final Context mCameraApp;
    /**
     * The step between neighbouring dots, 1.1 degrees; 52 steps span the whole wheel.
     */
    private final double mAngleBetweenItemsInRadians;
    private final Rect mExtensionRect = new Rect();
    private final Rect mFocalLengthRect = new Rect();
    private final PlayHaptic mHaptic;
    private final TextPaint mTextPaint;
    private final ZoomManager mZoomManager;
    private EventType mCurrentEventType = EventType.DISPLAY;
    /**
     * Shown until calculateFinishZoomText first runs; getZoomValue parses this string, so it must
     * stay a plain number.
     */
    private String mZoomString = "28";
    private String mPrevZoomString = "28";
    private int mCenterX;
    private int mCenterY;
    private float mDotRadius;
    private float mDotRightMargin;
    private float mLargeTextSize;
    private float mMediumTextSize;
    private float mSmallTextSize;
    private float mStrokeWidth = 1;
    private float mSpaceBetweenDots;
    private float mSpaceFocalLengthExt;
    private float mFocalLengthLeftMargin;
    private float mPrimeLensDotSpace;
    private float mZoomUiLength;
    private float mPrimeDotExtraSpace;
    private String mLensExtension;
    private OrientationConfig mCurrentOrientationConfig;
    /**
     * Equals 52 steps times mCalculatedZoomLevel, so a level of 0 centres position 0 and a level
     * of 1 centres position 52.
     */
    private double mAngleOfFirstItem;
    private float mZoomLevel;
    /**
     * Wheel position as a fraction from 0 to 1, set by calculateZoomLevel.
     */
    private double mCalculatedZoomLevel;

    public ZoomWheel(Context context) {
        this(context, null);
    }

    public ZoomWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCameraInfo = CameraInfo.get();
        mCameraApp = CameraApp.get();
        mAngleBetweenItemsInRadians = Math.toRadians(1.1f);
        mHaptic = PlayHaptic.get();
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final OrientationsController orientationsController = OrientationsController.get();
        // Registered here and again on each attach; onDetachedFromWindow removes it by name.
        orientationsController.registerOrientationListener(this);
        mCurrentOrientationConfig = orientationsController.getConfig();
        // mCalculatedZoomLevel is still 0 here, so the wheel starts with position 0 centred until
        // setZoomLevel is called.
        updateAngleOfFirst();
        initResources();
        mZoomManager = ZoomManager.get();
    }

    @Override
    public void onOrientationChange(OrientationConfig orientationConfig) {
        mCurrentOrientationConfig = orientationConfig;
        invalidate();
    }

    @Override
    public String getListenerName() {
        // The simple class name is shared by every ZoomWheel instance, and removeListener
        // unregisters by this name.
        return this.getClass().getSimpleName();
    }

    /**
     * The public way to update the wheel: it recomputes the angle and the text, and
     * updateAngleOfFirst requests the redraw.
     */
    public void setZoomLevel() {
        mZoomLevel = mZoomManager.getZoomLevel();
        calculateZoomLevel();
    }

    public void setCurrentEventType(EventType eventType) {
        mCurrentEventType = eventType;
    }

    public float getZoomValue() {
        return Float.parseFloat(mZoomString);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterX = w / 2;
        mCenterY = h / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until onSizeChanged has set a non-zero centre, since every position is
        // computed from the centre.
        if (mCenterX == 0 || mCenterY == 0) {
            return;
        }

        // draw the zoom wheel
        for (int i = -26; i <= 26; i++) {
            drawItem(i, canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The controller drops the duplicate of the constructor's registration.
        OrientationsController.get().registerOrientationListener(this);
        mCurrentOrientationConfig = OrientationsController.get().getConfig();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeListener();
    }

    private void initResources() {
        final Resources res = mCameraApp.getResources();
        mLensExtension = res.getString(R.string.zoom_value_measure_unit);

        mTextPaint.setTypeface(FontCache.get().getHarmoniaRegular());
        mTextPaint.setColor(Color.WHITE);

        mStrokeWidth = res.getDimensionPixelSize(R.dimen.zoom_wheel_stroke_width);
        mLargeTextSize = res.getDimensionPixelSize(R.dimen.text_size_large);
        mMediumTextSize = res.getDimensionPixelSize(R.dimen.text_size_medium);
        mSmallTextSize = res.getDimensionPixelSize(R.dimen.text_size_small);

        mDotRadius = res.getDimensionPixelSize(R.dimen.zoom_wheel_dot_radius);
        mDotRightMargin = res.getDimensionPixelSize(R.dimen.zoom_wheel_dot_space_right);

        mSpaceBetweenDots = res.getDimensionPixelSize(R.dimen.zoom_space_between_dots);
        mSpaceFocalLengthExt = res.getDimensionPixelSize(R.dimen.zoom_space_between_focal_length_ext);
        mFocalLengthLeftMargin = res.getDimensionPixelSize(R.dimen.zoom_focal_length_margin);
        mPrimeLensDotSpace = res.getDimensionPixelSize(R.dimen.zoom_prime_dot_space);
        mPrimeDotExtraSpace = res.getDimensionPixelSize(R.dimen.zoom_prime_dist_from_dots);
        mZoomUiLength = res.getDimensionPixelSize(R.dimen.camera_zoom_p_h);
    }

    /**
     * Updates the angle of the first zoom level item on the bar
     */
    private void updateAngleOfFirst() {
        mAngleOfFirstItem = mAngleBetweenItemsInRadians * 52 * mCalculatedZoomLevel;
        invalidate();
    }

    /**
     * Calculate the position of the zoom wheel according to the current zoom level
     */
    private void calculateZoomLevel() {
        // Two thresholds split the wheel into halves: zooms below the BA ratio fill 0 to 0.5, and
        // zooms below the max-to-min ratio fill 0.5 to 1.
        float defaultToTeleFrontRatio = mCameraInfo.getBACamerasFocalLengthRatio();
        float zoomLevelMaxTele = mCameraInfo.getCBCamerasFocalLengthRatio();
        float maxToMinFL = mCameraInfo.getMaxToMinZoomRatio();

        // The branch is chosen by mZoomLevel, but the position inside a half comes from the
        // manager's temporary zoom level.
        float teleZoom = mZoomManager.getTempZoomLevel();
        float step = 0.5f;

        if (mZoomLevel < defaultToTeleFrontRatio) {
            // Example: with a BA ratio of 3 and a temporary zoom of 2, (2 - 1) / (2 * (3 - 1)) =
            // 0.25, so the wheel centres position 13.
            mCalculatedZoomLevel = getComputedZoomLevel(teleZoom, defaultToTeleFrontRatio);
        } else if (mZoomLevel >= defaultToTeleFrontRatio && mZoomLevel < maxToMinFL) {
            mCalculatedZoomLevel = getComputedZoomLevel(teleZoom, zoomLevelMaxTele) + step;
        } else {
            // At or beyond the max-to-min ratio the wheel is pinned to position 52.
            mCalculatedZoomLevel = 1;
        }

        updateAngleOfFirst();
        calculateFinishZoomText();
    }

    private void calculateFinishZoomText() {
        // The value is floored to an integer string, e.g. zoom 2 with a minimum focal length of
        // 2.8 gives floor(56.0) = "56".
        mZoomString = Integer.toString((int) Math.floor(mZoomLevel * mCameraInfo.getMinFocalLengthLens() * LENS_TO_FOCAL_LENGTH_FACTOR));
    }

    private void drawItem(int index, Canvas canvas) {
        // index of the dot at the center of the wheel
        final int centerDotIndex = (int) Math.round(mAngleOfFirstItem / mAngleBetweenItemsInRadians);

        final int dotPosition = centerDotIndex + index;

        // if the index results in a dot rotation with levels that don't exist
        if (dotPosition < 0 || dotPosition > 52) {
            return;
        }
        // After the flip below, the angle is the step times (dotPosition minus the unrounded
        // centre), so positions above the centre get positive angles.
        double angle = mAngleOfFirstItem - mAngleBetweenItemsInRadians * dotPosition;

        // flip the angle because canvas increases the angle clockwise, want anti-clockwise instead
        angle *= -1;

        // the scale is how big the bubble should appear
        float scale = (float) Math.pow(Math.cos(angle), 0.3);

        // A positive angle lowers Y, so higher positions sit above the centre; this base height is
        // also used for the side labels in drawPrimeFocalLengthText.
        final float dotY = (float) ((mCenterY - Math.sin(angle) * mZoomUiLength * scale) + mSpaceBetweenDots) - mDotRadius;

        mTextPaint.setStyle(Paint.Style.FILL);

        // Text is drawn before the dot, so each dot is painted over any label at the same spot.
        drawFocalLengths(centerDotIndex, dotPosition, angle, scale, canvas);

        drawDotsOnZoomWheel(angle, dotY, canvas);
    }

    private void drawDotsOnZoomWheel(double angle, float dotY, Canvas canvas) {
        final int dotX = Math.round(getWidth() - mDotRightMargin);

        // The 24th power fades the dots quickly toward the edges: at the outermost offset, 28.6
        // degrees, cos is 0.878 and the alpha is about 0.044.
        final float dotFillAlpha = (float) Math.pow(Math.cos(angle), DOTS_FILL_ALPHA_POW);

        canvas.save();
        // draw the dot
        mTextPaint.setColor(strokeColor(dotFillAlpha));
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setStrokeWidth(mStrokeWidth);
        canvas.drawCircle(dotX, dotY, mDotRadius, mTextPaint);

        mTextPaint.setColor(fillColor(dotFillAlpha));
        mTextPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(dotX, dotY, mDotRadius, mTextPaint);

        canvas.restore();
    }


    /**
     * Draw text at the specified angle and location
     */
    private void drawText(String text, int position, float devRotation, double angle, int textX, int textY, float size, Canvas canvas) {
        // scale the text alpha to look like it's wrapped around the bubble
        final float textFillAlpha = (float) Math.pow(Math.cos(angle),
                TEXT_FILL_ALPHA_POW);

        // At the centre the alpha is cos cubed, which is close to 1.
        float alpha = textFillAlpha;

        // If the position is less than 8 dots from the center, slowly fade it in
        if (position != 0 && position < FADE_PRIME_START_INDEX) {
            // This uses the reciprocal, so a label one step from the centre, where cos cubed is
            // about 0.9995, gets about 0.25, and the value grows as the label moves farther out.
            alpha = (1 / alpha) * 0.25f;
        }

        // make the text on the edges smaller
        float scale = 1;
        if (position != 0) {
            scale = (float) Math.pow(Math.cos(angle), TEXT_SCALING_POW);
        }

        canvas.save();
        // This also leaves the paint at this size, and drawFocalLengthText relies on that when it
        // measures text width after drawing.
        mTextPaint.setTextSize(size * scale);

        // The rotation is about the text's own anchor point, so the text turns with the device
        // orientation without moving.
        canvas.rotate(devRotation, textX, textY);

        mTextPaint.setColor(strokeColor(alpha));
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setStrokeWidth(mStrokeWidth);
        canvas.drawText(text, textX, textY, mTextPaint);

        mTextPaint.setColor(fillColor(alpha));
        mTextPaint.setStyle(Paint.Style.FILL);

        canvas.drawText(text, textX, textY, mTextPaint);

        canvas.restore();
    }

    /**
     * draw focal length value according to the orientation
     */
    private void drawFocalLengths(int centerDotIndex, int dotPosition, double angle, float scale, Canvas canvas) {
        // Lazily picks up the manager's zoom level if setZoomLevel has not supplied a non-zero one
        // yet, so the centre text is not built from zero.
        if (mZoomLevel == 0) {
            mZoomLevel = mZoomManager.getZoomLevel();
            calculateFinishZoomText();
        }
        if (dotPosition == centerDotIndex) {
            // This runs each time the centre dot is drawn, so playHaptic decides on every redraw
            // whether a haptic is due.
            playHaptic(dotPosition);
            drawFocalLengthText(mZoomString, angle, canvas);
        } else {
            // Only positions 0 and 52 have labels; every other non-centre dot returns -1 here and
            // gets no text.
            final int levelForDot = getPrimeLevelToDisplay(dotPosition);
            if (levelForDot == -1) {
                return;
            }
            LogUtil.d(TAG, "Zoom Level of the Side: " + levelForDot);
            // The distance from the centre in dots, which drawText uses for fading and scaling.
            final int rotationPosition = Math.abs(centerDotIndex - dotPosition);
            final String focalLength = String.valueOf(levelForDot);

            if (!TextUtils.isEmpty(focalLength)) {
                // Fills mFocalLengthRect at the small size, although the label is later drawn at
                // the medium size.
                getTextBound(focalLength, mSmallTextSize);
                LogUtil.d(TAG, "[ZOOM] Zoom value in focal length: " + levelForDot);
                drawPrimeFocalLengthText(focalLength, rotationPosition, mFocalLengthRect, angle, scale, canvas);
            }
        }

    }

    /**
     * draw focal length value when dot is center
     */
    private void drawFocalLengthText(String focalLengthVal, final double angle, Canvas canvas) {
        final float devRotation = mCurrentOrientationConfig.getViewRotationAngle();

        // Dividing by cos to the 7th power makes the text a little larger when the centre dot is
        // off zero after rounding.
        final float primeFocalLengthTextSize = getPrimeTextSize(angle, mLargeTextSize);
        final float primeFocalLengthMeasureSize = getPrimeTextSize(angle, mMediumTextSize);

        // bound the extension
        getTextBound(mLensExtension, primeFocalLengthMeasureSize);

        // bound the text
        getTextBound(focalLengthVal, primeFocalLengthTextSize);

        int x;
        int y;
        switch (mCurrentOrientationConfig) {
            case PORTRAIT:
                // internal number
                x = Math.round(mCenterX + (primeFocalLengthTextSize * 0.75f));
                // Subtracting the bound's centre Y puts the text's vertical middle on the wheel's
                // centre line.
                y = (int) (mCenterY - mFocalLengthRect.exactCenterY());
                drawText(focalLengthVal, FOCAL_LENGTH_CENTRAL_INDEX, devRotation, angle, x, y, primeFocalLengthTextSize, canvas);

                // focal length measure
                x = Math.round(x + mExtensionRect.height() + mSpaceFocalLengthExt);
                y = (int) (mCenterY - mExtensionRect.exactCenterY());

                drawText(mLensExtension, FOCAL_LENGTH_CENTRAL_INDEX, devRotation, angle, x, y, primeFocalLengthMeasureSize, canvas);

                break;
            case PORTRAIT_REVERSE:
                // internal number
                x = Math.round(mCenterX + (primeFocalLengthTextSize * 0.5f));
                // In reverse portrait the text is rotated, so the text width sets the Y offset
                // that centres it.
                y = (int) (mCenterY - getTextWidth(focalLengthVal, mTextPaint) * 0.5f);
                drawText(focalLengthVal, FOCAL_LENGTH_CENTRAL_INDEX, devRotation, angle, x, y, primeFocalLengthTextSize, canvas);

                // focal length measure
                x = Math.round(x - mExtensionRect.width() * 0.5f - mSpaceFocalLengthExt);
                y = (int) (mCenterY - mExtensionRect.height() - mSpaceFocalLengthExt);

                drawText(mLensExtension, FOCAL_LENGTH_CENTRAL_INDEX, devRotation, angle, x, y, primeFocalLengthMeasureSize, canvas);
                break;
            case LANDSCAPE:
            case LANDSCAPE_REVERSE:
                // internal number
                x = Math.round(mFocalLengthLeftMargin);
                y = (int) (mCenterY - mFocalLengthRect.exactCenterY());
                drawText(focalLengthVal, FOCAL_LENGTH_CENTRAL_INDEX, devRotation, angle, x, y, primeFocalLengthTextSize, canvas);

                // focal length measure
                x = Math.round(x + getTextWidth(focalLengthVal, mTextPaint) + mSpaceFocalLengthExt);
                y = (int) (mCenterY - mExtensionRect.exactCenterY());

                drawText(mLensExtension, FOCAL_LENGTH_CENTRAL_INDEX, devRotation, angle, x, y, primeFocalLengthMeasureSize, canvas);
                break;
        }
    }

    /**
     * draw focal length value on side
     */
    private void drawPrimeFocalLengthText(String level, int position, Rect textBound, double angle, float scale, Canvas canvas) {
        int x;
        int y;
        // The same arc height as the dots in drawItem, so each label stays level with its dot.
        float baseHeight = (float) (mCenterY - Math.sin(angle) * mZoomUiLength * scale);
        switch (mCurrentOrientationConfig) {
            case PORTRAIT:
                y = (int) (baseHeight + textBound.width());
                x = Math.round(getWidth() - mPrimeLensDotSpace - (mDotRadius * 2) - mDotRightMargin);
                break;
            case PORTRAIT_REVERSE:
                y = (int) (baseHeight - textBound.exactCenterX());
                x = Math.round(getWidth() - mPrimeLensDotSpace - (mDotRadius * 2) - mDotRightMargin - mPrimeDotExtraSpace);
                break;
            case LANDSCAPE:
            case LANDSCAPE_REVERSE:
                y = (int) (baseHeight - textBound.exactCenterY());
                x = Math.round(getWidth() - mDotRightMargin - mDotRadius - mPrimeLensDotSpace - textBound.width());
                break;
            // Any other orientation draws the label at the view's origin.
            default:
                x = y = 0;
        }

        final float devRotation = mCurrentOrientationConfig.getViewRotationAngle();
        final float textSize = mMediumTextSize;

        drawText(level, position, devRotation, angle, x, y, textSize, canvas);
    }

    private static float getTextWidth(final String text, final Paint textPaint) {
        return textPaint.measureText(text, 0, text.length());
    }

    /**
     * Calculate the bounding rectangle for a given text and specified text size.
     */
    private void getTextBound(final String text, final float textSize) {
        // This also runs from the constructor's call chain, where mTextPaint is already set, so
        // the null check is only a guard.
        if (mTextPaint == null) {
            return;
        }

        mTextPaint.setTextSize(textSize);
        // The target rect is picked by string equality, so any text equal to the unit string fills
        // mExtensionRect and all other text fills mFocalLengthRect.
        mTextPaint.getTextBounds(text, 0, text.length(),
                text.equals(mLensExtension) ? mExtensionRect : mFocalLengthRect);
    }

    /**
     * Calculate the size for the prime zoom levels on the zoom bubble
     */
    private static float getPrimeTextSize(double angle, float textSize) {
        return textSize * (1 / (float) Math.pow(Math.cos(angle), 7));
    }

    private int getPrimeLevelToDisplay(int position) {
        if (position == 0) {
            // Position 0 is labelled with the minimum focal length, e.g. 2.8 * 10 rounds to 28.
            return Math.round(mCameraInfo.getMinFocalLengthLens() * LENS_TO_FOCAL_LENGTH_FACTOR);
        }

        if (position == 52) {
            return Math.round(mCameraInfo.getMaxFocalLengthLens() * LENS_TO_FOCAL_LENGTH_FACTOR);
        }
        return -1;
    }

    private static int fillColor(final float alpha) {
        // The alpha is scaled to 0..255, e.g. 0.5 gives 127; the colour is always white.
        return Color.argb((int) (alpha * ALPHA), 255, 255, 255);
    }

    private static int strokeColor(final float alpha) {
        // The same alpha applied to black, used for the outline drawn under the white fill.
        return Color.argb((int) (alpha * ALPHA), 0, 0, 0);
    }

    // play a prime haptic on prime positions while flinging, otherwise a dot haptic when the zoom value changes
    private void playHaptic(int dotPosition) {
        Immersion haptic = null;
        LogUtil.d(TAG, "playHaptic index " + dotPosition);
        // A prime haptic needs a fling plus the centre at position 0, 26 or 52, or a zoom exactly
        // equal to the default-to-min ratio.
        if (mZoomManager.getZoomType() == ZoomManager.ZoomType.FLING && (mZoomLevel == mCameraInfo.getDefaultToMinFocalLengthRatio() || dotPosition == 26 || dotPosition == 52 || dotPosition == 0)) {
            if (mCurrentEventType == EventType.DISPLAY) {
                haptic = Immersion.DISPLAY_ZOOM_PRIME;
            } else {
                haptic = Immersion.TOUCHSTRIP_ZOOM_PRIME;
            }
        } else if (!mZoomString.equals(mPrevZoomString)) {
            haptic = Immersion.DISPLAY_ZOOM_DOT;
        }
        if (haptic != null) {
            mHaptic.playHaptic(haptic);
            // The previous string changes only when a haptic actually plays, so the dot haptic
            // fires once for each new displayed value.
            mPrevZoomString = mZoomString;
        }
    }

    private void removeListener() {
        OrientationsController.get().unregisterOrientationListenerWithTag(getListenerName());
    }

    private double getComputedZoomLevel(final float zoomLevel, final float maxZoomLevel) {
        // Maps a zoom between 1 and maxZoomLevel onto 0 to 0.5, e.g. zoom 3 with a maximum of 5
        // gives 2 / 8 = 0.25.
        return (zoomLevel - 1) / (2 * (maxZoomLevel - 1));
    }

    /**
     * Chooses between the display and touch-strip variants of the prime haptic.
     */
    public enum EventType {
        DISPLAY, TOUCHSTRIP
    }
}
