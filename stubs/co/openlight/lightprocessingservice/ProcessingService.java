package co.openlight.lightprocessingservice;

import android.content.ComponentName;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import ltpb.ViewPreferences;

/**
 * Stand-in for the Light processing service (package co.openlight.lightprocessingservice), another
 * app that the camera binds. It reads the frame of an .lri that the camera wrote (the luma plane,
 * followed by "LELR" proto headers whose view preferences give the aspect ratio), writes it as the
 * processed JPEG and the DNG (a plain TIFF) that the request names, and reports to its listeners.
 * Its binder goes to bindService through Robolectric.
 */
public class ProcessingService extends IProcessor.Stub {
    public static final ComponentName COMPONENT = new ComponentName(
            "co.openlight.lightprocessingservice", "co.openlight.lightprocessingservice.ProcessingService");
    private static final int HEADER_TOTAL_SIZE_OFFSET = 4;
    private static final int HEADER_TYPE_OFFSET = 24;
    private static final int HEADER_LENGTH = 32;
    private static final byte TYPE_VIEW_PREFS = 1;

    private final List<IProcessListener> mListeners = new CopyOnWriteArrayList<>();
    private final Set<String> mProcessed = ConcurrentHashMap.newKeySet();

    @Override
    public void registerProcessListener(IProcessListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterProcessListener(IProcessListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public String createProcessedImage(ProcessRequest request) throws android.os.RemoteException {
        try {
            BufferedImage frame = readFrame(Files.readAllBytes(new File(request.getLriPath()).toPath()));
            write(frame, "jpg", request.getProcessedJpegPath());
            write(frame, "tiff", request.getProcessedDngPath());
        } catch (IOException | RuntimeException e) {
            for (IProcessListener listener : mListeners) listener.onError(request);
            return null;
        }
        mProcessed.add(request.getLriPath());
        for (IProcessListener listener : mListeners) listener.onSuccess(request);
        return request.getProcessedJpegPath() != null ? request.getProcessedJpegPath() : request.getProcessedDngPath();
    }

    /** True once for each request that was processed. */
    @Override
    public boolean postProcessingComplete(ProcessRequest request) {
        return mProcessed.remove(request.getLriPath());
    }

    private static void write(BufferedImage frame, String format, String path) throws IOException {
        if (path != null && !ImageIO.write(frame, format, new File(path))) {
            throw new IOException("No writer for " + format);
        }
    }

    /** The luma plane before the headers, at the aspect ratio that they give (4:3 without them). */
    private static BufferedImage readFrame(byte[] lri) throws IOException {
        int frameEnd = headersStart(lri);
        boolean wide = false;
        for (int at = frameEnd; at < lri.length; at += (int) totalSize(lri, at)) {
            if (lri[at + HEADER_TYPE_OFFSET] == TYPE_VIEW_PREFS) {
                ViewPreferences prefs = ViewPreferences.ADAPTER.decode(
                        Arrays.copyOfRange(lri, at + HEADER_LENGTH, at + (int) totalSize(lri, at)));
                wide = prefs.aspect_ratio == ViewPreferences.AspectRatio.ASPECT_RATIO_16_9;
            }
        }
        int height = (int) Math.round(Math.sqrt(frameEnd * (wide ? 9.0 / 16 : 3.0 / 4)));
        if (height == 0 || frameEnd % height != 0) {
            throw new IOException("No frame of " + frameEnd + " bytes at " + (wide ? "16:9" : "4:3"));
        }
        int width = frameEnd / height;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setDataElements(0, 0, width, height, Arrays.copyOf(lri, frameEnd));
        return image;
    }

    /** The first offset from which "LELR" headers follow one another to the end of the file. */
    private static int headersStart(byte[] lri) {
        for (int start = 0; start < lri.length; start++) {
            int at = start;
            while (at + HEADER_LENGTH <= lri.length && lri[at] == 'L' && lri[at + 1] == 'E'
                    && lri[at + 2] == 'L' && lri[at + 3] == 'R' && totalSize(lri, at) >= HEADER_LENGTH) {
                at += (int) Math.min(totalSize(lri, at), lri.length);
            }
            if (at == lri.length) {
                return start;
            }
        }
        return lri.length;
    }

    private static long totalSize(byte[] lri, int at) {
        return ByteBuffer.wrap(lri, at + HEADER_TOTAL_SIZE_OFFSET, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }
}
