/*
 * Holds an authority-issued enrollment for one device and turns the device's possession proof into
 * a verified certificate. The constructor copies and validates the authority id, both public keys,
 * the body and the authority signature. A caller takes proofContext, has the device's signing key
 * sign it, and passes that signature to complete, which packs everything for
 * NativeDeviceCertificate.verify.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeDeviceEnrollment(
    val scope: NativeVaultScope,
    authorityId: ByteArray,
    signing: ByteArray,
    agreement: ByteArray,
    body: ByteArray,
    authoritySignature: ByteArray,
) {
    /**
     * Every input is copied, so later changes to the caller's arrays cannot alter what init
     * validated.
     */
    private val pin = authorityId.copyOf()
    private val signing = signing.copyOf()
    private val agreement = agreement.copyOf()
    private val body = body.copyOf()
    private val signature = authoritySignature.copyOf()

    init {
        NativeDeviceCertificate.requireEnrollment(scope, pin, this.signing, this.agreement, this.body, signature)
    }

    fun signingPublic(): ByteArray = signing.copyOf()
    fun body(): ByteArray = body.copyOf()

    /**
     * Produces the same labelled context that NativeDeviceIdentity.enrollmentProof signs, so the
     * two sides agree byte for byte.
     */
    fun proofContext(): ByteArray {
        NativeDeviceCertificate.requireBody(scope, signing, agreement, body)
        return NativeRecoveryScope(scope.account, scope.epoch, scope.realm)
            .context("pearl/device-enrollment/possession/draft2", body)
    }

    /**
     * Proofs outside 8..144 bytes are rejected before any encoding is done.
     */
    fun complete(proof: ByteArray): NativeDeviceCertificate {
        require(proof.size in 8..144)
        val root = NativeRecoveryScope(scope.account, scope.epoch, scope.realm)
        val device = scope.device
        val pin = pin
        // Three length-prefixed parts: body, authority signature, device proof.
        val encoded = ByteBuffer
            .allocate(12 + body.size + signature.size + proof.size)
            .apply {
                for (part in listOf(body, signature, proof)) {
                    putInt(part.size)
                    put(part)
                }
            }.array()
        return NativeDeviceCertificate.verify(root, device, pin, encoded)
    }
}
