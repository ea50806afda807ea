/*
 * Parses and checks a binary login challenge against the expected origin, device certificate,
 * roster, client nonce and time, and wraps the accepted packet in a NativeLoginChallenge. verify
 * reads the fields in a fixed order from a ByteBuffer over a private copy, so later changes to the
 * caller's array never reach the stored packet. Any failure, including a buffer underflow,
 * surfaces only as NativeRecoveryRejected. The resulting object hands out copies of the packet and
 * a proof context built from it.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest

class NativeLoginChallenge private constructor(
    val origin: String,
    val scope: NativeRecoveryScope,
    val device: String,
    private val certificateId: ByteArray,
    private val packet: ByteArray,
    val expiresAt: Long,
) {
    fun encoded(): ByteArray = packet.copyOf()

    fun proofContext(): ByteArray =
        scope.context("pearl/native-login/proof/draft2", packet)

    /**
     * Rejects any certificate whose scope, device or digest differs from those carried in the
     * packet.
     */
    fun requireCertificate(certificate: NativeDeviceCertificate) {
        require(
            certificate.scope == scope &&
                certificate.device == device &&
                MessageDigest.isEqual(certificateId, certificate.digest()),
        )
    }

    internal companion object {
        fun verify(
            input: ByteArray,
            expectedOrigin: String,
            certificate: NativeDeviceCertificate,
            roster: NativeDeviceRoster,
            expectedClientNonce: ByteArray,
            now: Long,
        ): NativeLoginChallenge {
            // Layout: two ints, an origin of 1 to 256 bytes, an account of 1 to 128 bytes plus a
            // long epoch, a device of 1 to 128 bytes plus an int, three 32-byte hashes, a long
            // revision, two more hashes and a long expiry. A well-formed packet is 211 to 720
            // bytes, so any trailing bytes up to the 1024 limit fail the hasRemaining check.
            try {
                require(
                    input.size in
                        210..
                            1024 &&
                        expectedClientNonce.size ==
                        32 &&
                        now > 0,
                )
                NativeRealm.requireCanonical(expectedOrigin)
                require(
                    certificate.scope.realm == expectedOrigin &&
                        roster.scope.realm == expectedOrigin,
                )
                val copy = input.copyOf()
                val parser = ByteBuffer.wrap(copy)
                // Each read advances the big-endian buffer, so the two conditions check the first
                // and second int in order.
                require(
                    parser.int == 1347176241 &&
                        parser.int == 2,
                )
                require(
                    MessageDigest.isEqual(
                        parser.verifyPart(256),
                        expectedOrigin.toByteArray(Charsets.US_ASCII),
                    ),
                )
                require(
                    MessageDigest.isEqual(
                        parser.verifyPart(128),
                        certificate.scope.account.toByteArray(Charsets.US_ASCII),
                    ) &&
                        parser.long == certificate.scope.epoch,
                )
                require(
                    MessageDigest.isEqual(
                        parser.verifyPart(128),
                        certificate.device.toByteArray(Charsets.US_ASCII),
                    ) &&
                        parser.int == 2,
                )
                val authorityId = parser.verifyHash()
                val certificateId = parser.verifyHash()
                val rosterId = parser.verifyHash()
                val revision = parser.long
                // This hash is only checked for being non-zero.
                parser.verifyHash()
                val nonce = parser.verifyHash()
                val challengeExpiry = parser.long
                // With now = 1,000 the accepted expiry range is 1,001 to 91,000.
                require(
                    !parser.hasRemaining() &&
                        challengeExpiry > now &&
                        challengeExpiry - now <=
                        90_000L,
                )
                require(MessageDigest.isEqual(nonce, expectedClientNonce))
                require(revision == roster.revision)
                require(
                    roster.scope == certificate.scope &&
                        MessageDigest.isEqual(
                            rosterId,
                            roster.digest(),
                        ),
                )
                require(
                    MessageDigest.isEqual(
                        authorityId,
                        certificate.authorityId(),
                    ),
                )
                require(
                    MessageDigest.isEqual(
                        requireNotNull(roster.device(certificate.device)).encoded(),
                        certificate.encoded(),
                    ),
                )
                // The certificateId read from the packet is compared with the certificate's digest
                // only through requireCertificate here.
                return NativeLoginChallenge(
                    expectedOrigin,
                    certificate.scope,
                    certificate.device,
                    certificateId,
                    copy,
                    challengeExpiry,
                ).also { it.requireCertificate(certificate) }
            } catch (error: Exception) {
                // Every exception, from a failed require to an underflow, becomes the same
                // rejection, so callers cannot tell which check failed.
                throw NativeRecoveryRejected()
            }
        }

        private fun ByteBuffer.verifyPart(maximum: Int): ByteArray {
            // The length prefix is checked against both the maximum and the bytes left before
            // allocating, so a bad length fails cleanly.
            val size = int
            require(size in 1..maximum && size <= remaining())
            return ByteArray(size).also(::get)
        }

        private fun ByteBuffer.verifyHash(): ByteArray = ByteArray(32).also {
            get(it)
            // An all-zero field is rejected; the read itself underflows if fewer than 32 bytes
            // remain.
            require(!it.all { value -> value == 0.toByte() })
        }
    }
}
