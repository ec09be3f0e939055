/*
 * Maps each flash preference string to its toolbar icon and lists the modes the toolbar offers.
 * All four icon getters return the same drawable.
 */
package openlight.co.camera.enums;

import java.util.Arrays;
import java.util.List;

import openlight.co.camera.R;

/** Flash choices of flash_setting and flash_setting_manual. */
public enum FlashMode implements PrefsMode {
    AUTO("flash_auto", R.drawable.capture_toolbar_flash_auto),
    ON("flash_on", R.drawable.capture_toolbar_flash_on),
    OFF("flash_off", R.drawable.capture_toolbar_flash_off);

    private final String mPrefsKey;
    private final int mResId;

    FlashMode(String prefsKey, int resId) {
        mPrefsKey = prefsKey;
        mResId = resId;
    }

    /** The mode stored under the key; AUTO for an unknown one. */
    public static FlashMode getModeByPrefsKey(String prefsKey) {
        // Case-sensitive match through PrefsMode.forPrefsKey; a null or unknown key gives AUTO.
        return PrefsMode.forPrefsKey(values(), prefsKey, AUTO);
    }

    /** The modes offered in the toolbar. */
    public static List<FlashMode> getEnabledModes() {
        // A fixed-size list over a fresh copy of values(), in declaration order AUTO, ON, OFF;
        // callers cannot add or remove modes.
        return Arrays.asList(values());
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

    public int getConfirmationResourceId() {
        return mResId;
    }

    public int getBadgeResourceId() {
        return mResId;
    }
}
