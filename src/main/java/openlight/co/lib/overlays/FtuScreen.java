package openlight.co.lib.overlays;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import openlight.co.lib.R;

/**
 * One page of a tutorial that FtuController pages through, declared in the tutorial's layout
 * with the FtuScreen attributes (title, subtitle, body, image, button texts). A button without
 * a text is hidden.
 */
public class FtuScreen extends FrameLayout {

    public FtuScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.ftu_screen, this, true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FtuScreen);
        setText(R.id.title, a.getString(R.styleable.FtuScreen_ftuTitle));
        setText(R.id.subTitle, a.getString(R.styleable.FtuScreen_ftuSubTitle));
        setText(R.id.body, a.getString(R.styleable.FtuScreen_ftuBody));
        setText(R.id.button1, a.getString(R.styleable.FtuScreen_ftuButton1));
        setText(R.id.button2, a.getString(R.styleable.FtuScreen_ftuButton2));
        ((ImageView) findViewById(R.id.image)).setImageResource(
                a.getResourceId(R.styleable.FtuScreen_ftuImage, 0));
        a.recycle();
    }

    private void setText(int id, String text) {
        TextView view = findViewById(id);
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
