/*
 * Artifact kinds. The ordinal is encoded and sorts descriptors first.
 */
package app.zenberex.shell.security

enum class NativeLegacyArtifactKind {
    BUSINESS_CHAIN,
    MESSAGE_BODY,
    MEDIA_KEY_METADATA,
    BUSINESS_WRAPPED_KEY,
    BUSINESS_DATA,
}
