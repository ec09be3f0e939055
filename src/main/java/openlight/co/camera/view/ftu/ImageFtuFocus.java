/*
 * Shows the focus tutorial screen: a title, two instruction texts, and two alternative buttons
 * whose visibility depends on the run type. The constructor reads the texts from XML attributes,
 * and onFinishInflate applies them after inflating ftu_focus. The controller calls hideView once
 * the screen has faded in. It shows the next button for SINGLE_RUN and the confirm button for any
 * other type, and either one leads to onButtonClick.
 */
package openlight.co.camera.view.ftu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import openlight.co.camera.R;

public class ImageFtuFocus extends BaseFtuLayout implements View.OnClickListener {
    private static final String TAG = ImageFtuFocus.class.getSimpleName();

    private TextView mTitle;
    private TextView mHalfShutter;
    private TextView mTapFocus;
    private TextView mConfirmButton;
    private TextView mNextButton;

    private String mTitleText;
    private String mHalfShutterText;
    private String mTapFocusText;
    private String mConfirmButtonText;
    private String mNextText;

    @Override
    public View getImageView() {
        // No image; the controller animates images only on the zoom, prime and wheel screens.
        return null;
    }

    public ImageFtuFocus(Context context) {
        super(context);
        init(context, null);
    }

    public ImageFtuFocus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ImageFtuFocus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    public void onClick(View v) {
        if (v == mConfirmButton) {
            onButtonClick();
        }
    }

    public void setOnFtuActionListener(OnFtuActionListener listener) {
        setFtuActionListener(listener);
    }

    @Override
    public void hideView(final ImageFtuBaseController.FtuType type) {
        // show is true only for SINGLE_RUN. For example, PLAY_ALL gives false, so the confirm
        // button becomes visible and the next button is hidden.
        final boolean show = type == ImageFtuBaseController.FtuType.SINGLE_RUN;
        setViewVisibility(mConfirmButton, !show);
        setViewVisibility(mNextButton, show);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflate(getContext(), R.layout.ftu_focus, this);
        mTitle = (TextView) findViewById(R.id.focus_title);
        mHalfShutter = (TextView) findViewById(R.id.half_press_text);
        mTapFocus = (TextView) findViewById(R.id.tap_text);
        mConfirmButton = (TextView) findViewById(R.id.ftu_focus_button);
        mNextButton = (TextView) findViewById(R.id.ftu_focus_next);
        // Next goes straight to onButtonClick, while confirm goes through onClick; both report the
        // same action.
        mNextButton.setOnClickListener(view -> onButtonClick());
        mTitle.setText(mTitleText);
        mHalfShutter.setText(mHalfShutterText);
        mTapFocus.setText(mTapFocusText);
        mConfirmButton.setText(mConfirmButtonText);
        mNextButton.setText(mNextText);
        mConfirmButton.setOnClickListener(this);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.ImageFtu, 0, 0);
            try {
                // The title and confirm text use the same indexes as the cover screen, but here
                // index 0 fills the half-press text instead of the body.
                mTitleText = styledAttributes.getString(12);
                mHalfShutterText = styledAttributes.getString(0);
                mTapFocusText = styledAttributes.getString(1);
                mConfirmButtonText = styledAttributes.getString(2);
                mNextText = styledAttributes.getString(3);
            } finally {
                styledAttributes.recycle();
            }
        }
        // The root listener makes the whole screen clickable, yet onClick acts only on the confirm
        // button.
        this.setOnClickListener(this);
    }
}
