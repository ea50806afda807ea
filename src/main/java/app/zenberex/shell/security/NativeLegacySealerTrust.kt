/*
 * Three trust levels for a legacy sealer, SELF first.
 */
package app.zenberex.shell.security

enum class NativeLegacySealerTrust {
    SELF,
    PINNED,
    UNVERIFIED_LEGACY_SERVER_KEY,
}
