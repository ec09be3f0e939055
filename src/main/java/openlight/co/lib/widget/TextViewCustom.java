/*
 * Adds shared custom typefaces from FontCache to the press-scaling text view. The attribute
 * constructors apply the regular face, and the highlight methods switch face and color together.
 * In edit mode, FontCache.init runs before every lookup.
 */
package openlight.co.lib.widget;

import android.content.Context;
import android.util.AttributeSet;

import openlight.co.lib.R;
import openlight.co.lib.view.cache.FontCache;

public class TextViewCustom extends PressSensitiveTextView {
    public TextViewCustom(Context context) {
        super(context);
    }

    public TextViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRegularTypeFace();
    }

    public TextViewCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setRegularTypeFace();
    }

    /**
     * Pairs the semibold face with its color; disableHighlight restores the regular pair.
     */
    public void enableHighlight() {
        setSemiBoldTypeFace() ;
        setTextColor(getContext().getColor(R.color.textview_semibold));
    }

    public void disableHighlight() {
        setRegularTypeFace();
        setTextColor(getContext().getColor(R.color.textview_regular));
    }

    /**
     * Final, so subclasses such as TextViewSemiBold can call it from their constructors but cannot
     * override it.
     */
    protected final void setSemiBoldTypeFace() {
        if(isInEditMode()) {
            FontCache.init(getContext());
        }
        setTypeface(FontCache.get().getHarmoniaSemibold());
    }

    protected final void setRegularTypeFace() {
        if(isInEditMode()) {
            FontCache.init(getContext());
        }
        setTypeface(FontCache.get().getHarmoniaRegular());
    }
}
