/*
 * Key stages of a sender; isBefore compares them by declaration position.
 */
package app.quic;

public enum SenderState {
    Initial,
    HasHandshakeKeys,
    HasAppKeys,
    Confirmed;

    public boolean isBefore(SenderState other) {
        return ordinal() < other.ordinal();
    }
}
