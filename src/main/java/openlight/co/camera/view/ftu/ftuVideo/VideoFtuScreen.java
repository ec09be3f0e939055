/*
 * Custom layout for a video first-time screen with an optional image, a subtitle, a next button
 * and an optional block of a spec title and five spec lines. Values are read from XML attributes
 * in init during construction. They are bound to the child views after onFinishInflate inflates
 * ftu_video into this layout. Missing values change the layout: no drawable hides the image, and
 * no spec title hides the whole spec block and centers the subtitle. The next button forwards
 * clicks to the base class's onButtonClick.
 */
package openlight.co.camera.view.ftu.ftuVideo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import openlight.co.camera.R;
import openlight.co.camera.view.ftu.BaseFtuLayout;
import openlight.co.camera.view.ftu.ImageFtuBaseController;
import openlight.co.camera.view.ftu.OnFtuActionListener;

public class VideoFtuScreen extends BaseFtuLayout {
    /**
     * Attribute values captured in init and applied once in onFinishInflate; each stays null when
     * its attribute is missing or no attribute set is given.
     */
    private String mSubTitleText;
    private String mNextText;
    private Drawable mImageDrawable;

    /**
     * A null spec title is the switch that hides the spec layout and recenters the subtitle; the
     * five lines have no effect on visibility.
     */
    private String mSpecTitleText;
    private String mSpecLine1Text;
    private String mSpecLine2Text;
    private String mSpecLine3Text;
    private String mSpecLine4Text;
    private String mSpecLine5Text;

    private String mTitleText;

    /**
     * Bound in onFinishInflate, so getImageView returns null before inflation completes.
     */
    private ImageView mImage;

    public VideoFtuScreen(Context context) {
        super(context);
        init(context, null);
    }

    public VideoFtuScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VideoFtuScreen(Context context, AttributeSet attrs,
                          int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        init(context, attrs);
    }

    @Override
    public View getImageView() {
        return mImage;
    }

    /**
     * @param actionListener the actionListener to set
     */
    public void setOnFtuActionListener(final OnFtuActionListener actionListener) {
        setFtuActionListener(actionListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflate(getContext(), R.layout.ftu_video, this);

        mImage = (ImageView) findViewById(R.id.ftu_video_image);
        final TextView ftuVideoSubtitle = (TextView) findViewById(R.id.ftu_video_subtitle);
        final TextView ftuVideoNext = (TextView) findViewById(R.id.ftu_video_next);
        ftuVideoNext.setOnClickListener(view -> onButtonClick());

        final LinearLayout ftuVideoSpecLayout = (LinearLayout) findViewById(R.id.ftu_spec_layout);
        final TextView ftuVideoSpecHeader = (TextView) findViewById(R.id.ftu_video_specs_title);
        final TextView ftuVideoSpecLine1 = (TextView) findViewById(R.id.ftu_video_specs_line_1);
        final TextView ftuVideoSpecLine2 = (TextView) findViewById(R.id.ftu_video_specs_line_2);
        final TextView ftuVideoSpecLine3 = (TextView) findViewById(R.id.ftu_video_specs_line_3);
        final TextView ftuVideoSpecLine4 = (TextView) findViewById(R.id.ftu_video_specs_line_4);
        final TextView ftuVideoSpecLine5 = (TextView) findViewById(R.id.ftu_video_specs_line_5);

        mImage.setImageDrawable(mImageDrawable);
        // For example, a screen declared without a drawable gets null here, and the image becomes
        // GONE so it takes no space.
        setVisibility(mImage, mImageDrawable == null ? View.GONE : View.VISIBLE);

        ftuVideoSpecHeader.setText(mSpecTitleText);
        setVisibility(ftuVideoSpecLayout, mSpecTitleText == null ? View.GONE : View.VISIBLE);
        ftuVideoSpecLine1.setText(mSpecLine1Text);
        ftuVideoSpecLine2.setText(mSpecLine2Text);
        ftuVideoSpecLine3.setText(mSpecLine3Text);
        ftuVideoSpecLine4.setText(mSpecLine4Text);
        // The lines are set even when the spec layout is hidden.
        ftuVideoSpecLine5.setText(mSpecLine5Text);

        ftuVideoSubtitle.setText(mSubTitleText);
        // With a spec title the subtitle aligns right; without one it is centered horizontally.
        ftuVideoSubtitle.setGravity(mSpecTitleText == null ?
                Gravity.CENTER_HORIZONTAL : Gravity.RIGHT);

        ftuVideoNext.setText(mNextText);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.ImageFtu, 0, 0);

            try {
                // Reads fixed styleable indices: a drawable at 4 and strings at 2 and 6 through
                // 12. The finally block recycles the TypedArray even when a read throws.
                mImageDrawable = a.getDrawable(4);
                mSubTitleText = a.getString(12);
                mNextText = a.getString(2);

                mSpecTitleText = a.getString(6);
                mSpecLine1Text = a.getString(7);
                mSpecLine2Text = a.getString(8);
                mSpecLine3Text = a.getString(9);
                mSpecLine4Text = a.getString(10);
                mSpecLine5Text = a.getString(11);

            } finally {
                a.recycle();
            }
        }
    }

    private static void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    @Override
    public void hideView(ImageFtuBaseController.FtuType viewType) {
        //Not implemented
    }
}
