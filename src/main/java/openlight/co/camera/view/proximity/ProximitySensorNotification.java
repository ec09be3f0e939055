/*
 * Shows which camera lenses are reported blocked by overlaying two inflated views on a
 * caller-supplied container: a notification view with five lens markers, and a separate
 * lens-blocked message placed and rotated for the current orientation. Both views are inflated and
 * attached lazily on the first setBlockedLensNumbers call, guarded by mIsFragmentAdded. closeAll
 * detaches them and clears the flag, so the next call builds them again. While attached, the
 * object is registered with OrientationsController so orientation changes reposition and rotate
 * the message.
 */
package openlight.co.camera.view.proximity;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import openlight.co.camera.CameraApp;
import openlight.co.camera.R;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.listener.OrientationListener;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.lib.utils.AnimationUtils;

/**
 * Proximity Sensor Notification utility
 * Provide way to show / hide proximity related message.
 * <p>
 * Control is also hooked to {@link OrientationListener}
 */

public class ProximitySensorNotification implements OrientationListener {
    private final Context mContext;
    private View mProximitySensorNotificationView;
    private ImageView mBlockedLens1;
    private ImageView mBlockedLens2;
    private ImageView mBlockedLens3;
    private ImageView mBlockedLens4;
    private ImageView mBlockedLens5;
    /**
     * Set only after both views are attached; while true, later calls reuse the existing views and
     * ignore any different rootContainer argument.
     */
    private boolean mIsFragmentAdded = false;
    private View mLensBlockedView;
    private ViewGroup mRootContainer;

    public ProximitySensorNotification() {
        mContext = CameraApp.get();
    }

    private void addViewToFragment(ViewGroup rootContainer) {
        if (mIsFragmentAdded) {
            return;
        }
        mRootContainer = rootContainer;
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // Inflated without attaching so it can be added below with explicit params that centre it
        // on all four parent edges.
        mProximitySensorNotificationView = layoutInflater.inflate(R.layout.proximity_sensor_notification_layout, mRootContainer, false);

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.startToStart = ConstraintSet.PARENT_ID;
        params.topToTop = ConstraintSet.PARENT_ID;
        params.endToEnd = ConstraintSet.PARENT_ID;
        params.bottomToBottom = ConstraintSet.PARENT_ID;
        mRootContainer.addView(mProximitySensorNotificationView, params);

        mBlockedLens1 = (ImageView) mProximitySensorNotificationView.findViewById(R.id.proximity_block_1);
        mBlockedLens2 = (ImageView) mProximitySensorNotificationView.findViewById(R.id.proximity_block_2);
        mBlockedLens3 = (ImageView) mProximitySensorNotificationView.findViewById(R.id.proximity_block_3);
        mBlockedLens4 = (ImageView) mProximitySensorNotificationView.findViewById(R.id.proximity_block_4);
        mBlockedLens5 = (ImageView) mProximitySensorNotificationView.findViewById(R.id.proximity_block_5);

        // The message view gets its layout params from updateLensBlockedViewOrientation before
        // addView, which keeps them; it is added last so it draws above the notification view.
        mLensBlockedView = layoutInflater.inflate(R.layout.lens_blocked_notification_layout, mRootContainer, false);
        final OrientationsController orientationsController = OrientationsController.get();
        // OrientationsController skips registration when system auto-rotate is off or this
        // listener is already present, and the message then keeps the orientation applied here.
        orientationsController.registerOrientationListener(this);
        updateLensBlockedViewOrientation(orientationsController.getConfig());
        mRootContainer.addView(mLensBlockedView);
        mIsFragmentAdded = true;
    }

    /**
     * Show the proximity notification with the given lenses marked as blocked.
     *
     * @param blockedLensNumbers blocked lens number.
     * @param rootContainer      container the notification views are added to.
     */
    public void setBlockedLensNumbers(List<Integer> blockedLensNumbers, ViewGroup rootContainer) {
        // Every marker is reset before the list is applied, so lenses from a previous call do not
        // stay marked; the reset also hides the notification view, which the next line shows
        // again.
        addViewToFragment(rootContainer);
        hideLensObstructionView();
        mProximitySensorNotificationView.setVisibility(View.VISIBLE);
        int size = blockedLensNumbers.size();
        for (int i = 0; i < size; i++) {
            int blockedLensNumber = blockedLensNumbers.get(i);
            // Only numbers 1 to 5 map to markers and others are skipped; for example [2, 5] shows
            // markers 2 and 5, and an empty list leaves the notification visible with no lens
            // marked.
            switch (blockedLensNumber) {
                case 1:
                    mBlockedLens1.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    mBlockedLens2.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    mBlockedLens3.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    mBlockedLens4.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    mBlockedLens5.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    private void hideLensObstructionView() {
        mProximitySensorNotificationView.setVisibility(View.GONE);
        mBlockedLens1.setVisibility(View.GONE);
        mBlockedLens2.setVisibility(View.GONE);
        mBlockedLens3.setVisibility(View.GONE);
        mBlockedLens4.setVisibility(View.GONE);
        mBlockedLens5.setVisibility(View.GONE);
    }


    public void closeAll() {
        // A null container means the views were never added, so there is nothing to undo.
        if (mRootContainer != null) {
            mIsFragmentAdded = false;
            // Unregistering matches the class simple name, so it removes every registered listener
            // of this class, not only this instance.
            OrientationsController.get().unregisterOrientationListenerWithTag(getListenerName());
            mRootContainer.removeView(mProximitySensorNotificationView);
            mRootContainer.removeView(mLensBlockedView);
        }
    }

    @Override
    public void onOrientationChange(OrientationConfig config) {
        updateLensBlockedViewOrientation(config);
        AnimationUtils.rotateOnOrientationChange(mLensBlockedView, config.getViewRotationAngle(), 10);
    }

    @Override
    public String getListenerName() {
        return ProximitySensorNotification.class.getSimpleName();
    }

    /**
     * Each case centres the view on its parent and then offsets it: both landscape configs get a
     * top margin of the l16 height plus the text margin, PORTRAIT gets a left margin of the l16
     * width plus that margin, and any other config gets a right margin. The view is then rotated
     * directly to the target angle.
     */
    private void updateLensBlockedViewOrientation(OrientationConfig config) {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.startToStart = ConstraintSet.PARENT_ID;
        params.topToTop = ConstraintSet.PARENT_ID;
        params.endToEnd = ConstraintSet.PARENT_ID;
        params.bottomToBottom = ConstraintSet.PARENT_ID;
        if (config == OrientationConfig.LANDSCAPE || config == OrientationConfig.LANDSCAPE_REVERSE) {
            params.topMargin = Util.getDimen(mContext, R.dimen.proximity_l16_height) + Util.getDimen(mContext, R.dimen.proximity_text_video_margin);
        } else {
            if (config == OrientationConfig.PORTRAIT) {
                params.leftMargin = Util.getDimen(mContext, R.dimen.proximity_l16_width) + Util.getDimen(mContext, R.dimen.proximity_text_video_margin);
            } else {
                params.rightMargin = Util.getDimen(mContext, R.dimen.proximity_l16_width) + Util.getDimen(mContext, R.dimen.proximity_text_video_margin);
            }
        }
        mLensBlockedView.setLayoutParams(params);
        mLensBlockedView.setRotation(config.getViewRotationAngle());
    }
}
