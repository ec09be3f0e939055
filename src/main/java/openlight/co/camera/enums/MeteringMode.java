package openlight.co.camera.enums;

import openlight.co.camera.R;

/** Metering choices of metering_setting. */
public enum MeteringMode {
    CENTER_WEIGHTED("center-weighted", R.drawable.metering_center_weighted),
    TOUCH_WEIGHTED("touch-weighted", R.drawable.metering_touch_weighted);

    private final String mTag;
    private final int mIcon;

    MeteringMode(String tag, int icon) {
        mTag = tag;
        mIcon = icon;
    }

    /** The mode stored as the tag, or null for an unknown one. */
    public static MeteringMode forTag(String tag) {
        for (MeteringMode mode : values()) {
            if (mode.mTag.equals(tag)) {
                return mode;
            }
        }
        return null;
    }

    public int getMeteringIcon() {
        return mIcon;
    }

    public int getMeteringSelectedIcon() {
        return R.drawable.capture_toolbar_selected;
    }
}
