/*
 * Signals a pending native peer comparison that needs explicit cancellation.
 */
package app.zenberex.shell.security

class NativeDetachedPeerComparisonPending : IllegalStateException("native peer comparison pending; explicit cancellation required")
