package app.zenberex.shell.security

/** Immutable, secret-free presentation facts of the verification progress. */
internal data class NativePeerVerificationViewState(
    val stage: NativePeerVerificationStage,
    val count: Int,
    val wrongReference: Boolean,
)
