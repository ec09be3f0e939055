package openlight.co.camera.view.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import openlight.co.camera.CameraApp;
import openlight.co.camera.R;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.listener.OrientationListener;
import openlight.co.camera.managers.controls.ControlManager;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.lib.utils.AnimationUtils;

/**
 * Shows battery level, remaining image count and a transient alert banner that slides in from the
 * top.
 */
public class AlertView extends ControlManager implements OrientationListener {
    /**
     * Below 200 remaining images the storage icon switches to low and a count alert may appear.
     * The percentage alert fires at 5 % or less.
     */
    private static final int LOW_IMAGE_COUNT_WARNING_THRESHOLD = 200;
    private static final float LOW_AVAILABLE_STORAGE_SPACE_PERCENTAGE = 5.0f;
    private static final long ALERT_VIEW_HIDE_DELAY = 5000;

    private TextView mBatteryInfo, mRemainingImageCount, mShowAlertInfo, mShowDataInfo;
    private ImageView mBatteryIcon, mStorageIcon, mShowAlertIcon;
    private View mAlertInfoLayout, mTopPadding, mBottomPadding, mNotificationAlertLayout;
    private final Handler mHandler = new Handler();
    private final Runnable mHideAlertLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            AnimationUtils.translateAnimationView(mNotificationAlertLayout, 0 , 0, 0, -1, null, 200);
            mNotificationAlertLayout.setVisibility(View.GONE);
        }
    };

    private final CameraApp mCamApp;
    private final Context mContext;
    private final ViewGroup mImageFragmentView;
    private StatTask mStatTask;
    private final View mAlertLayoutView;
    private AlertState mAlertState = AlertState.NONE;

    private enum AlertState {
        NONE,
        LOW_COUNT,
        LOW_SPACE;
    }

    /**
     * Inflates with the fragment view as parent, so alert_layout is attached to it and found
     * there.
     */
    public AlertView(Context context, View view){
        mCamApp = CameraApp.get();
        mContext = context;
        mImageFragmentView = (ViewGroup) view;
        LayoutInflater.from(mContext).inflate(R.layout.alert_layout, mImageFragmentView);
        mAlertLayoutView = mImageFragmentView.findViewById(R.id.alert_layout);
    }

    @Override
    public void addViewToFragment() {
        OrientationsController.get().registerOrientationListener(this);
        initChildView();
    }

    @Override
    public void initChildView(){
        mBatteryInfo = mAlertLayoutView.findViewById(R.id.text_battery);
        mRemainingImageCount = mAlertLayoutView.findViewById(R.id.remaining_image_count);
        mShowAlertInfo = mAlertLayoutView.findViewById(R.id.text_info_alert);
        mBatteryIcon = mAlertLayoutView.findViewById(R.id.img_battery);
        mStorageIcon = mAlertLayoutView.findViewById(R.id.img_storage);
        mShowAlertIcon = mAlertLayoutView.findViewById(R.id.img_alert);
        mShowDataInfo = mAlertLayoutView.findViewById(R.id.text_number_alert);
        mNotificationAlertLayout = mAlertLayoutView.findViewById(R.id.rl_notification_alert);
        mTopPadding = mAlertLayoutView.findViewById(R.id.top_padding);
        mBottomPadding = mAlertLayoutView.findViewById(R.id.bottom_padding);
        mAlertInfoLayout = mAlertLayoutView.findViewById(R.id.rl_alert_info_container);
        updateInitialOrientation();
        mAlertInfoLayout.setVisibility(View.VISIBLE);
        updateStorageAndImageCountNotification(false);
    }

    private void updateInitialOrientation() {
        OrientationConfig orientation = OrientationsController.get().getConfig();
        mAlertInfoLayout.setRotation(orientation.getViewRotationAngle());
        // Portrait hides the top padding, and reverse portrait hides the bottom padding.
        mTopPadding.setVisibility(orientation == OrientationConfig.PORTRAIT ? View.GONE : View.VISIBLE);
        mBottomPadding.setVisibility(orientation == OrientationConfig.PORTRAIT_REVERSE ? View.GONE : View.VISIBLE);
    }

    public void setAlpha(boolean value) {
        Util.setAlpha(mAlertLayoutView, value, 0.25f);
    }

    @Override
    public void removeModeSelection() {
        // A visible banner slides up first and the layout is removed when the animation ends.
        // Otherwise it is removed at once. The orientation listener is dropped either way.
        if (mImageFragmentView != null && mAlertLayoutView != null) {
            if (mNotificationAlertLayout.isShown()) {
                Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mNotificationAlertLayout.setVisibility(View.GONE);
                        mImageFragmentView.removeView(mAlertLayoutView);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };
                AnimationUtils.translateAnimationView(mNotificationAlertLayout,0 , 0, 0, -1, animationListener, 200);
            } else {
                mImageFragmentView.removeView(mAlertLayoutView);
                mNotificationAlertLayout.setVisibility(View.GONE);
            }
            OrientationsController.get().unregisterOrientationListenerWithTag(getListenerName());
        }
    }

    @Override
    public void closeAll() {
        removeModeSelection();
        // A cancelled AsyncTask skips onPostExecute, so no stale result touches the views after
        // closing.
        if (mStatTask != null) {
            mStatTask.cancel(true);
            mStatTask = null;
        }
        mAlertLayoutView.setVisibility(View.GONE);
    }

    @Override
    public void setVisibility(boolean value) {
        mAlertLayoutView.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public void show() {
        // Ends a banner slide-out of closeAll first, so its removal of the layout is not left to come.
        mNotificationAlertLayout.clearAnimation();
        // closeAll took the layout off the fragment view; it comes back on the next show.
        if (mAlertLayoutView.getParent() == null) {
            mImageFragmentView.addView(mAlertLayoutView);
            addViewToFragment();
        }
        mAlertLayoutView.setVisibility(View.VISIBLE);
    }

    private void updateIconBattery(int percentage, int chargeStatus) {
        mBatteryInfo.setText(mContext.getString(R.string.battery_percentage_mask, percentage));
        int iconRes;
        // When charging, only two icons are used, split at 25 %. Otherwise there are five bands:
        // 90/60/35/15.
        if (chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            iconRes = percentage < 25 ? R.drawable.status_battery_charging_low_4x : R.drawable.status_battery_charging_4x;
        } else {
            if (percentage >= 90) {
                iconRes = R.drawable.status_battery_full_4x;
            } else if (percentage >= 60) {
                iconRes = R.drawable.status_battery_75_4x;
            } else if (percentage >= 35) {
                iconRes = R.drawable.status_battery_50_4x;
            } else if (percentage >= 15) {
                iconRes = R.drawable.status_battery_25_4x;
            } else {
                iconRes = R.drawable.battery_low_4x;
            }
        }

        mBatteryIcon.setImageResource(iconRes);
    }

    public void updateStorageAndImageCountNotification(boolean isAlert) {
        // Only the newest task's result is applied. A running earlier task is cancelled.
        if (mStatTask != null) {
            mStatTask.cancel(true);
        }
        mStatTask = new StatTask();
        mStatTask.execute(isAlert);
    }

    public void updateBatteryStatus(int percentage, int chargeStatus) {
        updateIconBattery(percentage, chargeStatus);
        // Every update below 11 % shows the battery banner again and restarts its hide timer.
        if (percentage < 11) {
            String value = mContext.getString(R.string.battery_percentage_mask, percentage);
            updateNotificationAlert(value, R.string.alert_battery_notification, R.drawable.low_batt_4x);
        }
    }

    @Override
    public void onOrientationChange(OrientationConfig orientation) {
        int degree = orientation.getViewRotationAngle();
        AnimationUtils.rotateOnOrientationChange(mAlertInfoLayout, degree, 50);
        mTopPadding.setVisibility(orientation == OrientationConfig.PORTRAIT ? View.GONE : View.VISIBLE);
        mBottomPadding.setVisibility(orientation == OrientationConfig.PORTRAIT_REVERSE ? View.GONE : View.VISIBLE);
    }

    @Override
    public String getListenerName() {
        return AlertView.class.getSimpleName();
    }

    // Computes the remaining image count and available storage space in the background.
    private class StatTask extends AsyncTask<Boolean, Void, int[]> {
        /**
         * Written on the worker thread and read in onPostExecute on the main thread.
         */
        private volatile float mAvailableStorageSpace;

        @Override
        protected int[] doInBackground(Boolean... flags) {
            final String rootPath = Environment.getExternalStorageDirectory().getPath();
            StatFs statFs = new StatFs(rootPath);
            long bytesAvailable = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();

            long bytesTotal = statFs.getBlockSizeLong() * statFs.getBlockCountLong();

            // 500 MB are kept in reserve
            bytesTotal = Math.max(0, bytesTotal - 524288000L);

            bytesAvailable = Math.max(0, bytesAvailable - 524288000L);

            mAvailableStorageSpace = (float) bytesAvailable / bytesTotal * 100f;

            // The reserved storage is already deducted from the total size, so we use the
            // average image size only to obtain the remaining image count.
            int remainingImages = (int)(bytesAvailable / 188743680L);
            // Result layout: [storage icon resource, remaining image count, alert flag as 1 or 0].
            return new int[]{
                    remainingImages >= LOW_IMAGE_COUNT_WARNING_THRESHOLD ? R.drawable.status_storage_normal_4x : R.drawable.storage_low_4x,
                    remainingImages,
                    flags[0] ? 1 : 0};
        }

        @Override
        protected void onPostExecute(int[] result) {
            mStorageIcon.setImageResource(result[0]);
            int remainingStorage = result[1];
            String text = "" + remainingStorage;
            mRemainingImageCount.setText(text);
            if (result[2] == 1) {
                displayNotificationAlert(remainingStorage, mAvailableStorageSpace);
            }
        }
    }

    /**
     * The count alert shows once after the state was NONE. The percentage alert can follow only
     * from LOW_COUNT, because NONE with a low count takes the second branch. After LOW_SPACE,
     * nothing more shows until the count is back to 200 or more.
     */
    private void displayNotificationAlert(long remainingStorage, float availableSpacePercent) {
        if (remainingStorage >= LOW_IMAGE_COUNT_WARNING_THRESHOLD) {
            mAlertState = AlertState.NONE;
        } else if (remainingStorage < LOW_IMAGE_COUNT_WARNING_THRESHOLD && isAlertNone()){
            mAlertState = AlertState.LOW_COUNT;
            String message = String.valueOf(remainingStorage);
            updateNotificationAlert(message, R.string.alert_storage_notification, R.drawable.low_storage_4x);
        } else if (availableSpacePercent <= LOW_AVAILABLE_STORAGE_SPACE_PERCENTAGE && (isAlertLowCount() || isAlertNone())) {
            mAlertState = AlertState.LOW_SPACE;
            String message = getAvailableStorageText(availableSpacePercent);
            updateNotificationAlert(message, R.string.alert_storage_percent_notification, R.drawable.low_storage_4x);
        }
    }

    private void updateNotificationAlert(String info, int id, int resIdImg) {
        mNotificationAlertLayout.setVisibility(View.VISIBLE);
        AnimationUtils.translateAnimationView(mNotificationAlertLayout,0 , 0, -1, 0, null, 200);
        mShowDataInfo.setText(info);
        mShowAlertInfo.setText(id);
        mShowAlertIcon.setImageResource(resIdImg);
        // Restarting the timer keeps the banner up for 5 s after the latest alert.
        mHandler.removeCallbacks(mHideAlertLayoutRunnable);
        mHandler.postDelayed(mHideAlertLayoutRunnable, ALERT_VIEW_HIDE_DELAY);
    }

    private String getAvailableStorageText(float storageSpacePercent) {
        return String.format(mCamApp.getResources().getString(R.string.alert_storage_percent_text), storageSpacePercent);
    }

    private boolean isAlertNone() {
        return mAlertState == AlertState.NONE;
    }

    private boolean isAlertLowCount() {
        return mAlertState == AlertState.LOW_COUNT;
    }
}
