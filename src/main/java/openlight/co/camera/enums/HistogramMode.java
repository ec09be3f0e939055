/*
 * Maps the two histogram preference strings to their toolbar icon, which is the same at both
 * levels.
 */
package openlight.co.camera.enums;

import openlight.co.camera.R;

/** Histogram choices of histogram_setting. */
public enum HistogramMode implements PrefsMode {
    OFF("histogram_off", R.drawable.capture_toolbar_histogram_off),
    ON("histogram_on", R.drawable.capture_toolbar_histogram_on);

    private final String mPrefsKey;
    private final int mResId;

    HistogramMode(String prefsKey, int resId) {
        mPrefsKey = prefsKey;
        mResId = resId;
    }

    /** The mode stored under the key; OFF for an unknown one. */
    public static HistogramMode getModeByPrefsKey(String prefsKey) {
        // Case-sensitive match through PrefsMode.forPrefsKey; a null or unknown key gives OFF.
        return PrefsMode.forPrefsKey(values(), prefsKey, OFF);
    }

    @Override
    public String getPrefsKey() {
        return mPrefsKey;
    }

    public int getFirstLevelResId() {
        return mResId;
    }

    public int getSecondLevelResId() {
        return mResId;
    }
}
