/*
 * Holds one scope's stored context state as read by records.
 */
package app.zenberex.shell.security

data class ConfidentialContextHead(
    val generation: String,
    val revision: Long,
    val wrappedRoot: ByteArray?,
    val erased: Boolean,
    val records: Map<String, ByteArray>
)
