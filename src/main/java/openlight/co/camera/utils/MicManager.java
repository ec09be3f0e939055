package openlight.co.camera.utils;

import android.media.AudioManager;

import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.utils.Utils;

/** Mutes the microphone while the microphone setting says so; release restores it. */
public class MicManager {
    private static final MicManager sInstance = new MicManager();
    private Boolean mMutedBefore;

    public static MicManager get() {
        return sInstance;
    }

    /**
     * Applies device_microphone_setting ("on" mutes the microphone).
     *
     * @return true when audio is recorded, i.e. the microphone is not muted
     */
    public synchronized boolean updateMicFromPrefs() {
        AudioManager audioManager = Utils.getApp().getSystemService(AudioManager.class);
        if (mMutedBefore == null) {
            mMutedBefore = audioManager.isMicrophoneMute();
        }
        boolean mute = "on".equals(CamPrefsFactory.get().getStringValue("device_microphone_setting"));
        audioManager.setMicrophoneMute(mute);
        return !mute;
    }

    /** Puts back the mute state found by the first update. */
    public synchronized void release() {
        if (mMutedBefore != null) {
            Utils.getApp().getSystemService(AudioManager.class).setMicrophoneMute(mMutedBefore);
            mMutedBefore = null;
        }
    }
}
