/*
 * Draws the enabled camera modes as labels on a vertical wheel whose rotation follows a position
 * between 0 and 1 held in the DraggerModel, and turns drags and taps into new positions. Each drag
 * or tap writes the position to the model, recomputes the angle of the first item and invalidates.
 * onDraw then paints a white indicator bar and the labels nearest the centre, fading and shrinking
 * them by the cosine of their angle. While drawing, each label's tap band is stored by mode index
 * in mModeBoundaries, and updateModeOnTap hit-tests those bands. Orientation callbacks from
 * OrientationsController change the angle step, text size and label placement.
 */
package openlight.co.camera.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import openlight.co.camera.CameraMode;
import openlight.co.camera.R;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.listener.OrientationListener;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.cache.FontCache;
import openlight.co.camera.view.dragger.DraggerModel;
import openlight.co.camera.view.dragger.ModeBoundary;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.lib.utils.LogUtil;

public class ModeWheel extends View implements OrientationListener {

    private static final String TAG = ModeWheel.class.getSimpleName();
    private static final boolean VERBOSE_LOGGING = false;
    private static final int ALPHA_OPAQUE = 0xFF;
    /**
     * Exponent applied to the cosine when sizing landscape labels: 26 for the centred label, and
     * 52 divided by the offset for the others, so offset 1 uses 52, offset 2 uses 26 and offset 3
     * uses 17 by integer division.
     */
    private static final int WHEEL_PERSPECTIVE_FACTOR = 13 * 2;
    private final Paint mPaint = new Paint();
    /**
     * One tap band per enabled mode, indexed by CameraMode.indexForMode; an entry stays null until
     * that mode's label has been drawn at least once.
     */
    private final ModeBoundary[] mModeBoundaries = new ModeBoundary[CameraMode.getEnabledModes().size()];
    private final Rect mTextBounds = new Rect();
    private DraggerModel mDraggerModel;
    private Typeface mItemFont;
    private Typeface mLabelFont;
    private int mCenterX = 0;
    private int mCenterY = 0;
    /**
     * Wheel rotation in radians, equal to (label count - 1) × step × model position.
     */
    private double mAngleOfFirstItem = 0.0;
    private double mAngleBetweenItemsInRadians;
    private float mStrokeWidth = 0.0f;
    private int mTextOffset = 0;
    private float mTextSizeLandscape;
    private float mTextSizePortrait;
    private float mLandscapeAngleBetweenItem;
    private float mPortraitAngleBetweenItem;
    private OrientationConfig mCurrentOrientationConfig;
    private int mPositionIndicatorWidth = 0;
    private int mPositionIndicatorHeight = 0;
    /**
     * Indicator rectangle, built on the first draw from the width and centre at that moment and
     * reused afterwards.
     */
    private Rect mRect;

    public ModeWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor stores the model and font and runs init, which the drawing and touch
     * methods rely on.
     */
    public ModeWheel(Context context, DraggerModel draggerModel, Typeface itemFont) {
        super(context);
        mDraggerModel = draggerModel;
        mItemFont = itemFont;
        init(context);
    }

    @Override
    public void onOrientationChange(OrientationConfig orientationConfig) {
        // Storing the config first matters because initAngleDegree reads it to choose the portrait
        // or landscape step.
        mCurrentOrientationConfig = orientationConfig;
        initAngleDegree();
    }

    @Override
    public String getListenerName() {
        return getClass().getSimpleName();
    }

    public void updateDragPosition(float currentPosition) {
        LogUtil.d(TAG,"ModelWheel Value received on Drag: " + currentPosition);
        // Clamps the drag value into [0, 1], so 1.3 becomes 1 and -0.2 becomes 0, before it
        // reaches the model.
        if (currentPosition > 1) currentPosition = 1;
        else if (currentPosition < 0) currentPosition = 0;

        mDraggerModel.updateSubject(currentPosition);
        updateAngleOfFirstItem();
    }

    public void setDragComplete() {
        // The model's indexOfSelectedItem runs before the angle is recomputed from
        // mPositionFromSubject, so the redraw shows any position that call leaves in the model.
        mDraggerModel.indexOfSelectedItem();
        updateAngleOfFirstItem();
        invalidate();
    }

    public void updateModeOnTap(MotionEvent e) {
        CameraMode modeTouched = getItemTouched(e);
        int numberOfItems = mDraggerModel.mItemsLabel.length -1;

        if (modeTouched != null) {
            // Maps the tapped mode's index to a wheel position: with 5 labels, index 3 gives 3 / 4
            // = 0.75. A tap outside every stored band leaves the position unchanged.
            float currentPosition = 1f * CameraMode.indexForMode(modeTouched) / numberOfItems;
            LogUtil.d(TAG,"currentPosition: " + currentPosition);
            mDraggerModel.updateSubject(currentPosition);
            updateAngleOfFirstItem();
        }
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

        // A zero centre means onSizeChanged has not run yet, so there is no layout to draw into.
        if (mCenterX == 0 || mCenterY == 0) return;

        drawPositionIndicator(canvas);
        mPaint.setTypeface(mLabelFont);
        mPaint.setTypeface(mItemFont);
        // Half the label count, by integer division, sets how far from the centre to draw: with 5
        // labels this is 2, giving offsets -2 to 2, and drawMode drops offsets that fall outside
        // the label array.
        final int numberOfCullingItems = mDraggerModel.mItemsLabel.length / 2;
        for (int i = -numberOfCullingItems; i <= numberOfCullingItems; i++) {
            drawMode(canvas, i);
        }
    }

    private void init(Context context) {
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(mItemFont);

        // Registers for orientation changes and reads the current config before any dimension is
        // loaded.
        OrientationsController controller = OrientationsController.get();
        controller.registerOrientationListener(this);
        mCurrentOrientationConfig = controller.getConfig();

        mAngleBetweenItemsInRadians = Math.toRadians(mDraggerModel.mAngleBetweenItemsInDegrees);

        mStrokeWidth = Util.getDimen(context, R.dimen.mode_wheel_stroke_width);
        mTextOffset = Util.getDimen(context, R.dimen.mode_switcher_text_offset);
        mTextSizeLandscape = Util.getDimen(context, R.dimen.mode_switcher_landscape_text_size);
        mTextSizePortrait = Util.getDimen(context, R.dimen.mode_switcher_portrait_text_size);
        mLandscapeAngleBetweenItem = Util.getDimen(context, R.dimen.mode_switcher_landscape_angle_between_items);
        mPortraitAngleBetweenItem = Util.getDimen(context, R.dimen.mode_switcher_portrait_angle_between_items);
        mPositionIndicatorWidth = Util.getDimen(context, R.dimen.mode_switcher_position_indicator_width);
        mPositionIndicatorHeight = Util.getDimen(context, R.dimen.mode_switcher_position_indicator_height);
        mLabelFont = FontCache.get().getHarmoniaBold();
        // Must come after the dimensions are loaded, because it reads the portrait and landscape
        // angles, which are given in degrees.
        initAngleDegree();
    }

    private void initAngleDegree() {
        mAngleBetweenItemsInRadians = mCurrentOrientationConfig == OrientationConfig.PORTRAIT || mCurrentOrientationConfig == OrientationConfig.PORTRAIT_REVERSE ? Math.toRadians(mPortraitAngleBetweenItem) : Math.toRadians(mLandscapeAngleBetweenItem);
        updateAngleOfFirstItem();
    }

    private void updateAngleOfFirstItem() {
        // Position 0 puts the first label at the centre and position 1 the last: with 5 labels, a
        // 0.5 rad step and position 1, the angle is 4 × 0.5 = 2.0, and drawMode rounds 2.0 / 0.5
        // to 4, the last index.
        mAngleOfFirstItem = (mDraggerModel.mItemsLabel.length - 1) * mAngleBetweenItemsInRadians * mDraggerModel.mPositionFromSubject;
        invalidate();
    }

    private void drawTextOnCanvas(String text, float xPos, float yPos, Paint.Style style, int color, Canvas canvas) {
        mPaint.setColor(color);
        mPaint.setStyle(style);
        // Stroke width is only set for the outline pass; the fill pass ignores it.
        if (style.equals(Paint.Style.STROKE)) {
            mPaint.setStrokeWidth(mStrokeWidth);
        }
        canvas.drawText(text, xPos, yPos, mPaint);
    }

    private void drawPositionIndicator(Canvas canvas) {
        if (mRect == null) {
            mRect = new Rect(getWidth() - mPositionIndicatorWidth, mCenterY - mPositionIndicatorHeight, getWidth(), mCenterY + mPositionIndicatorHeight);
        }

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(mRect, mPaint);
    }

    private void drawMode(Canvas canvas, final int itemIndexOffset) {
        double angle = mAngleOfFirstItem;
        // Index of the item at this offset from the one nearest the wheel's centre. For example,
        // with 5 labels, a 0.5 rad step and position 0.5, the first-item angle is 1.0, so
        // round(2.0) = 2 is the centre; offset -1 gives item 1.
        int i = (int) Math.round(mAngleOfFirstItem / mAngleBetweenItemsInRadians) + itemIndexOffset;
        if (i < 0 || i >= mDraggerModel.mItemsLabel.length) return; // Ran off the edge.

        // Angle of item i relative to the centre. With a first-item angle of 1.0 and a 0.5 step,
        // item 1 gives -(1.0 - 0.5) = -0.5, which drawPositionOnCanvas places below the centre.
        angle = -1.0 * (angle - mAngleBetweenItemsInRadians * i);
        double cosAngle = Math.cos(angle);

        // The label fades with distance from the centre: cos(0.5) ≈ 0.878, times 0.75 off-centre
        // gives about 0.66, which fillColor turns into alpha 167.
        float alpha = (float) cosAngle;
        if (itemIndexOffset != 0) {
            // Reduce the alpha so that other icons stand out less
            final float OTHER_ALPHA_FACTOR = 0.75f;
            alpha *= OTHER_ALPHA_FACTOR;
        }
        float textSize;
        float posOffset = 1f;
        if (mCurrentOrientationConfig == OrientationConfig.PORTRAIT || mCurrentOrientationConfig == OrientationConfig.PORTRAIT_REVERSE) {
            textSize = mTextSizePortrait;
        } else {
            // In landscape, cos⁵ of the angle pulls the off-centre labels toward the middle;
            // portrait keeps the full spread of 1.
            posOffset = (float) (Math.pow(cosAngle, 5));
            textSize = (float) (mTextSizeLandscape * Math.pow(cosAngle, itemIndexOffset != 0 ? WHEEL_PERSPECTIVE_FACTOR * 2 / Math.abs(itemIndexOffset) : WHEEL_PERSPECTIVE_FACTOR));
        }

        drawPositionOnCanvas(textSize, alpha, alpha, angle, posOffset, mDraggerModel.mItemsLabel[i], canvas);
    }

    private void drawPositionOnCanvas(float textSize, float alpha, float strokeAlpha, double angle, float posOffset, String cameraMode, Canvas canvas) {
        mPaint.setTextSize(textSize);
        mPaint.setColor(fillColor(alpha));
        // A positive angle moves the label up from the centre, scaled by the view height and
        // posOffset.
        float yScreenPos = (float) (mCenterY - (Math.sin(angle) * getHeight() * posOffset));

        // The bounds are measured after the text size is set, so they match the size actually
        // drawn.
        mPaint.getTextBounds(cameraMode, 0, cameraMode.length(), mTextBounds);
        float flippedCenteringOffset;
        switch (mCurrentOrientationConfig) {
            case PORTRAIT:
                // In portrait the canvas is rotated about the label's anchor and restored
                // afterwards. The horizontal centre of the text bounds shifts the anchor so that
                // the turned label stays centred on yScreenPos.
                canvas.save();
                flippedCenteringOffset = yScreenPos + mTextBounds.exactCenterX();
                canvas.rotate(mCurrentOrientationConfig.getViewRotationAngle(), getWidth() - mTextOffset, (int) flippedCenteringOffset);
                drawOnCanvas(cameraMode, getWidth() - mTextOffset, (int) flippedCenteringOffset, alpha, strokeAlpha, mTextBounds, canvas);
                canvas.restore();
                break;
            case PORTRAIT_REVERSE:
                canvas.save();
                flippedCenteringOffset = yScreenPos - mTextBounds.exactCenterX();
                canvas.rotate(mCurrentOrientationConfig.getViewRotationAngle(), getWidth() - mTextOffset, (int) flippedCenteringOffset);
                drawOnCanvas(cameraMode, getWidth() - mTextOffset, (int) flippedCenteringOffset, alpha, strokeAlpha, mTextBounds, canvas);
                canvas.restore();
                break;
            case LANDSCAPE:
            case LANDSCAPE_REVERSE:
                // Right-aligns the label mTextOffset from the edge. Subtracting exactCenterY,
                // which is negative for text above the baseline, centres the glyphs vertically on
                // yScreenPos.
                flippedCenteringOffset = yScreenPos - mTextBounds.exactCenterY();
                // Draw the label
                drawOnCanvas(cameraMode, getWidth() - (mTextBounds.width() + mTextOffset), (int) flippedCenteringOffset, alpha, strokeAlpha, mTextBounds, canvas);
                break;
            default:
                break;
        }
    }

    private void drawOnCanvas(String cameraMode, float xPos, int yPos, float alpha, float strokeAlpha,
                              Rect textBounds, Canvas canvas) {
        // The black outline is drawn first so the white fill covers its inner half, and the tap
        // band is recorded from the same position.
        drawTextOnCanvas(cameraMode, xPos, yPos, Paint.Style.STROKE, strokeColor(strokeAlpha), canvas);
        drawTextOnCanvas(cameraMode, xPos, yPos, Paint.Style.FILL, fillColor(alpha), canvas);
        setItemSize(cameraMode, yPos, textBounds);
    }

    private void setItemSize(String cameraMode, float yPos, Rect textBounds) {
        switch (mCurrentOrientationConfig) {
            case LANDSCAPE:
            case LANDSCAPE_REVERSE:
                // In landscape the tap band spans the letters' height about the baseline at yPos.
                saveRectSize(cameraMode, yPos + textBounds.top, yPos + textBounds.bottom, textBounds.width());
                break;
            case PORTRAIT:
                // In portrait the band is centred on yPos plus half the text height and reaches
                // one text width above and below that point.
                saveRectSize(
                        cameraMode,
                        (2 * yPos + textBounds.height()) * 0.5f - textBounds.width(),
                        (2 * yPos + textBounds.height()) * 0.5f + textBounds.width(),
                        textBounds.width());
                break;
            case PORTRAIT_REVERSE:
                // Turned the other way, the label runs up the screen from its anchor at yPos.
                saveRectSize(
                        cameraMode,
                        yPos - textBounds.right,
                        yPos - textBounds.left,
                        textBounds.width());
                break;
            default:
                break;
        }
    }

    private void saveRectSize (String cameraMode, float top, float bottom, float width) {
        CameraMode mode = CameraMode.getModeByLabel(cameraMode);
        // Each draw replaces the band for that mode. Modes not drawn in a frame keep the band from
        // an earlier frame. Every band starts at x = 0 and is as wide as its text.
        mModeBoundaries[CameraMode.indexForMode(mode)] = new ModeBoundary(mode, new RectF(0f, top, width, bottom));
    }

    private CameraMode getItemTouched(MotionEvent e) {
        // Bands are checked in mode-index order and the first hit wins, so where bands overlap the
        // lower index is chosen. Null entries are skipped, and the method returns null when
        // nothing is hit.
        for (ModeBoundary modeBoundary : mModeBoundaries) {
            if (modeBoundary != null) {
                if(modeBoundary.isTouchWithinBounds(modeBoundary.getBoundedRectangle(), e.getX(), e.getY())) {
                    return modeBoundary.getMode();
                }
            }
        }

        return null;
    }

    private int fillColor(float alpha) {
        // White, with an alpha of the given fraction of 255, truncated by the int cast.
        return Color.argb((int) (alpha * ALPHA_OPAQUE), 0xff, 0xff, 0xff);
    }

    private int strokeColor(float alpha) {
        // Black, with the same alpha scaling, used for the label outline.
        return Color.argb((int) (alpha * ALPHA_OPAQUE), 0x0, 0x0, 0x0);
    }
}
