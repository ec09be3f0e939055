package openlight.co.camera.enums;

/** A value of a setting, stored as its preference string. */
interface PrefsMode {

    String getPrefsKey();

    /** The mode stored as the string, or the fallback for an unknown one. */
    static <T extends PrefsMode> T forPrefsKey(T[] modes, String prefsKey, T fallback) {
        for (T mode : modes) {
            if (mode.getPrefsKey().equals(prefsKey)) {
                return mode;
            }
        }
        return fallback;
    }
}
