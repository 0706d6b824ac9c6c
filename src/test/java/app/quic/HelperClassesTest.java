/*
 * Unit checks of small quic helpers on fixed inputs: connection-id filters and matchers,
 * retired-id lookup, certificate-to-scheme filtering, handshake state steps and the arithmetic
 * operators.
 */
package app.quic;

import static org.junit.jupiter.api.Assertions.*;

import app.util.Identifier;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import quic.QuicEndpoint;
import tech.kwik.agent15.TlsConstants.SignatureScheme;
import tech.kwik.agent15.engine.CertificateWithPrivateKey;

class HelperClassesTest {

    @Test
    void connectionIds() {
        RandomConnectionId local = new RandomConnectionId();
        ConnectionIdInfo current = local.ids.get(0);
        // A second id, built with third argument {7}, that must not pass as the local current one.
        ConnectionIdInfo other = new ConnectionIdInfo(1, new byte[8], new byte[]{7}, 2);
        assertTrue(new SignatureFilter(0, local).test(current));
        assertFalse(new SignatureFilter(0, local).test(other));
        // A clone matches, so the match is by byte content, not by array identity.
        assertTrue(new PacketMatcher(0, current.connectionId.clone()).test(current));
        assertTrue(new PacketMatcher(1, new byte[]{7}).test(other));
        assertFalse(new PacketMatcher(1, new byte[]{7}).test(current));
        // Retiring the only id leaves bytes() with nothing to return.
        current.status = 3;
        IllegalStateException e = assertThrows(IllegalStateException.class, local::bytes);
        assertEquals("Can't find connection id that is not retired", e.getMessage());
        assertSame(Frame.PING, ((Frame[]) new ErrorSupplier(1).get())[0]);
    }

    @Test
    void certificateAndSignatureSchemes() throws Exception {
        QuicEndpoint endpoint = new QuicEndpoint(new InetSocketAddress("127.0.0.1", 0), false, new Identifier(10));
        endpoint.close();
        // The endpoint is already closed, yet its certificate and key stay usable; only
        // ecdsa_secp256r1_sha256 passes, which ties the bundled key to that one scheme.
        CertificateWithPrivateKey key = (CertificateWithPrivateKey)
                new CertificateChainFunction(endpoint.certificate, endpoint.privateKey).apply(List.of());
        assertEquals(List.of(SignatureScheme.ecdsa_secp256r1_sha256),
                Arrays.stream(SignatureScheme.values()).filter(new SignatureFilter(1, key)).toList());
    }

    @Test
    void stateAndArithmetic() {
        assertEquals(SenderState.HasHandshakeKeys, new HandshakeStateTransition(2).apply(SenderState.Initial));
        // Steps never go back: kind 2 leaves HasAppKeys as it is.
        assertEquals(SenderState.HasAppKeys, new HandshakeStateTransition(2).apply(SenderState.HasAppKeys));
        assertEquals(SenderState.HasAppKeys, new HandshakeStateTransition(1).apply(SenderState.HasHandshakeKeys));
        assertEquals(SenderState.Confirmed, new HandshakeStateTransition(0).apply(SenderState.HasAppKeys));
        assertEquals(5000, new HalvingClamp().applyAsLong(10000));
        // Not plain halving: 10000 gives 5000 but 3000 gives 2400, not 1500.
        assertEquals(2400, new HalvingClamp().applyAsLong(3000));
        assertEquals(8, new CeilingScaler(0).applyAsInt(10));
        assertEquals(3, new CeilingScaler(1).applyAsInt(4));
        assertEquals(15, new OffsetOperator(10).applyAsLong(25));
        // 4 minus 10 gives 0, not -6.
        assertEquals(0, new OffsetOperator(10).applyAsLong(4));
        assertEquals(20, new ScaleOperator(0).applyAsInt(10));
    }
}
