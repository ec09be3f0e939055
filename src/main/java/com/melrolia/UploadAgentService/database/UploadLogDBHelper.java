package com.melrolia.UploadAgentService.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrolia.UploadAgentService.data.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The agent's store: the upload flags of each file queued for the agent, and the source id the
 * server gave each file of a resumable upload. Each call opens the database again when it has
 * been closed.
 */
public class UploadLogDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "upload_log.db";
    private static final int DB_VERSION = 1;
    private static final String FILE_INFO = "upload_file_info";
    private static final String UPLOAD_LOG = "upload_log";

    public UploadLogDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + FILE_INFO + " (file_name TEXT PRIMARY KEY,"
                + " is_force_upload INTEGER, is_resend INTEGER)");
        db.execSQL("CREATE TABLE " + UPLOAD_LOG + " (file_path TEXT PRIMARY KEY, source_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The flags stored for a queued file, or the defaults of FileInfo when it has none.
     */
    public FileInfo getFileInfo(String fileName) {
        FileInfo info = new FileInfo();
        try (Cursor c = getReadableDatabase().query(FILE_INFO,
                new String[] {"is_force_upload", "is_resend"}, "file_name=?",
                new String[] {fileName}, null, null, null)) {
            if (c.moveToFirst()) {
                info.isForceUpload = c.getInt(0) != 0;
                info.isResend = c.getInt(1) != 0;
            }
        }
        return info;
    }

    /**
     * Records a queued file's flags, replacing any earlier record of the name.
     */
    public void insertUploadFileInfo(String fileName, boolean isForceUpload, boolean isResend) {
        ContentValues values = new ContentValues();
        values.put("file_name", fileName);
        values.put("is_force_upload", isForceUpload ? 1 : 0);
        values.put("is_resend", isResend ? 1 : 0);
        getWritableDatabase().insertWithOnConflict(FILE_INFO, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteUploadFileInfo(String fileName) {
        getWritableDatabase().delete(FILE_INFO, "file_name=?", new String[] {fileName});
    }

    /**
     * The names of all queued files.
     */
    public List<String> getUploadFileList() {
        List<String> names = new ArrayList<String>();
        try (Cursor c = getReadableDatabase().query(FILE_INFO, new String[] {"file_name"},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /**
     * Forgets the source id of file.
     */
    public void delete(File file) {
        getWritableDatabase().delete(UPLOAD_LOG, "file_path=?",
                new String[] {file.getAbsolutePath()});
    }

    /**
     * The source id stored for file, or null.
     */
    public String getBindId(File file) {
        try (Cursor c = getReadableDatabase().query(UPLOAD_LOG, new String[] {"source_id"},
                "file_path=?", new String[] {file.getAbsolutePath()}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void save(String sourceId, File file) {
        ContentValues values = new ContentValues();
        values.put("file_path", file.getAbsolutePath());
        values.put("source_id", sourceId);
        getWritableDatabase().insertWithOnConflict(UPLOAD_LOG, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
