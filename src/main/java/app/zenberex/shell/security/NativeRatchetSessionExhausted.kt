/*
 * An IllegalStateException with a fixed message saying a fresh native session is required.
 */
package app.zenberex.shell.security

class NativeRatchetSessionExhausted : IllegalStateException("native fresh session required")
