/*
 * Maps each self-timer preference string to its toolbar icon, which is the same drawable at all
 * three levels.
 */
package openlight.co.camera.enums;

import openlight.co.camera.R;

/** Self-timer choices of timer_setting. */
public enum TimerMode implements PrefsMode {
    OFF("timer_off", R.drawable.capture_toolbar_timer_off),
    /**
     * The stored strings are the delays, such as "3s", and not the constant names.
     */
    SECONDS_3("3s", R.drawable.capture_toolbar_timer_3s),
    SECONDS_5("5s", R.drawable.capture_toolbar_timer_5s),
    SECONDS_10("10s", R.drawable.capture_toolbar_timer_10s),
    SECONDS_20("20s", R.drawable.capture_toolbar_timer_20s);

    private final String mPrefsKey;
    private final int mResId;

    TimerMode(String prefsKey, int resId) {
        mPrefsKey = prefsKey;
        mResId = resId;
    }

    /** The mode stored under the key; OFF for an unknown one. */
    public static TimerMode getModeByPrefsKey(String prefsKey) {
        // Case-sensitive match through PrefsMode.forPrefsKey; a null or unknown key gives OFF, so
        // no timer.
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
