/*
 * Two roles an endpoint can take in a connection: client or server.
 */
package app.quic;

public enum Role {
    Client,
    Server
}
