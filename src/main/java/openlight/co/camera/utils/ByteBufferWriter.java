package openlight.co.camera.utils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Interface for appending a ByteBuffer to a file
 */
public interface ByteBufferWriter extends Closeable {

    /**
     * Appends to the data of a file. Note that the number of bytes written
     * may not be the same number of bytes read from buffer
     *
     * @param buffer
     * @return the number of bytes written to the file
     * @throws IOException
     */
    int write(ByteBuffer buffer) throws IOException;

    /**
     * Call after the last write; an implementation may hold buffered bytes and write the rest only
     * here.
     */
    void close() throws IOException;
}
