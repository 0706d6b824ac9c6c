package app.quic;

public final class QuicTransportException extends Exception {
    public final ErrorCode error;

    public QuicTransportException(ErrorCode errorCode, String str) {
        super(str);
        this.error = errorCode;
        if (errorCode != ErrorCode.NO_ERROR) {
            toString();
        }
    }

    @Override
    public final String toString() {
        // The error code comes first, then a space, then the message.
        return this.error.toString() + " " + getMessage();
    }
}
