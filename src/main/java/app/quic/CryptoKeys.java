package app.quic;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Packet protection keys of one side and level (RFC 9001 §5): AES-128-GCM for the payload, AES for the header.
 */
public final class CryptoKeys {
    private static final byte[] SALT_V1 = HexFormat.of().parseHex("38762cf7f55934b34d179ae6a4c80cadccbb7f0a");
    private static final byte[] SALT_V2 = HexFormat.of().parseHex("0dede3def700a6db819381be6e269dcbf9bd2ed9");

    public final byte[] secret;
    public final int keyPhase;
    public final Key key;
    public final byte[] iv;
    public final Cipher cipher;
    public final Cipher payloadCipher;
    public final Cipher headerCipher;

    // the header protection key stays the same over key updates (RFC 9001 §6)
    private CryptoKeys(Perspective version, byte[] secret, int keyPhase, Cipher headerCipher) {
        String prefix = version.isV2() ? "quicv2 " : "quic ";
        this.secret = secret;
        this.keyPhase = keyPhase;
        this.key = new SecretKeySpec(expandLabel(secret, prefix + "key", 16), "AES");
        this.iv = expandLabel(secret, prefix + "iv", 12);
        try {
            this.cipher = this.payloadCipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (headerCipher == null) {
                headerCipher = Cipher.getInstance("AES/ECB/NoPadding");
                headerCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(expandLabel(secret, prefix + "hp", 16), "AES"));
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        this.headerCipher = headerCipher;
    }

    /**
     * Keys from a TLS traffic secret (handshake or 1-RTT).
     */
    public static CryptoKeys fromSecret(Perspective version, byte[] secret) {
        return new CryptoKeys(version, secret, 0, null);
    }

    /**
     * Initial keys that the given side writes with, from the client's first destination connection id.
     */
    public static CryptoKeys initial(Perspective version, byte[] dcid, Role side) {
        byte[] initialSecret = hmac(version.isV2() ? SALT_V2 : SALT_V1, dcid);
        return fromSecret(version, expandLabel(initialSecret, side == Role.Client ? "client in" : "server in", 32));
    }

    /**
     * The keys of the next key phase.
     */
    public static CryptoKeys updateKeys(Perspective version, CryptoKeys keys) {
        byte[] next = expandLabel(keys.secret, version.isV2() ? "quicv2 ku" : "quic ku", 32);
        return new CryptoKeys(version, next, keys.keyPhase + 1, keys.headerCipher);
    }

    // HKDF-Expand-Label of TLS 1.3 (RFC 8446 §7.1) with an empty context; one HMAC block covers 32 bytes
    static byte[] expandLabel(byte[] secret, String label, int length) {
        byte[] fullLabel = ("tls13 " + label).getBytes(StandardCharsets.US_ASCII);
        ByteBuffer info = ByteBuffer.allocate(5 + fullLabel.length)
                .putShort((short) length).put((byte) fullLabel.length).put(fullLabel).put((byte) 0).put((byte) 1);
        return Arrays.copyOf(hmac(secret, info.array()), length);
    }

    // HMAC-SHA256, also HKDF-Extract with the salt as key
    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
