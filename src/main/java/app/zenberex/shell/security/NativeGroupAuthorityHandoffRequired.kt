/*
 * Signals that a group authority handoff needs explicit approval.
 */
package app.zenberex.shell.security

internal class NativeGroupAuthorityHandoffRequired : IllegalStateException("native group authority handoff requires explicit approval")
