package openlight.co.camera.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.camera2.CaptureResult;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import openlight.co.camera.enums.MeteringMode;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.utils.Utils;

/** Camera helpers. */
public class Util {
    /** Relaunch the app after a crash (see HockeyAppUtil). */
    public static final boolean APP_RESTART_ON_ERROR = true;
    private static final long MIN_CAPTURE_ANIMATION_MS = 300;

    /** Local time as yyyyMMdd_HHmmss, for file names. */
    public static String generateTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** The capture flash lasts as long as the exposure, and at least 300 ms. */
    public static long getCaptureAnimationDuration(CaptureResult result) {
        long exposureMs = result == null ? 0 : valueOf(result.get(CaptureResult.SENSOR_EXPOSURE_TIME)) / 1000000L;
        return Math.max(MIN_CAPTURE_ANIMATION_MS, exposureMs);
    }

    /** The index of the sensitivity step nearest to the ISO. */
    public static int getCurrentIso(int iso) {
        int best = 0;
        for (Constants.SensitivityValues value : Constants.SensitivityValues.values()) {
            if (Math.abs(value.getSensitivityVal() - iso)
                    < Math.abs(Constants.SensitivityValues.forIndex(best).getSensitivityVal() - iso)) {
                best = value.getSensitivityIndex();
            }
        }
        return best;
    }

    /** The index of the shutter step nearest to the exposure time in ns. */
    public static int shutterSpeedIndex(long exposureNs) {
        int best = 0;
        for (int i = 1; i <= Constants.ShutterSpeedValues.maxIndex(); i++) {
            if (Math.abs(Constants.exposureTimes[i] - exposureNs) < Math.abs(Constants.exposureTimes[best] - exposureNs)) {
                best = i;
            }
        }
        return best;
    }

    public static int getDimen(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    /** An intent that opens the gallery, or null when no app can. */
    public static Intent getGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setType("image/*");
        return intent.resolveActivity(Utils.getApp().getPackageManager()) == null ? null : intent;
    }

    /** The status bar badge of the metering setting; 0 for none. */
    public static int getMeteringIcon(String meteringPref) {
        MeteringMode mode = MeteringMode.forTag(meteringPref);
        return mode == null ? 0 : mode.getMeteringIcon();
    }

    /** The real size of the display, system bars included. */
    public static Size getScreenSize(Context context) {
        Point point = new Point();
        context.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(point);
        return new Size(point.x, point.y);
    }

    public static void hideSystemUIImmersiveSticky(View decorView) {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static boolean isIndexOutOfRange(int index, int maxIndex) {
        return index < 0 || index > maxIndex;
    }

    /** True while the wheel inverse scroll setting is on. */
    public static boolean isWheelInverseScroll() {
        return "on".equals(CamPrefsFactory.get().getStringValue("wheel_inverse_scroll_setting"));
    }

    /** A reversed copy. */
    public static String[] reverseArray(String[] array) {
        String[] result = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[array.length - 1 - i];
        }
        return result;
    }

    /** Full alpha when shown, else dimmed to dimAlpha. */
    public static void setAlpha(View view, boolean show, float dimAlpha) {
        view.setAlpha(show ? 1f : dimAlpha);
    }

    /** 0 for null. */
    public static long valueOf(Long value) {
        return value == null ? 0L : value;
    }

    /** false for null. */
    public static boolean valueOf(Boolean value) {
        return value != null && value;
    }
}
