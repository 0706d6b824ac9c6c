/*
 * Protects packets of the Initial, Handshake and App levels with the code's own packet classes and
 * keys, then parses them back through PacketParser, under both the version-1 and version-2
 * perspectives. Further tests pin derived Initial keys and header-protection masks to fixed
 * values, and check that truncated, tampered and unknown-frame packets are refused and that a
 * packet under the next key phase is still read.
 */
package app.quic;

import static org.junit.jupiter.api.Assertions.*;

import app.crypto.DecryptionException;
import app.crypto.PacketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class PacketParserTest {
    static final HexFormat HEX = HexFormat.of();
    static final byte[] DCID = HEX.parseHex("8394c8f03e515708");
    static final Frame CRYPTO = new Frame(FrameType.CryptoFrame, HEX.parseHex("0600026162"));

    /**
     * Parses one datagram the way a receiver would, choosing long or short header from the first
     * byte.
     */
    static Packet parse(byte[] datagram, Perspective p, CryptoKeys keys) throws Exception {
        ByteBuffer bb = ByteBuffer.wrap(datagram);
        byte b0 = bb.get();
        // A negative first byte has its top bit set, the long-header form; the four bytes after it
        // are the version and are skipped.
        if (b0 < 0) {
            bb.getInt();
            // The type bits that mark Initial are 0, or 1 when isV2(); any other value is parsed
            // as Handshake.
            boolean initial = (b0 & 0x30) >> 4 == (p.isV2() ? 1 : 0);
            PacketHeader header = initial ? PacketParser.parseInitial(bb, b0, 0, p) : PacketParser.parseHandshake(bb, b0, 0, p);
            return PacketParser.decryptPacket(header, bb, keys, -1, null);
        }
        // Short headers carry no id length, so the fixed eight-byte DCID length is read.
        byte[] dcid = new byte[DCID.length];
        bb.get(dcid);
        PacketHeader header = new PacketHeader(EncryptionLevel.App, p, b0, 0, dcid, null, null);
        return PacketParser.decryptAndParseFrames(header, bb, bb.remaining(), keys, 299, null);
    }

    static byte[] app(long pn, CryptoKeys keys, Frame... frames) {
        return new AppPacket(pn, null, DCID, frames).encrypt(keys);
    }

    static FrameType[] types(Packet packet) {
        return Arrays.stream(packet.getFrames()).map(FrameContent::getType).toArray(FrameType[]::new);
    }

    @Test
    void protectsAndParsesPacketsOfEachLevel() throws Exception {
        // Every check below runs under both perspectives.
        for (Perspective p : new Perspective[]{new Perspective(1), new Perspective(0x6b3343cf)}) {
            PacketHeader header = new PacketHeader(EncryptionLevel.Initial, p, (byte) 0, 0, DCID, DCID, null);
            CryptoKeys keys = CryptoKeys.initial(p, DCID, Role.Client);
            Packet initial = parse(new InitialPacket(header, DCID, new byte[4], new Frame[]{CRYPTO, Frame.PING, Frame.padding(30)}, 0).encrypt(keys), p, keys);
            assertEquals(EncryptionLevel.Initial, initial.getLevel());
            assertArrayEquals(new FrameType[]{FrameType.CryptoFrame, FrameType.PingFrame, FrameType.PaddingFrame}, types(initial));
            assertArrayEquals("ab".getBytes(), ((CryptoFrame) initial.getFrames()[0]).data);
            // Padding parses back as one frame holding its length, 30.
            assertEquals(30, ((PaddingFrame) initial.getFrames()[2]).paddingLength);

            keys = CryptoKeys.fromSecret(p, new byte[32]);
            Frame ack = new Frame(FrameType.AckFrame, HEX.parseHex("020a427101020103"));
            Packet handshake = parse(new HandshakePacket(7, header, DCID, DCID, new Frame[]{ack}).encrypt(keys), p, keys);
            assertEquals(7, handshake.getPacketNumber());
            AckFrame parsedAck = (AckFrame) handshake.getFrames()[0];
            // The parsed ACK holds its ranges as one flat array, highest value first.
            assertArrayEquals(new long[]{10, 8, 5, 2}, parsedAck.ranges);
            assertEquals(5, parsedAck.ackDelay);

            Frame stream = new Frame(FrameType.StreamFrame, HEX.parseHex("0f04010178"));
            Frame close = Frame.connectionClose(new ConnectionError(ErrorCode.CRYPTO_ERROR, "no"));
            Packet shortPacket = parse(app(300, keys, Frame.maxStreams(9, true), Frame.maxStreamDataFrame(4, 70000), stream, close), p, keys);
            assertEquals(300, shortPacket.getPacketNumber());
            // Encrypted and read with the same keys, so no key update is seen.
            assertFalse(shortPacket.isKeyUpdated());
            // Indexes follow the order of the frames given to app().
            FrameContent[] frames = shortPacket.getFrames();
            assertTrue(((StreamLimitFrame) frames[0]).bidirectional);
            // The frame built by maxStreamDataFrame parses back as a DataBlockedFrame holding
            // 70000.
            assertEquals(70000, ((DataBlockedFrame) frames[1]).limit);
            StreamFrame parsedStream = (StreamFrame) frames[2];
            assertTrue(parsedStream.fin);
            assertEquals(1, parsedStream.offset);
            assertArrayEquals(new byte[]{0x78}, parsedStream.data);
            ConnectionCloseFrame parsedClose = (ConnectionCloseFrame) frames[3];
            // The close was built from CRYPTO_ERROR, yet tlsError reads 0.
            assertEquals(0, parsedClose.tlsError);
            assertArrayEquals("no".getBytes(), parsedClose.reasonPhrase);
        }
    }

    @Test
    void initialKeysMatchRfc9001() {
        Perspective v1 = new Perspective(1);
        CryptoKeys client = CryptoKeys.initial(v1, DCID, Role.Client);
        assertEquals("1f369613dd76d5467730efcbe3b1a22d", HEX.formatHex(client.key.getEncoded()));
        assertEquals("fa044b2f42a3fd3b46fb255c", HEX.formatHex(client.iv));
        byte[] mask = PacketProtection.computeMask(HEX.parseHex("d1b1c98dd7689fb8ec11d242b123dc9b"), 4, client);
        // Only five mask bytes are compared, the amount QUIC header protection applies: one for
        // the first byte, up to four for the packet number.
        assertEquals("437b9aec36", HEX.formatHex(mask, 0, 5));
        CryptoKeys server = CryptoKeys.initial(v1, DCID, Role.Server);
        assertEquals("cf3a5331653c364c88f0f379b6067e37", HEX.formatHex(server.key.getEncoded()));
        assertEquals("0ac1493ca1905853b0bba03e", HEX.formatHex(server.iv));
        mask = PacketProtection.computeMask(HEX.parseHex("2cd0991cd25b0aac406a5816b6394100"), 4, server);
        assertEquals("2ec0d8356a", HEX.formatHex(mask, 0, 5));
        CryptoKeys v2 = CryptoKeys.initial(new Perspective(0x6b3343cf), DCID, Role.Client);
        assertEquals("8b1a0bc121284290a29e0971b5cd045d", HEX.formatHex(v2.key.getEncoded())); // RFC 9369 A.1
    }

    @Test
    void refusesBadPacketsAndFollowsKeyPhase() throws Exception {
        Perspective p = new Perspective(1);
        CryptoKeys keys = CryptoKeys.initial(p, DCID, Role.Server);
        PacketHeader header = new PacketHeader(EncryptionLevel.Initial, p, (byte) 0, 0, DCID, DCID, null);
        byte[] initial = new InitialPacket(header, DCID, DCID, new Frame[]{CRYPTO}, 0).encrypt(keys);
        // One byte short is refused as a PacketException, apart from the DecryptionException
        // below.
        assertThrows(PacketException.class, () -> parse(Arrays.copyOf(initial, initial.length - 1), p, keys));
        // A flipped bit inside the encrypted part makes authentication fail.
        initial[initial.length - 20] ^= 1;
        assertThrows(DecryptionException.class, () -> parse(initial, p, keys));
        Frame unknown = new Frame(FrameType.PingFrame, new byte[]{0x1f});
        // The frame's one byte is not accepted by the frame parser, so the whole packet is
        // refused.
        assertThrows(PacketException.class, () -> parse(app(300, keys, unknown), p, keys));

        CryptoKeys next = CryptoKeys.updateKeys(p, keys);
        // Encrypted with the next keys but parsed with the current ones: the parser follows the
        // key-phase change, derives the next keys itself and still reads the frames.
        Packet updated = parse(app(300, next, Frame.PING), p, keys);
        assertEquals(1, updated.getUpdatedKeys().keyPhase);
        assertArrayEquals(next.key.getEncoded(), updated.getUpdatedKeys().key.getEncoded());
        assertEquals(FrameType.PingFrame, updated.getFrames()[0].getType());
    }
}
