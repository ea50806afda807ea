/*
 * Thrown by requirePublished when the barrier record is missing.
 */
package app.zenberex.shell.security

class NativeOutgoingUnavailable : IllegalStateException("native outgoing target unavailable")
