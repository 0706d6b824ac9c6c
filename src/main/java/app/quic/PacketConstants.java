/*
 * Shared constants: two Identifier instances and a reusable zero-length Frame array.
 */
package app.quic;

import app.util.Identifier;

public interface PacketConstants {
    Identifier ignoreLostPacket = new Identifier(9);
    Identifier ignoreLoss = new Identifier(10);
    Frame[] EMPTY_FRAMES = new Frame[0];
}
