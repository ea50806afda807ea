/*
 * Builds a key by framing the account string and then the device string through
 * NativeRatchetCrypto, so swapping the arguments gives a different key.
 */
package app.zenberex.shell.security

object NativePolicyKey {
    fun bytes(account: String, device: String): ByteArray =
        NativeRatchetCrypto.frame {
            NativeRatchetCrypto.text(this, account)
            NativeRatchetCrypto.text(this, device)
        }
}
