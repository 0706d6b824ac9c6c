/*
 * Both tests cast target and the argument to types fixed by kind, so a filter built with the wrong
 * pairing fails with ClassCastException on first use. The signature branch reads only the
 * certificate's algorithm name and never the key itself.
 */
package app.quic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.function.Predicate;

import session.BaseSession;
import tech.kwik.agent15.engine.CertificateWithPrivateKey;
import tech.kwik.agent15.TlsConstants.SignatureScheme;

/**
 * Predicate whose test depends on kind: 0 compares a connection id with the session's id in use, any
 * other kind checks whether a signature scheme suits the certificate's algorithm.
 */
public final class SignatureFilter implements Predicate {
    /**
     * 0 selects the connection id comparison; any other value selects the signature scheme check.
     */
    public final int kind;
    public final Object target;

    public SignatureFilter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean test(Object o) {
        boolean contains;
        switch (this.kind) {
            case 0:
                // The session is typed as RandomConnectionId but read through BaseSession.bytes();
                // ids match by content, not identity.
                BaseSession session = (RandomConnectionId) this.target;
                ConnectionIdInfo info = (ConnectionIdInfo) o;
                return Arrays.equals(info.bytes, session.bytes());
            default:
                CertificateWithPrivateKey certifiedKey = (CertificateWithPrivateKey) this.target;
                SignatureScheme signatureScheme = (SignatureScheme) o;
                String sigAlgName = certifiedKey.getCertificate().getSigAlgName();
                // Matching is on the lower-cased algorithm name, e.g. SHA256withRSA becomes
                // sha256withrsa and passes this check.
                if (sigAlgName.toLowerCase().contains("withrsa")) {
                    // RSA certificates accept only the two PSS schemes listed; any other scheme,
                    // including other RSA ones, is rejected.
                    Object[] schemes = {SignatureScheme.rsa_pss_rsae_sha256, SignatureScheme.rsa_pss_rsae_sha384};
                    ArrayList list = new ArrayList(2);
                    for (int i = 0; i < 2; i++) {
                        Object scheme = schemes[i];
                        Objects.requireNonNull(scheme);
                        list.add(scheme);
                    }
                    contains = Collections.unmodifiableList(list).contains(signatureScheme);
                } else {
                    // Other names qualify only when they contain withecdsa, and then only for
                    // ecdsa_secp256r1_sha256; any other algorithm rejects every scheme.
                    contains = sigAlgName.toLowerCase().contains("withecdsa") && SignatureScheme.ecdsa_secp256r1_sha256 == signatureScheme;
                }
                return contains;
        }
    }
}
