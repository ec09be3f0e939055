/*
 * Serves app preferences to other processes through the call() path only, since query, insert,
 * delete, update and getType all throw. Each call names an operation in method, the preference key
 * in key and, for get and put, a type code and a value in extras. The private prefs() accessor
 * builds the shared Prefs object on first use and later calls reuse it. Results travel back in a
 * Bundle under "value".
 */
package openlight.co.camera.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import openlight.co.camera.CameraApp;
import openlight.co.lib.content.Prefs;

/**
 * Content provider that allows accessing and setting preferences via different processes.
 */
public class PrefsContentProvider extends ContentProvider {

    /** We do not support query. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /** We do not support insert. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /** We do not support delete. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /** We do not support update. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /** We do not support the getting of type. */
    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Gets, puts or removes a preference. The "type" extra selects the value type:
     * 0 boolean, 1 int, 2 long, 3 float, 4 string.
     */
    @Override
    public Bundle call(String method, String key, Bundle extras) {
        // An empty Bundle is returned whenever nothing is read, so callers must check for "value"
        // rather than expect it.
        Bundle result = new Bundle();
        switch (method) {
            // With extras null or a type outside 0..4, nothing is read and the result stays empty.
            case "get_preference": {
                if (extras != null) {
                    // Bundle.getInt returns 0 for a missing key, so a request with no "type" is
                    // treated as boolean.
                    int type = extras.getInt("type");
                    switch (type) {
                        case 0:
                            result.putBoolean("value", prefs().getBooleanValue(key));
                            break;
                        case 1:
                            result.putInt("value", prefs().getIntValue(key));
                            break;
                        case 2:
                            result.putLong("value", prefs().getLongValue(key));
                            break;
                        case 3:
                            result.putFloat("value", prefs().getFloatValue(key));
                            break;
                        case 4:
                            result.putString("value", prefs().getStringValue(key));
                            break;
                    }
                }
                break;
            }

            case "put_preference": {
                if (extras != null) {
                    int type = extras.getInt("type");
                    switch (type) {
                        case 0:
                            // Missing "value" extras fall back to Bundle defaults: false, 0, 0L,
                            // 0f or null for a string.
                            prefs().putValue(key, extras.getBoolean("value"));
                            break;
                        case 1:
                            prefs().putValue(key, extras.getInt("value"));
                            break;
                        case 2:
                            prefs().putValue(key, extras.getLong("value"));
                            break;
                        case 3:
                            prefs().putValue(key, extras.getFloat("value"));
                            break;
                        case 4:
                            prefs().putValue(key, extras.getString("value"));
                            break;
                    }
                }
                break;
            }

            // Remove needs only the key and ignores extras entirely.
            case "remove_preference":
                prefs().removeValue(key);
                // Any method name other than the three cases falls through and returns the empty
                // Bundle.
                break;
        }

        return result;
    }

    private Prefs mPrefs;

    /**
     * Initialisation is deferred to the first call because onCreate does no setup, and
     * getContext() is available by then.
     */
    private Prefs prefs() {
        if (mPrefs == null) {
            mPrefs = CameraApp.initCamPrefs(getContext());
        }

        return mPrefs;
    }

    @Override
    public boolean onCreate() {
        // Returns false without creating Prefs; the preference object is created later by prefs().
        return false;
    }
}
