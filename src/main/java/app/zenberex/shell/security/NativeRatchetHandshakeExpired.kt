/*
 * Thrown when a native handshake has passed its expiry and needs a fresh session.
 */
package app.zenberex.shell.security

class NativeRatchetHandshakeExpired :
    IllegalStateException("native handshake expired; fresh session required")
