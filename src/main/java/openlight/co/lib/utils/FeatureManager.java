/*
 * Reads the flags once, when the class is first used, into a singleton, so later edits to the file
 * are not seen. A missing file leaves no flags, so each getter returns its default, and a read
 * error is logged, not thrown. getString gives the raw value or null, while the typed getters trim
 * before parsing; e.g. " 12 " gives 12 from getInt and "12x" gives the default.
 */
package openlight.co.lib.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Feature flags, read once from {@value #FEATURE_FILE_NAME} on external storage (a properties
 * file). A flag that is not in the file, or that does not parse, gives the caller's default.
 */
public class FeatureManager {
    private static final String TAG = FeatureManager.class.getSimpleName();
    private static final String FEATURE_FILE_NAME = "features.properties";
    /**
     * Created during class initialization, so the file is read on whichever thread first touches
     * the class.
     */
    private static final FeatureManager sInstance = new FeatureManager();
    private final Properties mFeatures = new Properties();

    private FeatureManager() {
        File file = new File(Environment.getExternalStorageDirectory(), FEATURE_FILE_NAME);
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                mFeatures.load(reader);
            } catch (IOException e) {
                LogUtil.w(TAG, "Can't read " + file, e);
            }
        }
    }

    /** Never null; usable before the application starts. */
    public static FeatureManager get() {
        return sInstance;
    }

    public String getString(String key) {
        return mFeatures.getProperty(key);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        // A present value gives true only for "true" in any letter case; "yes" or "1" give false
        // even when defaultValue is true.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public int getInt(String key, int defaultValue) {
        try {
            String value = getString(key);
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getFloat(String key, float defaultValue) {
        try {
            String value = getString(key);
            return value == null ? defaultValue : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
