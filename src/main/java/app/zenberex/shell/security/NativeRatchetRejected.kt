/*
 * An IllegalStateException with a fixed message for a rejected native ratchet.
 */
package app.zenberex.shell.security

class NativeRatchetRejected : IllegalStateException("native ratchet rejected")
