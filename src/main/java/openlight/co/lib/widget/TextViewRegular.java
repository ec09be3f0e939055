/*
 * Behaves exactly as TextViewCustom: the attribute constructors apply the regular typeface, while
 * the context-only constructor sets none.
 */
package openlight.co.lib.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TextViewRegular extends TextViewCustom {

    public TextViewRegular(Context context) {
        super(context);
    }

    public TextViewRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewRegular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
