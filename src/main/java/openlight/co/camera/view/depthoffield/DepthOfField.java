package openlight.co.camera.view.depthoffield;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import openlight.co.camera.R;
import openlight.co.camera.haptic.Immersion;
import openlight.co.camera.haptic.PlayHaptic;
import openlight.co.camera.utils.CamPrefsUtils;
import openlight.co.camera.view.cache.FontCache;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.LogUtil;

/**
 * This is the custom View for changing the DepthOfField
 *
 */
public class DepthOfField extends View {

    private static final int BITMAP_MIN_SIZE = 220;
    private static final int CENTER_ALPHA = 255;
    private static final int RADIUS = 110;
    private static final int REST_RADIUS = 140;
    private static final int MAX_RADIUS = 280;
    private static final int INVALIDATE_DELAY = 500;

    private static final String DOF_LABEL_TEXT = "dof ";
    private static final String DOF_MOVING_LABEL_TEXT = "depth of field";

    private static final String TAG = DepthOfField.class.getSimpleName();

    private Bitmap mCenterCircle;
    private int mCircleWidth = 0;
    private int mCircleHeight = 0;
    private float mBitmapLeft = 0;
    private float mBitmapTop = 0;
    private float mTappedX = 0;
    private float mTappedY = 0;
    private boolean mIsTapped = false;
    private boolean mIsScrolling = false;
    private int mDofAlpha = 127;
    private float mCalRadius = REST_RADIUS;
    private String mLabel = null;
    private float mHoffset = 0;
    private float mTitleOffset = 0;
    private float mDistance = 0;
    private Canvas mCanvas;
    private int mAlpha = 255;

    private final Paint mPaint = new Paint();
    private final TextPaint mTextPaint = new TextPaint();
    private final Rect mTextBound = new Rect();
    private final RectF mOval = new RectF();

    private Typeface mLabelTypeFace;

    // True while the dial is at rest; then the resting label is drawn
    private boolean mIsResting = true;

    private final PlayHaptic mHaptic = PlayHaptic.get();
    private final Prefs mCamPref = CamPrefsFactory.get();
    private CompleteDepthListener mCompleteDepthListener;

    public DepthOfField(Context context) {
        this(context, null);
    }

    public DepthOfField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // Initialize the variables relative to bitmap and label
    private void init() {

        // Bitmap Initialization
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);
        mPaint.setTypeface(mLabelTypeFace);

        mCenterCircle = BitmapFactory.decodeResource(getResources(), R.drawable.capture_focus_ring);
        // Scaling fixes the bitmap at 220 x 220, and the centring math and RADIUS depend on that
        // size.
        mCenterCircle = Bitmap.createScaledBitmap(mCenterCircle, BITMAP_MIN_SIZE, BITMAP_MIN_SIZE, true);

        mCircleWidth = mCenterCircle.getWidth();
        mCircleHeight = mCenterCircle.getHeight();

        // Text Initialization
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setStrokeWidth(3);
        mTextPaint.setTextSize(36);

        mLabelTypeFace = FontCache.get().getHarmoniaRegular();
        mTextPaint.setTypeface(mLabelTypeFace);

        // Initial value of F
        mLabel = DOF_LABEL_TEXT + (int)CamPrefsUtils.DOF_F_VALUE[0];
    }

    // Initial position to the center of the view
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mTappedX = w / 2;
        mTappedY = h / 2;
    }

    public void setTappedPoint(final float tappedX, final float tappedY) {
        mTappedX = tappedX;
        mTappedY = tappedY;
        calBitmapPos();
    }

    public void setScrollDistance(final float distance) {
        mDistance = distance;
        mDofAlpha = 127;
        mAlpha = 255;
        mIsResting = false;
        mHaptic.playHaptic(Immersion.DOF_ADJUSTING);
        calDofCircle();
        mIsScrolling = true;
    }

    public void touchUp() {
        mIsResting = true;
        // 76 dims the ring, arc and resting label to about 30 percent after release.
        mDofAlpha = 76;
        mAlpha = 76;
        mHaptic.playHaptic(Immersion.DOF_END);
        invalidate();
        if (mTouchUpHandler == null) {
            // The handler is created on the thread of the first touchUp call, which must have a
            // looper.
            mTouchUpHandler = new Handler();
        }
        // The delayed runnable redraws once more only if a scroll happened since the last run,
        // then clears that flag.
        mTouchUpHandler.postDelayed(mInvalidateIfScrollRunnable, INVALIDATE_DELAY); // invalidate again with little delay
    }

    private void calBitmapPos() {
        // These offsets centre the 220 pixel bitmap on the tapped point.
        mBitmapLeft = mTappedX - mCircleWidth * 0.5f;
        mBitmapTop = mTappedY - mCircleHeight * 0.5f;
        mDofAlpha = 127;
        invalidate();
        // This flips on every call rather than marking the view as tapped.
        mIsTapped = !mIsTapped;
    }

    private void calDofCircle() {
        mDofAlpha = 127;
        // The distance is a delta added to the current radius, not an absolute radius.
        mCalRadius += mDistance;

        if (mCalRadius < REST_RADIUS) {
            mCalRadius = REST_RADIUS;
        }

        if (mCalRadius > MAX_RADIUS) {
            mCalRadius = MAX_RADIUS;
        }
        // Get the Label of right position
        getLabel();
        invalidate();
    }

    /**
     * 1. Get the Ratio
     * 2. Normalized it to 0 ~ 1 range.
     * 3. Multiply by 10, so we can get the integer value of the ratio.
     * 4. Adjust Below or Over
     * 5. Use the value to access the DOF_F_VALUE[] array
     * 6. Set String
     */
    private void getLabel() {
        // Radius is clamped to 140..280, so ratio runs from -1 to 0 and becomes 0..1 after the
        // next line. For example, radius 210 gives -0.5, then 0.5.
        float ratio = (mCalRadius - MAX_RADIUS) / REST_RADIUS;
        ratio = 1 - Math.abs(ratio);

        // Rounding 0..1 times 10 gives 0..10. Radius 280 gives 10, which is clamped to 9, so
        // DOF_F_VALUE needs at least 10 entries.
        int n = Math.round(ratio * 10);
        if (n < 0) {
            n = 0;
        }

        if (n > 9) {
            n = 9;
        }

        final float dofValue = CamPrefsUtils.DOF_F_VALUE[n];
        mLabel = Integer.toString((int) dofValue);
    }


    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The canvas is held only for the length of onDraw, so the draw helpers work only when
        // called from here.
        mCanvas = canvas;

        drawCenter();
        drawAnimatedArc();

        // Title and value are drawn only when scrolling
        if (mIsResting) {
            drawRestingText();
        } else {
            drawTitle();
            drawText();
        }

        mCanvas = null;
    }

    private void drawCenter() {
        mPaint.setAlpha(mAlpha);
        mCanvas.drawBitmap(mCenterCircle, mBitmapLeft, mBitmapTop, mPaint);
    }

    @SuppressWarnings("unused")
    private void drawLabel() {
        mTextPaint.getTextBounds(mLabel, 0, mLabel.length(), mTextBound);
        mCanvas.drawText(mLabel, mBitmapLeft + mCircleWidth * 0.5f - mTextBound.width() * 0.5f,
                mBitmapTop - 20, mTextPaint);
    }

    @SuppressWarnings("unused")
    private void drawAnimatedCircle() {
        mPaint.setAlpha(mDofAlpha);
        mCanvas.drawCircle(mBitmapLeft + REST_RADIUS - 30, mBitmapTop + REST_RADIUS - 30,
                mCalRadius, mPaint);
    }

    private void drawText() {
        final Path path = new Path();
        mTextPaint.setAlpha(mAlpha);
        mTextPaint.getTextBounds(mLabel, 0, mLabel.length(), mTextBound);
        LogUtil.d(TAG, "Get the Width of Text: " + mTextBound.width());
        path.addCircle(mBitmapLeft + REST_RADIUS - 30, mBitmapTop + REST_RADIUS - 30,
                mCalRadius + mTextBound.height() * 0.4f, Path.Direction.CW);
        getHOffset();
        // The value label starts 30 further along the path than the resting label.
        mHoffset += 30;
        mCanvas.drawTextOnPath(mLabel, path, mHoffset, 20, mTextPaint);
    }

    private void drawTitle() {
        final Path path = new Path();
        final String text = DOF_MOVING_LABEL_TEXT;
        mTextPaint.setAlpha(mAlpha);
        mTextPaint.getTextBounds(text, 0, text.length(), mTextBound);
        path.addCircle(mBitmapLeft + REST_RADIUS - 30, mBitmapTop + REST_RADIUS - 30,
                mCalRadius + mTextBound.height() * 1.75f, Path.Direction.CW);
        getTitleOffset();
        mCanvas.drawTextOnPath(text, path, mTitleOffset, 20, mTextPaint);
    }

    /**
     * This method is pretty tricky.
     * Since the label is drawn along the circle, we need to adjust the offset based on
     * the radius of the circle(which is mCalRadius)
     * In order to do so, we need to get the mHoffset value from getHOffset() method.
     */
    private void drawRestingText() {
        final Path path = new Path();
        // The label is rebuilt from the radius on every resting draw, so the "dof " prefix below
        // is never added twice.
        getLabel();
        // The preference is stored before the prefix is added, so it holds only the number.
        mCamPref.putValue("dof_val", mLabel);
        mLabel = DOF_LABEL_TEXT + mLabel;
        LogUtil.d(TAG, "What is the resting Text: " + mLabel);
        mTextPaint.setAlpha(mAlpha);
        mTextPaint.getTextBounds(mLabel, 0, mLabel.length(), mTextBound);
        LogUtil.d(TAG, "Get the Width of Text: " + mTextBound.width());
        path.addCircle(mBitmapLeft + REST_RADIUS - 30, mBitmapTop + REST_RADIUS - 30,
                mCalRadius + mTextBound.height() * 0.4f, Path.Direction.CW);
        getHOffset();
        mCanvas.drawTextOnPath(mLabel, path, mHoffset, 20, mTextPaint);

        // Complete the change of depth of field
        mCompleteDepthListener.updateDepth();
    }

    private Handler mTouchUpHandler;


    // This runnable is run in order to make View redrawn after touchUp happens
    private final Runnable mInvalidateIfScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsScrolling) {
                invalidate();
                mIsScrolling = false;
            }
        }
    };

    private void getHOffset() {

        // Offset along the circle path, about three quarters of the circumference
        // 4.713 is about 1.5 pi, the length of three quarters of the circle. A clockwise
        // circle path starts at its rightmost point, so this lands near the top. Radius
        // 140 gives about 672.
        mHoffset = (float)(mCalRadius * 4.713) + 12;
    }

    private void getTitleOffset() {
        // The extra 175 moves the title further along the path than the value label.
        mTitleOffset = (float)(mCalRadius * 4.713) + 175;
    }

    // This method is for Animation of arc
    private void drawAnimatedArc() {

        // Get the Alpha for getting fancy animation
        mPaint.setAlpha(mDofAlpha);

        LogUtil.d(TAG, "mCalRadius: " + mCalRadius);
        // Custom Circle(actually arc)
        mOval.set(
                mBitmapLeft + RADIUS - mCalRadius, mBitmapTop + RADIUS - mCalRadius,
                mBitmapLeft + RADIUS + mCalRadius, mBitmapTop + RADIUS + mCalRadius
        );

        // The arc starts at 290 degrees and sweeps 320, leaving a 40 degree gap centred on the top
        // (250 to 290) where the labels sit.
        mCanvas.drawArc(mOval, 290, 320, false, mPaint);
    }

    /**
     * For the complete event for changing the depth of field value.
     */
    public void setCompleteDepthListener (final CompleteDepthListener listener) {
        mCompleteDepthListener = listener;
    }

    public interface CompleteDepthListener {
        void updateDepth ();
    }

}
