package app.zenberex.shell.confidential

import app.zenberex.shell.security.NativeP256

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPrivateKeySpec

import javax.crypto.KeyAgreement

/** P-256 ECDH and ECDSA over raw scalars and uncompressed points. */
internal object Curve {
    /**
     * An uncompressed point is a 0x04 tag followed by a 32-byte x and a 32-byte y.
     */
    const val POINT = 65
    const val SCALAR = 32
    /**
     * A P1363 signature is r then s, each padded to 32 bytes.
     */
    const val SIG = 64

    // SubjectPublicKeyInfo header for a P-256 uncompressed point, prepended to every point.
    private val spki = byteArrayOf(
        0x30, 89, 0x30, 19, 0x06, 7, 0x2a, -122, 72, -50, 61, 2, 1,
        0x06, 8, 0x2a, -122, 72, -50, 61, 3, 1, 7, 3, 66, 0,
    )

    /**
     * This is built once on first use and shared by key adoption, the range checks and the
     * generator point.
     */
    private val params: ECParameterSpec by lazy {
        val parameters = AlgorithmParameters.getInstance("EC")
        parameters.init(ECGenParameterSpec("secp256r1"))
        parameters.getParameterSpec(ECParameterSpec::class.java)
    }
    private val order: BigInteger get() = params.order

    /** Cheap shape check: an uncompressed point of the right length. */
    fun shaped(point: ByteArray) = point.size == POINT && point[0] == 0x04.toByte()

    /** Decodes an uncompressed point, or null when it is misshaped or the native decoder refuses it. */
    private fun publicKey(point: ByteArray): ECPublicKey? {
        if (!shaped(point)) return null
        // The native decoder takes a full SubjectPublicKeyInfo, so the fixed header is prepended
        // to the raw point.
        return try { NativeP256.publicKey(spki + point) }
        catch (_: Exception) { null }
    }

    /** True for a point the decoder accepts. */
    fun valid(point: ByteArray) = publicKey(point) != null

    private fun fixed(value: BigInteger): ByteArray {
        val big = value.toByteArray()
        // toByteArray is two's complement, so a value with its top bit set comes out as 33 bytes
        // with a leading zero, and that byte is skipped.
        val start = if (big.size > SCALAR && big[0].toInt() == 0) big.size - SCALAR else 0
        require(big.size - start <= SCALAR)
        // Shorter values are left-padded with zeros, so a 31-byte value lands at offset 1. The
        // temporary array is zeroed afterwards.
        return ByteArray(SCALAR).also { big.copyInto(it, SCALAR - (big.size - start), start) }
            .also { big.fill(0) }
    }

    /** Adopts a raw scalar as a JCA key, refusing one outside [1, order). */
    private fun privateKey(scalar: ByteArray): ECPrivateKey {
        if (scalar.size != SCALAR) throw Refused("key")
        val value = BigInteger(1, scalar)
        // Zero, and anything at or above the group order, is not a usable private scalar.
        if (value.signum() <= 0 || value >= order) throw Refused("key")
        val key = KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(value, params))
        return key as ECPrivateKey
    }

    /** Fresh P-256 scalar and uncompressed point. */
    fun pair(): KeyPair {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"), random)
        val pair = generator.generateKeyPair()
        try {
            val key = pair.private as ECPrivateKey
            return KeyPair(secret = fixed(key.s), public = NativeP256.agreementPoint(pair.public.encoded))
        } finally {
            // The JCA key is destroyed even when encoding throws. A failing destroy is ignored so
            // it cannot replace the result.
            try { pair.private.destroy() } catch (_: Exception) {}
        }
    }

    /** Raw ECDH shared secret between a scalar and a peer point. */
    fun dh(scalar: ByteArray, point: ByteArray): ByteArray {
        // The peer point is checked before the scalar is adopted, so a refused point never reaches
        // key agreement.
        val peer = publicKey(point) ?: throw Refused("weak key")
        val private = privateKey(scalar)
        try {
            val agreement = KeyAgreement.getInstance("ECDH")
            agreement.init(private)
            agreement.doPhase(peer, true)
            val secret = agreement.generateSecret()
            // Any result other than 32 bytes is zeroed and refused.
            if (secret.size != SCALAR) { secret.fill(0); throw Refused("weak key") }
            return secret
        } finally {
            try { private.destroy() } catch (_: Exception) {}
        }
    }

    /** True when the scalar is the one the point was issued against. */
    fun holds(pair: KeyPair): Boolean {
        if (!valid(pair.public)) return false
        // DH with the generator yields the x coordinate of the scalar's own public point.
        val agreement = try { dh(pair.secret, generator()) } catch (_: Refused) { return false }
        // Bytes 1 to 32 of the stored point are its x coordinate.
        return same(agreement, pair.public.copyOfRange(1, 33)).also { agreement.fill(0) }
    }

    private fun generator(): ByteArray = ByteArray(POINT).also { point ->
        point[0] = 0x04
        // Each coordinate is padded to 32 bytes, so x fills offsets 1 to 32 and y fills 33 to 64.
        fixed(params.generator.affineX).copyInto(point, 1)
        fixed(params.generator.affineY).copyInto(point, 33)
    }

    /** ECDSA-P256/SHA-256 over `message`, re-encoded from DER to the IEEE P1363 wire form. */
    fun sign(scalar: ByteArray, message: ByteArray): ByteArray {
        val key = privateKey(scalar)
        try {
            val signer = Signature.getInstance("SHA256withECDSA")
            signer.initSign(key, random)
            signer.update(message)
            return p1363(signer.sign())
        } finally {
            try { key.destroy() } catch (_: Exception) {}
        }
    }

    /** True for a valid ECDSA-P256/SHA-256 signature of `message` under `point`. */
    fun verify(point: ByteArray, sig: ByteArray, message: ByteArray): Boolean {
        if (sig.size != SIG) return false
        val key = publicKey(point) ?: return false
        // r and s must both lie in [1, order).
        val r = BigInteger(1, sig.copyOfRange(0, SCALAR))
        val s = BigInteger(1, sig.copyOfRange(SCALAR, SIG))
        // With both values below the order, the DER built by der needs only short-form lengths.
        if (r.signum() <= 0 || r >= order || s.signum() <= 0 || s >= order) return false
        return try {
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(key)
            verifier.update(message)
            verifier.verify(der(r, s))
        } catch (_: Exception) {
            false
        }
    }

    // Encodes r and s as a DER SEQUENCE of two INTEGERs, using short-form lengths only.
    private fun der(r: BigInteger, s: BigInteger): ByteArray {
        val rb = r.toByteArray(); val sb = s.toByteArray()
        // Each value below the order encodes in at most 33 bytes, so the body is at most 70 bytes
        // and every length fits in one byte.
        return join(byteArrayOf(0x30, (rb.size + sb.size + 4).toByte(), 0x02, rb.size.toByte()), rb,
            byteArrayOf(0x02, sb.size.toByte()), sb)
    }

    // Converts a DER ECDSA signature to the 64-byte r || s form, refusing anything but a strict short-form encoding.
    private fun p1363(der: ByteArray): ByteArray {
        val reader = Reader(der)
        if (reader.u8() != 0x30) throw Refused("signature")
        val length = reader.u8()
        // The declared length must cover exactly the remaining bytes. A long-form length of 128 or
        // more is refused.
        if (length != reader.left || length >= 128) throw Refused("signature")
        fun integer(): BigInteger {
            if (reader.u8() != 0x02) throw Refused("signature")
            // The unsigned read drops any leading sign byte. fixed then rejects a value longer
            // than 32 bytes.
            return BigInteger(1, reader.take(reader.u8()))
        }
        val r = integer()
        val s = integer()
        // No bytes may follow s.
        if (reader.left != 0) throw Refused("signature")
        return fixed(r) + fixed(s)
    }
}
