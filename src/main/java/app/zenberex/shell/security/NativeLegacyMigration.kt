/*
 * Opens a legacy plaintext archive with a recovery code. It then runs a time-limited session that
 * binds that archive to one enrolled device before handing it off to device signing. begin checks
 * scope, authority, recovery digest and roster membership, then opens the archive. input describes
 * the archive, acceptChallenge checks a server frame and decrypts a 32-byte nonce from it, and
 * transcript or detachForDeviceSigning use that nonce. Every public instance method calls
 * requireActive first, so authorization, overall lifetime and the challenge deadline are rechecked
 * on each call until close locks the session.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// 中文注释：用恢复码打开旧明文归档，经服务端挑战确认后交由设备签名的迁移会话；会话有时限，关闭时清除 nonce 并关闭归档。
class NativeLegacyMigration private constructor(
    private val receipt: NativeLegacyArchiveReceipt,
    private val certificate: NativeDeviceCertificate,
    private val roster: NativeDeviceRoster,
    private val archive: NativeLegacyPlainArchive,
    private val authorize: () -> Unit,
    private val clock: () -> Long,
    private val started: Long,
) : AutoCloseable {
    /**
     * Null until acceptChallenge succeeds; input and acceptChallenge both require it to be null,
     * so a session accepts at most one challenge.
     */
    private var challengeId: String? = null
    private var nonce: ByteArray? = null
    /**
     * Zero means no challenge yet, and requireActive then skips the deadline test; otherwise it
     * holds an absolute reading of the session clock.
     */
    private var challengeDeadline = 0L
    /**
     * Never reset to false, so a closed session cannot be reused.
     */
    private var closed = false

    /**
     * A failed authorize closes the session before rethrowing, so a rejected caller also ends it.
     */
    @Synchronized
    fun requireActive() {
        if (closed) throw NativeVaultLocked()
        try {
            authorize()
        } catch (error: Exception) {
            close()
            throw error
        }
        val elapsed = clock() - started
        // The session expires 90,000,000,000 clock units after start, which is 90 seconds on the
        // nanosecond clock that the deadline arithmetic assumes. A negative elapsed value, from a
        // clock that went backwards, also locks it.
        if (elapsed < 0 || elapsed >= 90_000_000_000L || challengeDeadline != 0L && clock() >= challengeDeadline) {
            close()
            throw NativeVaultLocked()
        }
    }

    /**
     * Lists the device, hex archive and inventory digests and the key count, in insertion order,
     * for use before any challenge.
     */
    @Synchronized
    fun input(): ByteArray {
        requireActive()
        check(challengeId == null)
        return NativeFlatJson.encode(
            linkedMapOf(
                "device" to certificate.device,
                "archiveDigest" to NativeWire.hex(receipt.archiveDigest()),
                "inventoryDigest" to NativeWire.hex(receipt.inventoryDigest()),
                "keyCount" to receipt.keyCount.toLong(),
            ),
        )
    }

    @Synchronized
    fun acceptChallenge(
        reply: ByteArray,
        now: Long,
    ): ByteArray {
        requireActive()
        check(challengeId == null)
        val fields = NativeFlatJson.decode(reply, setOf("challengeId", "challenge"))
        val frame = NativeWire.bytes(fields["challenge"] as String, 350, 4_096)
        val id = fields["challengeId"] as String
        // The id must be the hex of the frame's hash, which transcript later relies on when it
        // decodes the id back into 32 bytes.
        require(id == NativeWire.hex(NativeWire.hash(frame)))
        val parser = ByteBuffer.wrap(frame)

        // 中文注释：读取 4 字节长度前缀，校验范围后取出对应字节段。
        fun part(
            buffer: ByteBuffer,
            minimum: Int,
            maximum: Int,
        ): ByteArray {
            // Each part is a 4-byte big-endian length and then that many bytes. A length outside
            // the range, or past the end of the buffer, fails before anything is allocated.
            val count = buffer.int
            require(count in minimum..maximum && count <= buffer.remaining())
            return ByteArray(count).also(buffer::get)
        }
        val headerBytes = part(parser, 250, 2_300)
        // 48 bytes is a 32-byte ciphertext plus the 16-byte GCM tag, which matches the nonce size
        // checked after decryption.
        val wrapped = part(parser, 48, 48)
        require(!parser.hasRemaining())
        val header = ByteBuffer.wrap(headerBytes)
        val headerTranscript = part(header, 250, 2_048)
        // The header must echo this session's binding exactly, so a challenge made for another
        // device, roster revision or archive is rejected.
        require(MessageDigest.isEqual(headerTranscript, binding()))
        val expires = ByteBuffer.wrap(part(header, 8, 8)).long
        // The expiry, in milliseconds, must be after now and at most 60,000 later. With now =
        // 1,000, any expires from 1,001 to 61,000 passes.
        require(expires <= now + 60_000 && now + 1 <= expires)
        val signedKey = part(header, 65, 65)
        val challengeNonce = part(header, 12, 12)
        require(!header.hasRemaining())
        NativeLegacyIdentity.requirePoint(signedKey)
        // The archive's legacy key agrees with the signed key, and the shared secret is wiped once
        // derivation ends, even if derivation throws.
        val shared = archive.agree(signedKey)
        val key = try {
            NativeStorageKey.derive(shared, NativeWire.hash(binding()), "pearl/legacy-migration/challenge-key/draft2".toByteArray())
        } finally {
            shared.fill(0)
        }
        val closeable = SecretKeySpec(key, "AES")
        val displayNonce =
            try {
                Cipher.getInstance("AES/GCM/NoPadding").run {
                    init(Cipher.DECRYPT_MODE, closeable, GCMParameterSpec(128, challengeNonce))
                    // The whole header is the AAD, so a changed expiry, signed key or nonce makes
                    // doFinal fail the tag check.
                    updateAAD(headerBytes)
                    doFinal(wrapped)
                }
            } finally {
                // Wiped in finally so the key does not outlive a failed decryption; errors from
                // destroy are ignored so they don't replace the decrypt result.
                key.fill(0)
                try {
                    closeable.destroy()
                } catch (_: Exception) {
                }
            }
        try {
            require(displayNonce.size == 32)
            // Rechecked after the agreement and decryption, so an expiry passed in the meantime
            // closes the session before any state is stored.
            requireActive()
            // Copied because displayNonce is zeroed in the finally below.
            nonce = displayNonce.copyOf()
            challengeId = id
            // 中文注释：挑战时限以毫秒给出，会话时钟以纳秒计。
            challengeDeadline = clock() + (expires - now) * 1_000_000L
            return transcript()
        } finally {
            displayNonce.fill(0)
        }
    }

    /**
     * Rebuilt on each call and used three ways: for the header echo check, hashed as the
     * key-derivation salt, and inside the completion transcript.
     */
    private fun binding() =
        receipt.scope.context(
            "pearl/legacy-migration/binding/draft2",
            NativeWire.frame(
                listOf(
                    certificate.device.toByteArray(Charsets.US_ASCII),
                    certificate.authorityId(),
                    roster.digest(),
                    NativeWire.long(roster.revision),
                    certificate.digest(),
                    receipt.capsuleDigest(),
                    receipt.legacyPublic(),
                    receipt.inventoryDigest(),
                    ByteBuffer.allocate(8).putLong(receipt.keyCount.toLong()).array(),
                    receipt.archiveDigest(),
                ),
            ),
        )

    @Synchronized
    fun transcript(): ByteArray {
        requireActive()
        val challenge = requireNotNull(challengeId)
        // Turns the 64 hex characters of challengeId back into 32 bytes; requireNotNull above
        // means this only works after acceptChallenge.
        val challengeBytes = ByteArray(32) { index -> challenge.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
        // The nonce enters the transcript only as its hash, next to the binding and the challenge
        // bytes.
        return receipt.scope.context(
            "pearl/legacy-migration/completion/draft2",
            NativeWire.frame(listOf(binding(), challengeBytes, NativeWire.hash(requireNotNull(nonce)))),
        )
    }

    @Synchronized
    fun detachForDeviceSigning(
        vault: NativeLegacyMigrationVault,
        journal: NativeLegacyMigrationJournal,
    ): NativeLegacyMigrationProof {
        requireActive()
        vault.requireReceipt(receipt)
        // The vault's account access must cover this device's account-authority scope for the
        // receipt's account, epoch and realm.
        val access = vault.account
        access.requireScope(
            NativeVaultScope(
                receipt.scope.account,
                certificate.device,
                "account-authority",
                receipt.scope.epoch,
                receipt.scope.realm,
            ),
        )
        val proof =
            NativeLegacyMigrationProof.create(
                receipt,
                certificate,
                roster,
                requireNotNull(challengeId),
                requireNotNull(nonce),
                clock(),
                challengeDeadline,
                access,
            )
        try {
            // 中文注释：先把签名阶段写入日志；任一步失败则关闭证明、会话与 vault。
            journal.stageSigning(proof)
            // Checked again after journaling, so a session that expired or lost authorization
            // while the signing stage was written is not detached.
            requireActive()
            // Wipes the session's nonce and closes the archive, which requireClosed then confirms.
            close()
            archive.requireClosed()
            vault.endSession()
            vault.requireClosed()
            // 中文注释：只有原明文 archive 和旧 vault 均已确认关闭后，才建立分离状态。
            proof.establishDetached()
            return proof
        } catch (error: Exception) {
            proof.close()
            close()
            vault.close()
            throw error
        }
    }

    @Synchronized
    override fun close() {
        // A second call leaves the nonce null but still calls archive.close again.
        closed = true
        nonce?.fill(0)
        nonce = null
        archive.close()
    }

    companion object {
        /**
         * Authorization is checked before any verification and again just before construction. The
         * session's lifetime starts at the clock reading taken there.
         */
        fun begin(
            receipt: NativeLegacyArchiveReceipt,
            certificate: NativeDeviceCertificate,
            roster: NativeDeviceRoster,
            recoveryInput: CharArray,
            authorize: () -> Unit,
            clock: () -> Long,
        ): NativeLegacyMigration {
            try {
                authorize()
                require(certificate.scope == receipt.scope && roster.scope == receipt.scope)
                require(MessageDigest.isEqual(certificate.authorityId(), receipt.authorityId()))
                require(MessageDigest.isEqual(certificate.recoveryDigest(), receipt.capsuleDigest()))
                // The roster must hold this device with the same certificate digest, not just the
                // same device name.
                require(roster.devices().any { it.device == certificate.device && MessageDigest.isEqual(it.digest(), certificate.digest()) })
                val code = NativeRecoveryCode.parse(recoveryInput)
                val opened =
                    code.use {
                        NativeLegacyPlainArchive.open(
                            receipt.scope,
                            receipt.encryptedArchive(),
                            receipt.authorityId(),
                            receipt.legacyPublic(),
                            it,
                        )
                    }
                try {
                    // A mismatch in inventory digest or key count closes the opened archive before
                    // rethrowing.
                    require(MessageDigest.isEqual(opened.inventoryDigest(), receipt.inventoryDigest()) && opened.keyCount == receipt.keyCount)
                    authorize()
                    return NativeLegacyMigration(receipt, certificate, roster, opened, authorize, clock, clock())
                } catch (error: Exception) {
                    opened.close()
                    throw error
                }
            } finally {
                // The caller's recovery characters are overwritten on every path, success or
                // failure.
                recoveryInput.fill('\u0000')
            }
        }
    }
}
