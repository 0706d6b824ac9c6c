/*
 * Holds one certificate and its private key and, as a Function, ignores its argument and returns a
 * new CertificateWithPrivateKey built from those two fields on every call.
 */
package app.quic;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.function.Function;

import tech.kwik.agent15.engine.CertificateWithPrivateKey;

public final class CertificateChainFunction implements Function {
    public final X509Certificate certificate;
    public final PrivateKey privateKey;

    public CertificateChainFunction(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    @Override
    public final Object apply(Object obj) {
        return new CertificateWithPrivateKey(this.certificate, this.privateKey);
    }
}
