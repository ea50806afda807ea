/*
 * Typed failure thrown when record, segment or bundle input fails its checks.
 */
package app.zenberex.shell.security

class NativeRatchet3Rejected : IllegalStateException("ratchet3 input rejected")
