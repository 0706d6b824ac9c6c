package protocol;

import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream framing: length-prefixed protocol lines and length-prefixed protobuf messages.
 */
public final class ErrorFrames {

    // unsigned varint length prefix, then the payload
    private static byte[] prefixed(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long length = payload.length;
        while (length >= 0x80) {
            out.write((int) (length & 0x7f) | 0x80);
            length >>>= 7;
        }
        out.write((int) length);
        out.writeBytes(payload);
        return out.toByteArray();
    }

    public static byte[] encode(String token) {
        return prefixed((token + "\n").getBytes(StandardCharsets.UTF_8));
    }

    // the dialer's opening: the multistream header, then the protocol line
    public static byte[] encodeProtocol(String protocol) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(encode("/multistream/1.0.0"));
        out.writeBytes(encode(protocol));
        return out.toByteArray();
    }

    public static byte[] encodeMessage(MessageLite message) {
        return prefixed(message.toByteArray());
    }
}
