package app.params;

import app.quic.VarIntCodec;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * The peer's transport parameters, read from the data of its 0x39 extension (header included).
 */
public final class RemoteParameters {
    public final Map<Long, byte[]> values = new TreeMap<>();

    public RemoteParameters(byte[] extension) {
        ByteBuffer buffer = ByteBuffer.wrap(extension, 4, extension.length - 4);
        while (buffer.hasRemaining()) {
            long id = VarIntCodec.readLong(buffer);
            byte[] value = new byte[VarIntCodec.readInt(buffer)];
            buffer.get(value);
            values.put(id, value);
        }
    }

    /**
     * An integer parameter, or the default when the peer did not send it.
     */
    public long get(long id, long defaultValue) {
        byte[] value = values.get(id);
        return value == null ? defaultValue : VarIntCodec.readLong(ByteBuffer.wrap(value));
    }
}
