/*
 * Supplement kinds. Descriptors encode and sort them by ordinal, so the order of entries matters.
 */
package app.zenberex.shell.security

enum class NativeLegacySupplement5Kind {
    COLD_MESSAGE_ROW,
    MESSAGE_MEDIA_METADATA,
    MESSAGE_MEDIA_OBJECT,
}
