package app.zenberex.shell.security

/**
 * Published state; its equality decides whether a queued event is still current.
 */
data class NativeRestoreInputState(
    val stage: NativeRestoreInputStage,
    val count: Int,
    val wrong: Boolean,
)
