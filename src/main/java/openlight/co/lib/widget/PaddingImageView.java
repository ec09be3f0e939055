/*
 * Keeps the image view's padding equal to its background drawable's padding. After the superclass
 * updates the drawable state, the padding is read into a reused Rect and applied with setPadding.
 * With no background, the current padding is left as it is.
 */
package openlight.co.lib.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that takes its padding from the padding of its background drawable
 * whenever the drawable state changes.
 */
public class PaddingImageView extends ImageView {

    /**
     * Reused on each state change so no Rect is allocated per call; every constructor creates it.
     */
    private final Rect mPadding;
    public PaddingImageView(Context context) {
        super(context);
        mPadding = new Rect();
    }

    public PaddingImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
        mPadding = new Rect();
    }

    public PaddingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPadding = new Rect();
    }

    public PaddingImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mPadding = new Rect();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable bg = getBackground();
        if(bg != null) {
            // A drawable without padding fills zeros, which clears the view's padding.
            bg.getPadding(mPadding);
            setPadding(mPadding.left,mPadding.top,mPadding.right,mPadding.bottom);
        }
    }
}
