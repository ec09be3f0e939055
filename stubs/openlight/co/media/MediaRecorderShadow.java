package openlight.co.media;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the device's media recorder: Robolectric's recorder keeps the settings and the
 * states but writes nothing, so this one writes the file that the app named when recording stops.
 * The camera draws no frames here, so the file holds what was recorded in words: the settings and
 * how long the recording ran.
 */
@Implements(MediaRecorder.class)
public class MediaRecorderShadow extends ShadowMediaRecorder {
    private static MediaRecorderShadow sLast;

    @RealObject
    private MediaRecorder mRecorder;
    private long mStartedAt;

    /** Reports an error of the recorder started last, as the device's media server would. */
    public static void reportError(int what, int extra) {
        sLast.getErrorListener().onError(sLast.mRecorder, what, extra);
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        sLast = this;
        mStartedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        String recording = "video " + getVideoWidth() + "x" + getVideoHeight() + " " + getVideoFrameRate()
                + " fps, encoder " + getVideoEncoder() + ", audio source " + getAudioSource() + ", "
                + (SystemClock.uptimeMillis() - mStartedAt) + " ms\n";
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(recording.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + getOutputPath(), e);
        }
    }
}
