package openlight.co.camera.view.dragger;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import openlight.co.camera.CameraMode;
import openlight.co.camera.listener.ControlCompleteListener;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.utils.Provider;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.LogUtil;

/**
 * Represents the model, not the parent model in MVP, just a model of logical operations
 * that can be performed on a value with the associated draggable.
 */
public abstract class DraggerModel {

    /**
     * Log tag for the shared handler; subclasses define their own.
     */
    private static final String TAG = "DraggerModel";

    /**
     * Used to reduce jitter when moving the dial this will stop too many messages
     * being queued, effectively limiting the message throughput.
     */
    private static final int THRESHOLD_MSG_PROCESSING_TIME = 16;


    /**
     * These codes are both the message `what` and the key passed to removeMessages, so each must
     * stay distinct or one control's pending save would cancel another's.
     */
    protected static final int MSG_MODE_PREF_UPDATE = 3;
    protected static final int MSG_EXPOSURE_PREF_UPDATE = 2;
    protected static final int MSG_ISO_PREF_UPDATE = 1;
    protected static final int MSG_EXP_COMP_PREF_UPDATE = 0;
    private static final Prefs mCamPrefs = CamPrefsFactory.get();

    public String[] mItemsLabel;
    public String mName;

    public float mPositionFromDrag = 0;
    public int mUpIcon = 0;
    public int mDownIcon = 0;
    public int mAngleBetweenItemsInDegrees = 12;
    public float mPositionFromSubject;
    protected int mPreviousCalculatedIndex = -1;
    protected boolean mIsWheelReverseScroll = false;

    protected final Provider<CameraManager> mCameraManager = CameraManager::get;

    /**
     * Bound to the main looper, so prefs writes and updateHudInfoInPreview always run on the UI
     * thread, whatever thread calls sendMessageDelayed.
     */
    protected final Handler mDelayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {
                case MSG_EXP_COMP_PREF_UPDATE:
                    // Persist the exposure compensation index to cam prefs
                    mCamPrefs.putValue("ex_index", msg.arg1);
                    break;
                case MSG_ISO_PREF_UPDATE:
                    // Persist the ISO index to cam prefs
                    mCamPrefs.putValue("iso_index", msg.arg1);
                    break;
                case MSG_EXPOSURE_PREF_UPDATE:
                    // Persist the shutter speed index to cam prefs
                    mCamPrefs.putValue("shutter_index", msg.arg1);
                    break;
                case MSG_MODE_PREF_UPDATE:
                    // Persist the name of Camera mode to cam prefs
                    final String mode = CameraMode.forIndex(msg.arg1).toString();

                    LogUtil.d(TAG, "Mode saved: " + mode);

                    mCamPrefs.putValue("camera_mode_setting", mode);
                    break;
            }

            // Set for every message, including unknown codes. Subclasses compare their next index
            // against this to skip sends, so it holds the arg1 actually sent, after the delay.
            mPreviousCalculatedIndex = msg.arg1;

            // Update the HUD info
            updateHudInfoInPreview();

        }
    };

    /**
     * Slight delay in sending the message to the UI to buffer events. Create a new each time to avoid
     * reusing a value which isn't available in this context e.g {@link  Message#recycle()}
     *
     * @param index
     */
    protected void sendMessageDelayed(int index, int msgType) {
        // Prevent queuing messages
        mDelayHandler.removeMessages(msgType);

        // A fresh Message is built on each call rather than obtained from the pool.
        Message msg = new Message();
        msg.what = msgType;
        msg.arg1 = index;

        // Each call cancels the pending message of the same type and restarts the 16 ms wait.
        // Sends at 0, 10 and 20 ms produce one delivery at 36 ms carrying the last index.
        mDelayHandler.sendMessageDelayed(msg, THRESHOLD_MSG_PROCESSING_TIME);
    }

    /**
     * Calculate the subject
     *
     * @return the value to be used for display
     */
    public abstract float positionFromSubject();

    /**
     * Update the subject
     * @param positionFromSubject to calculate the subject
     */
    public abstract void updateSubject(float positionFromSubject);

    /**
     * Calculate the angle from degrees for to put an item
     * in the correct place accounting for everything,
     * especially {@link ExposureCompensationDraggerModel} where there
     * discrepancies with the bounds of the array
     *
     * @return index of the associated item
     */
    public abstract int indexOfSelectedItem();

    /**
     * Set the start position of each item
     *
     * @return position as a fraction of the whole range
     */
    public abstract float initialPositionFromSubject();

    /**
     * Update subject should also call this, but sometimes this is required
     * in isolation
     */
    protected void updatePositionFromSubject() {
        // Caches the subclass value in the public field that the view reads.
        mPositionFromSubject = positionFromSubject();
    }

    /**
     * Clean up / null out values
     */
    public abstract void release();

    /**
     * Update the subject so that user knows it has changed
     */
    public abstract void updateHudInfoInPreview();

    /**
     * No-op by default; subclasses override it to receive completion callbacks.
     */
    public void setOnControlCompleteListener(ControlCompleteListener listener) {
        // Stub to be used when desired
    }
}
