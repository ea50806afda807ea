/*
 * Groups three role vaults (peer trust, message state, message history) that share one account
 * holder under a single lifecycle, and rechecks before each sensitive operation that the account
 * and every role are still active. Instances come from open, which authorizes the device, opens
 * each role, registers the result with the account and attaches it to the permit, or from
 * ordinary, which wraps a ready holder. Any NativeVaultLocked seen by requireActive closes the
 * object. Secret byte arrays read from storage are zeroed after each use.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

class NativeMessagingVaults private constructor(
    private val holder: NativeMessagingHolder,
    private val records: NativeAccountJournalRecords,
    val peerTrust: NativeVaultAccess,
    val messageState: NativeVaultAccess,
    val messageHistory: NativeVaultAccess
) : AutoCloseable {
    /**
     * Set once by close; compareAndSet on it lets holder.close run at most once, even when close
     * is called from several threads.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Built on first access only, so reading vaults without using peers or outgoing creates
     * neither wrapper.
     */
    val peers: NativePeerTrust by lazy { NativePeerTrust(this) }
    val outgoing: NativeOutgoingQueue by lazy { NativeOutgoingQueue(this) }

    internal fun localIdentityScope(): NativeRecoveryScope {
        requireActive()
        return holder.certificate.scope
    }

    internal fun localMessagingScope(): NativeVaultScope {
        requireActive()
        return holder.gate.source.copy(vault = "message-state-d1")
    }

    internal fun localDeviceRoster(): NativeDeviceRoster {
        requireActive()
        return holder.roster
    }

    internal fun <T> transaction(
        peerIds: Set<String>,
        stateIds: Set<String>,
        historyIds: Set<String>,
        operationLease: NativeVaultLease?,
        change: (
            NativeVaultTransaction?,
            NativeVaultTransaction,
            NativeVaultTransaction?
        ) -> T
    ): T {
        requireActive()
        // Message state is always present, so getValue below cannot fail for it; peer and history
        // roles join only when ids are given, and their transactions then arrive as null. Example:
        // empty peerIds and historyIds {"h1"} give roles {messageState, messageHistory}, and
        // change gets (null, stateTx, historyTx).
        val roles = linkedMapOf(messageState to stateIds)
        if (peerIds.isNotEmpty()) roles[peerTrust] = peerIds
        if (historyIds.isNotEmpty()) roles[messageHistory] = historyIds
        return NativeVaultAccess.batch(
            records.messaging(holder.gate),
            roles,
            operationLease
        ) { transactions ->
            change(
                transactions[peerTrust],
                transactions.getValue(messageState),
                transactions[messageHistory]
            )
        }
    }

    internal fun identityAgreement(point: ByteArray): ByteArray {
        requireActive()
        return holder.agree(point)
    }

    internal fun ordinaryCustody(): NativeOrdinaryRecord {
        requireActive()
        return holder.custody()
    }

    fun localCheckpointForNativeDisplay(): CharArray {
        requireActive()
        // Each checkpoint byte becomes two lowercase hex digits, so byte 0x0a gives "0a" and the
        // result is twice the byte length; a CharArray is returned so the caller can wipe it.
        val checkpoint = NativePeerTrust.checkpoint(holder.roster).joinToString("") {
            "%02x".format(it)
        }.toCharArray()
        // Wipe the checkpoint if the vaults were locked while it was built.
        try {
            requireActive()
            return checkpoint
        } catch (failed: Exception) {
            checkpoint.fill('\u0000')
            throw failed
        }
    }

    fun requireActive() {
        // A closed object fails here without calling the holder or any role.
        if (closed.get()) throw NativeVaultLocked()
        try {
            // Checks the account records first, passing a callback that rechecks the holder, then
            // each role in turn.
            records.guarded(holder.gate).validateAccess(holder.stateScope) { holder.requireActive() }
            peerTrust.requireActive()
            messageState.requireActive()
            messageHistory.requireActive()
        } catch (locked: NativeVaultLocked) {
            close()
            throw locked
        }
    }

    fun endSession() {
        // Does not set the closed flag; the object stays open until close runs or requireActive
        // finds a lock.
        holder.endSession()
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        holder.close(this)
    }

    /**
     * Holder used by open: gate, certificate and roster all come straight from the permit.
     */
    private class Authority(
        private val account: NativeVaultAccess,
        private val permit: NativeAccountPermit
    ) : NativeMessagingHolder {
        override val gate: NativeMessagingGate get() = permit
        override val certificate get() = permit.deviceCertificate
        override val roster get() = permit.deviceRoster
        override val stateScope: NativeVaultScope
            get() = permit.source.copy(
                vault = NativeAccountPermit.DERIVED_ROLES.getValue("message-state")
            )

        /**
         * A device missing from the roster counts as locked, while a missing stored identity
         * record counts as a rejected recovery.
         */
        private fun stored(): Pair<NativeDeviceCertificate, ByteArray> {
            val certificate = permit.deviceRoster.device(permit.source.device)
                ?: throw NativeVaultLocked()
            val stored = account.transaction(setOf("account/device-identity")) { transaction ->
                transaction.get("account/device-identity")
            } ?: throw NativeRecoveryRejected()
            return certificate to stored
        }

        override fun agree(point: ByteArray): ByteArray {
            val (certificate, stored) = stored()
            return try {
                NativeRatchet3Identity.agree(stored, permit.source, certificate, point)
            } finally {
                // The stored identity bytes are zeroed whether agreement returns or throws.
                stored.fill(0)
            }
        }

        override fun custody(): NativeOrdinaryRecord {
            val (certificate, stored) = stored()
            return try {
                val identity = NativeRatchet3Identity.agreementPart(
                    stored,
                    permit.source,
                    certificate
                )
                try {
                    NativeOrdinaryRecord(
                        permit.source,
                        permit.revision,
                        certificate,
                        permit.deviceRoster,
                        identity
                    )
                } finally {
                    // Zeroed once the record constructor returns or throws; this inner finally
                    // runs before the outer one wipes the stored bytes.
                    identity.fill(0)
                }
            } finally {
                stored.fill(0)
            }
        }

        override fun requireActive() = account.requireActive()

        override fun endSession() {
            account.close()
        }

        override fun close(vaults: NativeMessagingVaults) {
            // Releases the three roles, then the permit, and only then drops these vaults from the
            // account.
            account.release(vaults.peerTrust)
            account.release(vaults.messageState)
            account.release(vaults.messageHistory)
            account.release(permit)
            account.forget(vaults)
        }
    }

    companion object {
        fun open(
            account: NativeVaultAccess,
            scope: NativeVaultScope,
            records: NativeAccountJournalRecords,
            roots: NativeVaultRoots
        ): NativeMessagingVaults {
            account.requireScope(scope)
            // Only an account-authority scope is accepted; any other vault name makes require
            // throw IllegalArgumentException.
            require(scope.vault == "account-authority")
            (NativeAccountPermit.ROLES + NativeAccountPermit.DERIVED_ROLES.values).forEach {
                // Opening fails if any role or derived-role vault already has data at this scope,
                // meaning read returns non-null.
                check(roots.read(scope.copy(vault = it)) == null) {
                    "native role requires an explicit storage transition"
                }
            }
            val permit = NativeAccountRecovery(account, scope).authorizeDevice()
            // Records each role as it opens, so a failure partway releases only the roles actually
            // opened.
            val accesses = mutableListOf<NativeVaultAccess>()
            try {
                val by = NativeAccountPermit.ROLES.associateWith { role ->
                    account.openRole(
                        permit,
                        scope.copy(vault = NativeAccountPermit.DERIVED_ROLES.getValue(role)),
                        records
                    ).also { accesses.add(it) }
                }
                val vaults = account.own(
                    NativeMessagingVaults(
                    Authority(account, permit),
                    records,
                    by.getValue("peer-trust"),
                    by.getValue("message-state"),
                    by.getValue("message-history")
                )
                )
                try {
                    // The permit is attached before the first activity check; if either step
                    // throws, close marks the object closed and releases through the holder.
                    permit.attach(vaults)
                    vaults.requireActive()
                    return vaults
                } catch (failed: Exception) {
                    vaults.close()
                    throw failed
                }
            } catch (failed: Exception) {
                // Releases every opened role and then the permit before the exception is rethrown.
                accesses.forEach(account::release)
                account.release(permit)
                throw failed
            }
        }

        /**
         * Takes an existing holder and roles with no authorization or role opening, checks
         * activity once and closes the object if that check throws.
         */
        internal fun ordinary(
            holder: NativeMessagingHolder,
            records: NativeAccountJournalRecords,
            peerTrust: NativeVaultAccess,
            messageState: NativeVaultAccess,
            messageHistory: NativeVaultAccess
        ): NativeMessagingVaults {
            val vaults = NativeMessagingVaults(
                holder, records, peerTrust, messageState, messageHistory
            )
            try {
                vaults.requireActive()
                return vaults
            } catch (failed: Exception) {
                vaults.close()
                throw failed
            }
        }
    }
}
