/*
 * Builds protected QUIC packets. encodeFrames joins the frame bytes and pads the payload, and
 * encrypt seals the payload with AES-GCM and then applies header protection. encodePacketNumber
 * and withPacketNumberLength choose the same 1 to 4 byte packet number size from the value. The
 * length bits must be in the header before encrypt runs, because encrypt authenticates the header
 * as given and then masks it in place.
 */
package app.quic;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;

public interface PacketProtection {

    /**
     * Takes 16 bytes of ciphertext starting 4 - pnLength bytes in, which is 4 bytes after the
     * packet number's start, and runs them through the header cipher. sample must hold at least 20
     * - pnLength bytes, and cipher failures surface as IllegalStateException.
     */
    static byte[] computeMask(byte[] sample, int pnLength, CryptoKeys context) {
        byte[] hpSample = new byte[16];
        System.arraycopy(sample, 4 - pnLength, hpSample, 0, 16);
        try {
            Cipher cipher = context.headerCipher;
            return cipher.doFinal(hpSample);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Big-endian and as short as the value itself allows, not relative to any acknowledged number:
     * 300 gives {0x01, 0x2C}, and anything above 2^32 - 1 is rejected.
     */
    static byte[] encodePacketNumber(long packetNumber) {
        if (packetNumber <= 255L) {
            return new byte[]{
                (byte) packetNumber
            };
        } else if (packetNumber <= 65535L) {
            return new byte[]{
                (byte) (packetNumber >> 8), (byte) (packetNumber & 0xFF)
            };
        } else if (packetNumber <= 16777215L) {
            return new byte[]{
                (byte) (packetNumber >> 16), (byte) (packetNumber >> 8), (byte) (packetNumber & 0xFF)
            };
        } else if (packetNumber <= 4294967295L) {
            return new byte[]{
                (byte) (packetNumber >> 24),
                (byte) (packetNumber >> 16),
                (byte) (packetNumber >> 8),
                (byte) (packetNumber & 0xFF)
            };
        } else {
            throw new IllegalStateException(" not yet implemented cannot encode pn > 4 bytes");
        }
    }

    /**
     * Add PADDING if required
     */
    static byte[] encodeFrames(Frame[] frames, int pnLength) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream(1500);
            for (Frame frame : frames) {
                bout.write(frame.data);
            }

            // Pads so that packet number plus payload reach 4 bytes; with the 16-byte GCM tag the
            // ciphertext then holds the 20 - pnLength bytes computeMask reads. For example,
            // pnLength 1 and a single 1-byte frame get 2 padding bytes.
            int bytesWritten = bout.size();
            if (pnLength + bytesWritten < 4) {
                int requiredSize = 4 - pnLength - bytesWritten;
                byte[] padding = Frame.padding(requiredSize).data;
                bout.write(padding);
            }
            return bout.toByteArray();
        } catch (Throwable e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Encrypt a sealed packet
     */
    static byte[] encrypt(
            byte[] header, int pnLength, byte[] payload, CryptoKeys context, long packetNumber) {
        // The packet number sits in the last pnLength bytes of header.
        final int pnOffset = header.length - pnLength;

        // 4) Encrypt the payload using the AEAD
        int packetSize = payload.length;
        byte[] ivBuffer = context.iv;
        ByteBuffer byteBuffer = ByteBuffer.allocate(ivBuffer.length);

        // The nonce is the packet number as 8 big-endian bytes, left-padded with zeros to the IV
        // length and XORed with the IV, so packet 5 flips only bits of the IV's last byte.
        // computedIV is 12 bytes, so the IV may not be longer.
        int difference = byteBuffer.capacity() - 8;
        for (int i = 0; i < difference; i++) {
            byteBuffer.put((byte) 0x0);
        }
        byteBuffer.putLong(packetNumber);
        byte[] padded = byteBuffer.array();
        byte[] computedIV = new byte[12];

        for (int i = 0; i < padded.length; i++) {
            computedIV[i] = (byte) (padded[i] ^ ivBuffer[i]);
        }

        Cipher gcmCipher = context.payloadCipher;
        byte[] encrypted;
        try {
            // The tag is 128 bits. The cipher is initialised afresh per packet because each nonce
            // differs, and the still unmasked header is the associated data.
            GCMParameterSpec p = new GCMParameterSpec(128, computedIV);
            gcmCipher.init(Cipher.ENCRYPT_MODE, context.key, p);
            gcmCipher.updateAAD(header); // Add the AAD

            // Use doFinal to perform the final encryption operation
            encrypted = gcmCipher.doFinal(payload, 0, packetSize);
        } catch (InvalidKeyException
                | InvalidAlgorithmParameterException
                | IllegalBlockSizeException
                | BadPaddingException e) {
            throw new IllegalStateException();
        }

        // 5) Apply header protection
        byte[] pn = PacketProtection.encodePacketNumber(packetNumber);

        // Masking must follow encryption because the mask comes from the ciphertext. header is
        // changed in place, so the caller's array ends up protected.
        byte[] mask = PacketProtection.computeMask(encrypted, pn.length, context);

        int idInput = 0;
        // idInput is incremented before mask[idInput] is read, so packet number byte i is XORed
        // with mask[i + 1], leaving mask[0] for the first byte.
        for (int idOutput = pnOffset; idOutput < pn.length + pnOffset; ) {
            header[idOutput++] = (byte) (pn[idInput++] ^ mask[idInput]);
        }

        // Long headers (top bit set) mask the low 4 bits of the first byte; short headers mask the
        // low 5.
        header[0] ^= (header[0] & 0x80) == 0x80 ? (mask[0] & 0x0F) : (mask[0] & 0x1F);

        // Concatenate header and encrypted payload
        byte[][] list = new byte[][]{header, encrypted};
        int totalLength = 0;
        for (byte[] array : list) {
            // Checks that the int sum of both lengths cannot overflow before allocating.
            if (totalLength > Integer.MAX_VALUE - array.length) {
                throw new IllegalStateException("exceeded size limit");
            }
            totalLength += array.length;
        }
        byte[] result = new byte[totalLength];
        int position = 0;
        for (byte[] array : list) {
            System.arraycopy(array, 0, result, position, array.length);
            position += array.length;
        }
        return result;
    }

    /**
     * Helper method to set the Packet Number Length bits in the header.
     * Based on `packet_number_len` - 1
     *
     * @param header       The original header byte.
     * @param packetNumber The packet number to determine the length flag.
     * @return The updated header byte.
     */
    static byte withPacketNumberLength(byte header, long packetNumber) {
        // ORs in length - 1 using the same thresholds as encodePacketNumber, so 300 yields header
        // | 0b01. The two low bits must be clear beforehand.
        if (packetNumber <= 255L) {
            return header;
        } else if (packetNumber <= 65535L) {
            return (byte) (header | 0b01);
        } else if (packetNumber <= 16777215L) {
            return (byte) (header | 0b10);
        } else if (packetNumber <= 4294967295L) {
            return (byte) (header | 0b11);
        } else {
            throw new IllegalStateException("not yet implemented cannot encode pn > 4 bytes");
        }
    }

}
