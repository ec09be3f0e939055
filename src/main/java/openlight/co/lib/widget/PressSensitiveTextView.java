package openlight.co.lib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import openlight.co.lib.R;

/**
* Text view that scales its text size by a set ratio while it is pressed.
*/
public class PressSensitiveTextView extends TextView {

    private float mTextSizeRatio = 1.0f;
    /**
     * Text size in pixels, captured when a press starts and restored on release.
     */
    private float mOriginalTextSize;

    /**
     * This constructor skips init, so the ratio stays 1.0 and nothing scales until
     * setTextSizeRatio is called.
     */
    public PressSensitiveTextView(Context context) {
        super(context);
    }

    public PressSensitiveTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PressSensitiveTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public PressSensitiveTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Return the factor by which the text size is scaled when the view is pressed.
     */
    public float getTextSizeRatio() {
        return mTextSizeRatio;
    }

    /**
     * Set the factor by which to scale the text size when the view is pressed.
     * Setting to 1.0 (default) will keep the size constant.
     */
    public void setTextSizeRatio(float textSizeRatio) {
        mTextSizeRatio = textSizeRatio;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Only resize when the pressed state actually changes, so the original size is not lost.
        boolean wasPressed = isPressed();
        // The pressed state was read above because this call updates it.
        super.setPressed(pressed);
        // A ratio of exactly 1.0 skips resizing, so no size is captured or restored.
        if ((pressed != wasPressed) && (mTextSizeRatio != 1.0f)) {
            if (pressed) {
                mOriginalTextSize = getTextSize();
                // The size is truncated to whole pixels: 40px with ratio 1.2 gives 48px, and 41px
                // with ratio 1.1 gives 45px rather than 45.1.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mOriginalTextSize * mTextSizeRatio));
            } else {
                // Restores the captured size exactly, fraction included.
                setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        mOriginalTextSize);
            }
        }
    }

    private void init(AttributeSet attributeSet) {
        // Retrieve the scale factor attribute, defaulting to 1.0.
        final TypedArray styledAttributes = getContext().obtainStyledAttributes(attributeSet,
                R.styleable.PressSensitiveTextView, 0, 0);
        // If the attribute is absent the ratio is 1.0, meaning no scaling.
        setTextSizeRatio(styledAttributes.getFloat(R.styleable.PressSensitiveTextView_scaleFactor, 1.0f));
        // The typed array must be recycled after reading and not used afterwards.
        styledAttributes.recycle();
    }

}
