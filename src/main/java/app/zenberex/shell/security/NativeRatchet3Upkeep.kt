package app.zenberex.shell.security

/**
 * As a data class, equality compares all three fields.
 */
data class NativeRatchet3Upkeep(
    val oneTime: Int,

    val toppedUp: Int,

    val renewed: Boolean,
)
