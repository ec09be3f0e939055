/*
 * Shows a zoom-style tutorial screen with an image, two texts, a next button and an optional row
 * of prime values; the controller uses it for both the zoom and the prime screens. The constructor
 * reads the attributes and creates a gesture listener. onFinishInflate inflates ftu_zoom, fills in
 * the views and shows the prime row when the attribute asks for it. hideView, called after the
 * fade-in, shows the next button for SINGLE_RUN and attaches the gesture listener for PLAY_ALL.
 */
package openlight.co.camera.view.ftu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import openlight.co.camera.R;

public class ImageFtuZoom extends BaseFtuLayout {
    private static final String TAG = ImageFtuZoom.class.getSimpleName();

    private RelativeLayout mZoomLayout;
    private TextView mTitle;
    private TextView mSubTitle;
    private TextView mNextButton;
    private ImageView mImage;
    private LinearLayout mPrimeLayout;

    private String mTitleText;
    private String mSubTitleText;
    private String mNextText;
    /**
     * Boxed flag read from attribute index 5 in init; it decides in onFinishInflate whether the
     * prime values row is shown.
     */
    private Boolean mShowPrime;

    public ImageFtuZoom(Context context) {
        super(context);
        init(context, null);
    }

    public ImageFtuZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ImageFtuZoom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    public void hideView(final ImageFtuBaseController.FtuType type) {
        // Same rule as the wheel screen: the next button appears only for SINGLE_RUN, and the
        // touch listener is attached only for PLAY_ALL.
        final boolean show = type == ImageFtuBaseController.FtuType.SINGLE_RUN;
        setViewVisibility(mNextButton, show);
        View gesture = null;
        if (type == ImageFtuBaseController.FtuType.PLAY_ALL) {
            gesture = mZoomLayout;
        }
        if (gesture != null) {
            gesture.setOnTouchListener(mScreenGestureListener);
        }
    }

    @Override
    public View getImageView() {
        // On the zoom screen the controller plays the up-and-down animation on this image; on the
        // prime screen it hides the image and plays the flick animation.
        return mImage;
    }

    public void setOnFtuActionListener(OnFtuActionListener listener) {
        setFtuActionListener(listener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflate(getContext(), R.layout.ftu_zoom, this);
        mZoomLayout = (RelativeLayout) findViewById(R.id.ftu_zoom_layout);
        mImage = (ImageView) findViewById(R.id.ftu_zoom_image);
        mTitle = (TextView) findViewById(R.id.ftu_zoom_title);
        mSubTitle = (TextView) findViewById(R.id.ftu_zoom_subtitle);
        mNextButton = (TextView) findViewById(R.id.ftu_zoom_next);
        // Next reports the same action that the cover screen's confirm button does.
        mNextButton.setOnClickListener(view -> onButtonClick());
        mPrimeLayout = (LinearLayout) findViewById(R.id.prime_values);
        mImage.setImageDrawable(mImageDrawable);
        mTitle.setText(mTitleText);
        mSubTitle.setText(mSubTitleText);
        mNextButton.setText(mNextText);
        // A true flag makes the prime values row visible; false leaves the visibility that
        // ftu_zoom gives it.
        if (mShowPrime) {
            setViewVisibility(mPrimeLayout, mShowPrime);
        }
    }

    private Drawable mImageDrawable;

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.ImageFtu, 0, 0);
            try {
                mImageDrawable = styledAttributes.getDrawable(4);
                mTitleText = styledAttributes.getString(0);
                mSubTitleText = styledAttributes.getString(12);
                mNextText = styledAttributes.getString(2);
                // getBoolean returns false when the attribute is not set, so only screens that
                // declare it show the prime row.
                mShowPrime = styledAttributes.getBoolean(5, false);
            } finally {
                styledAttributes.recycle();
            }
        }
        // Made for every instance, including ones built in code, so hideView in PLAY_ALL has a
        // listener to attach.
        mScreenGestureListener = new FtuScreenGestureListener(context);
    }
}
