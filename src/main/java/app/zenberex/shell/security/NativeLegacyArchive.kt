/*
 * Creates or re-confirms a sealed archive of legacy conversation keys under one storage record. It
 * first proves that the caller holds the recovery code for the account's active recovery envelope.
 * prepare checks the envelope against the current device certificate and opens it with the code.
 * It then seals the imported keys in one storage transaction, and re-reads and re-verifies them in
 * a second transaction before it issues a receipt. On every exit the recovery input, the envelope
 * bytes and each sealed buffer are zeroed and identity is closed, so callers must not reuse
 * identity afterwards.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

internal object NativeLegacyArchive {
    const val RECORD = "migration/legacy-archive"

    fun prepare(
        vault: NativeLegacyMigrationVault,
        identity: NativeLegacyIdentity,
        keys: List<NativeLegacyConversationKey>,
        recoveryInput: CharArray
    ): NativeLegacyArchiveReceipt {
        var activeEnvelope: ByteArray? = null
        try {
            vault.requireActive()
            val recovery = NativeAccountRecovery(vault.account, vault.scope)
            val device = recovery.currentDeviceCertificate()
            activeEnvelope = recovery.activeEnvelope()
            val authorityId = device.authorityId()
            val scope = recovery.scope
            // The envelope is accepted only if its hash equals the digest pinned in the device
            // certificate, so a swapped envelope fails before the recovery code is ever tried.
            require(MessageDigest.isEqual(NativeWire.hash(activeEnvelope), device.recoveryDigest()))
            // Opening the envelope proves the code is correct, and the public id comparison ties
            // the opened authority to the certificate's authorityId.
            NativeRecoveryCode.parse(recoveryInput).use { code ->
                NativeRecoveryEnvelope.decode(checkNotNull(activeEnvelope))
                    .open(scope, code, authorityId)
                    .use { authority -> require(MessageDigest.isEqual(authority.publicId(), authorityId)) }
                NativeLegacyPlainArchive.importKeys(scope, identity, keys).use { archive ->
                    vault.storage.transaction(setOf(RECORD)) { transaction ->
                        val sealed = transaction.get(RECORD)
                        try {
                            // The first run seals and stores the keys. A repeat run with the same
                            // keys leaves the record untouched and only checks that it matches,
                            // while different keys fail the require, so an existing record is
                            // never overwritten.
                            if (sealed == null) {
                                val fresh = archive.seal(authorityId, code)
                                try {
                                    transaction.put(RECORD, fresh)
                                } finally {
                                    fresh.fill(0)
                                }
                            } else {
                                NativeLegacyPlainArchive.open(
                                    scope,
                                    sealed,
                                    authorityId,
                                    identity.publicPoint(),
                                    code
                                ).use { existing -> require(archive.matches(existing)) }
                            }
                        } finally {
                            sealed?.fill(0)
                        }
                    }
                    // A separate transaction re-reads what was committed, so the receipt describes
                    // stored bytes rather than in-memory ones. A missing record here raises
                    // NativeRecoveryRejected.
                    return vault.storage.transaction(setOf(RECORD)) { transaction ->
                        val sealed = transaction.get(RECORD) ?: throw NativeRecoveryRejected()
                        try {
                            NativeLegacyPlainArchive.open(
                                scope,
                                sealed,
                                authorityId,
                                identity.publicPoint(),
                                code
                            ).use { archived -> require(archive.matches(archived)) }
                            // The vault is checked again because it may have stopped being active
                            // while the archive was being sealed and verified.
                            vault.requireActive()
                            NativeLegacyArchiveReceipt.verified(
                                scope,
                                identity.publicPoint(),
                                authorityId,
                                NativeWire.hash(checkNotNull(activeEnvelope)),
                                archive.inventoryDigest(),
                                keys.size,
                                sealed
                            )
                        } finally {
                            sealed.fill(0)
                        }
                    }
                }
            }
        } finally {
            // Runs on success and on any thrown exception alike, so secrets do not outlive the
            // call.
            recoveryInput.fill('\u0000')
            identity.close()
            activeEnvelope?.fill(0)
        }
    }
}
