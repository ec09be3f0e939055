/*
 * Picks one Theme when the singleton is built and again on each theater mode change, and preloads
 * that theme's sounds into a single MediaActionSound. The four play methods then read one slot of
 * the current Theme, so a slot holding NONE stays silent.
 */
package openlight.co.camera.utils;

import android.media.MediaActionSound;

import openlight.co.TheaterMode.TheaterModeSettings;
import openlight.co.lib.content.CamPrefsFactory;

/**
 * Plays the capture sounds of the theme set in device_audio_setting, unless theater mode mutes
 * them; a change of theater mode takes effect at once.
 */
public class SoundManager {
    private static final SoundManager sInstance = new SoundManager();
    /**
     * Marks a theme slot with no sound; both preloading and play skip it.
     */
    private static final int NONE = -1;
    private final MediaActionSound mSound = new MediaActionSound();
    private Theme mTheme;

    /** The sound themes; each gives the countdown, capture start, burst frame and capture end sounds. */
    public enum Theme {
        OFF(NONE, NONE, NONE, NONE),
        CLASSIC(MediaActionSound.FOCUS_COMPLETE, MediaActionSound.SHUTTER_CLICK,
                MediaActionSound.SHUTTER_CLICK, NONE),
        MODERN(MediaActionSound.FOCUS_COMPLETE, MediaActionSound.START_VIDEO_RECORDING,
                MediaActionSound.SHUTTER_CLICK, MediaActionSound.STOP_VIDEO_RECORDING);

        private final int mCountDown, mCaptureStart, mBurstSingle, mCaptureEnd;

        Theme(int countDown, int captureStart, int burstSingle, int captureEnd) {
            mCountDown = countDown;
            mCaptureStart = captureStart;
            mBurstSingle = burstSingle;
            mCaptureEnd = captureEnd;
        }
    }

    private SoundManager() {
        // Sets mTheme before registering the listener, so a theme is in place before any theater
        // mode change can arrive.
        checkAndEnableSound();
        TheaterModeSettings.get().addListener(this::checkAndEnableSound);
    }

    public static SoundManager get() {
        return sInstance;
    }

    /** Reloads the theme from the setting and theater mode. */
    public synchronized void checkAndEnableSound() {
        TheaterModeSettings theaterMode = TheaterModeSettings.get();
        String theme = CamPrefsFactory.get().getStringValue("device_audio_setting");
        // Theater mode's audio switch wins over the setting; otherwise the stored value, e.g.
        // "modern", is upper-cased to match the constant MODERN.
        mTheme = theaterMode != null && theaterMode.isAudioDisabled() ? Theme.OFF : Theme.valueOf(theme.toUpperCase());
        if (mTheme != Theme.OFF) {
            // Preloading cuts the delay before each sound's first play; OFF loads nothing.
            for (int sound : new int[]{mTheme.mCountDown, mTheme.mCaptureStart, mTheme.mBurstSingle, mTheme.mCaptureEnd}) {
                if (sound != NONE) {
                    mSound.load(sound);
                }
            }
        }
    }

    public void playCountDownTimer() {
        play(mTheme.mCountDown);
    }

    public void playCaptureStart() {
        play(mTheme.mCaptureStart);
    }

    public void playBurstSingle() {
        play(mTheme.mBurstSingle);
    }

    public void playCaptureEnd() {
        play(mTheme.mCaptureEnd);
    }

    private void play(int sound) {
        if (sound != NONE) {
            mSound.play(sound);
        }
    }
}
