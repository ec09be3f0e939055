/*
 * Frames a Wire protobuf message for transport by putting a fixed 32-byte little-endian header in
 * front of its encoded bytes. getBuffer encodes the message, sizes one buffer for header plus
 * body, and writes the magic, total size, header size, body size, type byte and reserved padding
 * in that order. It then flips the buffer so it can be read from the start. The private helpers
 * only log hex dumps of protos and numbers.
 */
package openlight.co.camera.proto;

import com.squareup.wire.Message;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

/**
 * <pre>
 *  MAGIC ID "LELR"
 *  TOTAL SIZE - 64 bit size of the whole buffer (including header).
 *  HEADER SIZE - 64 bit size of the header.
 *  BODY SIZE - 32 bit size of the encoded message.
 *  TYPE - 8 bit type, followed by 56 bit reserved.
 * </pre>
 */

public class LightHeader {

    private static final String TAG = Utils.safeTag(LightHeader.class);

    public final Message message;
    public final byte type;

    public static final byte TYPE_VIEW_PREFS = 0x01;
    public static final byte TYPE_GPS_DATA = 0x02;

    private final static byte[] MAGIC_ID = new byte[]{'L', 'E', 'L', 'R'};
    private final static byte[] RESERVED = new byte[7];
    /**
     * 4 magic + 8 total + 8 header + 4 body + 1 type + 7 reserved = 32 bytes.
     */
    private final static  int HEADER_LENGTH = MAGIC_ID.length + Long.BYTES + Long.BYTES + Integer.BYTES + 1 + RESERVED.length;

    public LightHeader(Message message, byte type) {
        this.message = message;
        this.type = type;
    }

    public ByteBuffer getBuffer() {
        byte[] body = message.encode();
        int bodySize = body.length;
        // E.g. a 10-byte body gives a 42-byte frame.
        long totalSize = LightHeader.HEADER_LENGTH + bodySize;

        ByteBuffer buffer = ByteBuffer.allocate((int)totalSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(MAGIC_ID);
        buffer.putLong(totalSize);
        buffer.putLong(HEADER_LENGTH);
        buffer.putInt(bodySize);
        buffer.put(type);
        buffer.put(RESERVED);
        buffer.put(body);
        ((Buffer) buffer).flip();

        return buffer;
    }

    private void dump(Message proto) {
        LogUtil.d(TAG, "Protobuf " + proto.getClass().getSimpleName());

        StringBuilder builder = new StringBuilder();
        for(byte v : proto.encode()) {
            builder.append(String.format("%02x ", v));
        }
        builder.append('\n');
        String raw = builder.toString();

        LogUtil.d(TAG, raw);
    }

    private void printIntInfo(int value) {
        // This buffer keeps ByteBuffer's default big-endian order, unlike the little-endian frame.
        byte bytes[] = ByteBuffer.allocate(Integer.BYTES).putInt(value).array();

        for (byte b : bytes) {
            String st = String.format("%02x", b);
            LogUtil.d(TAG, "PROTO: Int info: " + st);
        }
    }

    private void printLongInfo(long value) {
        byte bytes[] = ByteBuffer.allocate(Long.BYTES).putLong(value).array();

        for (byte b : bytes) {
            String st = String.format("%02x", b);
            LogUtil.d(TAG, "PROTO: Long info: " + st);
        }
    }

    private void printByteInfo(byte value) {
        String st = String.format("%02x", value);
        LogUtil.d(TAG, "PROTO: Byte info: " + st);
    }
}
