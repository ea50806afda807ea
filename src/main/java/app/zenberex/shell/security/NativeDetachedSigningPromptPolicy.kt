/*
 * Maps an authentication mode to whether a detached signing prompt uses the device credential on
 * API 28 or higher: yes for credential windows, no for combined per-use, and biometric-only is
 * refused.
 */
package app.zenberex.shell.security

internal object NativeDetachedSigningPromptPolicy {
    fun credential(
        api: Int,
        mode: NativeVaultAuthenticationMode,
    ): Boolean {
        check(api >= 28)
        return when (mode) {
            NativeVaultAuthenticationMode.CREDENTIAL_WINDOW -> true
            NativeVaultAuthenticationMode.COMBINED_PER_USE -> {
                // Combined per-use additionally needs API 30, and the check throws
                // IllegalStateException below that.
                check(api >= 30)
                false
            }
            NativeVaultAuthenticationMode.BIOMETRIC_PER_USE ->
                error("device signer requires credential recovery")
        }
    }
}
