/*
 * Draws a horizontal dial of 53 dots spread along an arc near the bottom of the view, with 0 and
 * 100 labels at the two end dots and a large readout of the current value in the centre. A caller
 * passes a level in [0, 1] to setScaleValue, which clamps it, stores its percentage text and
 * recomputes mAngleOfFirstItem. onDraw then treats each entry of ITEMS as an offset from the dot
 * nearest that angle and draws each visible dot and label through drawItems. The drawing helpers
 * share mTextPaint and the canvas held in mCanvas, which is set only while onDraw runs, so they
 * must not be called outside it.
 */
package openlight.co.camera.view.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.listener.OrientationListener;
import openlight.co.camera.view.cache.FontCache;
import openlight.co.camera.view.rotate.OrientationsController;

public class SettingDofWheel extends View implements OrientationListener {
    private int mCenterX = 0;
    private int mCenterY = 0;
    private double mAngleBetweenItemsInRadians;
    /**
     * Wheel angle, equal to the level times the span of all 52 gaps; at level 0.5 it is 26 steps,
     * so dot 26 sits at angle 0 in the centre.
     */
    private double mAngleOfFirstItem = 0;
    /**
     * Opacities set by setZoomFinish; onDraw only checks them to skip drawing when both are zero.
     */
    private float mCenterAlpha = 1;
    private float mWheelAlpha = 1;
    private float mZoomLevel = 0;
    /**
     * Holds the canvas passed to onDraw so the helpers can draw on it; it is cleared again once
     * the loop ends.
     */
    private Canvas mCanvas;
    /**
     * Percentage text for the centre readout; while it is null (before the first setScaleValue)
     * the centre text is skipped.
     */
    private String mCurrentDofValue;

    /**
     * WHITE gives a white fill with black outlines; any other value swaps the two.
     */
    int mUiColor = Color.WHITE;

    private static final int STROKE_WIDTH = 4;
    private static final int RADIUS = STROKE_WIDTH;

    private static final int DOT_WIDTH = 70;

    public SettingDofWheel(Context context) {
        super(context);
        initValue();
        init();
        // Only this constructor registers for orientation changes, which just trigger a redraw.
        OrientationsController.get().registerOrientationListener(this);
    }

    public SettingDofWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initValue();
        init();
    }

    private void initValue() {
        for (int i = 0; i < ITEMS.length; i++) {
            // Fills offsets -26..26, so the loop in onDraw reaches up to 26 dots on either side of
            // the centre dot.
            ITEMS[i] = i - (ITEMS.length - 1) / 2;
        }
    }

    private static final Integer[] ITEMS = new Integer[53];

    private void updateAngleOfFirst() {
        // The result is always between 0 and 52 steps because setScaleValue clamps the level to
        // [0, 1].
        mAngleOfFirstItem = (ITEMS.length - 1) * mAngleBetweenItemsInRadians * mZoomLevel;
        invalidate();
    }

    private void init() {
        Typeface tf = FontCache.get().getHarmoniaRegular();
        mAngleBetweenItemsInRadians = Math.toRadians(1.1f);
        updateAngleOfFirst();

        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(tf);
        mTextPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Integer halves, so a 1081-pixel width gives 540; the arc positions are measured from
        // this point.
        mCenterX = w / 2;
        mCenterY = h / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;

        // Before the first layout both values are 0, so nothing is drawn.
        if (mCenterX == 0 || mCenterY == 0) {
            return;
        }

        if (mCenterAlpha == 0 && mWheelAlpha == 0) {
            return;
        }

        // DrawItems
        for (Integer item : ITEMS) {
            drawItems(item);
        }

        mCanvas = null;
    }

    /**
     * Clamps the level to [0, 1], keeps its truncated percentage as the centre text (0.456 gives
     * "45"), then moves the wheel and redraws.
     */
    public void setScaleValue(float level) {
        mZoomLevel = level;
        if (mZoomLevel > 1) {
            mZoomLevel = 1;
        }

        if (mZoomLevel < 0) {
            mZoomLevel = 0;
        }

        // Update text on current level
        mCurrentDofValue = String.valueOf((int) (mZoomLevel * 100));
        updateAngleOfFirst();
    }

    public void setZoomFinish(float centerAlpha, float wheelAlpha) {
        mCenterAlpha = centerAlpha;
        mWheelAlpha = wheelAlpha;
        invalidate();
    }

    private final TextPaint mTextPaint = new TextPaint();

    private void drawItems(int centerIndex) {

        double layoutAngle = mAngleOfFirstItem;
        // Rounds to the nearest dot: level 0.3 gives 52 * 0.3 = 15.6, so dot 16 is the centre one.
        int currentAngleIndex = (int) Math.round(mAngleOfFirstItem / mAngleBetweenItemsInRadians);

        final int itemIndex = currentAngleIndex + centerIndex;

        // Offsets that land past either end are skipped; at level 0 only dots 0..26 appear, all on
        // one side of the centre.
        if (itemIndex < 0 || itemIndex > ITEMS.length - 1) {
            return;
        }

        // The angle is the dot's distance in steps from the wheel angle; a dot with a higher index
        // gets a negative angle, and the sine below then places it right of centre on a 900-pixel
        // arc, drawn slightly inward by cos^0.3.
        final double angle = layoutAngle - mAngleBetweenItemsInRadians * itemIndex;
        final float scaleFactor = (float) Math.pow(Math.cos(angle), 0.3);
        final float rx = (float) (mCenterX - Math.sin(angle) * 900 * scaleFactor + 1.5);

        mTextPaint.setStyle(Paint.Style.FILL);

        // rx - RADIUS shifts the dot left by its radius.
        drawCircle(currentAngleIndex, itemIndex, rx - RADIUS);

        drawText(currentAngleIndex, itemIndex, angle, scaleFactor);
    }

    /**
     * Fades each dot with its step distance d from the centre dot: alpha = 1 - d / 34.67, so the
     * centre dot is opaque, d = 13 gives 0.625 and the farthest dot, at 26, gives 0.25; the
     * outline uses half that alpha.
     */
    private void drawCircle(int currentAngleIndex, int itemIndex, float rx) {
        // All dots share one row, 107 pixels above the bottom edge.
        final int ry = getHeight() - /*radius*/ 35 - /*Baseline to center*/ 72;

        // Draw circle
        float alpha = Math.abs(1 - Math.abs(currentAngleIndex - itemIndex)
                / ((ITEMS.length - 1) / 2f / 0.75f));
        if (alpha > 1) alpha = 1;

        //draw stroke
        float strokeAlpha = alpha * 0.5f;
        mTextPaint.setColor(strokeColor(strokeAlpha));
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setStrokeWidth(STROKE_WIDTH);

        // The outline is drawn first so that the fill of the same radius covers its inner half,
        // leaving a contrasting ring.
        mCanvas.drawCircle(rx, ry, RADIUS, mTextPaint);

        // Fill circle
        mTextPaint.setColor(fillColor(alpha));
        mTextPaint.setStyle(Paint.Style.FILL);
        mCanvas.drawCircle(rx, ry, RADIUS, mTextPaint);
    }

    private void drawCurrentLevelText() {
        final String text = mCurrentDofValue;
        // 144 pixels, much larger than the 40-pixel end labels.
        mTextPaint.setTextSize(36 * 4);

        Rect bounds = getTextBound(text);
        if (bounds == null) {
            return;
        }

        final int ry = getHeight() - 212;
        // Subtracting the text's own centre centres the readout on mCenterX.
        final int rx = (int) (mCenterX - bounds.exactCenterX());

        // Draw stroke
        mTextPaint.setColor(strokeColor(0.5f));
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setStrokeWidth(STROKE_WIDTH);

        mCanvas.drawText(text, rx, ry, mTextPaint);

        // Fill color
        mTextPaint.setColor(fillColor(1));
        mTextPaint.setStyle(Paint.Style.FILL);

        mCanvas.drawText(text, rx, ry, mTextPaint);
    }

    private Rect getTextBound(String text) {
        // Null or empty text yields null, and the callers then draw nothing.
        if (mTextPaint == null || TextUtils.isEmpty(text)) {
            return null;
        }

        Rect bounds = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    private void drawText(int currentAngleIndex, int itemIndex, double angle, float scaleFactor) {
        // The dot under the centre shows the current value instead of an end label.
        if (itemIndex == currentAngleIndex) {
            drawCurrentLevelText();
            return;
        }

        int value = getSideText(itemIndex);
        // Only the two end dots carry labels: getSideText gives 0 and 100 for them and -1, which
        // is dropped here, for every other dot.
        if ((value > 50 && value < 100) || (value > 0 && value < 50) || value == -1) {
            // Don't draw value
            return;
        }

        float alpha = 1.0f;

        int distance = Math.abs(currentAngleIndex - itemIndex);
        // Labels fade as they near the centre so they don't clash with the readout: distance 2
        // gives 0.4, and 5 or more stays fully opaque.
        if (distance < 5) {
            alpha = 0.2f * distance;
        }

        mTextPaint.setColor(fillColor(alpha));

        String text = String.valueOf(value);
        if (TextUtils.isEmpty(text)) {
            return;
        }

        mTextPaint.setTextSize(20 * 2);
        Rect bounds = getTextBound(text);
        if (bounds == null) {
            return;
        }

        mTextPaint.setColor(fillColor(alpha));
        drawSideText(text, bounds, angle, scaleFactor, alpha);
    }

    private int getSideText(int itemIndex) {
        // Maps dot index to its label: 0 for the first dot, 100 for the last (index 52), -1 for
        // all others.
        if (itemIndex == 0) {
            return 0;
        } else if (itemIndex == ITEMS.length - 1) {
            return 100;
        } else {
            return -1;
        }
    }

    private void drawSideText(String text, Rect bounds, double angle, float scaleFactor, float alpha) {
        // Uses the same arc position as the dot, without its 1.5-pixel nudge, then centres the
        // text on it.
        int rx = (int) ((float) (mCenterX - Math.sin(angle) * 900 * scaleFactor) - bounds.exactCenterX());
        // Label baseline, 176 pixels above the bottom edge.
        int ry = getHeight() - 140 - 36;

        // Draw stroke
        mTextPaint.setColor(strokeColor(0.5f * alpha));
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setStrokeWidth(STROKE_WIDTH);

        mCanvas.drawText(text, rx, ry, mTextPaint);

        // Fill Color
        mTextPaint.setColor(fillColor(alpha));
        mTextPaint.setStyle(Paint.Style.FILL);

        mCanvas.drawText(text, rx, ry, mTextPaint);
    }

    int fillColor(float alpha) {
        // Scales alpha to 0..255 and truncates, so 0.5 gives 127.
        int tempAlpha = (int) (alpha * 255);

        if (mUiColor == Color.WHITE) {
            return Color.argb(tempAlpha, 255, 255, 255);
        } else {
            return Color.argb(tempAlpha, 0, 0, 0);
        }
    }

    int strokeColor(float alpha) {
        int tempAlpha = (int) (alpha * 255);

        if (mUiColor == Color.WHITE) {
            return Color.argb(tempAlpha, 0, 0, 0);
        } else {
            return Color.argb(tempAlpha, 255, 255, 255);
        }
    }

    @Override
    public void onOrientationChange(OrientationConfig config) {
        // Only redraws; nothing else depends on the new orientation here.
        invalidate();
    }

    @Override
    public String getListenerName() {
        return this.getClass().getSimpleName();
    }
}
