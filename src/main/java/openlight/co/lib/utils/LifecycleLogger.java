/*
 * Logs each activity lifecycle callback of an application at info level, under a tag that Utils
 * derives from the activity's class and with a fixed marker before the message. init must run with
 * the Application before get returns anything but null. The constructor installs the callbacks,
 * and the three log overloads route fragments, activities and raw classes into a single LogUtil
 * call.
 */
package openlight.co.lib.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;

public class LifecycleLogger {
    private final Utils mUtils;
    private static final String MESSAGE_PREFIX = "LIFECYCLE";
    private static LifecycleLogger sInstance;

    private LifecycleLogger(Application application) {
        mUtils = Utils.get();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // The flag shows whether a saved-state bundle was passed, so a recreated activity
                // logs "onCreate(true)".
                log(activity, "onCreate(" + (bundle != null) + ")");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                log(activity, "onStart()");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                log(activity, "onResume()");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                log(activity, "onPause()");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                log(activity, "onStop()");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                log(activity, "onSaveInstanceState()");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                log(activity, "onDestroy()");
            }
        });
    }

    /**
     * Returns null until init has been called.
     */
    public static LifecycleLogger get(){
        return sInstance;
    }

    public void log(Fragment fragment, String message) {
        log(fragment.getClass(), message);
    }

    public void log(Activity activity, String message) {
        log(activity.getClass(), message);
    }

    public void log(Class cls, String message){
        LogUtil.i(mUtils.tagFor(cls), MESSAGE_PREFIX + " " + message);
    }

    /**
     * Each call builds a new instance, and the callbacks of any earlier instance stay registered
     * with the application.
     */
    public static void init(Application application){
        sInstance = new LifecycleLogger(application);
    }
}
