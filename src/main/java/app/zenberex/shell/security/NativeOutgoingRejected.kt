/*
 * Exception signalling that a native outgoing record could not be read.
 */
package app.zenberex.shell.security

class NativeOutgoingRejected : IllegalStateException("native outgoing record unreadable")
