/*
 * Signals an expired native peer comparison that needs a controlled restart.
 */
package app.zenberex.shell.security

class NativeDetachedPeerComparisonExpired : IllegalStateException("native peer comparison expired; controlled restart required")
