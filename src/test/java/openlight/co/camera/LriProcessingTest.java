/*
 * Takes one photo with the camera key, passes the saved .lri file to the Processor singleton, and
 * checks the JPEG that the in-process ProcessingService writes. The listener is registered and the
 * main looper drained before the camera starts, and the activity is destroyed before the photo
 * directory is listed. The service's end is then played out on the Processor's own connection.
 * After that, processImage must give null and postProcessingComplete false, and both must return
 * within five seconds.
 */
package openlight.co.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import co.openlight.lightprocessingservice.ProcessRequest;
import co.openlight.lightprocessingservice.ProcessingService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import openlight.co.camera.managers.CameraManager;
import openlight.co.lightsdk.camera2.Light;
import openlight.co.lightsdk.process.Processor;

/**
 * The camera's managers keep the preferences that they find when first made, for the process. The
 * extra (empty) instrumented package gives this class a Robolectric sandbox of its own, so that
 * its capture leaves them to no other test class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CameraLauncher.SCREEN, instrumentedPackages = "openlight.co.camera.processing.")
public class LriProcessingTest {

    @Test
    public void processImageWritesTheProcessedJpegAndFailsWithoutWaitingOnceTheServiceIsGone() throws Exception {
        ShadowApplication app = shadowOf((Application) Light.get().getContext());
        // Binds to ProcessingService.COMPONENT are answered by this ProcessingService object in
        // the test's process, so processImage runs the service's code directly.
        app.setComponentNameAndServiceForBindService(ProcessingService.COMPONENT, new ProcessingService());
        Processor processor = Processor.get();
        List<ProcessRequest> succeeded = Collections.synchronizedList(new ArrayList<>());
        processor.registerProcessStatusListener(new Processor.RequestStatusListener() {
            @Override
            public void onSuccess(ProcessRequest request) {
                succeeded.add(request);
            }

            @Override
            public void onError(ProcessRequest request) {
            }
        });
        // Runs what the Processor posted to the main thread while being set up, before the camera
        // activity starts.
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<CameraActivity> camera = CameraLauncher.startCamera();
        // A down and then an up of the camera key make one full press, which takes the single
        // photo that the assertions on saved rely on.
        camera.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        camera.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        CameraLauncher.idle();
        // Polls up to 500 times, 10 ms apart (about five seconds), until no image reader reference
        // is pending. Each round idles again, so that main-thread steps of the save can go on.
        for (int i = 0; i < 500 && CameraManager.get().getPendingReaderReferences() > 0; i++) {
            Thread.sleep(10);
            CameraLauncher.idle();
        }
        camera.pause().stop().destroy();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles((dir, name) -> name.endsWith(".lri"));
        // Only names ending in .lri are listed, and exactly one must be there, the one press's
        // capture.
        assertEquals(1, saved.length);
        File jpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "processed.jpg");
        ProcessRequest request = new ProcessRequest(saved[0].getPath(), jpeg.getPath(), null);

        // On success processImage returns the output path that the request names, and by then the
        // file is already written.
        assertEquals(jpeg.getPath(), processor.processImage(request));
        BufferedImage processed = ImageIO.read(jpeg);
        assertEquals(1600, processed.getWidth());
        assertEquals(1200, processed.getHeight());
        assertEquals(126, processed.getRaster().getSample(800, 600, 0)); // the camera's plain grey frame
        // The listener heard of exactly this one request, once, and heard of no other.
        assertEquals(Collections.singletonList(request), succeeded);
        assertTrue(processor.postProcessingComplete(request));

        // Binds to that action now fail, so the Processor cannot connect again after the
        // disconnect below.
        app.declareActionUnbindable("co.openlight.lightprocessingservice.Processor");
        for (ServiceConnection connection : app.getBoundServiceConnections()) {
            // Only connections whose class is nested in Processor are told of the disconnect; any
            // other connection bound by the app is left alone.
            if (connection.getClass().getEnclosingClass() == Processor.class) {
                connection.onServiceDisconnected(ProcessingService.COMPONENT); // the service's process ends
            }
        }
        // postProcessingComplete runs on a thread of its own while processImage runs here, so a
        // wait in either call cannot hide the other; get() then blocks until it has returned.
        FutureTask<Boolean> completed = new FutureTask<>(() -> processor.postProcessingComplete(request));
        long start = System.currentTimeMillis();
        new Thread(completed).start();
        assertNull(processor.processImage(request));
        assertFalse(completed.get());
        // Both calls together taking under 5000 ms shows that neither waited for the service that
        // is gone.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
