package openlight.co.camera.view.dragger;

import android.content.Context;

import openlight.co.camera.CameraMode;
import openlight.co.camera.R;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.listener.OrientationListener;
import openlight.co.camera.view.rotate.OrientationsController;

public class ModeDraggerModel extends DraggerModel implements OrientationListener {

    private static final String TAG = "ModeDraggerModel";
    private int mCameraModeIndex;
    private double mPositionFromDragging = 0;
    private OrientationConfig mCurrentOrientationConfig;

    public ModeDraggerModel(CameraMode cameraMode, Context context) {
        final OrientationsController controller = OrientationsController.get();
        // Registers itself here, so release must be called to unregister by getListenerName.
        controller.registerOrientationListener(this);

        /*
         * Store so that we don't need to call as often for any switch statements
         */
        mCurrentOrientationConfig = controller.getConfig();

        // Must follow the orientation read above, because portrait picks the short labels.
        getItemLabels();

        mCameraModeIndex = CameraMode.indexForMode(cameraMode);
        mName = context.getString(R.string.mode_title);

        mUpIcon = R.drawable.capture_control_ev;
        // Mode items sit 6 degrees apart instead of the default 12.
        mAngleBetweenItemsInDegrees = 6;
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
        // One less than length as we make a call on change on the list
        // with the boundary representing mode change

        final int index = Math.round(CameraMode.getMaxIndex() * positionFromSubject);
        // With getMaxIndex 4, position 0.6 gives round(2.4) = 2. There is no reversal here, unlike
        // the value wheels.
        final CameraMode cameraMode = CameraMode.forIndex(index);

        mCameraModeIndex = index;
        mPositionFromDragging = positionFromSubject;
        updatePositionFromSubject();

        if (cameraMode != mCameraManager.get().getCameraMode()) { // Don't notify if you don't have to
            // The camera mode switches immediately, while the prefs write waits for the delayed
            // message. Comparing with the camera's mode, not the last index written, keeps events
            // in the same slot within 16 ms from switching the camera again.
            sendMessageDelayed(index, MSG_MODE_PREF_UPDATE);
            // Also set mode
            mCameraManager.get().setCameraMode(cameraMode);

        }

    }

    @Override
    public int indexOfSelectedItem() {
        // This has a side effect: it snaps the drag position to the exact slot of the current mode
        // before returning.
        mPositionFromDragging = initialPositionFromSubject();
        updatePositionFromSubject();
        return mCameraModeIndex;
    }

    @Override
    public float initialPositionFromSubject() {
        // The cast avoids integer division. Index 2 of max 4 gives 0.5.
        return (float)mCameraModeIndex / CameraMode.getMaxIndex();
    }

    @Override
    public void updateHudInfoInPreview() {
        // No-op as we are only selecting
    }

    @Override
    public void onOrientationChange(OrientationConfig config) {
        mCurrentOrientationConfig = config;
        // Rebuilds the labels when portrait and landscape switch, giving short or full mode names.
        getItemLabels();
    }

    @Override
    public String getListenerName() {
        // release unregisters by this name, so it must not change or clash with another listener's
        // tag.
        return TAG;
    }

    @Override
    public void release() {
        // Destroy the orientation observer to prevent memory leaks
        OrientationsController.get().unregisterOrientationListenerWithTag(getListenerName());
    }

    private void getItemLabels() {
        if (isPortraitOrientation()) {
            mItemsLabel = CameraMode.getShortLabels();
        } else {
            mItemsLabel = CameraMode.getLabels();
        }
    }

    private boolean isPortraitOrientation() {
        return mCurrentOrientationConfig == OrientationConfig.PORTRAIT
                || mCurrentOrientationConfig == OrientationConfig.PORTRAIT_REVERSE;
    }
}
