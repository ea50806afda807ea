/*
 * Immutable snapshot of a conversation's ratchet flags, member and upgrade counts, and upgrade
 * time.
 */
package app.zenberex.shell.security

data class NativeRatchet3Standing(
    val conversation: String,
    val live: Boolean,
    val appsOnly: Boolean,
    val standard: Boolean,
    val members: Int,
    val upgraded: Int,
    val upgradedAt: Long?,
)
