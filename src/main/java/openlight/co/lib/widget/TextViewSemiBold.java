/*
 * Applies the semibold typeface after each superclass constructor, replacing the regular face the
 * attribute constructors just set; the text color is left unchanged, since only enableHighlight
 * changes it.
 */
package openlight.co.lib.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TextViewSemiBold extends TextViewCustom {

    public TextViewSemiBold(Context context) {
        super(context);
        setSemiBoldTypeFace();
    }

    public TextViewSemiBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSemiBoldTypeFace();

    }

    public TextViewSemiBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSemiBoldTypeFace();

    }

}
