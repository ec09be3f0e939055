/*
 * Custom layout for the focus-failure alert. The message text and button label come from XML
 * attributes read when the view is constructed. They are applied to the child views once
 * onFinishInflate has inflated ftu_focus_fail into this layout. A click on the confirm button is
 * passed to the base class's onButtonClick.
 */
package openlight.co.camera.view.ftu.ftuAlert;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import openlight.co.camera.R;
import openlight.co.camera.view.ftu.BaseFtuLayout;
import openlight.co.camera.view.ftu.ImageFtuBaseController;
import openlight.co.camera.view.ftu.OnFtuActionListener;
import openlight.co.lib.utils.LogUtil;

public class ImageFtuFocusFail extends BaseFtuLayout implements
        View.OnTouchListener, View.OnClickListener {
    private static final String TAG = "ImageFtuFocusFail";

    private TextView mFtuTextView;
    private TextView mConfirmButton;
    /**
     * Filled by init before inflation; both stay null when no attribute set is given.
     */
    private String mFtuText;    private String mButtonText;

    public ImageFtuFocusFail(Context context) {
        super(context);
        init(context, null);
    }

    public ImageFtuFocusFail(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ImageFtuFocusFail(Context context, AttributeSet attrs,
                             int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        init(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflate(getContext(), R.layout.ftu_focus_fail, this);

        mFtuTextView = (TextView) findViewById(R.id.ftu_focus_fail);

        mConfirmButton = (TextView) findViewById(R.id.ftu_confirm);
        mFtuTextView.setText(mFtuText);
        mConfirmButton.setText(mButtonText);

        mConfirmButton.setOnClickListener(this);
    }

    /**
     * @param actionListener the actionListener to set
     */
    public void setOnFtuActionListener(final OnFtuActionListener actionListener) {
        setFtuActionListener(actionListener);
    }

    /**
     * Reads the fixed indices 0 and 2 of the ImageFtu styleable; the finally block recycles the
     * TypedArray even if a read throws.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.ImageFtu, 0, 0);

            try {
                mFtuText = a.getString(0);
                mButtonText = a.getString(2);
            } finally {
                a.recycle();
            }
        }

        // Registering a click listener makes the whole layout clickable, so taps on its background
        // reach onClick, which logs them and acts only for the confirm button.
        this.setOnClickListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Reports the event as unhandled in every case.
        return false;
    }

    @Override
    public void onClick(View v) {
        LogUtil.d(TAG, "FTU Click: " + v);

        if (v == mConfirmButton) {
            onButtonClick();
        }
    }

    /**
     * Gets the primary ImageView for the layout.
     *
     * @return The ImageView associated with the FTU, or null if there is none.
     */
    @Override
    public View getImageView() {
        // This FTU layout has no ImageView.
        return null;
    }

    @Override
    public void hideView(ImageFtuBaseController.FtuType viewType) {
        //Not implemented
    }
}
