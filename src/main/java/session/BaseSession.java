package session;

import app.quic.ConnectionIdInfo;
import app.quic.ErrorSupplier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * The connection ids of one side, starting with the id of sequence 0.
 */
public class BaseSession {
    public final List<ConnectionIdInfo> ids = new CopyOnWriteArrayList<>();

    public BaseSession(ConnectionIdInfo first) {
        ids.add(first);
    }

    /**
     * The id in use: the first one not retired.
     */
    public byte[] bytes() {
        return ids.stream().filter(i -> i.status != 3).findFirst()
                .orElseThrow((Supplier<IllegalStateException>) new ErrorSupplier(0)).connectionId;
    }
}
