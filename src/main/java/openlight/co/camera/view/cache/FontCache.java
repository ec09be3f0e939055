package openlight.co.camera.view.cache;

import android.graphics.Typeface;

import openlight.co.lib.utils.Utils;

/** The camera views' typefaces: the shared regular one, and the bold one loaded on first use. */
public class FontCache {
    private static FontCache sInstance;
    private final Typeface mHarmoniaBold =
            Typeface.createFromAsset(Utils.getApp().getAssets(), "fonts/HarmoniaSans-Bold.ttf");

    public static synchronized FontCache get() {
        if (sInstance == null) {
            sInstance = new FontCache();
        }
        return sInstance;
    }

    public Typeface getHarmoniaRegular() {
        return openlight.co.lib.view.cache.FontCache.get().getHarmoniaRegular();
    }

    public Typeface getHarmoniaBold() {
        return mHarmoniaBold;
    }
}
