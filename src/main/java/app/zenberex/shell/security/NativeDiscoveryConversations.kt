/*
 * Holds one page of conversations, an optional next value and a completion flag.
 */
package app.zenberex.shell.security

data class NativeDiscoveryConversations(
    val entries: List<NativeDiscoveryConversation>,
    val next: String?,
    val complete: Boolean,
)
