/*
 * Seals an authority's encoded bytes under a recovery code and opens them again. An envelope is a
 * 112-byte header followed by the AES-GCM ciphertext with its 16-byte tag. The header holds the
 * magic value, the ints 2 and 1, the iteration count, a 16-byte generation, a 32-byte salt, a
 * 12-byte nonce, a 32-byte public id and the ciphertext length, and whatever scope.context builds
 * from it is used as associated data. decode checks only the structure; open checks the pinned id,
 * decrypts and decodes, and turns every failure except NativeVaultLocked into
 * NativeRecoveryRejected.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class NativeRecoveryEnvelope private constructor(
    private val header: ByteArray,
    private val ciphertext: ByteArray,
) {
    fun encoded(): ByteArray = header + ciphertext

    /**
     * Header bytes 76 to 107.
     */
    fun publicId(): ByteArray = header.copyOfRange(76, 108)

    /**
     * Header bytes 16 to 31.
     */
    fun generation(): ByteArray = header.copyOfRange(16, 32)

    fun matches(other: NativeRecoveryEnvelope): Boolean =
        MessageDigest.isEqual(encoded(), other.encoded())

    fun open(
        scope: NativeRecoveryScope,
        code: NativeRecoveryCode,
        pinnedPublicId: ByteArray,
    ): NativeAccountAuthority {
        // A wrong-sized or mismatched pinned id is rejected before the costly key derivation runs.
        if (pinnedPublicId.size != 32 || !MessageDigest.isEqual(publicId(), pinnedPublicId)) {
            throw NativeRecoveryRejected()
        }
        val encodedAuthority = try {
            // The salt is header bytes 32 to 63, and the nonce is bytes 64 to 75.
            code.withKey(header.copyOfRange(32, 64)) { key ->
                Cipher.getInstance("AES/GCM/NoPadding").run {
                    init(
                        Cipher.DECRYPT_MODE,
                        key,
                        GCMParameterSpec(128, header.copyOfRange(64, 76)),
                    )
                    updateAAD(scope.context("pearl/account-recovery/envelope/draft2", header))
                    doFinal(ciphertext)
                }
            }
        } catch (locked: NativeVaultLocked) {
            throw locked
        } catch (_: Exception) {
            throw NativeRecoveryRejected()
        }
        return try {
            // The decrypted authority's own id must also equal the pinned id; a mismatched
            // authority is closed before rejecting.
            NativeAccountAuthority.decode(scope, encodedAuthority).also { authority ->
                if (!MessageDigest.isEqual(authority.publicId(), pinnedPublicId)) {
                    authority.close()
                    throw NativeRecoveryRejected()
                }
            }
        } catch (locked: NativeVaultLocked) {
            throw locked
        } catch (_: Exception) {
            throw NativeRecoveryRejected()
        } finally {
            // The decrypted bytes are zeroed whether decoding succeeds or fails.
            encodedAuthority.fill(0)
        }
    }

    companion object {
        const val ITERATIONS: Int = 600_000
        const val HEADER_BYTES: Int = 112
        private const val MAGIC: Int = 0x50524531

        fun seal(
            scope: NativeRecoveryScope,
            publicId: ByteArray,
            authority: ByteArray,
            code: NativeRecoveryCode,
        ): NativeRecoveryEnvelope {
            // With a 28 to 1024 byte authority, the ciphertext is 44 to 1040 bytes, the range
            // decode accepts.
            require(publicId.size == 32 && authority.size in 28..1024)
            val random = SecureRandom()
            // The generation, salt and nonce are fresh for each seal, so resealing the same
            // authority yields a different envelope.
            val generation = ByteArray(16).also(random::nextBytes)
            val salt = ByteArray(32).also(random::nextBytes)
            val nonce = ByteArray(12).also(random::nextBytes)
            val header = ByteBuffer.allocate(HEADER_BYTES).apply {
                putInt(MAGIC)
                putInt(2)
                putInt(1)
                putInt(ITERATIONS)
                put(generation)
                put(salt)
                put(nonce)
                put(publicId)
                // The length includes the 16-byte GCM tag; for example, a 100-byte authority
                // records 116, and the encoding is 228 bytes.
                putInt(authority.size + 16)
            }.array()
            val ciphertext = code.withKey(salt) { key ->
                Cipher.getInstance("AES/GCM/NoPadding").run {
                    init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
                    updateAAD(scope.context("pearl/account-recovery/envelope/draft2", header))
                    doFinal(authority)
                }
            }
            return NativeRecoveryEnvelope(header, ciphertext)
        }

        fun decode(input: ByteArray): NativeRecoveryEnvelope {
            return try {
                // This mirrors seal's bounds: 156 to 1152 bytes in total.
                require(HEADER_BYTES + 44 <= input.size && input.size < HEADER_BYTES + 1041)
                val header = ByteBuffer.wrap(input)
                require(header.int == MAGIC && header.int == 2 && header.int == 1 && header.int == ITERATIONS)
                // This skips the generation, salt, nonce and public id to reach the length int at
                // offset 108.
                header.position(108)
                val ciphertextLength = header.int
                require(ciphertextLength == input.size - HEADER_BYTES)
                NativeRecoveryEnvelope(
                    input.copyOfRange(0, HEADER_BYTES),
                    input.copyOfRange(HEADER_BYTES, input.size),
                )
            } catch (_: Exception) {
                throw NativeRecoveryRejected()
            }
        }
    }
}
