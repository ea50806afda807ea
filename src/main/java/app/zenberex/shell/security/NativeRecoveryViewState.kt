/*
 * Immutable snapshot of recovery stage, entered count and wrong-code flag.
 */
package app.zenberex.shell.security

data class NativeRecoveryViewState(
    val stage: NativeRecoveryStage,
    val count: Int,
    val wrongCode: Boolean,
)
