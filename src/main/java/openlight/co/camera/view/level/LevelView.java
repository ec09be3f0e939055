/*
 * Draws a leveling mark: a trapezoid that opens with pitch, turns against roll and fades as pitch
 * rises from 60 to 80 degrees. setDeviceRotationVector stores the angles, picks green when pitch
 * and roll both lie strictly between -3 and 3 and white otherwise, and invalidates; onDraw
 * combines them with the size saved by onSizeChanged. The vector is kept by reference, so changes
 * its owner makes in place appear on the next draw.
 */
package openlight.co.camera.view.level;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import openlight.co.lib.utils.LogUtil;

public class LevelView extends View {

    private static final String TAG = "Level";
    /**
     * Pixel inset at both ends of the mark: 225 on the top edge and 150 on the bottom, whatever
     * the view size.
     */
    private static final int DECREASE_FACTOR = 150;

    private DeviceRotationVector mDeviceRotationVector;
    private boolean isLevel = false;

    Paint mPaint = new Paint();
    Path mPath;
    private int mViewHeight;
    private int mViewWidth;

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE); //空心
        mPaint.setStrokeWidth(4);
        mPath = new Path();
    }

    public LevelView(Context context, DeviceRotationVector deviceRotationVector) {
        super(context);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE); //空心
        mPaint.setStrokeWidth(4);
        mPath = new Path();
        mDeviceRotationVector = deviceRotationVector;
    }

    //every change on the angle will update the level view
    public void setDeviceRotationVector(DeviceRotationVector deviceRotationVector) {

        mDeviceRotationVector = deviceRotationVector;
        LogUtil.d(TAG, "************************");
        LogUtil.d(TAG, "Device Pitch: " + mDeviceRotationVector.pitch);
        LogUtil.d(TAG, "Device roll: " + mDeviceRotationVector.roll);
        LogUtil.d(TAG, "************************");
        //inside -3 to 3 degree
        if (deviceRotationVector.roll < 3
                && deviceRotationVector.roll > -3
                && deviceRotationVector.pitch < 3
                && deviceRotationVector.pitch > -3) {
            isLevel = true;
            // setColor also resets alpha to opaque, so onDraw must apply the fade after the color
            // is chosen.
            mPaint.setColor(Color.GREEN);
        } else {
            mPaint.setColor(Color.WHITE);
        }

        invalidate();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn before the first angles arrive, or once pitch passes 80.
        if (mDeviceRotationVector == null || mDeviceRotationVector.pitch > 80)
            return;

        //increase transparency
        double transparentRatio = 20 - (Clamp.clamp((int) mDeviceRotationVector.pitch, 60, 80) - 60);
        // Worked: pitch 70 gives ratio 10 and alpha 127; pitch 60 or lower gives 255, pitch 80
        // gives 0. The int cast truncates, so 69.9 counts as 69.
        mPaint.setAlpha((int) (255 * (transparentRatio / 20)));

        //get device rotation angle
        double deviceRotateAngleInRadian = Math.toRadians(mDeviceRotationVector.pitch);
        //the width of level mark
        float levelCircleWidth = mViewWidth * 0.15f;
        //the difference for two endpoints
        float supplementaryEndPointX = (float) (levelCircleWidth * Math.cos(deviceRotateAngleInRadian));
        //half of view height
        float levelCircleHeight = mViewHeight / 2;
        // Edges sit at center minus and plus 0.2 of the height times sin(pitch): at pitch 0 they
        // meet in a flat line, and negative pitch swaps them.
        float endPointY = mViewHeight * 0.30f;
        //the difference for two endpoints
        float supplementaryEndPointY = (float) ((levelCircleHeight - endPointY) * Math.sin(deviceRotateAngleInRadian));
        canvas.save();
        canvas.rotate(-mDeviceRotationVector.roll, mViewWidth / 2, mViewHeight / 2);
        mPath.reset();
        // Traced for 1080x1920 at pitch 30: top edge at y 768 from x 527 to 553, bottom edge at y
        // 1152 from x 452 to 628.
        mPath.moveTo(levelCircleWidth + supplementaryEndPointX + 1.5f * DECREASE_FACTOR, levelCircleHeight - supplementaryEndPointY);
        mPath.lineTo(mViewWidth - supplementaryEndPointX - levelCircleWidth - 1.5f * DECREASE_FACTOR, levelCircleHeight - supplementaryEndPointY);
        mPath.lineTo(mViewWidth - supplementaryEndPointX - levelCircleWidth - DECREASE_FACTOR, levelCircleHeight + supplementaryEndPointY);
        mPath.lineTo(levelCircleWidth + supplementaryEndPointX + DECREASE_FACTOR, levelCircleHeight + supplementaryEndPointY);
        mPath.lineTo(levelCircleWidth + supplementaryEndPointX + 1.5f * DECREASE_FACTOR, levelCircleHeight - supplementaryEndPointY);
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
    }

}
