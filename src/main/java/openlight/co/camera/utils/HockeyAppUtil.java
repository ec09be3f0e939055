/*
 * Turns crash reporting and usage tracking on or off as one unit. The decision is made once, when
 * the class initializes: it needs a "user" build type and an upload agent that says the user
 * agreed to uploads. When enabled, init starts usage tracking, registers the crash manager through
 * checkForCrashes and registers metrics; otherwise it unregisters metrics. tearDown stops usage
 * tracking only in the enabled case. The shared main-looper Handler turns crash-log upload results
 * into toasts.
 */
package openlight.co.camera.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.melrolia.UploadAgentService.UploadAgent;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;

import openlight.co.camera.CameraApp;
import openlight.co.camera.R;
import openlight.co.camera.listener.LightCrashListener;
import openlight.co.camera.metrics.Metrics;
import openlight.co.lib.utils.Utils;

public class HockeyAppUtil {
    private static final String TAG = Utils.safeTag(HockeyAppUtil.class);
    public static final int CRASH_LOG_UPLOADED = 0;
    public static final int CRASH_LOG_FAILED = 1;
    public static final boolean IS_HOCKEYAPP_ENABLED;
    /**
     * The Handler is created before the static block runs, so it exists whether or not diagnostics
     * end up enabled.
     */
    private static final Handler sCrashMsgHandler = createHandler();
    
    static {
    	boolean isUserBuild = Build.TYPE.equalsIgnoreCase("user");
    	// The && short-circuits, so the upload agent is queried only on user builds; the query
    	// calls CameraApp.get() during class initialization.
    	IS_HOCKEYAPP_ENABLED = isUserBuild && hasUserApprovedDiagnosticsFeedback();
	}

    public static void init(Activity activity, Intent launchIntent) {
        if(IS_HOCKEYAPP_ENABLED) {
            Log.i(TAG, "Diagnostics enabled");
            Tracking.startUsage(activity);
            // The launch intent is copied so the PendingIntent does not share the caller's Intent
            // object; FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0
            // before this one is made.
            Intent restartIntent = new Intent(launchIntent);
            PendingIntent intent = PendingIntent.getActivity(activity, 0, restartIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            checkForCrashes(activity, sCrashMsgHandler, intent);
            Metrics.get().register();
        } else {
            Log.i(TAG, "Diagnostics not enabled");
            Metrics.get().unregister();
        }
    }

    public static void tearDown(Activity activity) {
        if(IS_HOCKEYAPP_ENABLED) {
            Tracking.stopUsage(activity);
        }
    }

    private static void checkForCrashes(Activity activity, Handler handler, PendingIntent intent) {
        // The crash manager is registered only when Util.APP_RESTART_ON_ERROR is set; otherwise
        // the handler and PendingIntent built in init go unused.
        if(Util.APP_RESTART_ON_ERROR)
            CrashManager.register(activity, "YOUR_HOCKEYAPP_APP_ID", new LightCrashListener(activity, handler, intent));
    }

    private static Handler createHandler() {
        // Bound to the main looper so that upload results posted from any thread can show a Toast;
        // message codes other than the two constants are ignored.
        return new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                Context context = CameraApp.get().getApplicationContext();
                switch (msg.what) {
                    case CRASH_LOG_UPLOADED:
                        // Crash log upload succeeded
                        Toast.makeText(context, context.getString(R.string.crash_log_upload_success),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case CRASH_LOG_FAILED:
                        // Crash log upload failed
                        Toast.makeText(context, context.getString(R.string.crash_log_upload_failed),
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }
    
    
    
    private static boolean hasUserApprovedDiagnosticsFeedback() {
    	com.melrolia.UploadAgentService.IUploadAgent uploadAgent = UploadAgent.getUploadAgent(CameraApp.get().getApplicationContext());
    	return uploadAgent.isUserAgreeUpload();
    }
}
