package app.tls;

import javax.security.auth.x500.X500Principal;

public final class SignatureAlgorithms {
    public static final X500Principal[] acceptedIssuers = new X500Principal[0];
}
