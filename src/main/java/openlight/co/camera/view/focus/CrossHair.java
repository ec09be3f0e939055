package openlight.co.camera.view.focus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Tap-to-focus reticle over the preview: white while focusing, green once focused, red when
 * focus failed.
 */
public class CrossHair extends View {

    private static final float RADIUS_PX = 60f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mX;
    private float mY;
    private boolean mShown;

    public CrossHair(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4f);
    }

    /**
     * Shows the reticle at the point, in the focusing state.
     */
    public void showFocus(float x, float y) {
        mX = x;
        mY = y;
        mShown = true;
        mPaint.setColor(Color.WHITE);
        invalidate();
    }

    /**
     * Marks the shown reticle as focused or failed.
     */
    public void setFocusResult(boolean focused) {
        mPaint.setColor(focused ? Color.GREEN : Color.RED);
        invalidate();
    }

    /**
     * Takes the reticle away.
     */
    public void hideFocus() {
        mShown = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShown) {
            canvas.drawCircle(mX, mY, RADIUS_PX, mPaint);
            canvas.drawLine(mX - RADIUS_PX / 3, mY, mX + RADIUS_PX / 3, mY, mPaint);
            canvas.drawLine(mX, mY - RADIUS_PX / 3, mX, mY + RADIUS_PX / 3, mPaint);
        }
    }
}
