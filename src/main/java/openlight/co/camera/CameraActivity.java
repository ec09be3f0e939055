package openlight.co.camera;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import openlight.co.camera.utils.HockeyAppUtil;
import openlight.co.camera.utils.LensObstructionDetector;
import openlight.co.camera.utils.MediaFileManager;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.alerts.AlertActivity;
import openlight.co.camera.view.alerts.LowBatteryFragment;
import openlight.co.camera.view.alerts.ThermalShutdownFragment;
import openlight.co.camera.view.notification.BatteryStatusMonitor;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.camera.view.setting.SettingsActivity;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.thermal.ThermalManager;
import openlight.co.lib.utils.LockStateHelper;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;
import openlight.co.thermalmonitor.ThermalIntent;

/**
 * The camera screen: hosts the photo or the video preview fragment, which switch between each
 * other, and runs what belongs to the running camera: device orientation, lock state, lens
 * obstruction, diagnostics, and the low-battery and thermal alerts.
 */
public class CameraActivity extends BaseActivity implements ThermalManager.ThermalStateListener {

    private static final String TAG = CameraActivity.class.getSimpleName();
    /**
     * LowBatteryFragment closes the alert from this level up.
     */
    private static final int LOW_BATTERY_LEVEL = 12;

    private final LockStateHelper mLockStateHelper = new LockStateHelper() {
        @Override
        protected void onUserPresent() {
            // Unlocked with the camera in front: its next captures are not the lock screen's.
            Utils.get().updateLockedState();
        }
    };
    private OrientationEventListener mOrientationEventListener;

    private final BatteryStatusMonitor mBatteryStatusMonitor = new BatteryStatusMonitor() {
        @Override
        public void onBatteryUpdate(int percentage, int pluggedInterface) {
            final BasePreviewFragment fragment = getPreviewFragment();
            if (fragment != null) {
                fragment.showBatteryStatus(percentage, pluggedInterface);
            }
            if (percentage < LOW_BATTERY_LEVEL) {
                showAlert(LowBatteryFragment.TAG);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera key starts the camera over the lock screen too.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (savedInstanceState == null) {
            final CameraMode mode = CameraMode.getMode(
                    CamPrefsFactory.get().getStringValue("camera_mode_setting"));
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content,
                            mode.isVideo() ? new VideoFragment() : new ImagePreviewFragment())
                    .commit();
        }
        mOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                OrientationsController.get().update(orientation);
            }
        };
        mLockStateHelper.register(this);
        LensObstructionDetector.get().init(this);
        MediaFileManager.get().checkLastFileName();
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.hideSystemUIImmersiveSticky(getWindow().getDecorView());
        HockeyAppUtil.init(this, getIntent());
        // Started on the lock screen, the captures from now on are the ones that it may show.
        Utils.get().updateLockedState();
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
        ThermalManager.get().registerThermalStateListener(this);
        mBatteryStatusMonitor.register(this);
    }

    @Override
    public void onPause() {
        mBatteryStatusMonitor.unregister(this);
        ThermalManager.get().unregisterThermalStateListener(this);
        mOrientationEventListener.disable();
        HockeyAppUtil.tearDown(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mLockStateHelper.unregister(this);
        super.onDestroy();
    }

    /**
     * Opens the settings screen at the given list, scrolled to the given item; either may be null.
     */
    public void launchSettingsActivity(String settingsIndexKey, String scrollToKey) {
        startActivity(new Intent(this, SettingsActivity.class)
                .putExtra(SettingsActivity.EXTRA_SETTINGS_INDEX_KEY, settingsIndexKey)
                .putExtra(SettingsActivity.EXTRA_SETTINGS_SCROLL_TO_KEY, scrollToKey));
    }

    /**
     * Releases the camera of the screen shown, before the app restarts.
     */
    public void clear() {
        final BasePreviewFragment fragment = getPreviewFragment();
        if (fragment != null) {
            fragment.clear();
            fragment.releaseTextureView();
        }
    }

    @Override
    public void onTemperatureChange(ThermalIntent.Level level) {
        if (level == ThermalIntent.Level.SHUTDOWN) {
            showAlert(ThermalShutdownFragment.TAG);
        }
    }

    private void showAlert(String fragmentTag) {
        LogUtil.w(TAG, "Alert: " + fragmentTag);
        startActivity(new Intent(this, AlertActivity.class)
                .putExtra(AlertActivity.EXTRAS_FRAGMENT_TAG, fragmentTag));
    }

    private BasePreviewFragment getPreviewFragment() {
        final Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
        return fragment instanceof BasePreviewFragment ? (BasePreviewFragment) fragment : null;
    }
}
