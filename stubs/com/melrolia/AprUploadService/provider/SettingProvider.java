package com.melrolia.AprUploadService.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.Map;

/**
 * Stand-in for the settings provider of the vendor upload service (authority
 * com.melrolia.AprUploadService.provider.settingprovider). It keeps one record, read from the
 * extras of a query of /RecordSet/1 and changed by update: the user's consent (service_on, false
 * until set), wifi_only, and the upload server's host, which is this machine. /DutInfoSet/1
 * gives the device information text (stringDUT).
 */
public class SettingProvider extends ContentProvider {
    public static final String AUTHORITY = "com.melrolia.AprUploadService.provider.settingprovider";

    private final Bundle mRecord = new Bundle();

    @Override
    public boolean onCreate() {
        mRecord.putBoolean("service_on", false);
        mRecord.putBoolean("wifi_only", true);
        mRecord.putString("aprServerUrl", "127.0.0.1");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
        cursor.addRow(new Object[] {1});
        Bundle extras = new Bundle();
        if (uri.getPath().startsWith("/DutInfoSet")) {
            extras.putString("stringDUT", "model=" + Build.MODEL + "\nsw=" + Build.DISPLAY + "\n");
        } else {
            extras.putAll(mRecord);
        }
        cursor.setExtras(extras);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        for (Map.Entry<String, Object> value : values.valueSet()) {
            if (value.getValue() instanceof Boolean) {
                mRecord.putBoolean(value.getKey(), (Boolean) value.getValue());
            } else {
                mRecord.putString(value.getKey(), String.valueOf(value.getValue()));
            }
        }
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
