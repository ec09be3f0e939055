package com.melrolia.UploadAgentService.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings.Secure;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Device facts and file work for the self-upload.
 */
public class Util {
    private static final String TAG = "com.melrolia.UploadAgentService.util.Util";

    /** The device model: the server's project name and the prefix of a self-upload zip. */
    public String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    public String getDeviceId(Context context) {
        return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
    }

    /**
     * The folder that buffers self-upload zips, made when missing.
     */
    public static File getUploadFolder(Context context) {
        File folder = new File(context.getFilesDir(), "upload");
        folder.mkdirs();
        return folder;
    }

    /** The software version that the server is told. */
    public static String getSWVerInfo() {
        return Build.DISPLAY;
    }

    /**
     * Writes text into file; null gives an empty file.
     */
    public void convertStringToFile(String text, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            if (text != null) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            Log.i(TAG, "convertStringToFile: " + e);
        }
    }

    /**
     * Adds files to the existing zip, keeping its entries. On failure the zip stays as it was.
     */
    public void addFilesToZip(File zip, File[] files) {
        File tmp = new File(zip.getPath() + ".tmp");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                copy(in, out);
            }
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream fileIn = new FileInputStream(file)) {
                    copy(fileIn, out);
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "addFilesToZip(" + zip + "): " + e);
            tmp.delete();
            return;
        }
        zip.delete();
        tmp.renameTo(zip);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }
}
