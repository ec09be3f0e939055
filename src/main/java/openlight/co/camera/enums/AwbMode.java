/*
 * Maps each white balance preference string to its camera2 CONTROL_AWB_MODE value and its toolbar
 * icons. Lookups by stored string go through PrefsMode.forPrefsKey.
 */
package openlight.co.camera.enums;

import android.hardware.camera2.CaptureRequest;

import openlight.co.camera.R;

/** White balance choices of white_balance_setting. */
public enum AwbMode implements PrefsMode {
    /**
     * These strings are what gets stored, so renaming one makes an already stored value fall back
     * to AUTO.
     */
    AUTO("wb_auto", CaptureRequest.CONTROL_AWB_MODE_AUTO, R.drawable.capture_toolbar_wb_auto,
            R.drawable.capture_toolbar_wb_auto_selected),
    CLOUDY("wb_cloudy", CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, R.drawable.capture_toolbar_wb_cloudy,
            R.drawable.capture_toolbar_wb_cloudy_selected),
    FLUORESCENT("wb_fluorescent", CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT, R.drawable.capture_toolbar_wb_fluorescent,
            R.drawable.capture_toolbar_wb_fluorescent_selected),
    DAYLIGHT("wb_daylight", CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, R.drawable.capture_toolbar_wb_daylight,
            R.drawable.capture_toolbar_wb_daylight_selected),
    INCANDESCENT("wb_incandescent", CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT, R.drawable.capture_toolbar_wb_incandescent,
            R.drawable.capture_toolbar_wb_incandescent_selected);

    private final String mPrefsKey;
    private final int mCaptureRequestMode;
    private final int mResId;
    private final int mSelectedResId;

    AwbMode(String prefsKey, int captureRequestMode, int resId, int selectedResId) {
        mPrefsKey = prefsKey;
        mCaptureRequestMode = captureRequestMode;
        mResId = resId;
        mSelectedResId = selectedResId;
    }

    /** The mode stored under the key; AUTO for an unknown one. */
    public static AwbMode getModeByPrefsKey(String prefsKey) {
        // The scan uses equals, so the match is case-sensitive, and a null or unknown key gives
        // AUTO.
        return PrefsMode.forPrefsKey(values(), prefsKey, AUTO);
    }

    @Override
    public String getPrefsKey() {
        return mPrefsKey;
    }

    /** The CONTROL_AWB_MODE value. */
    public int getCaptureRequestModeValue() {
        return mCaptureRequestMode;
    }

    public int getResourceId() {
        return mResId;
    }

    /**
     * The confirmation and badge icons are the same drawable as the toolbar icon; only the
     * selected state has its own.
     */
    public int getConfirmationResId() {
        return mResId;
    }

    public int getSelectedResId() {
        return mSelectedResId;
    }

    public int getBadgeResId() {
        return mResId;
    }
}
