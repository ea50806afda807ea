/*
 * Exception signalling that the outgoing queue cannot accept more entries.
 */
package app.zenberex.shell.security

class NativeOutgoingCapacity : IllegalStateException("native outgoing queue full")
