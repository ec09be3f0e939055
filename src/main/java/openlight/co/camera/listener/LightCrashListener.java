/*
 * Hooks HockeyApp crash handling so crashes upload without prompting and the camera restarts
 * itself. The upload outcome is posted as a message to the supplied Handler. The crash is tied to
 * the device's ANDROID_ID. When HockeyApp asks for a crash description, getDescription clears the
 * activity, schedules the supplied PendingIntent two seconds later and kills the process.
 */
package openlight.co.camera.listener;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import net.hockeyapp.android.CrashManagerListener;

import openlight.co.camera.CameraActivity;
import openlight.co.camera.utils.HockeyAppUtil;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

/**
 * Crash listener that uploads crashes automatically and restarts camera.
 */
public class LightCrashListener extends CrashManagerListener {

    /** Log tag */
    private final static String TAG = Utils.safeTag(LightCrashListener.class);

    private final Context mContext;

    private final Handler mHandler;

    private final PendingIntent mPendingIntent;

    public LightCrashListener(Context context, Handler handler, PendingIntent pendingIntent) {
        mContext = context;
        mHandler = handler;
        mPendingIntent = pendingIntent;
    }

    @Override
    public boolean ignoreDefaultHandler() {
        LogUtil.d(TAG, "[CRASH] LightCrashListener ignoreDefaultHandler");
        // Returning true stops HockeyApp from passing the crash on to the platform's default
        // handler.
        return true;
    }

    @Override
    public boolean shouldAutoUploadCrashes() {
        LogUtil.d(TAG, "[CRASH] LightCrashListener shouldAutoUploadCrashes");
        return true;
    }

    @Override
    public void onCrashesSent() {
        LogUtil.d(TAG, "[CRASH] LightCrashListener onCrashesSent");
        // The Handler's owner receives the outcome as a what code, CRASH_LOG_UPLOADED here and
        // CRASH_LOG_FAILED below.
        Message.obtain(mHandler, HockeyAppUtil.CRASH_LOG_UPLOADED).sendToTarget();
    }

    @Override
    public void onCrashesNotSent() {
        LogUtil.d(TAG, "[CRASH] LightCrashListener onCrashesNotSent");
        Message.obtain(mHandler, HockeyAppUtil.CRASH_LOG_FAILED).sendToTarget();
    }

    @Override
    public String getUserID() {
        LogUtil.d(TAG, "[CRASH] LightCrashListener getUserID");
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public void onNewCrashesFound() {
        LogUtil.d(TAG, "[CRASH] LightCrashListener onNewCrashesFound");
    }

    /**
     * Stays at 0 for the life of a process: the restart path exits before the increment, so the
     * increment runs only once the count has reached 3.
     */
    private int mCountToStart = 0;

    /** Schedules a restart of the camera and exits the process. */
    @Override
    public String getDescription() {
        LogUtil.d(TAG, "[CRASH] LightCrashListener getDescription: " + mCountToStart);

        if(mCountToStart < 3) {

            // Clearing runs only when the context is the camera activity, before the process ends.
            if(mContext instanceof CameraActivity) {
                ((CameraActivity) mContext).clear();
            }

            LogUtil.d(TAG, "[CRASH] LightCrashListener getDescription: " + mCountToStart);
            final AlarmManager mgr = mContext.getSystemService(AlarmManager.class);
            // RTC uses wall-clock time and does not wake the device, so the restart fires 2000 ms
            // after now once the device is awake.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mPendingIntent);

            // Exits right away, so the null return below never runs on this path.
            System.exit(2);
        }

        mCountToStart++;
        return null;
    }
}
