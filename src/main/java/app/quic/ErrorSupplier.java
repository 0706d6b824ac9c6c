/*
 * Builds a fresh object on every get() call, chosen by kind. Kind 0 gives an IllegalStateException
 * and kind 1 a one-element array holding Frame.PING. The remaining kinds give TlsException
 * instances, each with its own code and message.
 */
package app.quic;

import app.tls.TlsException;
import java.util.function.Supplier;

public final class ErrorSupplier implements Supplier {
    public final int kind;

    public ErrorSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 0:
                return new IllegalStateException("Can't find connection id that is not retired");
            case 1:
                return new Frame[] { Frame.PING };
            case 2: {
                return new TlsException(3, "failed to negotiate signature scheme");
            }
            case 3:
                return new TlsException();
            case 4: {
                return new TlsException(4, "key share named group not supported (and no HelloRetryRequest support)");
            }
            case 5: {
                return new TlsException(6, "signature algorithms extension is required in Client Hello");
            }
            case 6: {
                return new TlsException(6, "supported groups extension is required in Client Hello");
            }
            // Reached for kind 7 and for any other value not listed, negatives included.
            default: {
                return new TlsException(6, "key share extension is required in Client Hello");
            }
        }
    }
}
