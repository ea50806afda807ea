/*
 * IllegalStateException with a fixed message, signalling that the native vault changed.
 */
package app.zenberex.shell.security

class NativeVaultConflict : IllegalStateException("native vault changed")
