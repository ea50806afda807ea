/*
 * An IllegalStateException subtype with no message or fields of its own.
 */
package app.zenberex.shell.security

internal class NativeRecoveryInProgress : IllegalStateException()
