/*
 * Holds a frame in direct buffers; only the first close runs the hook its reader set.
 */
package openlight.co.camera.standin;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Stand-in for the images that the Light camera hands out through an ImageReader: a frame held
 * in plain byte buffers (one plane for JPEG, three for YUV_420_888).
 */
public final class LightImage extends Image {
    private final int mFormat;
    private final int mWidth;
    private final int mHeight;
    private final long mTimestamp;
    private final Plane[] mPlanes;
    private Runnable mOnClose;

    public LightImage(int format, int width, int height, long timestamp, Plane... planes) {
        mFormat = format;
        mWidth = width;
        mHeight = height;
        mTimestamp = timestamp;
        mPlanes = planes;
        mIsImageValid = true;
    }

    void setOnClose(Runnable onClose) {
        mOnClose = onClose;
    }

    /** A plane over the given bytes. */
    public static Plane plane(byte[] bytes, int rowStride, int pixelStride) {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes).rewind();
        return new Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    @Override
    public int getFormat() {
        throwISEIfImageIsInvalid();
        return mFormat;
    }

    /**
     * Unlike the framework's reader images, which throw IllegalStateException once closed, this
     * stub's width, height and timestamp stay readable after close.
     */
    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public long getTimestamp() {
        return mTimestamp;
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
        throwISEIfImageIsInvalid();
        return mPlanes.clone();
    }

    @Override
    public void close() {
        if (mIsImageValid) {
            mIsImageValid = false;
            if (mOnClose != null) mOnClose.run();
        }
    }
}
