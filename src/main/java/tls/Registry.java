package tls;

import java.util.List;

public final class Registry {
    public static final List entries = List.of();
}
