package openlight.co.camera;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.standin.LightCamera;
import openlight.co.camera.utils.CameraState;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.thermalmonitor.ThermalIntent;
import openlight.co.thermalmonitor.ThermalMonitorStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, under Robolectric in place of Android on the Light phone: the
 * device (its camera, its thermal monitor app, its storage, its 1920x1080 screen, landscape by
 * nature, a user who has taken the first-use walkthrough), CameraActivity brought to resumed, the
 * preview surface handed to the texture view as the compositor would, the log on stdout and a
 * picture of the window in target/screen.png. Robolectric draws no preview frames, so the preview
 * is black there.
 * Run: mvn -B -q test -Dtest=CameraLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = CameraLauncher.SCREEN)
public class CameraLauncher {
    /** The Light phone's screen. */
    public static final String SCREEN = "w1920dp-h1080dp-land-mdpi";

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        CameraActivity activity = startCamera().get();
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.RGB_565);
        window.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Sets up the device, starts CameraActivity to resumed and lets the camera open on the
     * preview surface.
     */
    public static ActivityController<CameraActivity> startCamera() {
        Application app = RuntimeEnvironment.getApplication();
        LightCamera.install(app);
        ThermalMonitorStandIn.install(app, ThermalIntent.Level.SAFE);
        // 64 GB of storage, half of it free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 16_000_000, 8_000_000, 8_000_000);
        // The phone is landscape by nature, as its camera's sensor is.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        // The phone's user has taken the first-use walkthrough already.
        CamPrefsFactory.get().putValue("ftu_user_play_all", false);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        idle();
        AutoFitTextureView textureView = CameraState.get().getAutoFitTextureView();
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(textureView.getWidth(), textureView.getHeight());
        textureView.setSurfaceTexture(texture);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture,
                textureView.getWidth(), textureView.getHeight());
        idle();
        return controller;
    }

    /**
     * Runs what the camera thread and the main thread have queued, until both are quiet.
     */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            CameraManager cameraManager = CameraManager.get();
            if (cameraManager != null && cameraManager.getCameraBackgroundHandler() != null) {
                shadowOf(cameraManager.getCameraBackgroundHandler().getLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
