/*
 * Holds one draft prekey, made of a NativeRatchetCrypto key pair and NativeMlKem keys, either
 * generated fresh or rebuilt from a storage encoding. publicOffer frames the binding digest and
 * both public keys so they can be shared. encodeForNativeStorage frames all four key parts with
 * length prefixes, and decodeForNativeStorage reads them back with size and validity checks. Every
 * method that reads keys is synchronized and fails once consume or close has run, so the prekey
 * can be used only once. close also releases both key holders.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeRatchetDraftPrekey private constructor(
    internal val pair: NativeRatchetCrypto.Pair,
    internal val kem: NativeMlKem.Keys,
) : AutoCloseable {
    /**
     * Set by consume or close. Once it is true, publicOffer, encodeForNativeStorage and consume
     * all fail their check with IllegalStateException.
     */
    private var consumed = false

    private constructor(material: Material) : this(material.pair, material.kem)

    /**
     * Generates fresh keys. The Material detour lets one helper build both parts before the
     * primary constructor runs.
     */
    constructor() : this(material())

    fun publicOffer(binding: NativeRatchetBinding): ByteArray = synchronized(this) {
        check(!consumed)
        NativeRatchetCrypto.frame {
            // The header is a fixed magic value and format version 1. The binding digest and the
            // two public keys follow with no length prefixes, so their sizes are fixed by their
            // producers.
            writeInt(0x50525031)
            writeInt(1)
            write(binding.digest())
            write(pair.public)
            write(kem.publicKey())
        }
    }

    /**
     * Marks the prekey used. A second call throws, so only one caller can claim it.
     */
    internal fun consume() = synchronized(this) {
        check(!consumed)
        consumed = true
    }

    internal fun encodeForNativeStorage(): ByteArray = synchronized(this) {
        check(!consumed)
        // kemBytes is a storage encoding of the KEM keys. It is wiped in finally whether framing
        // succeeds or throws.
        val kemBytes = kem.encodingForNativeStorage()
        try {
            NativeRatchetCrypto.frame {
                writeInt(0x50525053)
                writeInt(1)
                // Each part is written as a 4-byte size followed by its bytes, in the order
                // decodeForNativeStorage reads them: public, private, KEM public, KEM storage
                // bytes.
                listOf(pair.public, pair.private, kem.publicKey(), kemBytes).forEach { bytes ->
                    writeInt(bytes.size)
                    write(bytes)
                }
            }
        } finally {
            kemBytes.fill(0)
        }
    }

    /**
     * Sets consumed before releasing both key holders, so any later method call fails its check.
     */
    override fun close() = synchronized(this) {
        consumed = true
        pair.close()
        kem.close()
    }

    private data class Material(val pair: NativeRatchetCrypto.Pair, val kem: NativeMlKem.Keys)

    internal companion object {
        /**
         * If KEM key generation throws, the pair already created is closed before the error is
         * rethrown, so no half-built material stays open.
         */
        private fun material(): Material {
            val pair = NativeRatchetCrypto.pair()
            return try {
                Material(pair, NativeMlKem.keygen())
            } catch (error: Exception) {
                pair.close()
                throw error
            }
        }

        /**
         * Every failure (bad header, bad size, trailing bytes, an invalid key or a mismatched
         * pair) surfaces only as NativeRatchetRejected. The local private-key and KEM-secret
         * arrays are zeroed in finally.
         */
        fun decodeForNativeStorage(bytes: ByteArray): NativeRatchetDraftPrekey {
            var pairPrivate: ByteArray? = null
            var kemSecret: ByteArray? = null
            return try {
                val input = ByteBuffer.wrap(bytes)
                // The total length must be 4,000 to 6,000 bytes, and the magic and version 1 must
                // match. ByteBuffer reads these ints big-endian.
                require(
                    bytes.size in 4_000..6_000 &&
                        input.int == 0x50525053 &&
                        input.int == 1,
                )
                // Reads a 4-byte size, requires it to be within 1..max and no more than the bytes
                // left, then copies that many bytes. A negative or oversized length therefore
                // fails the require.
                fun value(max: Int): ByteArray {
                    val size = input.int
                    require(size in 1..max && size <= input.remaining())
                    return ByteArray(size).also(input::get)
                }
                val publicKey = value(65)
                val privateKey = value(512)
                pairPrivate = privateKey
                val kemPublic = value(1568)
                val kemSecretValue = value(3168)
                kemSecret = kemSecretValue
                // After the four parts no bytes may remain, so any appended data is rejected.
                require(
                    !input.hasRemaining() &&
                        NativeMlKem.secretKeyValid(kemSecretValue) &&
                        NativeMlKem.publicKeyValid(kemPublic),
                )
                // The secret key carries its own public key at this offset; both must agree.
                require(NativeRatchetCrypto.same(kemPublic, kemSecretValue.copyOfRange(1536, 3104)))
                NativeP256.validatePair(privateKey, NativeRatchetCrypto.pointEncoding(publicKey))
                // The pair gets a clone of privateKey because privateKey itself is zeroed in
                // finally.
                NativeRatchetDraftPrekey(
                    NativeRatchetCrypto.Pair(publicKey, privateKey.clone()),
                    NativeMlKem.Keys(kemPublic, kemSecretValue),
                )
            } catch (_: Exception) {
                throw NativeRatchetRejected()
            } finally {
                pairPrivate?.fill(0)
                kemSecret?.fill(0)
            }
        }
    }
}
