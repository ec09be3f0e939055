package openlight.co.media;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
    private long mStartedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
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
