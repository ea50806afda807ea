/*
 * Parses and checks a binary login challenge against a device certificate, a device roster, an
 * expected nonce and an expected transport public key, then keeps the accepted bytes. verify reads
 * the fields in one fixed order from a big-endian ByteBuffer and compares each with the scope, the
 * certificate or the roster, so any change to the layout must change both the order and the
 * checks. Any failed check or short read becomes one NativeRecoveryRejected. An accepted challenge
 * gives out copies of its packet and transport digest, and builds proof and possession contexts
 * from the scope and the packet.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest

/** 经设备证书与设备名册校验的透传登录请求，绑定期望的透传公钥。 */
class NativeTransportLoginChallenge private constructor(
    val scope: NativeRecoveryScope,
    val device: String,
    private val packet: ByteArray,
    private val transportDigest: ByteArray,
    val expiresAt: Long,
) {
    fun encoded(): ByteArray = packet.copyOf()
    /**
     * The id is the hex form of the packet hash, so two challenges with the same bytes share an
     * id.
     */
    fun id(): String = NativeWire.hex(NativeWire.hash(packet))
    fun proofContext(): ByteArray = scope.context("pearl/native-login/proof/draft3", packet)
    fun transportKeyDigest(): ByteArray = transportDigest.copyOf()

    /**
     * Binds the packet hash and the checked transport digest together, so a possession proof
     * belongs to this challenge and this transport key only.
     */
    fun possessionContext(): ByteArray {
        return scope.context(
            "pearl/native-session/transport-possession/draft3",
            NativeWire.frame(listOf(NativeWire.hash(packet), transportDigest)),
        )
    }

    companion object {
        fun verify(
            input: ByteArray,
            certificate: NativeDeviceCertificate,
            roster: NativeDeviceRoster,
            expectedNonce: ByteArray,
            expectedTransport: ByteArray,
            now: Long,
        ): NativeTransportLoginChallenge {
            return try {
                // Only a rough size gate before parsing; the fixed-width fields alone take 335
                // bytes, and the exact layout is enforced field by field below.
                require(input.size in 337 until 1153)
                require(expectedNonce.size == 32 && expectedNonce.any { it != 0.toByte() })
                require(expectedTransport.size == 91 && now > 0)
                // The result is discarded; any exception thrown while reading the expected
                // transport key turns into a rejection.
                NativeP256.publicKey(expectedTransport)
                val scope = certificate.scope
                require(roster.scope == scope)
                // The certificate's device must be in the roster with a byte-identical encoding; a
                // missing entry fails requireNotNull and is rejected.
                require(MessageDigest.isEqual(requireNotNull(roster.device(certificate.device)).encoded(), certificate.encoded()))
                // Parsing works on a private copy, so later changes to the caller's array cannot
                // alter the stored packet.
                val bytes = input.copyOf()
                val buffer = ByteBuffer.wrap(bytes)

                // 长度前缀字段：长度须在 1..maximum 且不超过剩余字节
                fun part(maximum: Int): ByteArray {
                    val length = buffer.int
                    require(length in 1..maximum && length <= buffer.remaining())
                    return ByteArray(length).also { buffer.get(it) }
                }

                // 固定 32 字节摘要，不得全为零
                fun hash(): ByteArray = ByteArray(32).also {
                    buffer.get(it)
                    require(it.any { item -> item != 0.toByte() })
                }

                // Because && short-circuits, the version word is read only after the magic word
                // matches; either mismatch rejects.
                require(buffer.int == 0x504C4731 && buffer.int == 3)
                require(MessageDigest.isEqual(part(256), scope.realm.toByteArray(Charsets.US_ASCII)))
                require(MessageDigest.isEqual(part(128), scope.account.toByteArray(Charsets.US_ASCII)) && buffer.long == scope.epoch)
                require(MessageDigest.isEqual(part(128), certificate.device.toByteArray(Charsets.US_ASCII)) && buffer.int == 2)
                // These digests must appear in this order: certificate authority id, certificate
                // digest, roster digest.
                require(MessageDigest.isEqual(hash(), certificate.authorityId()))
                require(MessageDigest.isEqual(hash(), certificate.digest()))
                require(MessageDigest.isEqual(hash(), roster.digest()))
                require(buffer.long == roster.revision)
                // Consumes a 32-byte digest that must be non-zero but is not compared with
                // anything here.
                hash()
                require(MessageDigest.isEqual(hash(), expectedNonce))
                val expires = buffer.long
                // Expiry must lie strictly after now and at most 90,000 units ahead: with now =
                // 1,000, an expiry of 1,001 to 91,000 is accepted.
                require(expires > now && expires - now <= 90_000)
                val actualTransport = part(91)
                require(MessageDigest.isEqual(actualTransport, expectedTransport))
                // The sender's transport digest must equal the hash recomputed from the scope, the
                // device name and the expected transport key.
                val transportDigest = hash()
                require(
                    MessageDigest.isEqual(
                        transportDigest,
                        NativeWire.hash(
                            scope.context(
                                "pearl/native-session/transport-key/draft3",
                                NativeWire.frame(listOf(certificate.device.toByteArray(Charsets.US_ASCII), expectedTransport)),
                            ),
                        ),
                    ),
                )
                // Trailing bytes after the last field reject the packet.
                require(!buffer.hasRemaining())
                NativeTransportLoginChallenge(scope, certificate.device, bytes, transportDigest, expires)
            } catch (e: Exception) {
                // Every failure, including buffer underflow on truncated input, is reported as
                // this single exception, so callers cannot tell which field failed.
                throw NativeRecoveryRejected()
            }
        }
    }
}
