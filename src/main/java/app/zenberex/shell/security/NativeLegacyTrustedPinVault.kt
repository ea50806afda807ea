/*
 * Opens device-authorized storage for the legacy pin role after confirming hardware enrollment,
 * installs one pin record idempotently, and captures it with guard data for publication. open
 * needs an account-authority scope whose role has no root yet, and it bundles the account, permit
 * and opened role into one vault. requireActive is rechecked around each storage step. close runs
 * once and releases storage and the permit, then calls account.forget.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Device-authorized storage for one independently compared legacy trusted
 * pin in the legacy pin role.
 */
internal class NativeLegacyTrustedPinVault private constructor(
    private val account: NativeVaultAccess,
    val scope: NativeVaultScope,
    private val permit: NativeAccountPermit,
    private val records: NativeAccountJournalRecords,
    private val storage: NativeVaultAccess,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    /**
     * Fails once closed, if the permit no longer targets the role scope, or if storage is
     * inactive.
     */
    internal fun requireActive() {
        if (closed.get()) throw NativeVaultLocked()
        permit.requireTarget(scope.copy(vault = ROLE)); storage.requireActive()
    }

    /**
     * An absent record is written. A present one must decode to this scope and equal the pin byte
     * for byte, so repeating an install succeeds and a different pin fails.
     */
    fun installCompared(pin: NativeLegacyTrustedPin) {
        requireActive(); pin.requireScope(scope); val encoded = pin.encoded()
        try {
            // Install the pin, or compare it against an already stored one.
            storage.transaction(setOf(ID)) { tx ->
                requireActive(); val current = tx.get(ID)
                if (current == null) tx.put(ID, encoded) else try {
                    NativeLegacyTrustedPin.decodeSealed(current).requireScope(scope); require(MessageDigest.isEqual(current, encoded))
                } finally { current.fill(0) }
                requireActive()
            }
            // Re-read to confirm the stored record is exactly the pin.
            storage.transaction(setOf(ID)) { tx -> val current = tx.get(ID) ?: throw NativeRecoveryRejected(); try { require(MessageDigest.isEqual(current, encoded)); NativeLegacyTrustedPin.decodeSealed(current).requireScope(scope) } finally { current.fill(0) } }
        } finally { encoded.fill(0) }
    }

    fun captureForPublication(): NativeLegacyTrustedPinCapture {
        // The hardware stage and role snapshot are read before and after decoding the stored pin.
        // Any change between the two readings fails the require.
        requireActive(); val h1 = account.hardwareIdentityStage(); val r1 = records.guarded(permit); val p = scope.copy(vault = ROLE)
        val s1 = NativeLegacyTrustedPinStage.fromSnapshot(p, r1.authorizedSnapshot(p, setOf(ID)) { requireActive() })
        val pin = storage.transaction(setOf(ID)) { tx -> val b = tx.get(ID) ?: throw NativeRecoveryRejected(); try { NativeLegacyTrustedPin.decodeSealed(b).also { it.requireScope(scope) } } finally { b.fill(0) } }
        val h2 = account.hardwareIdentityStage(); val s2 = NativeLegacyTrustedPinStage.fromSnapshot(p, r1.authorizedSnapshot(p, setOf(ID)) { requireActive() })
        require(h1.revision().matches(h2.revision()) && MessageDigest.isEqual(h1.sealedDigest(), h2.sealedDigest()) && s1.matches(s2)); requireActive()
        // The comparison/opaque staging objects are transferred only after the
        // final guard/hardware/stage equality above.
        return NativeLegacyTrustedPinCapture(pin, h1, s1, account, records)
    }

    override fun close() {
        // Runs once. Permit close and account.forget still run if storage.close throws.
        if (!closed.compareAndSet(false, true)) return
        try { storage.close() } finally { permit.close(); account.forget(this) }
    }

    companion object {
        const val ID = "legacy-source/pin-v1"; const val ROLE = "legacy-pin-d1"
        fun open(account: NativeVaultAccess, scope: NativeVaultScope, records: NativeAccountJournalRecords, roots: NativeVaultRoots): NativeLegacyTrustedPinVault {
            // roots.read for the role scope must return null.
            account.requireScope(scope); require(scope.vault == "account-authority" && roots.read(scope.copy(vault = ROLE)) == null)
            val lookup = account.hardwareBindingLookup() ?: throw NativeRecoveryRejected()
            val h1 = account.hardwareIdentityStage()
            NativeHardwareAccountRecovery(account, scope) { lookup.existing(it) }.enrolledConfirmation()
            // Enrollment confirmation must leave the hardware stage revision and digest unchanged.
            val h2 = account.hardwareIdentityStage(); require(h1.revision().matches(h2.revision()) && MessageDigest.isEqual(h1.sealedDigest(), h2.sealedDigest()))
            val permit = NativeAccountRecovery(account, scope, lookup).authorizeDevice(); var open: NativeVaultAccess? = null
            // On an Exception, the opened role, if any, and the permit are released before the
            // exception is rethrown.
            try { open = account.openRole(permit, scope.copy(vault = ROLE), records); return account.own(NativeLegacyTrustedPinVault(account, scope, permit, records, open)).also { permit.attach(it); it.requireActive() } }
            catch (e: Exception) { open?.let(account::release); account.release(permit); throw e }
        }
    }
}
