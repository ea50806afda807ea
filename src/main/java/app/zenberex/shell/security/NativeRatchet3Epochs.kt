/*
 * Carries one conversation's epoch list, latest value and member set.
 */
package app.zenberex.shell.security

class NativeRatchet3Epochs(
    val conversation: String,
    val epochs: List<NativeRatchet3Epoch>,
    val latest: Long,
    val members: Set<String>,
)
