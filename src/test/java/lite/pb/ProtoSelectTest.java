/*
 * Round-trips Lite$ProtoSelect through its builder and parser, and checks that parsing refuses
 * bytes lacking the required data field. Fields are set by static methods on builder.message after
 * ensureMutable, and build() gives the message that is serialised.
 */
package lite.pb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.jupiter.api.Test;

class ProtoSelectTest {

    @Test
    void builtMessageParsesBack() throws Exception {
        ProtoSelectBuilder builder = Lite$ProtoSelect.newBuilder();
        builder.ensureMutable();
        // Sets the protocol field to its default, which the parse below reads back as
        // /lite/swap/1.0.0.
        Lite$ProtoSelect.applyDefaultProtocol((Lite$ProtoSelect) builder.message);
        Lite$ProtoSelect.applyData((Lite$ProtoSelect) builder.message, ByteString.copyFromUtf8("hi"));
        byte[] bytes = builder.build().toByteArray();

        Lite$ProtoSelect parsed = Lite$ProtoSelect.parseFrom(bytes);
        assertEquals("/lite/swap/1.0.0", parsed.getProtocol());
        assertArrayEquals("hi".getBytes(), parsed.getData().toByteArray());
    }

    @Test
    void bytesWithoutRequiredDataAreRefused() {
        // field 1 (protocol) alone; field 2 is required
        byte[] bytes = {0x0a, 0x01, 0x61};
        assertThrows(InvalidProtocolBufferException.class, () -> Lite$ProtoSelect.parseFrom(bytes));
    }
}
