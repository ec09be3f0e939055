package openlight.co.camera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.graphics.ImageFormat;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowApplication;

import ltpb.ViewPreferences;
import openlight.co.lightsdk.camera2.Light;
import openlight.co.lightsdk.process.Processor;

@RunWith(RobolectricTestRunner.class)
public class LriProcessingTest {

    @Test
    public void processImageWritesTheProcessedJpegAndFailsAfterItsWaitOnceTheServiceIsGone() throws Exception {
        ShadowApplication app = shadowOf((Application) Light.get().getContext());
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
        shadowOf(Looper.getMainLooper()).idle();

        byte[] luma = new byte[320 * 240];
        for (int i = 0; i < luma.length; i++) {
            luma[i] = (byte) (255 * (i % 320) / 319); // black on the left to white on the right
        }
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        File lri = new File(folder, "L16_00001.lri");
        new ImageUtil.ImageSaver.ImageSaverBuilder(RuntimeEnvironment.getApplication())
                .setImage(new TestImage(ImageFormat.YUV_420_888, luma)).setFile(lri)
                .setViewPrefs(new ViewPreferences.Builder().aspect_ratio(ViewPreferences.AspectRatio.ASPECT_RATIO_4_3).build())
                .buildIfComplete().run();
        File jpeg = new File(folder, "L16_00001.jpg");
        ProcessRequest request = new ProcessRequest(lri.getPath(), jpeg.getPath(), null);

        assertEquals(jpeg.getPath(), processor.processImage(request));
        BufferedImage processed = ImageIO.read(jpeg);
        assertEquals(320, processed.getWidth());
        assertEquals(240, processed.getHeight());
        assertTrue(processed.getRaster().getSample(10, 120, 0) < 20);
        assertTrue(processed.getRaster().getSample(310, 120, 0) > 235);
        assertEquals(Collections.singletonList(request), succeeded);
        assertTrue(processor.postProcessingComplete(request));

        app.declareActionUnbindable("co.openlight.lightprocessingservice.Processor");
        for (ServiceConnection connection : app.getBoundServiceConnections()) {
            connection.onServiceDisconnected(ProcessingService.COMPONENT);
        }
        FutureTask<Boolean> completed = new FutureTask<>(() -> processor.postProcessingComplete(request));
        long start = System.currentTimeMillis();
        new Thread(completed).start();
        assertNull(processor.processImage(request));
        assertFalse(completed.get());
        assertTrue(System.currentTimeMillis() - start >= 5000);
    }
}
