/*
 * Shows the exposure-wheel tutorial screen with an image, two texts and a next button. The
 * constructor reads the drawable and texts from XML attributes and creates a gesture listener.
 * onFinishInflate inflates ftu_exposure and applies those values. After the fade-in, the
 * controller calls hideView, which shows the next button for SINGLE_RUN and, for PLAY_ALL, sends
 * touches on the wheel layout to the gesture listener. getImageView hands the controller the image
 * it animates.
 */
package openlight.co.camera.view.ftu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import openlight.co.camera.R;

public class ImageFtuWheel extends BaseFtuLayout {
    private static final String TAG = ImageFtuWheel.class.getSimpleName();

    private RelativeLayout mWheelLayout;
    private TextView mTitle;
    private TextView mSubTitle;
    private TextView mNextButton;
    private ImageView mImage;

    private String mTitleText;
    private String mSubTitleText;
    private String mNextText;

    public ImageFtuWheel(Context context) {
        super(context);
        init(context, null);
    }

    public ImageFtuWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ImageFtuWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    public void hideView(final ImageFtuBaseController.FtuType type) {
        // For example, SINGLE_RUN shows the next button and attaches no touch listener, while
        // PLAY_ALL hides the button and attaches the listener; any other type only hides the
        // button.
        final boolean show = type == ImageFtuBaseController.FtuType.SINGLE_RUN;
        setViewVisibility(mNextButton, show);
        View gesture = null;
        if (type == ImageFtuBaseController.FtuType.PLAY_ALL) {
            gesture = mWheelLayout;
        }
        if (gesture != null) {
            // The listener is created in init during construction, so it exists before the
            // controller can call this.
            gesture.setOnTouchListener(mScreenGestureListener);
        }
    }

    @Override
    public View getImageView() {
        // Once the wheel screen has faded in, the controller runs translateUpAndDownAnimation on
        // this image.
        return mImage;
    }

    public void setOnFtuActionListener(OnFtuActionListener listener) {
        setFtuActionListener(listener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflate(getContext(), R.layout.ftu_exposure, this);
        mWheelLayout = (RelativeLayout) findViewById(R.id.ftu_wheel_layout);
        mImage = (ImageView) findViewById(R.id.ftu_exp_image);
        mTitle = (TextView) findViewById(R.id.title_exp_text);
        mSubTitle = (TextView) findViewById(R.id.subtitle_exp_text);
        mNextButton = (TextView) findViewById(R.id.ftu_exposure_next);
        // The drawable and texts were stored by init during construction, which happens before
        // inflation finishes.
        mImage.setImageDrawable(mImageDrawable);
        mTitle.setText(mTitleText);
        mSubTitle.setText(mSubTitleText);
        mNextButton.setText(mNextText);
        mNextButton.setOnClickListener(view -> onButtonClick());
    }

    /**
     * Set from the attributes in init; it stays null when the view is built from code.
     */
    private Drawable mImageDrawable;

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.ImageFtu, 0, 0);
            try {
                mImageDrawable = styledAttributes.getDrawable(4);
                // Same indexes as ImageFtuZoom's init, but without the prime flag.
                mTitleText = styledAttributes.getString(0);
                mSubTitleText = styledAttributes.getString(12);
                mNextText = styledAttributes.getString(2);
            } finally {
                styledAttributes.recycle();
            }
        }
        // Created even without attributes, so hideView in PLAY_ALL always has a listener to
        // attach.
        mScreenGestureListener = new FtuScreenGestureListener(context);
    }
}
