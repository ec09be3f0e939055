package openlight.co.lightsdk.camera2;

import android.content.Context;

/**
 * Entry point of the sdk: holds the application context. init() must be called before any other
 * sdk operation.
 */
public final class Light {
    private static Light sInstance;

    private final Context mContext;

    private Light(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Initialises the sdk with the application context of the given context.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new Light(context);
        }
    }

    public static synchronized boolean isInitalized() {
        return sInstance != null;
    }

    public static Light get() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }
}
