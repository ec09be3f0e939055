/*
 * Maps a drag position, a fraction from 0 to 1 of the dial's range, onto an exposure compensation
 * value and applies it to the camera preview. updateSubject rounds the position to an enum index
 * and posts it through the base class's delayed handler. That handler saves the index to prefs,
 * stores it in mPreviousCalculatedIndex and calls updateHudInfoInPreview, which sets AE
 * compensation on the preview request builder. On reversed wheels both the labels and the index
 * are mirrored.
 */
package openlight.co.camera.view.dragger;

import android.content.Context;
import android.hardware.camera2.CaptureRequest;

import openlight.co.camera.R;
import openlight.co.camera.utils.Constants;
import openlight.co.camera.utils.Util;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

public class ExposureCompensationDraggerModel extends DraggerModel {

    private static final String TAG = Utils.safeTag(ExposureCompensationDraggerModel.class);

    /**
     * Highest ordinal, used to scale a 0..1 position to an index and back.
     */
    private static final int LAST_INDEX = Constants.ExposureCompValues.values().length - 1;
    private Constants.ExposureCompValues mSubject;
    private double mPositionFromDragging = 0;

    public ExposureCompensationDraggerModel(int exposureCompensationIndex, Context context) {
        mItemsLabel = context.getResources().getStringArray(R.array.exposure_comp_value);
        mSubject = Constants.ExposureCompValues.forIndex(exposureCompensationIndex);

        mIsWheelReverseScroll = Util.isWheelInverseScroll();

        if (mIsWheelReverseScroll) {
            mItemsLabel = Util.reverseArray(mItemsLabel);
        }

        mName = context.getString(R.string.exposure_compensation_title);
        mUpIcon = R.drawable.capture_control_ev;
        mDownIcon = R.drawable.capture_control_ev_pressed;

        mPositionFromSubject = initialPositionFromSubject();
        mPositionFromDrag = mPositionFromSubject;
    }

    @Override
    public float positionFromSubject() {
        return (float) mPositionFromDragging;
    }


    @Override
    public void updateSubject(float positionFromSubject) {
        final int maxIndex = Constants.ExposureCompValues.maxIndex();
        final int index;
        if (mIsWheelReverseScroll) {
            // Mirrored mapping that matches the reversed labels: position 0.25 with LAST_INDEX 12
            // rounds to 3, so the index becomes maxIndex minus 3.
            index = maxIndex - Math.round(LAST_INDEX * positionFromSubject);
        } else {
            index = Math.round(LAST_INDEX * positionFromSubject);
        }

        // A position outside 0..1 yields an index outside the enum and throws here.
        mSubject = Constants.ExposureCompValues.values()[index];

        mPositionFromDragging = positionFromSubject;
        // This must follow the assignment above, since it copies mPositionFromDragging into
        // mPositionFromSubject.
        updatePositionFromSubject();

        // The handler sets mPreviousCalculatedIndex only after the delay, so repeated drags within
        // one slot during that time each re-post, replacing the queued message.
        if (index != mPreviousCalculatedIndex) { // Don't notify if you don't have to
            sendMessageDelayed(index, MSG_EXP_COMP_PREF_UPDATE);
        }

    }

    @Override
    public int indexOfSelectedItem() {
        return mSubject.ordinal();
    }

    @Override
    public float initialPositionFromSubject() {
        // Inverse of the non-mirrored mapping: ordinal 3 with LAST_INDEX 12 gives 3 × 1/12 = 0.25.
        final float itemAngle = 1f / LAST_INDEX;
        return mSubject.ordinal() * itemAngle;
    }

    @Override
    public void updateHudInfoInPreview() {
        CaptureRequest.Builder builder = mCameraManager.get().getPreviewRequestBuilder();

        // With no preview builder, nothing is sent to the camera, but mSubject still holds the new
        // value.
        if (builder != null) {
            final int exposureIndex = Constants.ExposureCompValues.forIndex(mSubject.ordinal()).getExposureCompensationVal();

            LogUtil.d(TAG, "AE Value: " + exposureIndex);

            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureIndex);
            mCameraManager.get().startRepeatingRequestInPreview();
        }
    }

    @Override
    public void release() {
        // No Op
    }
}
