/*
 * Puts a per-scope write-ahead journal in front of durable vault records, so a commit to a
 * journaled account scope can be finished or dropped after an interruption. Scopes the codec does
 * not apply to pass straight through to the underlying records. Each journaled call takes the
 * journal lock for its scope and first runs settle, which reconciles the stored head and pending
 * intent with the current durable snapshot; only then does it read or commit. The messaging and
 * guarded views add a gate: the target and the caller are re-checked before the lock, inside it
 * and after the work, and the settled head revision must pass the gate. The two stage checks only
 * read existing journal and storage, turn every failure into NativeAccountJournalRejected, and
 * zero the decoded bytes afterwards.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Settle and commit compare the journal file against records, so both must describe the same
 * storage.
 */
class NativeAccountJournalRecords(
    private val journal: NativeAccountJournalStore,
    private val records: NativeVaultDurableRecords,
) : NativeVaultRecords {

    fun messaging(permit: NativeMessagingGate): NativeVaultBatchRecords {
        // Batch access works only when the durable records also support atomic batches; otherwise
        // building the view fails at once.
        val backend = records as? NativeVaultBatchRecords
            ?: throw IllegalStateException("native messaging requires atomic storage")
        return object : NativeVaultBatchRecords {
            // The check closure requires every scope to be a permitted target and then runs the
            // caller's authorize. It runs before locking, inside the lock, during any replay in
            // settle, inside run, and after run.
            private fun <T> authorized(
                scopes: Set<NativeVaultScope>,
                authorize: () -> Unit,
                run: (() -> Unit) -> T,
            ): T {
                NativeVaultBatchBounds.scopes(scopes)
                val check: () -> Unit = {
                    scopes.forEach(permit::requireTarget)
                    authorize()
                }
                check()
                // The lock and settle use the gate's source scope, not the requested scopes, and
                // the settled head revision must satisfy permit.requireRevision.
                return journal.locked(permit.source) { file ->
                    check()
                    permit.requireRevision(
                        settle(permit.source, file, replayInitial = true, authorize = check).head.revision,
                    )
                    // A check that fails after the work still throws, so the caller never receives
                    // the result.
                    run(check).also { check() }
                }
            }

            override fun snapshotBatch(
                requests: Map<NativeVaultScope, Set<String>>,
                authorize: () -> Unit,
            ): Map<NativeVaultScope, NativeVaultSnapshot> {
                // The caller's sets are copied first, so the values checked by the bounds are the
                // ones passed to the backend.
                val checked = requests.mapValues { it.value.toSet() }
                NativeVaultBatchBounds.requests(checked)
                return authorized(checked.keys, authorize) { static ->
                    backend.snapshotBatch(checked, static)
                }
            }

            override fun commitBatch(
                expected: Map<NativeVaultScope, NativeVaultRevision?>,
                changes: Map<NativeVaultScope, Map<String, NativeVaultBox?>>,
                authorize: () -> Unit,
            ) {
                val checkedExpected = expected.toMap()
                // Both maps are copied before the bounds check for the same reason as the request
                // sets above.
                val checkedChanges = changes.mapValues { (_, changed) -> changed.toMap() }
                NativeVaultBatchBounds.changes(checkedExpected, checkedChanges)
                authorized(checkedExpected.keys, authorize) { static ->
                    backend.commitBatch(checkedExpected, checkedChanges, static)
                }
            }
        }
    }

    /**
     * Single-scope form of the messaging view; the work goes to the durable records directly,
     * under the source scope's lock and after settle.
     */
    fun guarded(permit: NativeMessagingGate): NativeVaultRecords =
        object : NativeVaultRecords {
            private fun <T> authorized(
                scope: NativeVaultScope,
                authorize: () -> Unit,
                run: (() -> Unit) -> T,
            ): T {
                val check: () -> Unit = {
                    permit.requireTarget(scope)
                    authorize()
                }
                check()
                return journal.locked(permit.source) { file ->
                    check()
                    permit.requireRevision(
                        settle(permit.source, file, replayInitial = true, authorize = check).head.revision,
                    )
                    run(check).also { check() }
                }
            }

            override fun snapshot(
                scope: NativeVaultScope,
                ids: Set<String>,
            ): NativeVaultSnapshot = authorizedSnapshot(scope, ids) {}

            override fun authorizedSnapshot(
                scope: NativeVaultScope,
                ids: Set<String>,
                authorize: () -> Unit,
            ): NativeVaultSnapshot =
                authorized(scope, authorize) { static ->
                    records.authorizedSnapshot(scope, ids, static)
                }

            // Runs the whole gated sequence with no read or write, so it settles the journal and
            // checks the revision and access only.
            override fun validateAccess(
                scope: NativeVaultScope,
                authorize: () -> Unit,
            ) = authorized(scope, authorize) { check -> check() }

            override fun commit(
                scope: NativeVaultScope,
                expected: NativeVaultRevision?,
                changes: Map<String, NativeVaultBox?>,
                authorize: () -> Unit,
            ): NativeVaultRevision =
                authorized(scope, authorize) { static ->
                    records.commit(scope, expected, changes, static)
                }
        }

    /**
     * Maps every id in either snapshot to its value in to, where null means delete. For example,
     * from {a, b} and to {b, c} gives a→null, b→to[b], c→to[c].
     */
    private fun changes(
        from: NativeVaultSnapshot,
        to: NativeVaultSnapshot,
    ): Map<String, NativeVaultBox?> = (from.records.keys + to.records.keys).associateWith { id ->
        to.records[id]
    }

    // Brings the journal in line with durable storage, finishing or dropping a pending intent.
    private fun settle(
        scope: NativeVaultScope,
        file: NativeAccountJournalFile,
        replayInitial: Boolean,
        authorize: () -> Unit,
    ): JournalState {
        // A missing journal file, or one with no root, is rejected rather than started fresh.
        val stored = AccountJournalCodec.decode(scope, file.read() ?: throw NativeAccountJournalRejected())
        val root = stored.root ?: throw NativeAccountJournalRejected()
        records.requireExistingStorage()
        val current = records.snapshot(scope, AccountJournalCodec.ALLOWED)
        val intent = stored.intent
        if (intent != null) {
            // The first match wins. An intent that already matches durable storage means the
            // commit landed, so the intent becomes the head.
            val settled = when {
                AccountJournalCodec.matches(intent, current) ->
                    JournalState(root, intent)
                // When the head still matches and has no revision, the pending intent is the first
                // commit. With replay enabled it is re-applied from null to the intent's revision,
                // then re-read to confirm.
                AccountJournalCodec.matches(stored.head, current) &&
                    stored.head.revision == null &&
                    replayInitial -> {
                    authorize()
                    records.commitExact(
                        scope = scope,
                        expected = null,
                        next = requireNotNull(intent.revision),
                        changes = changes(stored.head, intent),
                        authorize = authorize,
                    )
                    if (!AccountJournalCodec.matches(
                            intent,
                            records.snapshot(scope, AccountJournalCodec.ALLOWED),
                        )
                    ) {
                        throw NativeAccountJournalRejected()
                    }
                    JournalState(root, intent)
                }
                // Without replay, a pending first intent is left in place and nothing is written.
                AccountJournalCodec.matches(stored.head, current) &&
                    stored.head.revision == null ->
                    return stored
                // The head still matches with a revision, so the commit never reached storage and
                // the intent is dropped.
                AccountJournalCodec.matches(stored.head, current) ->
                    JournalState(root, stored.head)
                else -> throw NativeAccountJournalRejected()
            }
            // The settled state is written with no intent, so the next settle takes the no-intent
            // path.
            file.write(AccountJournalCodec.encode(scope, settled))
            return settled
        }
        // With no intent pending, durable storage must equal the journal head exactly.
        if (!AccountJournalCodec.matches(stored.head, current)) {
            throw NativeAccountJournalRejected()
        }
        return stored
    }

    /**
     * Plain reads never replay a pending first intent; they only settle landed or dropped ones.
     */
    override fun snapshot(
        scope: NativeVaultScope,
        ids: Set<String>,
    ): NativeVaultSnapshot = openSnapshot(scope, ids, replayInitial = false) {}

    override fun authorizedSnapshot(
        scope: NativeVaultScope,
        ids: Set<String>,
        authorize: () -> Unit,
    ): NativeVaultSnapshot = openSnapshot(scope, ids, replayInitial = true, authorize = authorize)

    private fun openSnapshot(
        scope: NativeVaultScope,
        ids: Set<String>,
        replayInitial: Boolean,
        authorize: () -> Unit,
    ): NativeVaultSnapshot {
        if (!AccountJournalCodec.applies(scope)) {
            return records.authorizedSnapshot(scope, ids, authorize)
        }
        val checked = ids.toSet()
        NativeVaultTransaction.validate(scope, checked)
        // Only ids from ALLOWED can be read through the journal.
        require(checked.all(AccountJournalCodec.ALLOWED::contains))
        return journal.locked(scope) { file ->
            authorize()
            val head = settle(scope, file, replayInitial, authorize).head
            authorize()
            // The returned revision is the journal head's, and the records are filtered to the
            // requested ids.
            NativeVaultSnapshot(head.revision, head.records.filterKeys(checked::contains))
        }
    }

    override fun commit(
        scope: NativeVaultScope,
        expected: NativeVaultRevision?,
        changes: Map<String, NativeVaultBox?>,
        authorize: () -> Unit,
    ): NativeVaultRevision {
        if (!AccountJournalCodec.applies(scope)) {
            return records.commit(scope, expected, changes, authorize)
        }
        val checked = changes.toMap()
        // An empty change set, or one touching an id outside ALLOWED, is refused.
        require(checked.isNotEmpty() && checked.keys.all(AccountJournalCodec.ALLOWED::contains))
        return journal.locked(scope) { file ->
            authorize()
            val recovered = settle(scope, file, replayInitial = true, authorize = authorize)
            val current = recovered.head
            // Null expected requires that nothing has been committed yet; otherwise expected must
            // match the current head revision.
            if (if (expected == null) current.revision != null else !expected.matches(current.revision)) {
                throw NativeVaultConflict()
            }
            // Each commit gets a fresh random 16-byte revision, which commitExact must then report
            // back.
            val next = ByteArray(16)
                .also(SecureRandom()::nextBytes)
                .let(::NativeVaultRevision)
            val updated = buildMap {
                putAll(current.records)
                // A null box deletes the id from the merged record set, and a non-null box inserts
                // or replaces it.
                checked.forEach { (id, box) ->
                    if (box == null) remove(id) else put(id, box)
                }
            }
            // The first commit must create account/recovery-pending and must not leave
            // account/recovery-active.
            if (current.revision == null) {
                require(
                    updated.containsKey("account/recovery-pending") &&
                        !updated.containsKey("account/recovery-active"),
                )
            } else {
                // Once a device roster exists, a commit may replace it or leave it out, but may
                // not set it to null.
                require(!current.records.containsKey("account/device-roster") ||
                    !checked.containsKey("account/device-roster") ||
                    checked["account/device-roster"] != null)
                listOf(
                    "account/authority",
                    "account/device-identity",
                    "account/device-certificate",
                ).forEach { id ->
                    val old = current.records[id]
                    // These three records, once present, may only be rewritten with identical iv
                    // and body. Deleting one fails in requireNotNull.
                    if (old != null && checked.containsKey(id)) {
                        val changed = requireNotNull(checked[id])
                        require(
                            MessageDigest.isEqual(old.iv(), changed.iv()) &&
                                MessageDigest.isEqual(old.body(), changed.body()),
                        )
                    }
                }
            }
            val intent =
                NativeVaultSnapshot(next, updated)
            authorize()
            // The intent is journaled before durable storage changes so an interrupted commit can be settled.
            file.write(
                AccountJournalCodec.encode(
                    scope,
                    JournalState(recovered.root, current, intent),
                ),
            )
            // Storage must reach exactly the intent, and a re-read must confirm it, before the
            // intent is promoted to head.
            try {
                authorize()
                require(records.commitExact(scope, expected, next, checked, authorize).matches(next))
                if (!AccountJournalCodec.matches(intent, records.snapshot(scope, AccountJournalCodec.ALLOWED))) {
                    throw NativeAccountJournalRejected()
                }
                file.write(
                    AccountJournalCodec.encode(
                        scope,
                        JournalState(recovered.root, intent),
                    ),
                )
                next
            } catch (failure: Exception) {
                // On failure, settle runs without replay to promote or drop the intent. Any settle
                // error is swallowed so the original failure is the one rethrown.
                try {
                    settle(scope, file, replayInitial = false) {}
                } catch (ignored: Exception) {
                }
                throw failure
            }
        }
    }

    /**
     * Checks that the journaled account still holds the given hardware identity stage, using only
     * existing files and read-only storage.
     */
    fun requireHardwareIdentityStage(stage: NativeHardwareDeviceIdentityStage) {
        val scope = stage.scope
        var encoded: ByteArray? = null
        var checked: JournalState? = null
        try {
            require(AccountJournalCodec.applies(scope))
            val durable = records as? NativeVaultExistingReadOnlyRecords
                ?: throw NativeAccountJournalRejected()
            records.requireExistingStorage()
            journal.existingLocked(scope) { file ->
                val bytes = file.readExisting()
                encoded = bytes
                val decoded = AccountJournalCodec.decode(scope, bytes)
                checked = decoded
                val root = decoded.root
                // A journal with a pending intent is rejected, not settled, because this path
                // never writes.
                if (root == null || decoded.intent != null) {
                    throw NativeAccountJournalRejected()
                }
                records.requireExistingStorage()
                val snapshot = durable.existingSnapshot(scope, AccountJournalCodec.ALLOWED)
                if (!AccountJournalCodec.matches(decoded.head, snapshot)) {
                    throw NativeAccountJournalRejected()
                }
                val current = NativeHardwareDeviceIdentityStage.fromSnapshot(scope, snapshot)
                // The revision and sealed digest must both match; the digests are compared with
                // MessageDigest.isEqual.
                if (!stage.revision().matches(current.revision()) ||
                    !MessageDigest.isEqual(stage.sealedDigest(), current.sealedDigest())
                ) {
                    throw NativeAccountJournalRejected()
                }
            }
        } catch (failure: Exception) {
            // Every failure, including a failed require, comes out as the same rejection.
            throw NativeAccountJournalRejected()
        } finally {
            // The raw journal bytes and the decoded root are zeroed whether the check passes or
            // fails.
            encoded?.fill(0)
            checked?.root?.fill(0)
        }
    }

    fun requireLegacyPinStage(
        accountStage: NativeHardwareDeviceIdentityStage,
        pinStage: NativeLegacyTrustedPinStage,
    ) {
        val scope = accountStage.scope
        var encoded: ByteArray? = null
        var checked: JournalState? = null
        try {
            require(AccountJournalCodec.applies(scope))
            // The pin stage must use the account scope with only the vault changed to
            // "legacy-pin-d1".
            require(pinStage.scope == scope.copy(vault = "legacy-pin-d1"))
            // The read-only view is needed for existingSnapshot on both the account scope and the
            // pin scope.
            val durable = records as? NativeVaultExistingReadOnlyRecords
                ?: throw NativeAccountJournalRejected()
            records.requireExistingStorage()
            journal.existingLocked(scope) { file ->
                val bytes = file.readExisting()
                encoded = bytes
                val decoded = AccountJournalCodec.decode(scope, bytes)
                checked = decoded
                if (decoded.root == null || decoded.intent != null) {
                    throw NativeAccountJournalRejected()
                }
                records.requireExistingStorage()
                val accountSnapshot = durable.existingSnapshot(
                    scope,
                    AccountJournalCodec.ALLOWED,
                )
                if (!AccountJournalCodec.matches(decoded.head, accountSnapshot)) {
                    throw NativeAccountJournalRejected()
                }
                val currentAccount = NativeHardwareDeviceIdentityStage.fromSnapshot(
                    scope,
                    accountSnapshot,
                )
                // The account side must match exactly as in requireHardwareIdentityStage before
                // the pin is compared.
                if (!accountStage.revision().matches(currentAccount.revision()) ||
                    !MessageDigest.isEqual(accountStage.sealedDigest(), currentAccount.sealedDigest())
                ) {
                    throw NativeAccountJournalRejected()
                }
                // The pin stage is rebuilt from the legacy-source/pin-v1 record alone and must
                // match the given stage.
                val currentPin = NativeLegacyTrustedPinStage.fromSnapshot(
                    pinStage.scope,
                    durable.existingSnapshot(pinStage.scope, setOf("legacy-source/pin-v1")),
                )
                if (!pinStage.matches(currentPin)) {
                    throw NativeAccountJournalRejected()
                }
            }
        } catch (failure: Exception) {
            // As above, any failure is reported as a rejection, and the finally block zeroes the
            // bytes read.
            throw NativeAccountJournalRejected()
        } finally {
            encoded?.fill(0)
            checked?.root?.fill(0)
        }
    }

}
