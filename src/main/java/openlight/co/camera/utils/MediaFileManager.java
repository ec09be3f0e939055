/*
 * Hands out numbered file paths for new photos and videos in the external storage DCIM/Camera
 * folder, and reads the media store to find existing captures. A counter saved in camera
 * preferences under "lastFileNumber" is raised for each new name and wraps before it passes 99999.
 * When that stored value is -1, checkLastFileName seeds it on a background thread from the highest
 * L16_ index among gallery and trash files. A photo capture gets a JPEG path and a matching .lri
 * raw path with the same base name, each renamed through CipherManager when encryption is on for
 * its format. A video path comes either from the same counter or from the last number plus a
 * three-digit suffix kept under "lastFileSuffixNumber".
 */
package openlight.co.camera.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.ImageFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import openlight.co.camera.CameraApp;
import openlight.co.camera.R;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.LogUtil;

public class MediaFileManager {

    private static final String TAG = MediaFileManager.class.getSimpleName();

    private static final String JPEG_EXTENSION = ".jpg";
    private static final String LRI_EXTENSION = ".lri";
    private static final String MP4_EXTENSION = ".mp4";
    private static final String MP4_TEMP_EXTENSION = ".mp4.tmp";

    private static final String FILE_NAME_PREFIX = "L16_";
    private static final String TEMP_VIDEO_FILE_NAME = FILE_NAME_PREFIX + "temp_video" + MP4_TEMP_EXTENSION;

    private static final String PROCESSED_FILE_MODIFIER = "_1";

    private static final String DIR_DCIM = "/DCIM/";
    private static final String DIR_GALLERY = "/DCIM/Camera/";
    private static final String DIR_TRASH = "/Trash/";
    /**
     * Serves three roles: the width of every numeric index, the source of zero padding in
     * fileIndexFromNumber, and the lowest index in the scans for the last file.
     */
    private static final String FILE_NAME_INDEX = "00000";
    /**
     * getNextFileNumber takes the stored value modulo this before adding one, so 99998 becomes
     * 99999 and 99999 becomes 1.
     */
    private static final int MAX_FILE_NUMBER = 99999; // L16_99999
    private static final String DIR_THUMBNAILS = "thumbnails";

    private static final int FILE_NAME_SUFFIX_MIN_INDEX = 2;
    private static final String FILE_NAME_SUFFIX_PAD = "00";
    /**
     * Evaluates to 3, so padWithZeroes turns suffix 2 into "002".
     */
    private static final int FILE_NAME_SUFFIX_LENGTH = FILE_NAME_SUFFIX_PAD.length() + 1;

    /**
     * Created when the class loads, so the preferences are fetched once and shared by all callers.
     */
    private static final MediaFileManager sInstance = new MediaFileManager();
    private static final String SDCARD_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static final String PROCESSED_FILE_SUFFIX = PROCESSED_FILE_MODIFIER + JPEG_EXTENSION;
    static final int TYPE_VIDEO = 2;
    static final int TYPE_PICTURE = 1;
    private static final String MEDIA_STORE_VOLUME_NAME_EXTERNAL = "external";

    private final Prefs mCameraPref;

    private MediaFileManager() {
        mCameraPref = CamPrefsFactory.get();
    }

    public static MediaFileManager get() {
        return sInstance;
    }

    @Nullable
    public String getFirstMedia() {
        // The cursor is sorted newest first, so the first existing DCIM path that is not a
        // thumbnail is the most recent capture. Returns null when the query yields no cursor or
        // nothing matches.
        Cursor cursor = getMediaItemCursor(CameraApp.get());
        if (cursor != null) {
            try {
                int columnIndexOrThrow = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(columnIndexOrThrow);
                    if (path.contains(DIR_DCIM) && !path.contains(DIR_THUMBNAILS)) {
                        File file = new File(path);
                        if (file.exists()) {
                            return path;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public String getImagePath() {
        String imagePath = SDCARD_FOLDER + DIR_GALLERY;
        // An empty string means the folder neither existed nor could be created, and
        // getNextFilePath checks for it.
        return createFileFolder(imagePath) ? imagePath : "";
    }

    private static String convertToLri(@NotNull final String name) {
        if (isLriFile(name)) {
            return name;
        }
        // Both "L16_00042_1.jpg" and "L16_00042.jpg" become "L16_00042.lri". A name with no dot
        // has ".lri" appended.
        return name.substring(0, getExtensionStartIndex(name)) + LRI_EXTENSION;
    }

    private static boolean isLriFile(@NotNull final String name) {
        return name.endsWith(LRI_EXTENSION);
    }

    private static boolean isProcessedOutput(@NotNull final String name) {
        return name.endsWith(PROCESSED_FILE_SUFFIX);
    }

    private static int getExtensionStartIndex(@NotNull final String name) {
        int index;
        // For processed output the "_1" modifier is cut along with the extension, so the raw name
        // pairs with the base capture name.
        index = isProcessedOutput(name) ? name.lastIndexOf(PROCESSED_FILE_SUFFIX) : name.lastIndexOf('.');
        if (index == -1) {
            index = name.length();
        }
        return index;
    }

    private String getNextFilePath(@NotNull String extension) {
        String imagePath = getImagePath();
        if (!TextUtils.isEmpty(imagePath)) {
            String filePath;
            do {
                // Each pass takes and saves a new number, so numbers already used by files on disk
                // are skipped. With 41 stored and L16_00042.jpg present, 42 is tried and then 43,
                // the method returns …/L16_00043.jpg, and 43 stays stored. Only names with the
                // given extension are checked.
                filePath = imagePath + getFileName(getNextFileNumber()) + extension;
            } while (new File(filePath).exists());
            LogUtil.d(TAG, "New file " + " path: " + filePath);
            return filePath;
        }
        // Returned when the folder is unavailable, and in that case no number is used up.
        return "";
    }

    public Pair<File, File> getNextProcessedAndRawFileNames() {
        // One number is drawn for both outputs, so the JPEG and the raw file share a base name.
        String nextFilePath = getNextFilePath(JPEG_EXTENSION);
        String processedFilePath = CipherManager.get().isEncrypting(ImageFormat.JPEG)
                ? CipherManager.encryptedName(nextFilePath)
                : nextFilePath;
        File processedFile = new File(processedFilePath);
        LogUtil.d(TAG, "JPEG File Name: " + processedFile);

        // Raw encryption is keyed on the YUV format, separate from the JPEG decision above, so
        // either file can be encrypted alone.
        boolean encrypt = CipherManager.get().isEncrypting(ImageFormat.YUV_420_888);
        String rawFilePath = convertToLri(nextFilePath);
        rawFilePath = encrypt ? CipherManager.encryptedName(rawFilePath) : rawFilePath;
        File rawFile = new File(rawFilePath);
        LogUtil.d(TAG, " Raw File Name: " + rawFile);
        return Pair.create(processedFile, rawFile);
    }

    public String getVideoTempFilePath() {
        return getImagePath() + TEMP_VIDEO_FILE_NAME;
    }

    public void deleteTempVideoFile() {
        File fileDelete = new File(getVideoTempFilePath());
        if (fileDelete.exists()) {
            fileDelete.delete();
        }
    }

    public String getVideoDurationText(Context ctx, String videoPath) {
        // Returns null when MediaPlayer cannot open the URI. The player is released before
        // formatting, since only its duration is needed.
        MediaPlayer mp = MediaPlayer.create(ctx, Uri.parse(videoPath));
        if (mp == null) {
            return null;
        }
        int duration = mp.getDuration();
        mp.release();
        // 125000 ms gives 2 minutes, then 125 − 120 = 5 seconds.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        long sec = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(minutes);
        return ctx.getString(R.string.video_duration_mask, minutes, sec);
    }

    public String getVideoFilePath() {
        return getNextFilePath(MP4_EXTENSION);
    }

    public String getVideoFilePathWithSuffix() {
        // Reuses the stored number without advancing it, so the name extends the latest capture.
        // With 43 stored and the suffix counter at 1, this gives …/L16_00043_002.mp4. It neither
        // creates the folder nor checks for an existing file.
        return SDCARD_FOLDER + DIR_GALLERY + getFileName(getLastSavedFileNumber()) + "_" + padWithZeroes(getVideoFileNextSuffixNumber()) + MP4_EXTENSION;
    }

    public void resetVideoSuffixNumber() {
        // Stores 0, so the next suffix is max(1, 2) = 2.
        setVideoSuffixNumber(0);
    }

    public void checkLastFileName() {
        // The scan runs only for -1. Until the thread stores its result, getNextFileNumber still
        // reads -1, and because Java's remainder keeps the sign, -1 % 99999 + 1 yields 0.
        if (mCameraPref.getIntValue("lastFileNumber") == -1) {
            // It may take time to retrieve last file number if we have many files so lets do it asynchronously.
            new Thread(() -> {
                LogUtil.d(TAG, "checkLastFileName::start");
                int lastFileNumber = getLastFileNumber();
                setLastFileNumber(lastFileNumber);
                LogUtil.d(TAG, "checkLastFileName::Last File Number: " + lastFileNumber);
            }).start();
        }
    }

    private String getFileName(int lastFileNumber) {
        LogUtil.d(TAG, "getFileName::Numeric Value of last file: " + lastFileNumber);
        // The number is zero-padded to five digits, so 7 becomes "L16_00007".
        String lastFileName = FILE_NAME_PREFIX + fileIndexFromNumber(lastFileNumber);
        LogUtil.d(TAG, "getFileName::Complete File Name: " + lastFileName);
        return lastFileName;
    }

    private int getLastFileNumber() {
        String existingLastFileName = getLastFileIndex();
        LogUtil.d(TAG, "getFileName::Existing Last file name: " + existingLastFileName);
        // When no file is found the index is "00000", so the counter is seeded with 0.
        return parseFileIndex(existingLastFileName);
    }

    // Finds the gallery or trash file with the highest L16_ index
    @Nullable
    private String getLastFilePath() {
        // Indexes are fixed-width digit strings, so plain string comparison orders them
        // numerically. Starting from "00000" means only a higher index replaces it.
        String lastName = FILE_NAME_INDEX;
        String lastFilePath = null;
        List<File> existingFiles = getAvailableFiles(CameraApp.get());
        if (existingFiles.size() > 0) {
            String fileName;
            for (File file : existingFiles) {
                String absolutePath = file.getAbsolutePath();
                int startLastFileNameIndex = absolutePath.lastIndexOf(FILE_NAME_PREFIX);
                // filter files which are contains FILE_NAME_PREFIX word
                if (startLastFileNameIndex >= 0) {
                    int endLastFileNameIndex = startLastFileNameIndex + FILE_NAME_PREFIX.length() + FILE_NAME_INDEX.length();
                    fileName = absolutePath.substring(startLastFileNameIndex + FILE_NAME_PREFIX.length(), endLastFileNameIndex);
                    if (fileName.compareTo(lastName) > 0) {
                        lastName = fileName;
                        lastFilePath = absolutePath;
                    }
                }
            }
        }
        return lastFilePath;
    }

    private int getNextFileNumber() {
        int lastFileNumber = mCameraPref.getIntValue("lastFileNumber");
        // Keeps the counter below the five-digit limit before the increment.
        lastFileNumber = lastFileNumber % MAX_FILE_NUMBER;
        lastFileNumber++;
        setLastFileNumber(lastFileNumber);
        return lastFileNumber;
    }

    private void setLastFileNumber(int value) {
        mCameraPref.putValue("lastFileNumber", value);
    }

    private int getVideoFileNextSuffixNumber() {
        // Never returns below 2. Stored 0 gives 2 and stored 2 gives 3, and the new value is saved
        // before returning.
        int nextFileSuffix = Math.max(mCameraPref.getIntValue("lastFileSuffixNumber") + 1, FILE_NAME_SUFFIX_MIN_INDEX);
        setVideoSuffixNumber(nextFileSuffix);
        return nextFileSuffix;
    }

    private void setVideoSuffixNumber(int value) {
        mCameraPref.putValue("lastFileSuffixNumber", value);
    }

    private static List<File> getAvailableFiles(Context ctx) {
        List<File> result = new ArrayList<>();
        Cursor cursor = getMediaItemCursor(ctx);
        if (cursor != null) {
            try {
                int columnIndexOrThrow = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(columnIndexOrThrow);
                    File file = new File(path);
                    // Unlike getFirstMedia, trash paths are included, so numbers of trashed files
                    // are counted when seeding the counter.
                    if (!path.contains(DIR_THUMBNAILS) && (path.contains(DIR_DCIM) || path.contains(DIR_TRASH)) && file.exists()) {
                        result.add(file);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    private static Cursor getMediaItemCursor(Context ctx) {
        Uri contentUri = MediaStore.Files.getContentUri(MEDIA_STORE_VOLUME_NAME_EXTERNAL);
        String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_TAKEN};
        // Only images and videos with a positive date taken are selected. A null date is treated
        // as 0 and excluded.
        String whereClause = MediaStore.Files.FileColumns.MEDIA_TYPE + " in (?,?) and ifnull(" + MediaStore.Files.FileColumns.DATE_TAKEN + ", 0) > 0";
        String[] whereClauseArgs = new String[]{
                Integer.toString(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                Integer.toString(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        };
        // Items taken at the same time are ordered by path, highest first.
        String sortField = MediaStore.Files.FileColumns.DATE_TAKEN + " DESC, "
                + MediaStore.Files.FileColumns.DATA + " DESC";
        return ctx.getContentResolver().query(contentUri, projection, whereClause, whereClauseArgs, sortField);
    }

    private String getLastFileIndex() {
        String lastFilePath = getLastFilePath();
        if (lastFilePath == null) {
            return FILE_NAME_INDEX;
        }

        int lastFileIndex = lastFilePath.lastIndexOf(FILE_NAME_PREFIX);
        // Skips the prefix and keeps the fixed-width index: "…/L16_00042_1.jpg" yields "00042".
        return lastFilePath.substring(lastFileIndex + FILE_NAME_PREFIX.length(),
                lastFileIndex + FILE_NAME_PREFIX.length() + FILE_NAME_INDEX.length());
    }

    private int getLastSavedFileNumber() {
        return mCameraPref.getIntValue("lastFileNumber");
    }

    private String fileIndexFromNumber(int number) {
        String numberStr = Integer.toString(number);
        if (numberStr.length() < FILE_NAME_INDEX.length()) {
            // 42 becomes "000" + "42" = "00042". Numbers with five or more digits are left
            // unchanged.
            numberStr = FILE_NAME_INDEX.substring(numberStr.length()) + numberStr;
        }
        LogUtil.e(TAG, "getFileName::Actual Number after process: " + numberStr);
        return numberStr;
    }

    private String padWithZeroes(int number) {
        String paddedNumber = FILE_NAME_SUFFIX_PAD + number;
        // Keeps the last three characters: 5 becomes "005" and 12 becomes "0012", then "012".
        // Values of 1000 or more lose their leading digits.
        return paddedNumber.substring(paddedNumber.length() - FILE_NAME_SUFFIX_LENGTH);
    }

    private int parseFileIndex(String fileIndex) {
        // Integer.parseInt throws NumberFormatException if the five characters are not all digits.
        return Integer.parseInt(fileIndex);
    }

    private boolean createFileFolder(String filePath) {
        File file = new File(filePath);
        // True when the path already exists or mkdirs creates it along with any missing parents.
        return file.exists() || file.mkdirs();
    }

}
