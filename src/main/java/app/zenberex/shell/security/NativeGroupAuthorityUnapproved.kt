/*
 * Signals that a group authority comparison has not yet been done.
 */
package app.zenberex.shell.security

internal class NativeGroupAuthorityUnapproved : IllegalStateException("native group authority comparison required")
