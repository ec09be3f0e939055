package openlight.co.lightsdk.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Looper;

import co.openlight.lightprocessingservice.ProcessRequest;
import co.openlight.lightprocessingservice.ProcessingService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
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
import openlight.co.camera.utils.ImageUtil;
import openlight.co.lightsdk.camera2.Light;

@RunWith(RobolectricTestRunner.class)
public class ProcessorTest {

    @Test
    public void processImageWritesTheProcessedJpegAndFailsAfterItsWaitOnceTheServiceIsGone() throws Exception {
        Light.init(RuntimeEnvironment.getApplication());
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

        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        File lri = new File(folder, "L16_00001.lri");
        new ImageUtil.ImageSaver.ImageSaverBuilder(RuntimeEnvironment.getApplication())
                .setImage(yuvFrame(320, 240)).setFile(lri)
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

    /** A YUV frame whose luma runs from black on the left to white on the right. */
    private static Image yuvFrame(int width, int height) {
        byte[] luma = new byte[width * height];
        for (int i = 0; i < luma.length; i++) {
            luma[i] = (byte) (255 * (i % width) / (width - 1));
        }
        Image.Plane plane = new Image.Plane() {
            @Override
            public int getRowStride() {
                return width;
            }

            @Override
            public int getPixelStride() {
                return 1;
            }

            @Override
            public ByteBuffer getBuffer() {
                return ByteBuffer.wrap(luma);
            }
        };
        return new Image() {
            @Override
            public int getFormat() {
                return ImageFormat.YUV_420_888;
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public long getTimestamp() {
                return 0;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Plane[] getPlanes() {
                return new Plane[] {plane};
            }

            @Override
            public void close() {
            }
        };
    }
}
