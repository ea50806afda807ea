package app.zenberex.shell.security

/** Explicit states for native out-of-band peer-key comparison. */
internal enum class NativePeerVerificationStage {
    DISPLAY,
    /**
     * The only stage reentered after a check; the challenge stays open.
     */
    ENTER,
    CHECKING,
    CONFIRMED,
    FAILED,
    CLOSED,
}
