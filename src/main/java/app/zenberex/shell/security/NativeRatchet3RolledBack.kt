/*
 * An IllegalStateException subtype with a fixed message that carries no further data.
 */
package app.zenberex.shell.security

class NativeRatchet3RolledBack : IllegalStateException("ratchet3 store is older than the relay's anchor")
