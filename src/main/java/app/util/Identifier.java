package app.util;

import app.quic.QuicStream;

import java.util.function.Consumer;

/**
 * Kind 6 aborts the stream it is given; kinds 9 and 10 are the callbacks of frames that are not
 * sent again when their packet is lost, and do nothing.
 */
public final class Identifier implements Consumer {
    public final int kind;

    public Identifier(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object o) {
        if (kind == 6) {
            ((QuicStream) o).abort();
        }
    }
}
