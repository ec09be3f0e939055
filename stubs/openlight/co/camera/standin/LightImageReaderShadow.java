package openlight.co.camera.standin;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * Stand-in for the ImageReader's native buffer queue: the Light camera stand-in delivers frames
 * to a reader's surface, and the reader hands them out as LightImages, at most maxImages at once.
 */
@Implements(ImageReader.class)
public class LightImageReaderShadow {
    private static final Map<Surface, ImageReader> sReaders = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader mReader;
    private final ArrayDeque<Image> mQueue = new ArrayDeque<>();
    private Surface mSurface;
    private int mAcquired;

    @Implementation
    protected synchronized Surface getSurface() {
        if (mSurface == null) {
            mSurface = new Surface();
            sReaders.put(mSurface, mReader);
        }
        return mSurface;
    }

    @Implementation
    protected synchronized Image acquireNextImage() {
        if (mAcquired >= mReader.getMaxImages()) {
            throw new IllegalStateException(String.format("maxImages (%d) has already been acquired, "
                    + "call #close before acquiring more.", mReader.getMaxImages()));
        }
        LightImage image = (LightImage) mQueue.poll();
        if (image != null) {
            mAcquired++;
            image.setOnClose(this::released);
        }
        return image;
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        while (mQueue.size() > 1) {
            mQueue.poll().close();
        }
        return acquireNextImage();
    }

    @Implementation
    protected synchronized void close() {
        // Only queued frames are dropped here; images already acquired stay open, whereas the real
        // ImageReader closes them when it closes.
        mQueue.clear();
        if (mSurface != null) sReaders.remove(mSurface);
    }

    private synchronized void released() {
        mAcquired--;
    }

    /** Whether the surface belongs to an open ImageReader. */
    static ImageReader readerOf(Surface surface) {
        return sReaders.get(surface);
    }

    /** Queues the image on the reader and tells its listener, on the listener's executor. */
    static void deliver(ImageReader reader, Image image) {
        LightImageReaderShadow shadow = Shadow.extract(reader);
        synchronized (shadow) {
            shadow.mQueue.add(image);
        }
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
        Executor executor = ReflectionHelpers.getField(reader, "mListenerExecutor");
        if (listener != null && executor != null) {
            executor.execute(() -> listener.onImageAvailable(reader));
        }
    }
}
