/*
 * Runs the image readers of a photo session and turns each still capture into saved files.
 * createReaders builds the JPEG, YUV and histogram readers once and hands their surfaces to the
 * session, and addCaptureTargets points a still request at the first two. addCapture is called for
 * each request as it is sent, and queues one file entry per format and adds two to the pending
 * count. When a frame arrives, save pairs it with the oldest queued entry of its format and passes
 * it to a single saver thread; each finished save lowers the count, and the complete listener runs
 * when the count reaches zero. Histogram frames go to the status listener only while enabled and
 * are dropped otherwise.
 */
package openlight.co.camera;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Pair;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import openlight.co.camera.listener.OnImageSavedListener;
import openlight.co.camera.proto.CameraCaptureRequestInfo;
import openlight.co.camera.utils.ImageUtil;
import openlight.co.camera.utils.MediaFileManager;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.exif.ExifInformation;
import openlight.co.lib.utils.LogUtil;

/**
 * The image readers of a photo session: JPEG and YUV for each capture, saved as the .jpg and
 * .lri pair of one file number, and a small YUV stream of the preview for the histogram.
 */
public class ImageReaderManager {
    private static final String TAG = ImageReaderManager.class.getSimpleName();
    /**
     * Enough images for the longest burst to wait for its saves.
     */
    private static final int MAX_CAPTURE_IMAGES = 9;
    /**
     * The status listener gets the reader, not an image, so it must close each frame it acquires,
     * or with only two slots later frames cannot be acquired.
     */
    private static final int MAX_HISTOGRAM_IMAGES = 2;
    private static final ImageReaderManager sInstance = new ImageReaderManager();

    /**
     * First in, first out: the nth image from a reader takes the nth entry, so addCapture must run
     * once per request, in the order the requests are sent. Both queues are touched only under
     * synchronized(this).
     */
    private final ArrayDeque<Capture> mJpegCaptures = new ArrayDeque<>();
    private final ArrayDeque<Capture> mRawCaptures = new ArrayDeque<>();
    /**
     * Rises by two per capture, one for JPEG and one for YUV, and falls by one as each save
     * completes.
     */
    private final AtomicInteger mPendingImages = new AtomicInteger();
    /**
     * A single thread saves images one at a time in arrival order; as a daemon it does not keep
     * the process alive.
     */
    private final Executor mSaver = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ImageSaver");
        thread.setDaemon(true);
        return thread;
    });
    private ImageReader mJpegReader;
    private ImageReader mYuvReader;
    private ImageReader mHistogramReader;
    /**
     * Volatile because these are written by callers and read on the reader and saver threads.
     */
    private volatile boolean mHistogramEnabled;
    private volatile OnImageStatusListener mOnImageStatusListener;
    private volatile Runnable mPendingCapturesCompleteListener;

    /**
     * Told of histogram frames and of each saved image.
     */
    public interface OnImageStatusListener {
        void onYuvImageAvailable(ImageReader reader);

        void onImageSaved(int imageFormat, String path, int index);
    }

    /**
     * The file and header values that one image of a capture is saved with.
     */
    private static final class Capture {
        final File mFile;
        final CameraCaptureRequestInfo mInfo;
        final ExifInformation mExif;

        Capture(File file, CameraCaptureRequestInfo info, ExifInformation exif) {
            mFile = file;
            mInfo = info;
            mExif = exif;
        }
    }

    private ImageReaderManager() {
    }

    public static ImageReaderManager get() {
        return sInstance;
    }

    public void setOnImageStatusListener(OnImageStatusListener listener) {
        mOnImageStatusListener = listener;
    }

    /**
     * Run once no image waits to be saved.
     */
    public void setPendingCapturesCompleteListener(Runnable listener) {
        mPendingCapturesCompleteListener = listener;
    }

    /**
     * Images of sent captures not yet saved.
     */
    public int getPendingImageCount() {
        return mPendingImages.get();
    }

    /**
     * Adds the histogram stream to the preview request, or takes it off.
     */
    public void setYuvListenerForHistogram(boolean enable, CaptureRequest.Builder previewBuilder) {
        mHistogramEnabled = enable;
        // Before createReaders the histogram reader is null and only the flag changes; a builder
        // change takes effect only in requests built after it.
        if (previewBuilder != null && mHistogramReader != null) {
            if (enable) {
                previewBuilder.addTarget(mHistogramReader.getSurface());
            } else {
                previewBuilder.removeTarget(mHistogramReader.getSurface());
            }
        }
    }

    /**
     * The reader surfaces of the session, the readers made at the camera's largest sizes once and
     * their images handled on the given thread.
     */
    public List<Surface> createReaders(Handler handler) {
        // Readers are made on the first call only and then kept, at the sizes read from CameraInfo
        // at that time.
        if (mJpegReader == null) {
            CameraInfo cameraInfo = CameraInfo.get();
            Size jpeg = cameraInfo.getLargestJpegOutputSize();
            Size yuv = cameraInfo.getLargestYuvOutputSize();
            Size[] yuvSizes = cameraInfo.getStreamConfigurationMap().getOutputSizes(ImageFormat.YUV_420_888);
            // The histogram stream takes the last entry of the YUV sizes the map lists.
            Size histogram = yuvSizes[yuvSizes.length - 1];
            mJpegReader = ImageReader.newInstance(jpeg.getWidth(), jpeg.getHeight(), ImageFormat.JPEG, MAX_CAPTURE_IMAGES);
            mYuvReader = ImageReader.newInstance(yuv.getWidth(), yuv.getHeight(), ImageFormat.YUV_420_888, MAX_CAPTURE_IMAGES);
            mHistogramReader = ImageReader.newInstance(histogram.getWidth(), histogram.getHeight(),
                    ImageFormat.YUV_420_888, MAX_HISTOGRAM_IMAGES);
        }
        // Listeners are set on every call, including when the readers already exist, so a new
        // handler takes over the callbacks.
        mJpegReader.setOnImageAvailableListener(reader -> save(reader, mJpegCaptures), handler);
        mYuvReader.setOnImageAvailableListener(reader -> save(reader, mRawCaptures), handler);
        mHistogramReader.setOnImageAvailableListener(this::onHistogramImage, handler);
        return Arrays.asList(mJpegReader.getSurface(), mYuvReader.getSurface(), mHistogramReader.getSurface());
    }

    /**
     * Targets a still request at the JPEG and YUV readers.
     */
    public void addCaptureTargets(CaptureRequest.Builder builder) {
        builder.addTarget(mJpegReader.getSurface());
        builder.addTarget(mYuvReader.getSurface());
    }

    /**
     * Books the next file pair for a still request that goes to the camera now.
     */
    public void addCapture(CaptureRequest request) {
        // first is the file for the JPEG image and second the one for the YUV image, the same file
        // number for both.
        Pair<File, File> files = MediaFileManager.get().getNextProcessedAndRawFileNames();
        Integer awbMode = request.get(CaptureRequest.CONTROL_AWB_MODE);
        Integer compensation = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        Integer orientation = request.get(CaptureRequest.JPEG_ORIENTATION);
        Rational step = CameraInfo.get().getCameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // For example, a compensation of 3 with a step of 1/3 gives 1.0 EV; if either value is
        // missing, EV is 0.
        float ev = compensation == null || step == null ? 0f : compensation * step.floatValue();
        // AWB falls back to AUTO and orientation to 0; the aspect flag is true only when
        // aspect_ratio_setting is exactly "4:3".
        CameraCaptureRequestInfo info = new CameraCaptureRequestInfo(
                awbMode == null ? CaptureRequest.CONTROL_AWB_MODE_AUTO : awbMode, ev,
                "4:3".equals(CamPrefsFactory.get().getStringValue("aspect_ratio_setting")),
                orientation == null ? 0 : orientation);
        // The zoom is rounded to the nearest whole number, so 2.5 gives 3.
        ExifInformation exif = new ExifInformation(ev, Math.round(CamPrefsFactory.get().getFloatValue("zoom_value")));
        synchronized (this) {
            mJpegCaptures.add(new Capture(files.first, info, exif));
            mRawCaptures.add(new Capture(files.second, info, exif));
        }
        mPendingImages.addAndGet(2);
    }

    private void save(ImageReader reader, ArrayDeque<Capture> captures) {
        // acquireNextImage takes frames in order without skipping, so each frame stays paired with
        // its own capture.
        final Image image = reader.acquireNextImage();
        // No frame ready: the queued capture stays for the next frame.
        if (image == null) {
            return;
        }
        final Capture capture;
        synchronized (this) {
            capture = captures.poll();
        }
        // A frame with no booked entry is closed and dropped without touching the pending count.
        if (capture == null) {
            LogUtil.w(TAG, "Image without a capture");
            image.close();
            return;
        }
        // Read here and kept by the listener below, so onImageSaved can say whether the saved file
        // came from the JPEG or the YUV reader.
        final int format = image.getFormat();
        mSaver.execute(new ImageUtil.ImageSaver.ImageSaverBuilder(CameraApp.get())
                .setImage(image)
                .setFile(capture.mFile)
                .setViewPrefs(ImageUtil.getViewPrefs(capture.mInfo))
                .setExifInfo(capture.mExif)
                .setSaveImageListener(new OnImageSavedListener() {
                    @Override
                    public void onSaved(String filePath, int sequenceId) {
                        // Read once into a local so that a listener cleared on another thread
                        // cannot become null between the check and the call.
                        OnImageStatusListener listener = mOnImageStatusListener;
                        if (listener != null) listener.onImageSaved(format, filePath, sequenceId);
                    }

                    @Override
                    public void onComplete(boolean success) {
                        // This is reached whatever the success value, so a failed save still
                        // counts as done.
                        imageDone();
                    }
                })
                .buildIfComplete());
    }

    private void imageDone() {
        Runnable listener = mPendingCapturesCompleteListener;
        // The listener is not cleared, so it runs each time the count returns to zero, for example
        // after each separate burst.
        if (mPendingImages.decrementAndGet() == 0 && listener != null) {
            listener.run();
        }
    }

    private void onHistogramImage(ImageReader reader) {
        OnImageStatusListener listener = mOnImageStatusListener;
        // When the histogram is off or no one listens, the newest frame is acquired and closed,
        // and the older ones are dropped with it, so the two slots never fill.
        if (mHistogramEnabled && listener != null) {
            listener.onYuvImageAvailable(reader);
        } else {
            Image image = reader.acquireLatestImage();
            if (image != null) image.close();
        }
    }
}
