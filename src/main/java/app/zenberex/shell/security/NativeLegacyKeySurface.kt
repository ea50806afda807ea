/*
 * Lists the legacy key surfaces, each with the p256 flag, which is true only for IDENTITY,
 * BUSINESS_IDENTITY and SIGNING_IDENTITY.
 */
package app.zenberex.shell.security

enum class NativeLegacyKeySurface(val p256: Boolean) {
    IDENTITY(true),
    CONVERSATION(false),
    POST(false),
    BOOK(false),
    BUSINESS_IDENTITY(true),
    BUSINESS_TEAM(false),
    SIGNING_IDENTITY(true),
    PETITION(false),
    ANONYMOUS_NOTICE(false),
    LOCAL_SECRET(false),
}
