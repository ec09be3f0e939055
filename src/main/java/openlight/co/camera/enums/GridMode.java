/*
 * Maps each grid preference string to a plain and a selected toolbar icon. The first and second
 * level icons are the same drawable.
 */
package openlight.co.camera.enums;

import openlight.co.camera.R;

/** Grid overlay choices of grid_setting. */
public enum GridMode implements PrefsMode {
    OFF("grid_off", R.drawable.capture_toolbar_grid_off, R.drawable.capture_toolbar_grid_off_selected),
    /**
     * The stored string is "3x3", not the constant name.
     */
    GRID_3X3("3x3", R.drawable.capture_toolbar_grid_3x3, R.drawable.capture_toolbar_grid_3x3_selected),
    GOLDEN_RATIO("golden_ratio", R.drawable.capture_toolbar_grid_golden_ratio,
            R.drawable.capture_toolbar_grid_golden_ratio_selected);

    private final String mPrefsKey;
    private final int mResId;
    private final int mSelectedResId;

    GridMode(String prefsKey, int resId, int selectedResId) {
        mPrefsKey = prefsKey;
        mResId = resId;
        mSelectedResId = selectedResId;
    }

    /** The mode stored under the key; OFF for an unknown one. */
    public static GridMode getModeByPrefsKey(String prefsKey) {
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

    public int getSelectedResId() {
        return mSelectedResId;
    }
}
