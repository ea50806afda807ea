/*
 * Row formats an artifact can have. Their ordinals are written into the encoding, so constant
 * order matters.
 */
package app.zenberex.shell.security

enum class NativeLegacyArtifactFormat {
    BUSINESS_CHAIN_JSON,
    MESSAGE_ROW_V1,
    MEDIA_MESSAGE_ROW_V1,
    BUSINESS_CONVERSATION_KEY_ROW_V1,
    BUSINESS_NOTE_ROW_V1,
    BUSINESS_TEAM_BOOK_ROW_V1,
    BUSINESS_DEAL_ROW_V1,
    BUSINESS_CHAT_META_ROW_V1,
    BUSINESS_MESSAGE_ROW_V1,
}
