/*
 * Defines the five shooting modes, each with a full and a short display label and flags for
 * whether exposure compensation, shutter speed and ISO can be adjusted in it. It also maps a mode
 * to and from a stored preference string, a label or a wheel index. A wheel index is the ordinal,
 * so the declaration order below fixes each mode's place on the wheel, and reordering the
 * constants moves modes on the wheel.
 */
package openlight.co.camera;

import java.util.Arrays;
import java.util.Collection;

/**
 * The camera modes in wheel order. The "camera_mode_setting" preference stores toString(), which
 * getMode turns back into the mode.
 */
public enum CameraMode {
    /**
     * Arguments are the label, the short label, then the EV, shutter speed and ISO flags; for
     * example SHUTTER allows EV and shutter speed but not ISO, while MANUAL allows shutter speed
     * and ISO but not EV.
     */
    AUTO("Auto", "A", true, false, false),
    SHUTTER("Shutter", "S", true, true, false),
    ISO("ISO", "I", true, false, true),
    MANUAL("Manual", "M", false, true, true),
    VIDEO("Video", "V", false, false, false);

    private final String mLabel;
    private final String mShortLabel;
    private final boolean mEvAdjustable;
    private final boolean mSsAdjustable;
    private final boolean mIsoAdjustable;

    CameraMode(String label, String shortLabel, boolean evAdjustable, boolean ssAdjustable, boolean isoAdjustable) {
        mLabel = label;
        mShortLabel = shortLabel;
        mEvAdjustable = evAdjustable;
        mSsAdjustable = ssAdjustable;
        mIsoAdjustable = isoAdjustable;
    }

    public boolean isAuto() {
        return this == AUTO;
    }

    public boolean isShutter() {
        return this == SHUTTER;
    }

    public boolean isManual() {
        return this == MANUAL;
    }

    public boolean isVideo() {
        return this == VIDEO;
    }

    public boolean isEvAdjustable() {
        return mEvAdjustable;
    }

    public boolean isSsAdjustable() {
        return mSsAdjustable;
    }

    public boolean isIsoAdjustable() {
        return mIsoAdjustable;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getShortLabel() {
        return mShortLabel;
    }

    /**
     * The mode stored in a preference; AUTO for an unknown or missing value.
     */
    public static CameraMode getMode(String prefValue) {
        for (CameraMode mode : values()) {
            // With no toString override this compares the constant name, such as "MANUAL"; the
            // match is case-sensitive and a null prefValue matches nothing, so it falls through to
            // AUTO.
            if (mode.toString().equals(prefValue)) {
                return mode;
            }
        }
        return AUTO;
    }

    /**
     * The mode with this full or short label; AUTO for an unknown label.
     */
    public static CameraMode getModeByLabel(String label) {
        for (CameraMode mode : values()) {
            // The first mode whose full or short label matches wins; "m" and "Manual" both give
            // MANUAL, and a null label matches nothing.
            if (mode.mLabel.equalsIgnoreCase(label) || mode.mShortLabel.equalsIgnoreCase(label)) {
                return mode;
            }
        }
        return AUTO;
    }

    /**
     * All modes are on the wheel, so wheel indexes are the ordinals.
     */
    public static Collection<CameraMode> getEnabledModes() {
        return Arrays.asList(values());
    }

    public static CameraMode forIndex(int index) {
        // There is no range check: an index outside 0..getMaxIndex() throws
        // ArrayIndexOutOfBoundsException.
        return values()[index];
    }

    public static int indexForMode(CameraMode mode) {
        return mode.ordinal();
    }

    public static int getMaxIndex() {
        // With five constants this is 4.
        return values().length - 1;
    }

    public static String[] getLabels() {
        return labels(false);
    }

    public static String[] getShortLabels() {
        return labels(true);
    }

    private static String[] labels(boolean isShort) {
        CameraMode[] modes = values();
        String[] labels = new String[modes.length];
        for (int i = 0; i < labels.length; i++) {
            // The array is filled in ordinal order, so labels[i] names forIndex(i); it is a new
            // array on each call.
            labels[i] = isShort ? modes[i].mShortLabel : modes[i].mLabel;
        }
        return labels;
    }
}
