/*
 * Wraps a vault so its identity agreement can be passed anywhere a byte-array function is
 * expected.
 */
package app.zenberex.shell.security

private class NativeRatchet3IdentityAgreement(private val receiver: NativeMessagingVaults) : (ByteArray) -> ByteArray {
    override fun invoke(header: ByteArray): ByteArray = receiver.identityAgreement(header)
}
