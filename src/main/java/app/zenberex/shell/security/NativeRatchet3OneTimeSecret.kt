/*
 * Holds one indexed one-time key bundle that pairs an elliptic-curve key pair with ML-KEM keys,
 * and converts it to and from a framed byte form for storage. generate creates fresh keys. encoded
 * writes a header, the index and four length-prefixed key fields, and decode reads them back in
 * the same order, validates every part and rejects anything else. offer and leaf expose only the
 * public keys to NativeRatchet3Tree, and close releases both key sets.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeRatchet3OneTimeSecret(
    val index: Int,
    val pair: NativeRatchetCrypto.Pair,
    val kem: NativeMlKem.Keys
) : AutoCloseable {
    companion object {
        fun generate(index: Int): NativeRatchet3OneTimeSecret {
            val pair = NativeRatchetCrypto.pair()
            try {
                return NativeRatchet3OneTimeSecret(index, pair, NativeMlKem.keygen())
            } catch (error: Exception) {
                // If ML-KEM key generation fails, the already created pair is closed before the
                // error is rethrown, so it is not leaked.
                pair.close()
                throw error
            }
        }

        fun decode(bytes: ByteArray): NativeRatchet3OneTimeSecret {
            val input = ByteBuffer.wrap(bytes)
            val index: Int
            val publicKey: ByteArray
            var privateKey: ByteArray? = null
            val mlkemPublic: ByteArray
            var mlkemSecret: ByteArray? = null

            try {
                require(
                    bytes.size in 4000..6000 &&
                        input.int == 1347571539 &&
                        input.int == 1
                )
                index = input.int
                // Only indexes 0 to 99 are accepted.
                require(index in 0 until 100)
                publicKey = NativeRatchetCrypto.bytes(input, 65)
                privateKey = NativeRatchetCrypto.bytes(input, 512)
                mlkemPublic = NativeRatchetCrypto.bytes(input, 1568)
                mlkemSecret = NativeRatchetCrypto.bytes(input, 3168)
                // All bytes must be consumed, and the ML-KEM secret must pass validation. Its
                // slice from 1536 until 3104 (1568 bytes, the public key size) must equal the
                // stored public key.
                require(
                    !input.hasRemaining() &&
                        NativeMlKem.secretKeyValid(mlkemSecret) &&
                        NativeRatchetCrypto.same(
                            mlkemPublic,
                            mlkemSecret.copyOfRange(1536, 3104)
                        )
                )
                NativeP256.validatePair(privateKey, NativeRatchetCrypto.pointEncoding(publicKey))
                // The private key is copied because the finally block wipes the decoded array.
                val pair = NativeRatchetCrypto.Pair(publicKey, privateKey.copyOf())
                return NativeRatchet3OneTimeSecret(
                    index,
                    pair,
                    NativeMlKem.Keys(mlkemPublic, mlkemSecret)
                )
            } catch (error: Exception) {
                // Every failure, including a failed require, becomes the same rejection, so
                // callers cannot tell which check failed.
                throw NativeRatchet3Rejected()
            } finally {
                // Wipe the decoded secret material on every exit path.
                privateKey?.fill(0)
                mlkemSecret?.fill(0)
            }
        }
    }

    fun offer(leaves: List<ByteArray>): NativeRatchet3OneTimeOffer =
        NativeRatchet3OneTimeOffer(
            index,
            pair.public,
            kem.publicKey(),
            NativeRatchet3Tree.path(leaves, index)
        )

    fun leaf(): ByteArray =
        NativeRatchet3Tree.leaf(index, pair.public, kem.publicKey())

    fun encoded(): ByteArray {
        val mlkemSecret = kem.encodingForNativeStorage()
        return try {
            NativeRatchetCrypto.frame {
                writeInt(1347571539)
                writeInt(1)
                writeInt(index)
                // This field order must match the order in which decode reads the fields.
                listOf(pair.public, pair.private, kem.publicKey(), mlkemSecret)
                    .forEach {
                        writeInt(it.size)
                        write(it)
                    }
            }
        } finally {
            // The temporary secret encoding is wiped even if framing throws.
            mlkemSecret.fill(0)
        }
    }

    override fun close() {
        pair.close()
        kem.close()
    }
}
