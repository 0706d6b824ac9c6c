/*
 * Turns received QUIC long-header bytes into packets. parseInitial and parseHandshake read the
 * header fields after the first byte. decryptPacket then reads the length, and
 * decryptAndParseFrames removes header protection, rebuilds the full packet number, decrypts the
 * payload with AES-GCM and parses each frame by its type byte. The buffer passes through these
 * calls in order, so each step expects bb positioned where the previous one stopped, and
 * header.headerStart must mark where the header began. The result is wrapped in a packet class
 * chosen by the header's encryption level.
 */
package app.quic;

import app.core.AbstractFrame;
import app.crypto.DecryptionException;
import app.crypto.PacketException;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;

public interface PacketParser {
    static PacketHeader parseInitial(ByteBuffer bb, byte firstByte, int version, Perspective perspective) throws PacketException {
        // Masking with binary 00110000 and shifting right by 4 isolates the two packet-type bits;
        // the expected value changes when perspective.isV2() holds.
        int firstByteType = (firstByte & Byte.parseByte("00110000", 2)) >> 4;
        if (firstByteType != (perspective.isV2() ? 1 : 0)) {
            throw new RuntimeException();
        }

        // Lengths are read as signed bytes, so a length byte of 128 or more arrives negative and
        // is rejected with the same error as one above 20.
        byte dcidLength = bb.get();
        if (dcidLength < 0 || dcidLength > 20) {
            throw new PacketException("invalid packet length");
        }
        byte[] dcid;
        // Checking remaining first turns a short buffer into a PacketException instead of a
        // BufferUnderflowException from get.
        if (bb.remaining() < dcidLength) {
            throw new PacketException("invalid packet length");
        }
        dcid = new byte[dcidLength];
        bb.get(dcid);

        byte scidLength = bb.get();
        if (scidLength < 0 || scidLength > 20) {
            throw new PacketException("invalid packet length");
        }
        byte[] scid;
        if (bb.remaining() < scidLength) {
            throw new PacketException("invalid packet length");
        }
        scid = new byte[scidLength];
        bb.get(scid);

        // A zero token length leaves token null rather than an empty array. The int cast is
        // reached only after the length is known to fit in remaining.
        long tokenLength = VarIntCodec.readLong(bb);
        byte[] token = null;
        if (tokenLength > 0) {
            if (tokenLength > bb.remaining()) {
                throw new PacketException("invalid packet length");
            }
            token = new byte[(int) tokenLength];
            bb.get(token);
        }

        return new PacketHeader(EncryptionLevel.Initial, perspective, firstByte, version, dcid, scid, token);
    }

    static PacketHeader parseHandshake(ByteBuffer bb, byte firstByte, int version, Perspective perspective)
            throws PacketException {
        int firstByteType = (firstByte & Byte.parseByte("00110000", 2)) >> 4;
        // Handshake packets expect type 2, or 3 under isV2, and carry no token, so null is passed
        // in its place.
        if (firstByteType != (perspective.isV2() ? 3 : 2)) {
            throw new IllegalStateException(
                    "Programming error: this method shouldn't have been called if packet is not Initial");
        }

        byte dcidLength = bb.get();
        if (dcidLength < 0 || dcidLength > 20) {
            throw new PacketException("invalid packet length");
        }
        byte[] dcid;
        if (bb.remaining() < dcidLength) {
            throw new PacketException("invalid packet length");
        }
        dcid = new byte[dcidLength];
        bb.get(dcid);

        byte scidLength = bb.get();
        if (scidLength < 0 || scidLength > 20) {
            throw new PacketException("invalid packet length");
        }
        byte[] scid;
        if (bb.remaining() < scidLength) {
            throw new PacketException("invalid packet length");
        }
        scid = new byte[scidLength];
        bb.get(scid);

        return new PacketHeader(EncryptionLevel.Handshake, perspective, firstByte, version, dcid, scid, null);
    }

    /**
     * Applies the same type check as parseInitial but returns a boolean: type 1 matches under isV2
     * and type 0 otherwise, so type 1 with a non-v2 perspective gives false.
     */
    static boolean matchesPerspective(int firstByteType, Perspective perspective) {
        if (perspective.isV2()) {
            return firstByteType == 1;
        }

        return firstByteType == 0;
    }

    /**
     * packetLength is the header's length field and covers the packet number plus the encrypted
     * payload with its tag, and bb must start at the packet number. On return bb sits after the
     * ciphertext. Only App-level packets can carry keys derived from a key-phase change.
     */
    static Packet decryptAndParseFrames(PacketHeader header, ByteBuffer bb, int packetLength, CryptoKeys previousKeys, long largest, ConnectionContext connectionContext) throws PacketException, DecryptionException {
        CryptoKeys keys = previousKeys;
        if (bb.remaining() < packetLength) {
            throw new PacketException("invalid packet length");
        }

        int packetStart = bb.position();

        if (bb.remaining() < 4) {
            throw new PacketException("invalid packet length");
        }

        // the header protection sample starts 4 bytes after the packet number offset
        ((Buffer) bb).position(packetStart + 4);
        if (bb.remaining() < 16) {
            throw new PacketException("invalid packet length");
        }

        // computeMask takes this 16-byte sample. The first mask byte unprotects the first byte,
        // and the following mask bytes unprotect the packet number.
        byte[] sample = new byte[16];
        bb.get(sample);
        byte[] mask = PacketProtection.computeMask(sample, 4, keys);
        byte actualFirstByte = header.firstByte;
        // When bit 0x80 is set (long header), only the low 4 bits are unmasked; otherwise the low
        // 5 bits are, which include the key-phase bit.
        byte firstByte = (byte) (actualFirstByte ^ ((actualFirstByte & 0x80) == 0x80 ? mask[0] & 0xF : mask[0] & 0x1F));
        CryptoKeys updatedKeys = null;
        // Example: a keys.keyPhase of 0 and a key-phase bit of 1 differ, so the next keys are
        // derived, used for decryption and returned through the packet.
        if (header.level == EncryptionLevel.App && keys.keyPhase % 2 != (short) ((firstByte & 0x4) >> 2)) {
            // key phase bit differs from the current keys
            keys = CryptoKeys.updateKeys(header.version, keys);
            updatedKeys = keys;
        }
        ((Buffer) bb).position(packetStart);

        // The position was rewound to packetStart just above so the packet number is read next.
        // Its length comes from the low two bits, giving 1 to 4 bytes.
        int packetNumberLength = (firstByte & 0x3) + 1;

        byte[] encodedPN = new byte[packetNumberLength];
        bb.get(encodedPN);
        byte[] packetNumberBytes = new byte[packetNumberLength];
        for (int i = 0; i < packetNumberLength; i++) {
            packetNumberBytes[i] = (byte) (encodedPN[i] ^ mask[i + 1]);
        }
        // The unmasked bytes are combined big-endian. With 4 bytes the int can turn negative,
        // which the 0xFFFFFFFFL mask below undoes.
        int encodedPNinteger = 0;
        for (int i = 0; i < packetNumberLength; i++) {
            encodedPNinteger <<= 8;
            encodedPNinteger |= packetNumberBytes[i] & 0xFF;
        }

        // reconstruct the full packet number from the truncated one
        long expectedPN = largest + 1;
        // pnWin is the range the truncated number can cover, for example 256 for one byte, and
        // pnHwin is half of it.
        long pnWin = 1L << (packetNumberLength << 3);
        long pnHwin = pnWin / 2;
        // The candidate takes the high bits of the expected number and the decoded low bits, then
        // moves by one window toward the expected number. Example: largest 250 with one-byte
        // encoding 0x02 gives expected 251 and candidate 2; since 2 <= 251 - 128, it becomes 258.
        // With largest 255 the candidate is already 258 and stays.
        long candidatePN = (expectedPN & -pnWin) | (encodedPNinteger & 0xFFFFFFFFL);
        if (candidatePN <= expectedPN - pnHwin && candidatePN < (1L << 62) - pnWin) {
            candidatePN += pnWin;
        } else if (candidatePN > expectedPN + pnHwin && candidatePN >= pnWin) {
            candidatePN -= pnWin;
        }
        long packetNumber = candidatePN;


        int frameStart = bb.position();
        // The associated data runs from header.headerStart to the end of the packet number, with
        // the unmasked first byte and packet number bytes written over their protected copies. The
        // position is then restored to frameStart.
        int aadLength = bb.position() - header.headerStart;
        byte[] aad = new byte[aadLength];
        ((Buffer) bb).position(header.headerStart);
        bb.get(aad);
        aad[0] = firstByte;
        ((Buffer) bb).position(frameStart);
        System.arraycopy(packetNumberBytes, 0, aad, aadLength - packetNumberLength, packetNumberLength);

        // The payload length excludes the packet number bytes and must leave at least one byte; bb
        // is then moved past the payload.
        int payloadLength = packetLength - packetNumberLength;
        if (payloadLength < 1) {
            throw new PacketException("invalid packet length");
        }
        ((Buffer) bb).position(frameStart + payloadLength);

        // frameStart is used as an index into the backing array, so bb must be array-backed with
        // an array offset of zero.
        byte[] packetEnc = bb.array();

        // The nonce is 4 zero bytes followed by the 8-byte big-endian packet number, XORed byte by
        // byte with keys.iv, which must hold at least 12 bytes.
        ByteBuffer iv = ByteBuffer.allocate(12);
        iv.putInt(0);
        iv.putLong(packetNumber);
        byte[] nonce = new byte[12];
        byte[] pn = iv.array();
        int i = 0;
        for (byte b : pn) {
            nonce[i] = (byte) (b ^ keys.iv[i]);
            i++;
        }

        byte[] payload;
        Cipher cipher = keys.cipher;
        if (packetEnc.length <= 16) {
            throw new DecryptionException("ciphertext must be longer than 16 bytes");
        }
        try {
            // A 128-bit tag is expected at the end of the payload range. A tag mismatch becomes
            // DecryptionException, while key or parameter errors are rethrown unchecked as
            // IllegalStateException.
            GCMParameterSpec parameterSpec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.DECRYPT_MODE, keys.key, parameterSpec);
            cipher.updateAAD(aad);
            payload = cipher.doFinal(packetEnc, frameStart, payloadLength);
        } catch (AEADBadTagException e) {
            throw new DecryptionException(e.toString());
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException |
                 BadPaddingException e) {
            throw new IllegalStateException(e);
        }

        ByteBuffer bbx = ByteBuffer.wrap(payload);
        ArrayList<FrameContent> frames = new ArrayList<>();
        try {
            // Each frame starts with one type byte. Because byte is signed, any type of 0x80 or
            // above is negative and reaches the unknown-type branch.
            while (bbx.remaining() > 0) {
                byte type = bbx.get();
                FrameContent frame;
                switch (type) {
                    case 0x0:
                        frame = FrameContent.parsePadding(bbx);
                        break;
                    case 0x1:
                        frame = new PingFrame();
                        break;
                    case 0x2:
                    case 0x3:
                        frame = FrameContent.parseAck(bbx, connectionContext);
                        break;
                    case 0x4:
                        frame = new ResetStreamFrame(VarIntCodec.readInt(bbx), VarIntCodec.readLong(bbx), VarIntCodec.readLong(bbx));
                        break;
                    case 0x5:
                        frame = new MaxStreamDataFrame(VarIntCodec.readInt(bbx), VarIntCodec.readLong(bbx));
                        break;
                    case 0x6:
                        frame = FrameContent.parseCrypto(bbx);
                        break;
                    case 0x7:
                        int newTokenLength = VarIntCodec.readInt(bbx);
                        // The token length is checked against the decrypted bytes left, so a bad
                        // value gives PacketException instead of a huge allocation or an
                        // underflow.
                        if (newTokenLength < 0 || newTokenLength > bbx.remaining()) {
                            throw new PacketException("invalid packet length");
                        }
                        byte[] newToken = new byte[newTokenLength];
                        bbx.get(newToken);
                        frame = new NewTokenFrame(newToken);
                        break;
                    case 0x8:
                    case 0x9:
                    case 0xa:
                    case 0xb:
                    case 0xc:
                    case 0xd:
                    case 0xe:
                    case 0xf:
                        frame = FrameContent.parseStream(type, bbx);
                        break;
                    case 0x10:
                        frame = new MaxStreamsFrame(VarIntCodec.readLong(bbx));
                        break;
                    case 0x11:
                        frame = new DataBlockedFrame((int) VarIntCodec.readLong(bbx), VarIntCodec.readLong(bbx));
                        break;
                    case 0x12:
                    case 0x13:
                        // Paired types differ only in a flag: 0x12 passes true and 0x13 passes
                        // false, and 0x16 and 0x17 below work the same way.
                        frame = new StreamLimitFrame(VarIntCodec.readLong(bbx), type == 0x12);
                        break;
                    case 0x14:
                        frame = new DataBlockedFrame(VarIntCodec.readLong(bbx));
                        break;
                    case 0x15:
                        frame = new StreamDataBlockedFrame(VarIntCodec.readInt(bbx), VarIntCodec.readLong(bbx));
                        break;
                    case 0x16:
                    case 0x17:
                        frame = new StreamsBlockedFrame(type == 0x16, (int) VarIntCodec.readLong(bbx));
                        break;
                    case 0x1a:
                        // Path challenge and path response frames each carry exactly 8 data bytes.
                        byte[] data = new byte[8];
                        bbx.get(data);
                        frame = new PathChallengeFrame(data);
                        break;
                    case 0x1b:
                        byte[] response = new byte[8];
                        bbx.get(response);
                        frame = new PathResponseFrame(response);
                        break;
                    case 0x1c:
                    case 0x1d:
                        frame = FrameContent.parseConnectionClose(type, bbx);
                        break;
                    case 0x19:
                        frame = new MaxDataFrame(VarIntCodec.readInt(bbx));
                        break;
                    case 0x18:
                        frame = FrameContent.parseNewConnectionId(bbx);
                        break;
                    case 0x30:
                    case 0x31:
                        frame = FrameContent.parseDatagram(type, bbx);
                        break;
                    case 0x1e:
                        frame = new HandshakeDoneFrame();
                        break;
                    default:
                        throw new PacketException("Receipt a frame of unknown type");
                }
                frames.add(frame);
            }
        } catch (IllegalArgumentException e) {
            // Errors from malformed values and from truncated frames both surface as
            // PacketException.
            throw new PacketException(e.getMessage());
        } catch (BufferUnderflowException e) {
            throw new PacketException(e.getMessage());
        }

        FrameContent[] frameArray = frames.toArray(new FrameContent[0]);
        // The packet class follows the encryption level. Initial keeps the header token, and only
        // App passes updatedKeys, which is null when no key change happened.
        return switch (header.level) {
            case Initial -> new RetryPacket(header, frameArray, packetNumber, header.token);
            case Handshake -> new VersionNegotiationPacket(header, frameArray, packetNumber);
            case App -> new ShortHeaderPacket(header, frameArray, packetNumber, updatedKeys);
        };
    }

    static Packet decryptPacket(PacketHeader header, ByteBuffer bb, CryptoKeys keys, long largest, ConnectionContext connectionContext) throws PacketException, DecryptionException {
        // Reads the variable-length Length field that follows the header, then decrypts exactly
        // that many bytes of packet number and payload.
        int length = VarIntCodec.readInt(bb);
        return PacketParser.decryptAndParseFrames(header, bb, length, keys, largest, connectionContext);
    }

}
