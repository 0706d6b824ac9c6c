/*
 * Declares the header protection, payload encryption and decryption steps for packet bytes.
 */
package app.quic;

public interface PacketProtector {

    void protect(PayloadWriter writer, byte[] payload);

    void encryptPayload(PayloadWriter writer, byte[] payload);

    void unprotectHeader(byte[] packet);
    
    void decrypt(byte[] packet, byte[] payload);
}
