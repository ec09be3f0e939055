/*
 * Maps each metering tag to a plain and a selected icon. Unlike the other settings it does not
 * implement PrefsMode and has no fallback mode.
 */
package openlight.co.camera.enums;

import openlight.co.camera.R;

/** Metering choices of metering_setting. */
public enum MeteringMode {
    CENTER_WEIGHTED("center-weighted", R.drawable.metering_center_weighted,
            R.drawable.metering_center_weighted_selected),
    TOUCH_WEIGHTED("touch-weighted", R.drawable.metering_touch_weighted,
            R.drawable.metering_touch_weighted_selected);

    private final String mTag;
    private final int mIcon;
    private final int mSelectedIcon;

    MeteringMode(String tag, int icon, int selectedIcon) {
        mTag = tag;
        mIcon = icon;
        mSelectedIcon = selectedIcon;
    }

    /** The mode stored as the tag, or null for an unknown one. */
    public static MeteringMode forTag(String tag) {
        for (MeteringMode mode : values()) {
            // Case-sensitive match on the tag, such as "touch-weighted".
            if (mode.mTag.equals(tag)) {
                return mode;
            }
        }
        // Callers must handle null for an unknown or null tag.
        return null;
    }

    public int getMeteringIcon() {
        return mIcon;
    }

    public int getMeteringSelectedIcon() {
        return mSelectedIcon;
    }
}
