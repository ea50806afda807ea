/*
 * Wraps NativeVaultRoots so that scopes accepted by AccountJournalCodec.applies run each operation
 * inside journal.locked, cross-checking the root stored in the journal against the wrapped roots
 * store. Other scopes go straight to the wrapped store. create writes the journal before the root,
 * so a journal that holds a root the store lacks is repaired by the next read.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

internal class NativeAccountJournalRoots(
    private val journal: NativeAccountJournalStore,
    private val roots: NativeVaultRoots,
    private val records: NativeVaultDurableRecords,
) : NativeVaultRoots {
    override fun read(scope: NativeVaultScope): ByteArray? {
        if (!AccountJournalCodec.applies(scope)) return roots.read(scope)
        return journal.locked(scope) { file ->
            val state = AccountJournalCodec.decode(scope, file.read() ?: throw NativeAccountJournalRejected())
            val record = roots.read(scope)
            when (val expected = state.root) {
                // The journal records no root, so any root found in the store is inconsistent.
                null -> {
                    if (record != null) throw NativeAccountJournalRejected()
                    null
                }
                else -> {
                    // The journal holds a root the store lacks, so it is recreated from the
                    // journal. The re-read is then compared with MessageDigest.isEqual.
                    if (record == null) roots.create(scope, expected)
                    val created = roots.read(scope) ?: throw NativeAccountJournalRejected()
                    if (!MessageDigest.isEqual(expected, created)) throw NativeAccountJournalRejected()
                    created
                }
            }
        }
    }

    override fun prepareEnrollment(scope: NativeVaultScope) {
        if (!AccountJournalCodec.applies(scope)) {
            roots.prepareEnrollment(scope)
            return
        }
        journal.locked(scope) { file ->
            val existing = file.read()
            if (existing != null) {
                val state = AccountJournalCodec.decode(scope, existing)
                // An existing journal is accepted only if it is entirely empty: no root, no head
                // revision and no intent.
                if (state.root != null || state.head.revision != null || state.intent != null) {
                    throw NativeAccountJournalRejected()
                }
                records.requireExistingStorage()
            }
            // Enrollment also requires that the store has no root and that the durable records
            // hold no revision yet.
            if (
                roots.read(scope) != null || records.snapshot(
                    scope,
                    AccountJournalCodec.ALLOWED,
                ).revision != null
            ) throw NativeAccountJournalRejected()
            // A fresh empty journal is written only when none existed, so repeating the call on an
            // empty journal leaves it unchanged.
            if (existing == null) {
                file.write(AccountJournalCodec.encode(
                    scope,
                    JournalState(
                        root = null,
                        head = NativeVaultSnapshot(null, emptyMap()),
                    ),
                ))
            }
        }
    }

    override fun create(scope: NativeVaultScope, record: ByteArray) {
        if (!AccountJournalCodec.applies(scope)) {
            roots.create(scope, record)
            return
        }
        journal.locked(scope) { file ->
            require(record.size == 64)
            val state = AccountJournalCodec.decode(scope, file.read() ?: throw NativeAccountJournalRejected())
            if (
                state.root != null ||
                state.head.revision != null ||
                state.intent != null ||
                roots.read(scope) != null
            ) throw NativeAccountJournalRejected()
            // The journal is written first, with its own copy of the record, so the root that the
            // journal expects is durable before the store is touched.
            file.write(
                AccountJournalCodec.encode(
                    scope,
                    JournalState(record.copyOf(), state.head),
                ),
            )
            roots.create(scope, record)
            // The store must now return exactly the bytes passed in; a missing or different root
            // is rejected.
            if (roots.read(scope)?.contentEquals(record) != true) {
                throw NativeAccountJournalRejected()
            }
        }
    }
}
