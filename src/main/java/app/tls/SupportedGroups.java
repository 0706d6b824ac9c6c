package app.tls;

import tech.kwik.agent15.TlsConstants.NamedGroup;

/**
 * The key exchange groups the TLS engine accepts.
 */
public final class SupportedGroups {
    public static final NamedGroup[] groups = {NamedGroup.secp256r1, NamedGroup.x25519};
}
