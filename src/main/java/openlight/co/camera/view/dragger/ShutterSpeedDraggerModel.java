/*
 * Maps a drag position from 0 to 1 onto a shutter speed and applies the matching exposure time to
 * the camera preview. updateSubject rounds the position to an enum index and stores that raw index
 * in mSubject. It then sends a mirrored index, when the wheel is reversed, to the base class's
 * delayed handler, which saves it as the shutter pref. After the delay, updateHudInfoInPreview
 * mirrors the ordinal again and reads the exposure time from Constants.exposureTimes for the
 * preview request.
 */
package openlight.co.camera.view.dragger;

import android.content.Context;
import android.hardware.camera2.CaptureRequest;

import openlight.co.camera.R;
import openlight.co.camera.managers.capturerequest.CaptureRequestBuilder;
import openlight.co.camera.utils.Constants;
import openlight.co.camera.utils.Util;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

public class ShutterSpeedDraggerModel extends DraggerModel {

    private static final String TAG = Utils.safeTag(ShutterSpeedDraggerModel.class);
    private static final int LAST_INDEX = Constants.ShutterSpeedValues.values().length - 1;

    private Constants.ShutterSpeedValues mSubject;
    private double mPositionFromDragging = 0;

    public ShutterSpeedDraggerModel(Constants.ShutterSpeedValues subject, Context context) {

        mItemsLabel = context.getResources().getStringArray(R.array.shutter_value);
        mSubject = subject;

        mIsWheelReverseScroll = Util.isWheelInverseScroll();

        if (mIsWheelReverseScroll) {
            mItemsLabel = Util.reverseArray(mItemsLabel);
        }

        mName = context.getString(R.string.shutter_speed_title);
        mUpIcon = R.drawable.capture_control_ss;
        mDownIcon = R.drawable.capture_control_ss_pressed;

        mPositionFromSubject = initialPositionFromSubject();
        mPositionFromDrag = mPositionFromSubject;
    }

    @Override
    public float positionFromSubject() {
        return (float) mPositionFromDragging;
    }

    @Override
    public float initialPositionFromSubject() {
        // Inverse of updateSubject's rounding: ordinal 6 with LAST_INDEX 12 gives 6 × 1/12 = 0.5.
        final float itemAngle = 1f / LAST_INDEX;
        return mSubject.ordinal() * itemAngle;
    }

    @Override
    public void updateSubject(float positionFromSubject) {
        // Position 0.5 with LAST_INDEX 12 rounds to 6; a position outside 0..1 gives an index that
        // throws on the array access below.
        final int index = Math.round(LAST_INDEX * positionFromSubject);
        final int maxIndex = Constants.ShutterSpeedValues.maxIndex();

        mSubject = Constants.ShutterSpeedValues.values()[index];

        int adjustedIndex = index;
        if (mIsWheelReverseScroll) {
            // For example, index 6 with maxIndex 12 gives 6, and index 2 gives 10.
            adjustedIndex = maxIndex - index;
        }

        mPositionFromDragging = positionFromSubject;
        // This must follow the assignment above, since it copies mPositionFromDragging into
        // mPositionFromSubject.
        updatePositionFromSubject();

        // The base handler stores the sent adjustedIndex as mPreviousCalculatedIndex after 16 ms.
        // Until then, each call removes the queued message before posting a new one.
        if (index != mPreviousCalculatedIndex) { // Don't notify if you don't have to
            sendMessageDelayed(adjustedIndex, MSG_EXPOSURE_PREF_UPDATE);
        }
    }

    @Override
    public int indexOfSelectedItem() {
        return mSubject.ordinal();
    }

    @Override
    public void updateHudInfoInPreview() {

        // Don't want to confuse the index here
        final int maxIndex = Constants.ShutterSpeedValues.maxIndex();
        int adjustedIndex = mSubject.ordinal();
        if (mIsWheelReverseScroll) {
            // The mirrored ordinal is used as an index into the exposureTimes array, so that array
            // must have an entry for every result of maxIndex minus an ordinal.
            adjustedIndex = maxIndex - mSubject.ordinal();
        }

        final long shutterSpeed = Constants.exposureTimes[adjustedIndex];

        LogUtil.d(TAG, "ExposureTime Value info: " + shutterSpeed);

        final CaptureRequest.Builder builder = mCameraManager.get().getPreviewRequestBuilder();
        // When there is no preview builder, the exposure time is only logged and nothing is
        // applied.
        if (builder != null ) {
            CaptureRequestBuilder.setExposureTime(builder, shutterSpeed);
            // The same exposure time is passed as both bounds of the shutter priority.
            CaptureRequestBuilder.setShutterPriority(builder, shutterSpeed, shutterSpeed);
            mCameraManager.get().startRepeatingRequestInPreview();
        }
    }

    @Override
    public void release() {
        // No op
    }

}
