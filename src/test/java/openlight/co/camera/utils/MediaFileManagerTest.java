/*
 * Checks how MediaFileManager picks file names and the first media to show. One test checks that a
 * processed and a raw name share a number and that numbers already used on disk are passed over.
 * The other fills the media provider through scanned() with rows whose files may or may not exist,
 * and checks which path getFirstMedia returns. setUp restarts the app before each test.
 */
package openlight.co.camera.utils;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import openlight.co.camera.CameraApp;
import openlight.co.camera.TestApp;
import openlight.co.media.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaFileManagerTest {
    /**
     * Processed names are L16_ plus exactly five digits plus .jpg; number() rejects anything else.
     */
    private static final Pattern NAME = Pattern.compile("L16_(\\d{5})\\.jpg");
    private CameraApp mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestApp.restart();
    }

    @Test
    public void nextNamesShareANumberAndSkipFilesOnDisk() throws Exception {
        // The first of the pair is the processed .jpg and the second the raw .lri.
        Pair<File, File> first = MediaFileManager.get().getNextProcessedAndRawFileNames();
        int number = number(first.first);
        assertTrue(first.first.getParent().endsWith("/DCIM/Camera"));
        assertEquals(String.format("L16_%05d.lri", number), first.second.getName());

        // A .jpg is created with the next number. If the first pair was 00005, 00006 now exists
        // and the next pair must be 00007, so neither the number already given out nor the one on
        // disk is used again.
        assertTrue(new File(first.first.getParent(), String.format("L16_%05d.jpg", number + 1)).createNewFile());
        assertEquals(number + 2, number(MediaFileManager.get().getNextProcessedAndRawFileNames().first));
    }

    @Test
    public void firstMediaIsTheNewestFileStillOnDisk() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        File older = new File(dcim, "L16_00001.jpg");
        dcim.mkdirs();
        assertTrue(older.createNewFile());
        File thumbnail = new File(dcim, "thumbnails/L16_00003_thumbnail.jpg");
        thumbnail.getParentFile().mkdirs();
        assertTrue(thumbnail.createNewFile());
        // Three rows: the older file exists, 00002 is never created, and the thumbnail exists and
        // is the newest.
        scanned(older, 1000);
        scanned(new File(dcim, "L16_00002.jpg"), 2000);
        scanned(thumbnail, 3000);

        // The newest row's file is in the thumbnails folder and the next row's file does not
        // exist, so the oldest row wins.
        assertEquals(older.getPath(), MediaFileManager.get().getFirstMedia());
    }

    /**
     * Adds a MediaStore image row for the path and date taken, without touching the file itself.
     */
    private void scanned(File file, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, file.getPath());
        values.put(MediaStore.Files.FileColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        mApp.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    /**
     * Returns the five-digit number of a processed name, failing the test with the name if it does
     * not match.
     */
    private static int number(File file) {
        Matcher matcher = NAME.matcher(file.getName());
        assertTrue(file.getName(), matcher.matches());
        return Integer.parseInt(matcher.group(1));
    }
}
