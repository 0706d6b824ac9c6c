/*
 * Lists a connection's lifecycle states; the last three count as terminal.
 */
package app.quic;

public enum ConnectionState {
    Created,
    Connected,
    Closing,
    Draining,
    Closed;

    public boolean isTerminal() {
        return this == Closing || this == Draining || this == Closed;
    }
}
