package openlight.co.camera.haptic;

import android.os.VibrationEffect;
import android.os.Vibrator;

import openlight.co.TheaterMode.TheaterModeSettings;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.utils.Utils;

/** Plays haptic effects on the vibrator while device_haptic_setting is not "off". */
public class PlayHaptic {
    private static final PlayHaptic sInstance = new PlayHaptic();
    private boolean mEnabled;

    private PlayHaptic() {
        checkAndUpdateHapticsStatus();
    }

    public static PlayHaptic get() {
        return sInstance;
    }

    /** Reads the haptic setting again. */
    public void checkAndUpdateHapticsStatus() {
        mEnabled = !"off".equals(CamPrefsFactory.get().getStringValue("device_haptic_setting"));
    }

    /** Plays the effect, unless haptics are off or theater mode disables them. */
    public void playHaptic(Immersion effect) {
        TheaterModeSettings theaterMode = TheaterModeSettings.get();
        Vibrator vibrator = Utils.getApp().getSystemService(Vibrator.class);
        if (effect == null || !mEnabled || vibrator == null || !vibrator.hasVibrator()
                || (theaterMode != null && theaterMode.isHapticFeedbackDisabled())) {
            return;
        }
        vibrator.vibrate(VibrationEffect.createOneShot(effect.mDurationMs, effect.mAmplitude));
    }

    /** Stops any effect still playing. */
    public void stopAllHaptic() {
        Vibrator vibrator = Utils.getApp().getSystemService(Vibrator.class);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
