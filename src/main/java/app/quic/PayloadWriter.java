/*
 * Accepts payloads tagged with a packet number, with a separate flush step.
 */
package app.quic;

import java.nio.ByteBuffer;

public interface PayloadWriter  {

    void flush();

    void write(long packetNumber, ByteBuffer payload);
}
