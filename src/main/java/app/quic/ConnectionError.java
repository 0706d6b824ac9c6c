/*
 * Checked exception that carries an ErrorCode next to its message; toString prints the code, a
 * space, then the message.
 */
package app.quic;

public final class ConnectionError extends Exception {
    public final ErrorCode error;

    public ConnectionError(ErrorCode errorCode, String str) {
        super(str);
        this.error = errorCode;
    }

    @Override
    public final String toString() {
        return this.error.toString() + " " + getMessage();
    }
}
