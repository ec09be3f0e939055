package openlight.co.camera.view.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * Guide lines over the preview, by the grid preference: "3x3" draws thirds, "golden_ratio" draws
 * lines at 0.382 and 0.618, and any other value draws nothing. Touches pass through it.
 */
public class GridView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mGridType;

    /**
     * Creates the grid and adds it over the whole container.
     */
    public GridView(Context context, String gridType, ViewGroup container) {
        super(context);
        mGridType = gridType;
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(160);
        mPaint.setStrokeWidth(2f);
        setClickable(false);
        setFocusable(false);
        container.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Switches to the grid of the given preference value.
     */
    public void updateGridType(String gridType) {
        mGridType = gridType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float first;
        if ("3x3".equals(mGridType)) {
            first = 1f / 3f;
        } else if ("golden_ratio".equals(mGridType)) {
            first = 0.382f;
        } else {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        for (float f : new float[]{first, 1f - first}) {
            canvas.drawLine(w * f, 0, w * f, h, mPaint);
            canvas.drawLine(0, h * f, w, h * f, mPaint);
        }
    }
}
