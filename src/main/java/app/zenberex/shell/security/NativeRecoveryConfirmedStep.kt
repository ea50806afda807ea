/*
 * Declares a single confirmed callback with no arguments and no result.
 */
package app.zenberex.shell.security

internal interface NativeRecoveryConfirmedStep {
    fun confirmed()
}
