package openlight.co.camera.utils;

import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/** A camera frame as the app's image reader hands it out: its bytes in the first plane. */
class TestImage extends Image {
    private final int mFormat;
    private final ByteBuffer mBuffer;

    TestImage(int format, byte[] bytes) {
        mFormat = format;
        mBuffer = ByteBuffer.wrap(bytes);
    }

    /** A small grey JPEG. */
    static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Override
    public int getFormat() {
        return mFormat;
    }

    @Override
    public int getWidth() {
        return 16;
    }

    @Override
    public int getHeight() {
        return 16;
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
        return new Plane[]{new Plane() {
            @Override
            public int getRowStride() {
                return 16;
            }

            @Override
            public int getPixelStride() {
                return 1;
            }

            @Override
            public ByteBuffer getBuffer() {
                return mBuffer;
            }
        }};
    }

    @Override
    public void close() {
    }
}
