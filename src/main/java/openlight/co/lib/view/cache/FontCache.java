package openlight.co.lib.view.cache;

import android.content.Context;
import android.graphics.Typeface;

/** The app's typefaces, loaded once from the assets. */
public class FontCache {
    private static FontCache sInstance;
    private final Typeface mHarmoniaRegular;
    private final Typeface mHarmoniaSemibold;

    private FontCache(Context context) {
        mHarmoniaRegular = Typeface.createFromAsset(context.getAssets(), "fonts/HarmoniaSans-Regular.ttf");
        mHarmoniaSemibold = Typeface.createFromAsset(context.getAssets(), "fonts/HarmoniaSans-SemiBold.ttf");
    }

    /** Loads the fonts on the first call; later calls do nothing. */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new FontCache(context.getApplicationContext());
        }
    }

    /** Null until init has run. */
    public static FontCache get() {
        return sInstance;
    }

    public Typeface getHarmoniaRegular() {
        return mHarmoniaRegular;
    }

    public Typeface getHarmoniaSemibold() {
        return mHarmoniaSemibold;
    }
}
