/*
 * One delivered slice of a stream's data, with its fin and reset flags.
 */
package app.quic;

public record StreamChunk(QuicStream stream, byte[] data, boolean fin, boolean reset) {
}
