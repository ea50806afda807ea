/*
 * Holds the byte-level helpers for building and checking protocol messages. frame writes fields
 * into a buffer that is wiped on close. Strings go out with a 4-byte length prefix, and
 * ByteBuffer.bytes reads such length-prefixed fields back within stated bounds. derive turns
 * HMAC-SHA256 into keys of up to 64 bytes and wipes each intermediate block. pair and
 * pointEncoding handle P-256 keys through NativeP256. seal emits nonce, ciphertext and tag in the
 * exact layout that open expects.
 */
package app.zenberex.shell.security

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object NativeRatchetCrypto {
    private const val MacAlgorithm = "HmacSHA256"
    private const val AeadAlgorithm = "AES/GCM/NoPadding"
    private val random = SecureRandom()

    /**
     * Passes the same stream as both receiver and argument, flushes it, then copies the bytes out
     * before use closes Output and zeroes its internal buffer.
     */
    fun frame(write: DataOutputStream.(DataOutputStream) -> Unit): ByteArray = Output().use { raw ->
        DataOutputStream(raw).also { it.write(it) }.flush()
        raw.toByteArray()
    }

    /**
     * Writes a 4-byte big-endian length, then the bytes; characters outside ASCII become the
     * charset's replacement byte.
     */
    fun DataOutputStream.text(value: String) {
        val bytes = value.toByteArray(Charsets.US_ASCII)
        writeInt(bytes.size)
        write(bytes)
    }

    /**
     * Both overloads map to the same JVM signature, so this name keeps them apart.
     */
    @JvmName("textTo")
    fun text(output: DataOutputStream, value: String) = output.text(value)

    /**
     * The length is read before the check, so a rejected field still moves the position by 4. For
     * example, with max 32 a length of 40 fails, as does a negative length or a length larger than
     * remaining().
     */
    fun ByteBuffer.bytes(max: Int, allowEmpty: Boolean = false): ByteArray {
        val size = int
        require((if (allowEmpty) 0 else 1) <= size && size <= max && size <= remaining())
        return ByteArray(size).also { get(it) }
    }

    @JvmName("bytesFrom")
    fun bytes(input: ByteBuffer, max: Int, allowEmpty: Boolean = false): ByteArray = input.bytes(max, allowEmpty)

    fun hash(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * Compares without stopping at the first differing byte.
     */
    fun same(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)

    fun random(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    fun hmac(key: ByteArray, bytes: ByteArray): ByteArray =
        Mac.getInstance(MacAlgorithm).run {
            init(SecretKeySpec(key, MacAlgorithm))
            doFinal(bytes)
        }

    /**
     * Same as the public hmac but takes its Mac from the caller's factory, which lets derive use
     * an injected one.
     */
    private fun hmac(key: ByteArray, bytes: ByteArray, createMac: () -> Mac): ByteArray =
        createMac().run {
            init(SecretKeySpec(key, MacAlgorithm))
            doFinal(bytes)
        }

    fun derive(
        ikm: ByteArray,
        salt: ByteArray,
        info: String,
        size: Int = 64,
        createMac: () -> Mac = { Mac.getInstance(MacAlgorithm) },
    ): ByteArray {
        // Two expand blocks give at most 64 bytes.
        require(size in 1..64)
        val label = info.toByteArray(Charsets.US_ASCII)
        // The extract step keys HMAC with the salt over ikm. Expansion then computes T1 =
        // HMAC(prk, info||1) and T2 = HMAC(prk, T1||info||2); size 40 returns all 32 bytes of T1
        // plus the first 8 of T2.
        val prk = hmac(salt, ikm, createMac)
        var first: ByteArray? = null
        var second: ByteArray? = null
        try {
            first = hmac(prk, label + byteArrayOf(1), createMac)
            // HKDF with HMAC-SHA256, expanded to at most two 32-byte blocks.
            if (size <= 32) return first.copyOf(size)
            val input = first + label + byteArrayOf(2)
            try {
                second = hmac(prk, input, createMac)
            } finally {
                input.fill(0)
            }
            val joined = first + second
            try {
                return joined.copyOf(size)
            } finally {
                joined.fill(0)
            }
        } finally {
            // Also runs on the early return, after copyOf has already made the result.
            prk.fill(0)
            first?.fill(0)
            second?.fill(0)
        }
    }

    /**
     * The caller owns the returned Pair and must close it to wipe the encoded private key.
     */
    fun pair(): Pair {
        val pair = KeyPairGenerator.getInstance("EC").run {
            initialize(ECGenParameterSpec("secp256r1"))
            generateKeyPair()
        }
        var encodedPrivate: ByteArray? = null
        return try {
            Pair(
                NativeP256.agreementPoint(pair.public.encoded),
                pair.private.encoded.also { encodedPrivate = it },
            )
        } catch (error: Throwable) {
            // Clears the private encoding if agreementPoint succeeded but constructing Pair
            // failed.
            encodedPrivate?.fill(0)
            throw error
        } finally {
            try {
                // destroy can throw for key types that don't support it; the error is swallowed so
                // it cannot replace the result or the original exception.
                pair.private.destroy()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Validates only and discards the encoding.
     */
    fun point(value: ByteArray) {
        pointEncoding(value)
    }

    fun pointEncoding(value: ByteArray): ByteArray {
        // Accepts only a 65-byte uncompressed point, 0x04 followed by X and Y.
        require(value.size == 65 && value[0] == 4.toByte())
        // X.509 SubjectPublicKeyInfo prefix for an uncompressed public key on the named curve secp256r1.
        val prefix = byteArrayOf(
            0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(),
            0x3D, 0x02, 0x01, 0x06, 0x08, 0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(), 0x3D,
            0x03, 0x01, 0x07, 0x03, 0x42, 0x00,
        )
        val encoding = prefix + value
        // Its return value is not used.
        NativeP256.publicKey(encoding)
        return encoding
    }

    /**
     * Output is a fresh 12-byte nonce, then ciphertext, then a 16-byte tag, so a 5-byte plaintext
     * seals to 33 bytes.
     */
    fun seal(key: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray {
        val nonce = random(12)
        return nonce + Cipher.getInstance(AeadAlgorithm).run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
            doFinal(plaintext)
        }
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun open(key: ByteArray, aad: ByteArray, sealed: ByteArray): ByteArray {
        // 28 is the 12-byte nonce plus the 16-byte tag, which is what an empty plaintext seals to.
        require(sealed.size >= 28)
        return Cipher.getInstance(AeadAlgorithm).run {
            init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, sealed.copyOfRange(0, 12)),
            )
            updateAAD(aad)
            // A wrong key, AAD or tampered data fails here with AEADBadTagException, a
            // BadPaddingException.
            doFinal(sealed, 12, sealed.size - 12)
        }
    }

    private class Output : ByteArrayOutputStream() {
        override fun close() {
            buf.fill(0)
            reset()
        }
    }

    /**
     * close wipes only the private bytes.
     */
    class Pair(val public: ByteArray, val private: ByteArray) : AutoCloseable {
        override fun close() = private.fill(0)
    }
}
