package openlight.co.camera.view.cache;

import android.content.Context;
import android.graphics.Typeface;

import openlight.co.lib.utils.Utils;

/** The camera views' typefaces, loaded from the assets on first use. */
public class FontCache {
    private static FontCache sInstance;
    private final Typeface mHarmoniaRegular;
    private final Typeface mHarmoniaBold;

    private FontCache(Context context) {
        mHarmoniaRegular = Typeface.createFromAsset(context.getAssets(), "fonts/HarmoniaSans-Regular.ttf");
        mHarmoniaBold = Typeface.createFromAsset(context.getAssets(), "fonts/HarmoniaSans-Bold.ttf");
    }

    public static synchronized FontCache get() {
        if (sInstance == null) {
            sInstance = new FontCache(Utils.getApp());
        }
        return sInstance;
    }

    public Typeface getHarmoniaRegular() {
        return mHarmoniaRegular;
    }

    public Typeface getHarmoniaBold() {
        return mHarmoniaBold;
    }
}
