/*
 * Accepts a device signing key only if its reported properties describe a generated 256-bit key
 * whose sole purpose is signing with SHA-256. The authentication settings are then checked by
 * `NativeVaultAuthenticationPolicy`, and the resulting mode is returned.
 */
package app.zenberex.shell.security

import android.security.keystore.KeyProperties

object NativeDeviceSigningPolicy {
    fun verify(
        api: Int,
        hardware: Boolean,
        required: Boolean,
        enforced: Boolean,
        seconds: Int,
        biometricInvalidation: Boolean,
        type: Int?,
        purposes: Int,
        digests: List<String>,
        keySize: Int,
        origin: Int
    ): NativeVaultAuthenticationMode {
        check(
            purposes == KeyProperties.PURPOSE_SIGN &&
                digests == listOf(KeyProperties.DIGEST_SHA256) &&
                keySize == 256 &&
                origin == KeyProperties.ORIGIN_GENERATED
        ) { "native device signing key policy mismatch" }
        val mode = NativeVaultAuthenticationPolicy.verify(
            api, hardware, required, enforced, seconds,
            biometricInvalidation, type
        )
        // Per-use biometric keys are refused, because device signing needs a mode that can be
        // recovered through the device credential.
        check(mode != NativeVaultAuthenticationMode.BIOMETRIC_PER_USE) {
            "native device signing requires credential recovery"
        }
        return mode
    }
}
