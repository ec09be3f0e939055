/*
 * Shows a cover screen with a title, optional body text and one confirm button; the controller
 * uses it for both the welcome and the finish screens. The constructor reads the texts from XML
 * attributes. onFinishInflate inflates the inner layout and fills it with those texts. A tap on
 * the confirm button calls onButtonClick.
 */
package openlight.co.camera.view.ftu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import openlight.co.camera.R;

public class ImageFtuCoverScreen extends BaseFtuLayout implements View.OnClickListener {
    private static final String TAG = ImageFtuCoverScreen.class.getSimpleName();

    private TextView mTitle;
    private TextView mConfirmButton;
    private TextView mBody;

    private String mTitleText;
    private String mBodyText;
    private String mButtonText;

    /**
     * Nothing here depends on the run type, so the same button shows in PLAY_ALL and SINGLE_RUN.
     */
    @Override
    public void hideView(final ImageFtuBaseController.FtuType type) {

    }

    /**
     * animateOnDisplay uses the image only for zoom, prime and wheel, so this null is never
     * animated.
     */
    @Override
    public View getImageView() {
        return null;
    }

    public ImageFtuCoverScreen(Context context) {
        super(context);
        // Built from code there are no attributes, so every text stays null.
        init(context, null);
    }

    public ImageFtuCoverScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ImageFtuCoverScreen(Context context, AttributeSet attrs, int defStyleAttr) {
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
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The attribute strings were read in the constructor, which runs before this, so they are
        // ready to apply here.
        inflate(getContext(), R.layout.ftu_begin_end_screen, this);
        mTitle = (TextView) findViewById(R.id.subtitle_cover_text);
        mConfirmButton = (TextView) findViewById(R.id.ftu_button);
        mBody = (TextView) findViewById(R.id.cover_text);

        mTitle.setText(mTitleText);
        mConfirmButton.setText(mButtonText);
        // The body view becomes visible only when the attribute supplies text; otherwise it keeps
        // the visibility set in ftu_begin_end_screen.
        if (mBodyText != null) {
            mBody.setVisibility(VISIBLE);
            mBody.setText(mBodyText);
        }
        mConfirmButton.setOnClickListener(this);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.ImageFtu, 0, 0);
            try {
                // Values are fetched by index from the ImageFtu styleable, and each screen class
                // reads its own mix of indexes.
                mTitleText = styledAttributes.getString(12);
                mButtonText = styledAttributes.getString(2);
                mBodyText = styledAttributes.getString(0);
            } finally {
                // recycle in finally releases the TypedArray even if a read throws; it must not be
                // read afterwards.
                styledAttributes.recycle();
            }
        }
        // The whole screen also gets this listener, but onClick ignores every view except the
        // confirm button, so taps elsewhere do nothing.
        this.setOnClickListener(this);
    }
}
