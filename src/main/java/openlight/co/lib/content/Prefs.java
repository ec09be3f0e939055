package openlight.co.lib.content;

/** Typed key/value preferences with per-key defaults. */
public interface Prefs {

    String getStringValue(String key);

    int getIntValue(String key);

    long getLongValue(String key);

    float getFloatValue(String key);

    boolean getBooleanValue(String key);

    void putValue(String key, String value);

    void putValue(String key, int value);

    void putValue(String key, long value);

    void putValue(String key, float value);

    void putValue(String key, boolean value);

    void removeValue(String key);

    void registerChangeListener(OnPreferenceChangeListener listener);

    void unregisterChangeListener(OnPreferenceChangeListener listener);

    /** Runs the runnable; each put or remove it makes is also broadcast to other apps. */
    void withBroadcast(Runnable runnable);

    /** Told of each change of a preference. */
    interface OnPreferenceChangeListener {
        void onPreferenceChanged(Prefs prefs, String key);
    }
}
