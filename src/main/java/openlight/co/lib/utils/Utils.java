/*
 * Process-wide helper created once by init from the Application and then reached through get; it
 * keeps the application context and caches resources, screen size and one date format per pattern.
 * Static helpers build folders under external storage for the gallery, trash, light calibration,
 * presets and video thumbnails, creating each folder on first use. The constructor starts a thread
 * that reads a device id from the light calibration folder, and getDeviceId waits for that thread
 * to finish. Because the instance registers itself for component callbacks, a configuration change
 * clears the date format, resource and screen size caches.
 */
package openlight.co.lib.utils;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentCallbacks;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.view.cache.FontCache;

public class Utils implements ComponentCallbacks {

    /**
     * Alpha that setEnabled applies: full opacity only when the view is enabled and shown
     * normally, otherwise dimmed to DISABLED_ALPHA.
     */
    public static final float ENABLED_ALPHA = 1.0f;
    public static final float DISABLED_ALPHA = 0.3f;
    //converters
    private static final float M_PER_SEC_TO_KM_PER_HOUR = 3.6f;
    // the trash folder
    private static final String TRASH_FOLDER = "/Trash/";
    /**
     * File inside the light calibration folder; only its first line is read, as the device id.
     */
    private static final String UUID_FILENAME = "uuid.txt";
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Set once by init; get returns null before then, and getApp would then throw a
     * NullPointerException.
     */
    private static Utils sInstance;
    private static final String GALLERY_FOLDER = "/DCIM/Camera/";
    private static final String LIGHT_CAL_FOLDER = "/DCIM/Camera/lightcal";
    private static final String PRESETS_FOLDER = "/DCIM/Camera/presets";
    private static final String VIDEO_THUMBNAILS_FOLDER = "/DCIM/Camera/thumbnails";
    /**
     * Per-class cache for tagFor, so the reflective TAG lookup runs once per class.
     */
    private final HashMap<Class<?>, String> mClassToTag = new HashMap<>();
    public static final String VIDEO_THUMBNAIL_SUFFIX = "_thumbnail.jpg";
    /**
     * Filled lazily by the dir getters; a folder that couldn't be created leaves its field null,
     * so the next call tries again.
     */
    private static File sGalleryDir, sLightCalDir, sPresetsDir, sTrashDir, sVideoThumbnailsDir;
    private final Context mContext;
    /**
     * Keyed by pattern string and cleared on each configuration change, so formats built
     * afterwards take the locale that is then the default.
     */
    private final HashMap<String, DateFormat> mDateFormats = new HashMap<>();
    private Size mScreenSize;
    private Resources mResources;

    /**
     * Written only by mDeviceIdReader; getDeviceId reads it after join, and join makes that write
     * visible to the caller.
     */
    private String mDeviceId;
    /**
     * Reads mDeviceId once; getDeviceId waits for it to finish.
     */
    private final Thread mDeviceIdReader;

    /**
     * Keeps the application context, not the one passed in, because this object lives for the
     * whole process and registers itself for callbacks.
     */
    private Utils(Context c) {
        mContext = c.getApplicationContext();
        mContext.registerComponentCallbacks(this);

        // One time device id read
        mDeviceIdReader = new Thread() {
            public void run() {
                File file = new File(lightCalDir(), UUID_FILENAME);

                if (file.exists()) {
                    try (LineNumberReader reader = new LineNumberReader(new FileReader(file))) {
                        // Only the first line is kept; an empty file gives null here and falls
                        // through to the default below.
                        mDeviceId = reader.readLine();
                    } catch (IOException e) {
                        LogUtil.w(TAG, "Can't read " + file);
                    }
                }

                // Covers a missing file, a failed read and an empty file alike.
                if (mDeviceId == null) {
                    mDeviceId = "unknown";
                }
            }
        };
        mDeviceIdReader.start();
    }

    public static Utils get() {
        return sInstance;
    }

    public static boolean isVideoThumbnail(String path) {
        return path.endsWith(VIDEO_THUMBNAIL_SUFFIX);
    }

    /**
     * Example: "clip.mp4" becomes "clip_thumbnail.jpg". A name with no dot gets the suffix added
     * to the whole name.
     */
    public static String thumbnailNameFor(String videoName) {
        int dot = videoName.lastIndexOf('.');
        if (dot < 0) {
            return videoName + VIDEO_THUMBNAIL_SUFFIX;
        }

        return videoName.substring(0, dot) + VIDEO_THUMBNAIL_SUFFIX;
    }

    /**
     * Builds the thumbnail name from the video's file name only, so the video's folder doesn't
     * matter; if no thumbnail exists, nothing is deleted or logged.
     */
    public static void deleteThumbnailForVideo(String videoPath) {
        String thumbnailName = thumbnailNameFor(new File(videoPath).getName());

        File thumbnailFile = new File(videoThumbnailsDir(), thumbnailName);
        if (thumbnailFile.exists()) {
            boolean success = thumbnailFile.delete();
            LogUtil.w(TAG, "Deleted thumbnail for video " + videoPath + (success ? "" : " (failed)"));
        }
    }

    /**
     * Unlike Collections.singletonList, the returned list can be added to and changed.
     */
    public static <T> List<T> mutableSingletonList(T element) {
        List<T> list = new ArrayList<>(1);
        list.add(element);
        return list;
    }

    public static void setEnabled(View button, boolean enabled) {
        setEnabled(button, enabled, enabled);
    }

    /**
     * showNormal lets an enabled view still look dimmed; a disabled view is always dimmed,
     * whatever showNormal is.
     */
    public static void setEnabled(View button, boolean enabled, boolean showNormal) {
        button.setEnabled(enabled);
        button.setAlpha(enabled && showNormal ? ENABLED_ALPHA : DISABLED_ALPHA);
    }

    /**
     * Gives an empty string instead of null when the folder couldn't be created.
     */
    public static String galleryPath() {
        File file = galleryDir();
        return file == null ? "" : file.getAbsolutePath();
    }

    public static String trashPath() {
        File file = trashDir();
        return file == null ? "" : file.getAbsolutePath();
    }

    public static String lightCalPath() {
        File file = lightCalDir();
        return file == null ? "" : file.getAbsolutePath();
    }

    /**
     * A null result isn't cached, so later calls retry creating the folder.
     */
    public static File galleryDir() {
        if (sGalleryDir == null) {
            sGalleryDir = getDir(GALLERY_FOLDER);
        }
        return sGalleryDir;
    }

    public static File trashDir() {
        if (sTrashDir == null) {
            sTrashDir = getDir(TRASH_FOLDER);
        }
        return sTrashDir;
    }

    public static File lightCalDir() {
        if (sLightCalDir == null) {
            sLightCalDir = getDir(LIGHT_CAL_FOLDER);
        }
        return sLightCalDir;
    }

    public static File presetsDir() {
        if (sPresetsDir == null) {
            sPresetsDir = getDir(PRESETS_FOLDER);
        }
        return sPresetsDir;
    }

    public static File videoThumbnailsDir() {
        if (sVideoThumbnailsDir == null) {
            sVideoThumbnailsDir = getDir(VIDEO_THUMBNAILS_FOLDER);
        }
        return sVideoThumbnailsDir;
    }

    public void onLowMemory() {
    }

    public static Context getApp() {
        return get().mContext;
    }

    /**
     * Only checked exceptions from close are swallowed; runtime exceptions are rethrown to the
     * caller.
     */
    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    /**
     * Rounds half away from zero by rounding the magnitude. Example: round(-7, 5) gives abs 7,
     * (7+2)/5 = 1, then 5, and returns -5; round(8, 5) gives (8+2)/5 = 2, which is 10. A multiple
     * of 0 throws ArithmeticException.
     */
    public static long round(long x, long multiple) {
        boolean neg = x < 0;
        long abs = Math.abs(x);
        long result = ((abs + multiple / 2) / multiple) * multiple;
        return neg ? -result : result;
    }

    /**
     * Returns null when the folder neither exists nor can be made.
     */
    private static File getDir(String folderName) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + folderName;
        if (!createFileFolder(path)) {
            return null;
        }
        return new File(path);
    }

    private static boolean createFileFolder(String folder) {
        File path = new File(folder);
        // exists short-circuits, so mkdirs, which also creates parent folders, runs only for a
        // missing folder.
        return path.exists() || path.mkdirs();
    }

    /**
     * Caps the tag at 23 characters, the Android log tag length limit on older releases.
     */
    public static String safeTag(Class c) {
        String name = c.getSimpleName();
        return name.substring(0, Math.min(23, name.length()));
    }

    /**
     * Matches "/Trash/" anywhere in the path, not only under the storage root.
     */
    public static boolean isInTrash(String path) {
        return path.contains(TRASH_FOLDER);
    }

    /**
     * The suffix check is case-sensitive, so a name ending in ".JPG" returns false; isVideo works
     * the same way.
     */
    public static boolean isJpeg(final String filename) {
        return filename.endsWith(".jpg");
    }

    public static boolean isVideo(final String filename) {
        return filename.endsWith(".mp4");
    }

    public static void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = view.getContext().getSystemService(InputMethodManager.class);
            if (imm != null) {
                imm.showSoftInput(view, 0);
            }
        }
    }

    /**
     * Each format instance is shared across threads, and SimpleDateFormat holds mutable state, so
     * every format call locks that instance. Times are rendered in GMT, as dateFormatForPattern
     * sets, not in the device time zone.
     */
    public String getDateString(long timeMs, String patternString) {
        DateFormat dateFormat = dateFormatForPattern(patternString);
        synchronized (dateFormat) {
            return dateFormat.format(new Date(timeMs));
        }
    }

    /**
     * Raises the end margin to the navigation bar size, keeps a larger margin already set, and
     * changes nothing when that dimension isn't defined. The view's layout params must be
     * MarginLayoutParams.
     */
    public void adjustMarginEnd(View topView) {
        int navbarWidth = getNavBarWidth();
        if (navbarWidth >= 0) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) topView.getLayoutParams();
            if (navbarWidth > params.getMarginEnd()) {
                params.setMarginEnd(navbarWidth);
                topView.setLayoutParams(params);
            }
        }
    }

    public int getNavBarWidth() {
        Resources resources = getResources();
        // Uses the platform's navigation_bar_height dimension as the width; an identifier of 0
        // means it isn't defined, and -1 is returned.
        int navbarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (navbarHeightId > 0) {
            return getDimen(navbarHeightId);
        }
        return -1;
    }

    public int toPixels(float dp) {
        Resources r = getResources();
        // The cast truncates, so 10dp at density 2.625 gives 26.25 and then 26. Without resources
        // the dp value is returned unchanged.
        return (int) (r != null ? dp * r.getDisplayMetrics().density : dp);
    }

    public int getDimen(int id) {
        Resources r = getResources();
        return r == null ? 0 : r.getDimensionPixelSize(id);
    }

    public int getColor(int id) {
        Resources r = getResources();
        return r == null ? 0 : r.getColor(id, null);
    }

    public boolean isStringResource(int id) {
        Resources r = getResources();
        return r != null && r.getResourceTypeName(id).equals("string");
    }

    /**
     * Each argument is a dimension resource id, not a pixel count; 0 leaves that margin as it is.
     */
    public void setMargins(View v, int start, int top, int end, int bottom) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        if (start != 0) {
            lp.setMarginStart(Utils.get().getDimen(start));
        }
        if (top != 0) {
            lp.topMargin = Utils.get().getDimen(top);
        }
        if (end != 0) {
            lp.setMarginEnd(Utils.get().getDimen(end));
        }
        if (bottom != 0) {
            lp.bottomMargin = Utils.get().getDimen(bottom);
        }
        v.setLayoutParams(lp);
    }

    /**
     * The real size includes system bars. It stays cached until orientationChanged, because width
     * and height swap on rotation.
     */
    public Size getScreenSize() {
        if (mScreenSize == null) {
            WindowManager wm = mContext.getSystemService(WindowManager.class);
            Point point = new Point();
            wm.getDefaultDisplay().getRealSize(point);
            mScreenSize = new Size(point.x, point.y);
        }
        return mScreenSize;
    }

    public int getHeightOfScreen() {
        Size size = getScreenSize();
        return  size == null ? -1 : size.getHeight();
    }

    public int getWidthOfScreen() {
        Size size = getScreenSize();
        return size == null ? -1 : size.getWidth();
    }

    /**
     * Reads the display on each call instead of using the cache; a square display counts as
     * landscape.
     */
    public int getOrientation() {
        WindowManager wm = mContext.getSystemService(WindowManager.class);
        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);

        return point.y > point.x ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Blocks until the reader thread ends. If interrupted, the method restores the interrupt flag
     * and returns at once, possibly null because the read may not have finished.
     */
    public String getDeviceId() {
        try {
            mDeviceIdReader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mDeviceId;
    }

    /**
     * 1 m/s is 3.6 km/h, so 10 m/s gives 36.
     */
    public float metersPerSecToKmh(float metersPerSecond) {
        return metersPerSecond * M_PER_SEC_TO_KM_PER_HOUR;
    }

    /**
     * Finds the MediaStore image row by its DATA file path; returns true only when exactly one row
     * was updated.
     */
    public boolean updateMediaStoreDateTaken(String path, long timeMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, timeMs);
        ContentResolver cr = mContext.getContentResolver();
        return cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Images.Media.DATA + "=?", new String[]{path}) == 1;
    }

    private Resources getResources() {
        if (mResources == null) {
            mResources = mContext.getResources();
        }
        return mResources;
    }

    /**
     * Clears both caches so the next calls read resources and the screen size again.
     */
    public void orientationChanged() {
        mScreenSize = null;
        mResources = null;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        synchronized (mDateFormats) {
            mDateFormats.clear();
        }
        orientationChanged();
    }

    /**
     * Lookup and insert share one lock, so callers running at the same time share one instance per
     * pattern.
     */
    private DateFormat dateFormatForPattern(String patternString) {
        synchronized (mDateFormats) {
            DateFormat dateFormat = mDateFormats.get(patternString);
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat(patternString, Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                mDateFormats.put(patternString, dateFormat);
            }
            return dateFormat;
        }
    }

    /**
     * While locked, "locked_names" keeps its old value, or becomes "" if it was null; while
     * unlocked it becomes null. The pref is written and broadcast only when the value actually
     * changes, and the method returns true only then.
     */
    public boolean updateLockedState() {
        Prefs prefs = CamPrefsFactory.get();
        String oldValue = prefs.getStringValue("locked_names");
        String newValue = isLocked() ? oldValue == null ? "" : oldValue : null;

        if (!TextUtils.equals(oldValue, newValue)) {
            prefs.withBroadcast(() -> {
                prefs.putValue("locked_names", newValue);
            });
            return true;
        }

        return false;
    }

    public boolean isLocked() {
        return mContext.getSystemService(KeyguardManager.class).isDeviceLocked();
    }

    public void runWithLockedState(VoidCallback1<Boolean> callback) {
        runWithLockedState(callback, false);
    }

    /**
     * Only the first call builds the instance and starts font caching and lifecycle logging; later
     * calls do nothing. It must run before get or getApp.
     */
    public static void init(Application app) {
        if (sInstance == null) {
            sInstance = new Utils(app);
            FontCache.init(app);
            LifecycleLogger.init(app);
        }
    }

    /**
     * When unlocked, the callback gets false at once. When locked and triggerWhenLocked is set, it
     * gets true now, and after 300 ms on the main thread it gets false only if the device has
     * unlocked by then. Without triggerWhenLocked, it gets the lock state once after 300 ms.
     */
    public void runWithLockedState(VoidCallback1<Boolean> callback, boolean triggerWhenLocked) {
        if (isLocked()) {
            if (triggerWhenLocked) {
                // Run immediately
                callback.call(true);
            }
            // Then recheck later
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean locked = isLocked();
                    if (!locked || !triggerWhenLocked) {
                        callback.call(locked);
                    }
                }
            }, 300);
        } else {
            callback.call(false);
        }
    }

    /**
     * Prefers the class's own static TAG field, reading private fields through setAccessible.
     * Falls back to safeTag when TAG is missing, can't be read or is null, and caches the result
     * per class.
     */
    public String tagFor(Class<?> clazz) {
        String result = mClassToTag.get(clazz);
        if (result == null) {
            try {
                Field field = clazz.getDeclaredField("TAG");
                field.setAccessible(true);
                result = (String) field.get(null);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                LogUtil.w(TAG, "Couldn't read TAG field from " + clazz);
            }
            if (result == null) {
                result = safeTag(clazz);
            }
            mClassToTag.put(clazz, result);
        }
        return result;
    }

    public boolean hasPermission(String permission) {
        return mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Escapes every character except ASCII letters and digits: codes below 256 become "%" plus two
     * lowercase hex digits, others "%%" plus four. The leading '0' pads short hex, so a space
     * (0x20) gives "%20" and 0x5 gives "%05".
     */
    public static CharSequence encode(CharSequence s) {
        int length = s.length();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
                String hex = '0' + Integer.toHexString(c);
                if (c >= 256) {
                    sb.append("%%");
                    sb.append(hex.substring(hex.length() - 4));
                } else {
                    sb.append("%");
                    sb.append(hex.substring(hex.length() - 2));
                }
            } else {
                sb.append(c);
            }
        }
        return sb;
    }

    /**
     * Reverses encode and expects well-formed input: a trailing '%' or too few digits after it
     * throws IndexOutOfBoundsException, and digits that aren't hex throw NumberFormatException.
     */
    public static CharSequence decode(CharSequence s) {
        int length = s.length();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c == '%') {
                if (s.charAt(i + 1) == '%') {
                    sb.append((char) Integer.parseInt(s.subSequence(i + 2, i + 6).toString(), 16));
                    // Together with the loop's increment, this skips the six characters of "%%"
                    // and four digits; the single-'%' branch skips three.
                    i += 5;
                } else {
                    sb.append((char) Integer.parseInt(s.subSequence(i + 1, i + 3).toString(), 16));
                    i += 2;
                }
            } else {
                sb.append(c);
            }
        }
        return sb;
    }
}
