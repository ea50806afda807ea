/*
 * Holds one discovered conversation's id, kind, member count and snapshot.
 */
package app.zenberex.shell.security

data class NativeDiscoveryConversation(
    val conversation: String,
    val kind: String,
    val members: Int,
    val snapshot: String,
)
