/*
 * Presenter stages; CONFIRMED and FAILED lead only to CLOSED, which is final.
 */
package app.zenberex.shell.security

enum class NativeRecoveryStage {
    DISPLAY,
    ENTER,
    CHECKING,
    CONFIRMED,
    FAILED,
    CLOSED,
}
