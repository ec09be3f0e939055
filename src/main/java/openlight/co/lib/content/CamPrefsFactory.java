package openlight.co.lib.content;

/** Factory holding the shared Prefs instance. */
public class CamPrefsFactory {
    private static Prefs sInstance;

    /**
     * Returns null until set() runs. Each set() replaces the shared instance.
     */
    public static Prefs get() {
        return sInstance;
    }

    public static void set(Prefs prefs) {
        sInstance = prefs;
    }
}
