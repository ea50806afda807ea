/*
 * Wraps JCA elliptic-curve operations for P-256: it parses and checks public and PKCS#8 private
 * keys, runs ECDH on raw uncompressed points, and signs or verifies with SHA-256 ECDSA. Every
 * entry point goes through publicKey or privateKey, both of which require the secp256r1
 * parameters. Private keys are destroyed after each use.
 */
package app.zenberex.shell.security

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement

object NativeP256 {
    /**
     * Prepended to a 65-byte raw point in agree to build the X.509 encoding that publicKey parses.
     */
    private val pointPrefix = byteArrayOf(0x30, 0x59, 0x30, 0x13, 0x06, 7, 0x2a, 0x86.toByte(),
        0x48, 0xce.toByte(), 0x3d, 2, 1, 6, 8, 0x2a, 0x86.toByte(), 0x48, 0xce.toByte(),
        0x3d, 3, 1, 7, 3, 0x42, 0,
    )
    fun agreementPoint(encoded: ByteArray): ByteArray {
        val key = publicKey(encoded)
        return ByteArray(65).also { result ->
            result[0] = 4
            // Each coordinate is right-aligned to end at byte 33 or 65. BigInteger adds a zero
            // sign byte when the top bit is set, so a 33-byte value led by 0 drops that byte.
            // Shorter values keep the zero padding at the left.
            listOf(key.w.affineX to 33, key.w.affineY to 65).forEach { (value, end) ->
                val bytes = value.toByteArray(); val drop = if (bytes.size == 33 && bytes[0] == 0.toByte()) 1 else 0
                require(bytes.size - drop <= 32); bytes.copyInto(result, end - (bytes.size - drop), drop)
            }
        }
    }

    fun agree(privateBytes: ByteArray, point: ByteArray): ByteArray {
        // Accepts only an uncompressed point of 65 bytes starting with 4, as agreementPoint
        // produces.
        require(point.size == 65 && point[0] == 4.toByte())
        val peer = publicKey(pointPrefix + point); val local = privateKey(privateBytes)
        try {
            return KeyAgreement.getInstance("ECDH").run {
                init(local); doPhase(peer, true)
                generateSecret().also { secret ->
                    try { require(secret.size == 32) } catch (exception: Exception) { secret.fill(0); throw exception }
                }
            }
        } finally { runCatching { local.destroy() } }
    }

    /**
     * Compares the curve, generator, order and cofactor with the provider's secp256r1 parameters,
     * so keys on any other curve are rejected.
     */
    private fun parameters(actual: ECParameterSpec) {
        val expected = AlgorithmParameters.getInstance("EC")
            .apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        require(
            actual.curve == expected.curve && actual.generator == expected.generator
                && actual.order == expected.order && actual.cofactor == expected.cofactor
        )
    }

    fun publicKey(encoded: ByteArray): ECPublicKey {
        require(encoded.size in 32 until 257)
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded)) as ECPublicKey
        parameters(key.params)
        // The re-encoding must match the input byte for byte, so non-canonical or padded encodings
        // are rejected.
        require(
            key.w != ECPoint.POINT_INFINITY && MessageDigest.isEqual(encoded, key.encoded)
        )
        val field = key.params.curve.field as ECFieldFp
        val modulus = field.p
        val x = key.w.affineX
        val y = key.w.affineY
        // Each coordinate must lie in the field range 0 to p-1 before the curve equation is
        // tested.
        require(x.signum() >= 0 && x < modulus && y.signum() >= 0 && y < modulus)
        // Reject points that do not lie on the curve.
        require(
            (y * y).mod(modulus) == (
                x * x * x + key.params.curve.a * x + key.params.curve.b
                ).mod(modulus)
        )
        return key
    }

    private fun privateKey(encoded: ByteArray): ECPrivateKey {
        require(encoded.size in 32 until 513)
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(encoded)) as ECPrivateKey
        try {
            // The scalar must be in 1 to order-1, and on any failure the parsed key is destroyed
            // before the exception is rethrown.
            parameters(key.params); require(key.s.signum() > 0 && key.s < key.params.order)
            return key
        } catch (exception: Exception) { runCatching { key.destroy() }; throw exception }
    }

    fun sign(privateBytes: ByteArray, transcript: ByteArray): ByteArray {
        val key = privateKey(privateBytes)
        try {
            return Signature.getInstance("SHA256withECDSA").run {
                initSign(key); update(transcript); sign()
            }
        } finally { runCatching { key.destroy() } }
    }

    /**
     * Any exception, such as from a malformed key or signature, yields false instead of
     * propagating.
     */
    fun verify(publicBytes: ByteArray, transcript: ByteArray, signature: ByteArray) = runCatching {
        require(signature.size in 8 until 145)
        Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey(publicBytes)); update(transcript)
        }.verify(signature)
    }.getOrDefault(false)

    fun validatePair(privateBytes: ByteArray, publicBytes: ByteArray) {
        // Confirms the pair by signing a fresh random 32-byte challenge and verifying it with the
        // public key.
        publicKey(publicBytes); val challenge = ByteArray(32).also(SecureRandom()::nextBytes)
        require(verify(publicBytes, challenge, sign(privateBytes, challenge)))
    }
}
