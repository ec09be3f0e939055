package openlight.co.camera.view.wheel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import openlight.co.camera.R;
import openlight.co.camera.haptic.Immersion;
import openlight.co.camera.haptic.PlayHaptic;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.cache.FontCache;
import openlight.co.camera.view.dragger.DraggerModel;
import openlight.co.lib.utils.LogUtil;

public class FerrisWheel extends View {

    private static final String TAG = FerrisWheel.class.getSimpleName();
    private final int mUiColor = Color.WHITE;
    // Exponent applied to cos(angle) to shrink the items away from the center
    private static final int TEXT_SCALE_FACTOR = 14;
    // In order to keep the item selected at the middle of canvas, we calculated the height of
    // largest designed character to keep it in middle.
    private static final int ESTIMATED_CHARACTER_SPACING = 32;
    private static final int TEXT_OFFSET = 48;
    // Stroke width of the text outline
    private static final int STROKE_WIDTH = 4;
    // For drawing the bitmaps in the FerrisWheel and getting their offsets
    private static final int BITMAP_SIZE = 72;
    private static final int BITMAP_OFFSET = 24;
    private static final int HISTORY_POINTER_OFFSET = 18;
    /**
     * how much alpha do we want to apply when drawing the view
     */
    // Factor for setting the alpha value of canvas
    private static final int ALPHA = 0xFF;
    // DraggerModel of the FerrisWheel
    private DraggerModel mDraggerModel;
    // Size of Item text in FerrisWheel
    private int mTextSize = 0;
    // Text size of the fraction part of the item labels
    private int mFractionSize = 0;
    // Radius of the arc on which the items rotate
    private int mRadius = 0;
    // Center of the view
    private int mCenterX = 0;
    private int mCenterY = 0;
    // Index of the item last drawn in the middle, used for haptic feedback
    private int mPrevMidIndex = 0;
    // X coordinate where the wheel items start
    private int mStartWheelX = 0;
    // Center text alpha - it is used when it is drag complete state. Otherwise this is always "1"
    private float mCenterAlpha = 1.0f;
    // Alpha of the items around the center
    private float mWheelAlpha = 1.0f;
    private double mAngleOfFirstItem = 0;
    // Bounds of the last measured text
    private final Rect mTextBounds = new Rect();
    private double mAngleBetweenItemsInRadians;
    // Typeface of the wheel items
    private Typeface mItemFont;
    private String mCenterBrightness = null;
    private final PlayHaptic mHaptic = PlayHaptic.get();
    // Canvas used in onDraw routine
    private Canvas mCanvas;
    // Bitmap resources to handle previous and current item in FerrisWheel
    private Bitmap mCurrentPointer;
    private Bitmap mPreviousPointer;
    // Index of the previously selected item, marked with the history pointer
    private int mPrevIndex;
    private final Paint mPaint;
    private final ColorMatrix INVERT_MATRIX = new ColorMatrix(new float[]{
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0
    });
    ColorMatrixColorFilter INVERT_FILTER = new ColorMatrixColorFilter(INVERT_MATRIX);
    private static final String POSITIVE_EXPOSURE_SIGN = "+";
    private static final String NEGATIVE_EXPOSURE_SIGN = "-";
    // Position adjustments for exposure values
    private static final int EXPOSURE_TOP_FACTOR = 20;
    private static final int EXPOSURE_LEFT_FACTOR = 50;
    private final Runnable mUpdatePreviousIndex = new Runnable() {
        @Override
        public void run() {
            mPrevIndex = mDraggerModel.indexOfSelectedItem();
        }
    };

    /**
     * Only the last animation frame (center fully opaque, wheel hidden) invalidates the view.
     * Other frames rely on the caller to redraw.
     */
    public void setDragComplete(float centerAlpha, float wheelAlpha) {
        mCenterAlpha = centerAlpha;
        mWheelAlpha = wheelAlpha;
        if (mCenterAlpha == 1.0f && mWheelAlpha == 0.0f) {
            // just for the last animation frame
            invalidate();
        }
    }

    private void getPointerBitmap() {
        mCurrentPointer = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.wheel_pointer_current),
                BITMAP_SIZE, BITMAP_SIZE, false);
        mPreviousPointer = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.wheel_pointer_suggested),
                BITMAP_SIZE, BITMAP_SIZE, false);
    }

    /**
     * A FerrisWheel view is a layout contains a center text and
     * a rotating arc of all other texts.
     *
     * @param context     context.
     * @param draggerModel model that controls the ferris wheel.
     * @param typeface    Ferris wheel's font
     */
    public FerrisWheel(Context context, DraggerModel draggerModel, Typeface typeface) {
        super(context);
        mDraggerModel = draggerModel;
        mItemFont = typeface;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(mItemFont);
        mAngleBetweenItemsInRadians = Math.toRadians(
                mDraggerModel.mAngleBetweenItemsInDegrees);
        mLabelFont = FontCache.get().getHarmoniaBold();
        mTextSize = Util.getDimen(context, R.dimen.wheel_text_size);
        mFractionSize = Util.getDimen(context, R.dimen.fraction_text_size);
        mRadius = Util.getDimen(context, R.dimen.wheel_radius);
        String[] exposureCompValues = context.getResources().
                    getStringArray(R.array.exposure_comp_value);
        // The middle entry of the exposure array, e.g. index 3 of 7, is the value that drawItem
        // shifts right.
        mCenterBrightness = exposureCompValues[exposureCompValues.length / 2];
        getPointerBitmap();
        updateAngleOfFirstItem();
    }

    /**
     * A FerrisWheel view is a layout contains a center text and
     * a rotating arc of all other texts.
     *
     * @param context     context.
     * @param attrs            attributes.
     */
    public FerrisWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
    }

    /**
     * The system needs to update the index of the subject every time we want to change the value of
     * the current the subject.
     */
    public void updateDragPosition(float fraction) {
        LogUtil.d(TAG, "Value received on Drag: " + fraction);
        // Clamps the fraction into [0, 1] before it reaches the model.
        if (fraction < 0) {
            fraction = 0;
        } else if (fraction > 1) {
            fraction = 1;
        }

        mDraggerModel.updateSubject(fraction);
        updateAngleOfFirstItem();
    }

    /**
     * Records the current selection as the item marked by the history pointer.
     */
    public void updatePreviousIndexValue() {
        mUpdatePreviousIndex.run();
    }

    /**
     * Maps an item index back to a drag fraction: midItem / (labels - 1), e.g. item 3 of 7 labels
     * gives 0.5. This needs at least two labels, otherwise maxAngle is 0.
     */
    private void updatePositionOfMidSubject(int midItem) {
        double maxAngle = (mDraggerModel.mItemsLabel.length - 1) * mAngleBetweenItemsInRadians;
        float percent = (float) ((mAngleBetweenItemsInRadians * midItem) / maxAngle);
        mDraggerModel.updateSubject(percent);
    }

    /**
     * The wheel angle is the drag fraction spread over the whole arc, e.g. 9 labels 10 degrees
     * apart at position 0.5 gives 40 degrees. Each item sits at this angle minus its own index
     * times the spacing.
     */
    private void updateAngleOfFirstItem() {
        mAngleOfFirstItem = (mDraggerModel.mItemsLabel.length - 1)
                * mAngleBetweenItemsInRadians * mDraggerModel.mPositionFromSubject;
        invalidate();
    }

    /**
     * Maps alpha from 0..1 to 0..255 on white; strokeColor does the same on black.
     */
    private int fillColor(float alpha) {
        return Color.argb((int) (alpha * ALPHA), 255, 255, 255);
    }

    private int strokeColor(float alpha) {
        return Color.argb((int) (alpha * ALPHA), 0, 0, 0);
    }

    private void drawLabel() {
            String label = mDraggerModel.mName;
        LogUtil.d(TAG, "Item Name: " + label);
            mPaint.setTextSize(TEXT_OFFSET);
            mPaint.setTextScaleX(1.0f);
            mPaint.getTextBounds(label, 0, label.length(), mTextBounds);

        float y = mCenterY - mTextBounds.exactCenterY();
        int startX = mCenterX / 2;
        // The "shutter" label starts further left than the other labels, at a quarter of the
        // width.
        if("shutter".equals(label)) {
                startX = mCenterX / 4;
            }
        float x = startX;

            drawTextOnCanvas(label, x, y, Paint.Style.STROKE, strokeColor(mCenterAlpha * 0.5f));
            drawTextOnCanvas(label, x, y, Paint.Style.FILL, fillColor(mCenterAlpha));

            mCanvas.drawBitmap(mCurrentPointer, startX + mTextBounds.width() + BITMAP_OFFSET,
                    (mCenterY - (mCurrentPointer.getHeight() * 0.5f)), mPaint);
            mPaint.setColorFilter(null);
            // The wheel items start right after the label text and the current pointer.
            mStartWheelX = startX + mTextBounds.width() +
                    mCurrentPointer.getWidth() + BITMAP_OFFSET;
        }

    private void drawTextOnCanvas(String label, float x,
                                  float y, Paint.Style style, int color) {
        mPaint.setColor(color);
        mPaint.setStyle(style);
        // Stroke width is only set for strokes. The style is reset on every call, so a leftover
        // width does not affect fills.
        if (style.equals(Paint.Style.STROKE)) {
            mPaint.setStrokeWidth(STROKE_WIDTH);
        }
        mCanvas.drawText(label, x, y, mPaint);
    }

    private String[] getMainText(String text) {
        return text.split(" ");
    }

    private void drawItem(int index) {
        double angle = mAngleOfFirstItem;
        // Picks the label closest to the center, then steps by index. Indices past either end of
        // the label list draw nothing, so near the ends fewer than five items show.
        int itemIndex = (int) Math.round(mAngleOfFirstItem / mAngleBetweenItemsInRadians) + index;
        if (itemIndex >= 0 && itemIndex < mDraggerModel.mItemsLabel.length) {
            angle -= itemIndex * mAngleBetweenItemsInRadians;
            // On the final drag-complete frame the center item is snapped to angle 0, and the
            // model is moved exactly onto that item.
            if (mCenterAlpha == 1.0f && mWheelAlpha == 0.0f && index == 0) {
                angle = 0.0d;
                updatePositionOfMidSubject(itemIndex);
            }
            double cosAngle = Math.cos(angle);
            // Items shrink quickly away from the center. At 30 degrees cos is about 0.866, so the
            // size is 0.866^14, about 0.13.
            float scale = (float) Math.pow(cosAngle, TEXT_SCALE_FACTOR);
            mPaint.setTextSize(mTextSize * scale);
            String[] splitString = getMainText(mDraggerModel.mItemsLabel[itemIndex]);
            String displayString = splitString[0];
            // Integer division makes this cos^-7, so at 30 degrees the text is stretched about 2.7
            // times in width while its size drops.
            float scaleX = 1.0f / (float) Math.pow(cosAngle, TEXT_SCALE_FACTOR / 2);
            switch (index) {
                case -2:
                case 2:
                    scaleX *= 1.01f;
                    break;
                case -1:
                case 1:
                    scaleX *= 1.005f;
                    break;
                case 0:
                    scaleX *= 1.00f;
                    break;
            }

            mPaint.setTextScaleX(scaleX);
            // The vertical offset is damped by cos^4, so outer items stay closer to the center row
            // than a true circle would place them.
            float alphaText = (float) Math.pow(cosAngle, 4);
            float alpha = (float) cosAngle;
            alpha *= (index == 0 ? mCenterAlpha : mWheelAlpha);
            float strokeAlpha = alpha;
            // The outline and the fill of side items are faded more than the center item's.
            if(index != 0) {
                strokeAlpha *= 0.3f;
            }
            if(index != 0) {
                alpha *= 0.8f;
            }
            // The drawTextOnCanvas method starts writing text from the center of the text
            // If the text we are drawing onto the canvas is smaller than the height of the
            // maximum size text, then we need to move it up by half the difference
            // But as we are scaling the text at each index we have to use a factor relative to that
            // index.
            float offset = TEXT_OFFSET - (ESTIMATED_CHARACTER_SPACING * scale * scaleX);
            float iconOffset = TEXT_OFFSET - ESTIMATED_CHARACTER_SPACING * scale;
            mPaint.getTextBounds(displayString, 0, displayString.length(), mTextBounds);
            double unscaledY = mCenterY + (Math.sin(angle) * mRadius) * alphaText;
            float y = (float) unscaledY - mTextBounds.exactCenterY();
            // Alignment adjustments for exposure values
            float x = offset;
            if (displayString.equals(mCenterBrightness)) {
                x += EXPOSURE_LEFT_FACTOR;
            }
            if (displayString.startsWith(NEGATIVE_EXPOSURE_SIGN)
                    || displayString.startsWith(POSITIVE_EXPOSURE_SIGN)) {
                y -=  EXPOSURE_TOP_FACTOR;
            }
            // A haptic plays only when a different item reaches the middle, not on every redraw.
            if (index == 0) {
                if (mPrevMidIndex != itemIndex) {
                    mPrevMidIndex = itemIndex;
                    mHaptic.playHaptic(Immersion.BRIGHTNESS_SCROLL);
                }
            }
            // The stroke is drawn before the fill so the dark outline stays behind the white text.
            drawTextOnCanvas(displayString, mStartWheelX + x, y, Paint.Style.STROKE,
                    strokeColor(strokeAlpha));
            drawTextOnCanvas(displayString, mStartWheelX + x, y, Paint.Style.FILL, fillColor(alpha));
            // to get fraction bounds, then update y accordingly
            if (splitString.length > 1) {
                String fraction = splitString[1];
                mPaint.setTextSize(mFractionSize * scale);
                Rect fractionBounds = new Rect();
                mPaint.getTextBounds(fraction, 0, fraction.length(), fractionBounds);
                float fractionY = (float) (unscaledY - fractionBounds.exactCenterY() - EXPOSURE_TOP_FACTOR);
                drawTextOnCanvas(fraction, mStartWheelX + x + mTextBounds.width() +
                        EXPOSURE_LEFT_FACTOR, fractionY, Paint.Style.STROKE, strokeColor(strokeAlpha));
                drawTextOnCanvas(fraction, mStartWheelX + x + mTextBounds.width() +
                        EXPOSURE_LEFT_FACTOR, fractionY, Paint.Style.FILL, fillColor(alpha));
            }
            if (itemIndex == mPrevIndex && mPreviousPointer != null) {
                // The vertical centering uses mCurrentPointer's height. Both pointers are scaled
                // to BITMAP_SIZE, so the heights match.
                mCanvas.drawBitmap(mPreviousPointer, mStartWheelX + iconOffset -
                                mPreviousPointer.getWidth() - HISTORY_POINTER_OFFSET,
                        (float) unscaledY - (mCurrentPointer.getHeight() * 0.5f), mPaint);
                mPaint.setColorFilter(null);
            }
        }
    }

    private Typeface mLabelFont;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterX = w / 2;
        mCenterY = h / 2;
    }

    /**
     * Draws the label and the five visible items of the wheel.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing before the first layout, while the centers are still 0, and when both
        // alphas are 0.
        if (mCenterX == 0 || mCenterY == 0 || (mCenterAlpha == 0 && mWheelAlpha == 0)) {
            return;
        }
        // mCanvas is only valid during onDraw and is cleared afterwards, so drawLabel and drawItem
        // must only run from here.
        mCanvas = canvas;
        // The label and the items use different fonts on the shared paint, so the typeface is
        // switched between them.
        mPaint.setTypeface(mLabelFont);
        // The label must be drawn first: it sets mStartWheelX, which every item is positioned
        // from.
        drawLabel();
        mPaint.setTypeface(mItemFont);
        drawItem(-2);
        drawItem(-1);
        drawItem(0);
        drawItem(1);
        drawItem(2);
        mCanvas = null;
    }
}
