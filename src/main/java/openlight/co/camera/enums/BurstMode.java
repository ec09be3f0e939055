/*
 * Maps each burst preference string to its toolbar icon; every icon level returns the same
 * drawable.
 */
package openlight.co.camera.enums;

import openlight.co.camera.R;

/** Burst choices of burst_mode. */
public enum BurstMode implements PrefsMode {
    /**
     * The stored strings are "burst_off" to "burst_9"; renaming one makes an already stored value
     * read as OFF.
     */
    OFF("burst_off", R.drawable.capture_toolbar_burst_off),
    BURST_3("burst_3", R.drawable.capture_toolbar_burst_3),
    BURST_6("burst_6", R.drawable.capture_toolbar_burst_6),
    BURST_9("burst_9", R.drawable.capture_toolbar_burst_9);

    private final String mPrefsKey;
    private final int mResId;

    BurstMode(String prefsKey, int resId) {
        mPrefsKey = prefsKey;
        mResId = resId;
    }

    /** The mode stored under the key; OFF for an unknown one. */
    public static BurstMode getModeByPrefsKey(String prefsKey) {
        // Case-sensitive match; a null or unknown key gives OFF.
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

    public int getConfirmationResId() {
        return mResId;
    }
}
