package app.tls;

import tech.kwik.agent15.TlsProtocolException;

/**
 * A TLS alert: its class and message.
 */
public final class TlsException extends TlsProtocolException {
    public final int alert;

    public TlsException(int alert, String message) {
        super(message);
        this.alert = alert;
    }

    public TlsException() {
        this(0, "");
    }
}
