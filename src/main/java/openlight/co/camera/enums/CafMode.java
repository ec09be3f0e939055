package openlight.co.camera.enums;

import openlight.co.camera.R;

/** Continuous autofocus choices of the cam_*_mode_caf settings: single (afs) or continuous (afd). */
public enum CafMode implements PrefsMode {
    AFS("cam_caf_mode_afs", R.drawable.capture_toolbar_caf_afs),
    AFD("cam_caf_mode_afd", R.drawable.capture_toolbar_caf_afd);

    private final String mPrefsKey;
    private final int mResId;

    CafMode(String prefsKey, int resId) {
        mPrefsKey = prefsKey;
        mResId = resId;
    }

    /** The mode stored under the key; AFS for an unknown one. */
    public static CafMode getModeByPrefsKey(String prefsKey) {
        return PrefsMode.forPrefsKey(values(), prefsKey, AFS);
    }

    @Override
    public String getPrefsKey() {
        return mPrefsKey;
    }

    public int getFirstLevelResId() {
        return mResId;
    }

    public int getSecondLevelResId() {
        return mResId;
    }

    public int getConfirmationResId() {
        return mResId;
    }

    public int getStatusBarId() {
        return mResId;
    }
}
