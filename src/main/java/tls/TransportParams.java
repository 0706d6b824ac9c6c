/*
 * Writes a sender's limits as QUIC transport parameters: each id/value pair in values becomes
 * varint id, varint byte-length of the value, then varint value, and getBytes prefixes the
 * extension type 0x39 and a two-byte length.
 */
package tls;

import app.quic.ConnectionIdStore;
import app.quic.QuicSenderBase;
import app.quic.VarIntCodec;
import tech.kwik.agent15.extension.Extension;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The QUIC transport parameters TLS extension (0x39, RFC 9000 §18) with a connection's own values.
 */
public final class TransportParams extends Extension {
    public final byte[] params;

    public TransportParams(QuicSenderBase c) {
        long[] values = {0x01, c.idleTimeout.get(), 0x04, c.maxData, 0x05, c.initialMaxStreamDataBidiLocal,
                0x06, c.initialMaxStreamDataBidiRemote, 0x07, c.initialMaxStreamDataUni, 0x08, c.bidiStreamLimit.get() / 4,
                0x09, c.uniStreamLimit.get() / 4, 0x0e, ConnectionIdStore.count, 0x20, 1200};
        // Nine bytes per slot gives each pair 18, above its maximum of 8 + 1 + 8; for example 0x20
        // with 1200 writes 1 + 1 + 2 = 4 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 9);
        for (int i = 0; i < values.length; i += 2) {
            VarIntCodec.write(values[i], buffer);
            VarIntCodec.write(VarIntCodec.encodedLength(values[i + 1]), buffer);
            VarIntCodec.write(values[i + 1], buffer);
        }
        this.params = Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(4 + params.length).putShort((short) 0x39).putShort((short) params.length).put(params).array();
    }
}
