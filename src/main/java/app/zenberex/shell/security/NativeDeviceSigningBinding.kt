/*
 * Binds a P-256 signing public key to an account-authority scope that also passes as a recovery
 * scope. The key must be 91 bytes and parse through `NativeP256`. `requirePlan` rejects any plan
 * with a different scope or signing key.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeDeviceSigningBinding(
    val scope: NativeVaultScope,
    publicKey: ByteArray
) {
    private val publicKeyBytes = publicKey.copyOf()

    init {
        require(scope.vault == "account-authority")
        // Constructed only to validate the scope as a recovery scope.
        NativeRecoveryScope(scope.account, scope.epoch, scope.realm)
        require(publicKeyBytes.size == 91)
        NativeP256.publicKey(publicKeyBytes)
    }

    fun publicKey(): ByteArray = publicKeyBytes.copyOf()

    internal fun requirePlan(plan: NativeDeviceSigningPlan) {
        require(
            scope == plan.scope &&
                MessageDigest.isEqual(publicKeyBytes, plan.signingPublic())
        )
    }
}
