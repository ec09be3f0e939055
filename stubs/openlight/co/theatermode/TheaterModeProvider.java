/*
 * Keeps the row in a LinkedHashMap, so query lists columns in onCreate's order; update writes each
 * given key, whatever the uri or selection.
 */
package openlight.co.theatermode;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device's theater-mode settings app: its provider
 * (content://openlight.co.theatermode.provider/settings) holds one row of settings, 1 for on and
 * 0 for off. Theater mode starts off with every feature allowed; update changes the given columns.
 */
public class TheaterModeProvider extends ContentProvider {
    private final Map<String, Integer> mSettings = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        mSettings.put("theater_mode_enabled", 0);
        for (String column : new String[]{"sound_notifications", "haptic_feedback", "pocket_detection",
                "lens_blocked_alert", "flash_light"}) {
            mSettings.put(column, 1);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(mSettings.keySet().toArray(new String[0]));
        cursor.addRow(mSettings.values().toArray());
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        for (String column : values.keySet()) {
            mSettings.put(column, values.getAsInteger(column));
        }
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
