/*
 * Encrypts and decrypts records with AES-GCM under a 32-byte key bound to one scope until a
 * deadline. Each record's context is the associated data, so a box opened under another record
 * name or scope fails authentication. Every operation first calls requireActive, which closes the
 * session and throws NativeVaultLocked once it is closed or past the deadline. deriveRole builds a
 * child session for a permitted related vault with the same clock and deadline.
 */
package app.zenberex.shell.security

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class NativeVaultSession internal constructor(
    private val scope: NativeVaultScope,
    root: ByteArray,
    private val clock: () -> Long,
    private val deadline: Long,
) : AutoCloseable {
    /**
     * The key is copied so zeroing it on close leaves the caller's array alone.
     */
    private val key = root.copyOf().also { require(it.size == 32) }
    private var closed = false

    @Synchronized fun seal(record: String, plain: ByteArray): NativeVaultBox {
        require(plain.size <= MAX_RECORD_BYTES)
        // No IV is passed when encrypting, so the provider generates one, and it is read back into
        // the box.
        val cipher = operation(Cipher.ENCRYPT_MODE)
        cipher.updateAAD(scope.recordContext(record))
        return NativeVaultBox(cipher.iv, cipher.doFinal(plain))
    }

    @Synchronized fun open(record: String, box: NativeVaultBox): ByteArray =
        operation(Cipher.DECRYPT_MODE, box.iv()).apply {
            updateAAD(scope.recordContext(record))
        }.doFinal(box.body())

    private fun operation(mode: Int, iv: ByteArray? = null): Cipher {
        requireActive()
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            val bytes = SecretKeySpec(key, "AES")
            if (iv == null) init(mode, bytes) else init(mode, bytes, GCMParameterSpec(128, iv))
        }
    }

    @Synchronized fun requireActive() {
        if (closed || clock() >= deadline) { close(); throw NativeVaultLocked() }
    }

    fun expiresAt(): Long = deadline

    @Synchronized internal fun deriveRole(target: NativeVaultScope): NativeVaultSession {
        requireActive()
        val account = target.account == scope.account && target.device == scope.device &&
            target.epoch == scope.epoch && target.realm == scope.realm
        // Derivation is allowed only within the same account, device, epoch and realm. It runs
        // from ordinary-d1 to its custody roles, or from account-authority to its derived roles
        // and the two legacy vaults.
        val ordinarySource = scope.vault == "ordinary-d1" && target.vault in NativeOrdinaryCustody.ROLES.values
        val authoritySource = scope.vault == "account-authority" && (
            target.vault in NativeAccountPermit.DERIVED_ROLES.values ||
                target.vault == "legacy-migration-d1" || target.vault == "legacy-pin-d1"
            )
        require(account && (ordinarySource || authoritySource))
        val derivedKey = NativeStorageKey.derive(
            key,
            scope.rootContext(),
            "pearl/native-vault/derived-role/draft2".toByteArray() + target.rootContext(),
        )
        // The derived key is zeroed once the child session has copied it, even if construction
        // throws.
        return try {
            NativeVaultSession(target, derivedKey, clock, deadline)
        } finally {
            derivedKey.fill(0)
        }
    }

    @Synchronized override fun close() {
        closed = true
        key.fill(0)
    }

    companion object {
        const val MAX_RECORD_BYTES: Int = 1 shl 20
    }
}
