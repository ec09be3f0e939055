/*
 * Maps a drag position from 0 to 1 onto an ISO sensitivity value and pushes it into the camera
 * preview. updateSubject rounds the position to an enum index and keeps that raw index in
 * mSubject. On reversed wheels it sends a mirrored index to the base class's delayed handler,
 * which saves it to prefs and then calls updateHudInfoInPreview. That method mirrors the subject's
 * sensitivity index the same way before looking up the ISO to set on the preview request builder.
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

public class SensitivityDraggerModel extends DraggerModel {

    private static final String TAG = Utils.safeTag(SensitivityDraggerModel.class);
    private Constants.SensitivityValues mSubject;
    private static final int LAST_INDEX = Constants.SensitivityValues.values().length - 1;

    private double mPositionFromDragging;

    public SensitivityDraggerModel(Constants.SensitivityValues subject, Context context) {

        mItemsLabel = context.getResources().getStringArray(R.array.iso_value);
        mSubject  = subject;

        mIsWheelReverseScroll = Util.isWheelInverseScroll();

        if (mIsWheelReverseScroll) {
            mItemsLabel = Util.reverseArray(mItemsLabel);
        }

        mName = context.getString(R.string.iso_title);
        mUpIcon = R.drawable.capture_control_iso;
        mDownIcon = R.drawable.capture_control_iso_pressed;

        mPositionFromSubject = initialPositionFromSubject();
        mPositionFromDrag = mPositionFromSubject;
    }

    @Override
    public float positionFromSubject() {
        return (float) mPositionFromDragging;
    }

    @Override
    public float initialPositionFromSubject() {
        // Inverse of updateSubject's rounding: ordinal 4 with LAST_INDEX 8 gives 4 × 1/8 = 0.5.
        final float itemAngle = 1f / LAST_INDEX;
        return mSubject.ordinal() * itemAngle;
    }

    @Override
    public void updateSubject(float positionFromSubject) {
        final int maxIndex = Constants.SensitivityValues.maxIndex();
        // The index is not mirrored here, so mSubject always follows the dial position directly.
        final int index = Math.round(LAST_INDEX * positionFromSubject);

        mSubject = Constants.SensitivityValues.values()[index];

        int adjustedIndex = index;
        if (mIsWheelReverseScroll) {
            // For example, index 2 with maxIndex 10 gives 8, the slot under the reversed label
            // array.
            adjustedIndex = maxIndex - index;
        }

        mPositionFromDragging = positionFromSubject;
        // This must follow the assignment above, because it copies mPositionFromDragging into
        // mPositionFromSubject.
        updatePositionFromSubject();

        // The handler stores the sent adjustedIndex as mPreviousCalculatedIndex after the delay.
        // Until then, repeated drags replace the queued message rather than adding to it.
        if (index != mPreviousCalculatedIndex) { // Don't notify if you don't have to
            sendMessageDelayed(adjustedIndex, MSG_ISO_PREF_UPDATE);
        }
    }

    @Override
    public int indexOfSelectedItem() {
        return mSubject.ordinal();
    }

    @Override
    public void updateHudInfoInPreview() {
        // Don't want to confuse the index here
        final int maxIndex = Constants.SensitivityValues.maxIndex();
        // The sensitivity index is mirrored on reversed wheels, the same way as the pref index in
        // updateSubject.
        int adjustedIndex = mSubject.getSensitivityIndex();
        if (mIsWheelReverseScroll) {
            adjustedIndex = maxIndex - mSubject.getSensitivityIndex();
        }

        final CaptureRequest.Builder builder = mCameraManager.get().getPreviewRequestBuilder();
        // Without a preview builder, no ISO is applied and the preview is not restarted.
        if (builder != null) {

            final int isoIndex = Constants.SensitivityValues.forIndex(adjustedIndex).getSensitivityVal();

            LogUtil.d(TAG, "ISO Value: " + isoIndex);

            CaptureRequestBuilder.setSensitivity(builder, isoIndex);
            // The same ISO value is passed as both bounds, fixing the priority to a single value.
            CaptureRequestBuilder.setIsoPriority(builder, isoIndex,  isoIndex);
            mCameraManager.get().startRepeatingRequestInPreview();
        }
    }

    @Override
    public void release() {
        // No op
    }

}
