/*
 * Holds an account-authority root, a device permit and a storage root opened under the
 * legacy-migration role, and closes them together. open checks that no role root exists yet,
 * authorizes the device, opens the role and validates the result. requireActive rechecks all of
 * them and closes everything when any part is locked. close runs at most once.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

class NativeLegacyMigrationVault private constructor(
    internal val account: NativeVaultAccess,
    val scope: NativeVaultScope,
    private val permit: NativeAccountPermit,
    private val records: NativeAccountJournalRecords,
    internal val storage: NativeVaultAccess,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    val certificate: NativeDeviceCertificate get() = permit.deviceCertificate
    val roster: NativeDeviceRoster get() = permit.deviceRoster
    fun requireActive() {
        if (closed.get()) throw NativeVaultLocked()
        try {
            // Access is validated against the role scope through the journal records, with the
            // account root's own check as the callback.
            records.guarded(permit).validateAccess(scope.copy(vault = ROLE)) { account.requireActive() }
            storage.requireActive()
        } catch (failure: NativeVaultLocked) {
            close()
            throw failure
        }
    }
    fun requireReceipt(archive: NativeLegacyArchiveReceipt) {
        requireActive()
        // MessageDigest.isEqual compares the authority id and capsule digest with the
        // certificate's values in constant time.
        require(archive.scope == certificate.scope && MessageDigest.isEqual(
            archive.authorityId(), certificate.authorityId()
        ) && MessageDigest.isEqual(
            archive.capsuleDigest(), certificate.recoveryDigest()
        ))
    }
    fun requireClosed() {
        check(closed.get())
        // Each root must now report locked; a root that is still active raises
        // IllegalStateException.
        listOf(storage, account).forEach { access ->
            try {
                access.requireActive()
                throw IllegalStateException("Check failed.")
            } catch (_: NativeVaultLocked) {}
        }
    }
    fun endSession() = close()
    override fun close() {
        // compareAndSet makes close run once; the nested finally blocks still try the permit and
        // the account after an earlier failure.
        if (!closed.compareAndSet(false, true)) return
        try { storage.close() } finally {
            try { permit.close() } finally {
                account.forget(this)
                account.close()
            }
        }
    }
    companion object {
        const val ROLE = "legacy-migration-d1"
        fun open(
            account: NativeVaultAccess,
            scope: NativeVaultScope,
            records: NativeAccountJournalRecords,
            roots: NativeVaultRoots,
        ): NativeLegacyMigrationVault {
            account.requireScope(scope)
            require(scope.vault == "account-authority")
            // A role entry that already exists under the roots blocks opening.
            require(roots.read(scope.copy(vault = ROLE)) == null) {
                "native migration role requires an explicit storage transition"
            }
            val permit = NativeAccountRecovery(account, scope).authorizeDevice()
            var access: NativeVaultAccess? = null
            try {
                access = requireNotNull(account.openRole(permit, scope.copy(vault = ROLE), records))
                val vault = account.own(NativeLegacyMigrationVault(
                    account, scope, permit, records, access
                ))
                try {
                    permit.attach(vault)
                    vault.requireActive()
                    return vault
                } catch (failure: Exception) {
                    vault.close()
                    throw failure
                }
            } catch (failure: Exception) {
                // This also covers failures before the vault exists, such as openRole returning
                // null.
                access?.let(account::release)
                account.release(permit)
                throw failure
            }
        }
    }
}
