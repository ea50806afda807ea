/*
 * Keeps a per-account store of verified peer device rosters in the peer-trust vault, and hands out
 * those rosters to messaging transactions. A peer enters the store in one of two ways. One is a
 * two-step verification: prepareVerification opens a NativePeerVerification, and requirePending
 * and confirm re-check it under its lease before writing. The other is pinFirstContact, which pins
 * the first roster seen for a separate first-contact slot. accept and acceptOrdinary advance a
 * stored roster along a verified successor chain. Every stored record uses the binary layout
 * written by encode and parsed by read, and each write zeroes its serialized buffer afterwards.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest

class NativePeerTrust(private val stores: NativeMessagingVaults) {
    /**
     * Its account and realm are fixed at construction. Every incoming scope must share this realm,
     * and the local account never gets a peer record.
     */
    private val local = stores.localIdentityScope()

    /**
     * Derives the vault key as "peer/" plus the 64 lowercase hex characters of SHA-256 over the
     * ASCII account, 32 bytes giving 64 characters. The local account is rejected with an
     * IllegalArgumentException.
     */
    private fun record(account: String): String {
        NativeRecoveryScope(account, 1L, local.realm)
        require(account != local.account)
        return "peer/" + MessageDigest.getInstance("SHA-256")
            .digest(account.toByteArray(Charsets.US_ASCII))
            .joinToString("") { "%02x".format(it) }
    }

    fun prepareVerification(
        scope: NativeRecoveryScope,
        authorityId: ByteArray,
        packet: ByteArray,
    ): NativePeerVerification {
        // Checks run before any transaction: the realm must match, the authority must be 32 bytes
        // and the packet 100 to 65536 bytes.
        stores.requireActive()
        require(scope.realm == local.realm)
        val id = record(scope.account)
        require(authorityId.size == 32)
        require(packet.size in 100 until 65537)
        // Copies are verified so later changes to the caller's arrays cannot alter the roster that
        // was checked.
        val roster = NativeDeviceRoster.verify(scope, authorityId.copyOf(), packet.copyOf())
        var challenge: NativePeerVerification? = null
        try {
            // Verification only applies to an account with no ordinary record yet. The challenge
            // captures the transaction revision so the later steps can detect any intervening
            // write.
            return stores.peerTrust.transaction(setOf(id)) { transaction ->
                if (read(transaction, id, scope.account) != null) {
                    throw NativePeerIdentityChanged()
                }
                stores.peerTrust.own(
                    NativePeerVerification(this, roster, transaction.revision),
                ).also { challenge = it }
            }
        } catch (issue: Exception) {
            // The challenge is assigned only once own() has returned. If the transaction fails
            // afterwards, the already-owned challenge is closed before rethrowing.
            challenge?.close()
            throw issue
        }
    }

    internal fun requirePending(challenge: NativePeerVerification) {
        stores.requireActive()
        challenge.requireOpen()
        // Uses the same guards as confirm but writes nothing, so a caller can check that the
        // challenge is still valid before asking the user to confirm.
        val id = record(challenge.roster.scope.account)
        stores.peerTrust.transaction(setOf(id), challenge.lease) { transaction ->
            if (!challenge.revision.sameRevision(transaction.revision)) {
                throw NativeVaultConflict()
            }
            if (read(transaction, id, challenge.roster.scope.account) != null) {
                throw NativePeerIdentityChanged()
            }
            // This is checked again after the vault reads, so a challenge closed while the
            // transaction ran is still rejected.
            challenge.requireOpen()
        }
    }

    internal fun confirm(challenge: NativePeerVerification) {
        stores.requireActive()
        challenge.requireOpen()
        val id = record(challenge.roster.scope.account)
        // The challenge's lease is passed so the transaction runs under the same operation as the
        // preparation.
        stores.peerTrust.transaction(setOf(id), challenge.lease) { transaction ->
            if (!challenge.revision.sameRevision(transaction.revision)) {
                throw NativeVaultConflict()
            }
            if (read(transaction, id, challenge.roster.scope.account) != null) {
                throw NativePeerIdentityChanged()
            }
            challenge.requireOpen()
            val record = encode(challenge.roster)
            try {
                transaction.put(id, record)
                // Open state is checked once more after the put. A challenge closed during the
                // write then makes the block throw instead of returning normally.
                challenge.requireOpen()
            } finally {
                record.fill(0)
            }
        }
    }

    internal fun forget(challenge: NativePeerVerification) {
        stores.peerTrust.forget(challenge)
    }

    /**
     * Reads only the ordinary record, ignoring any first-contact pin. Passing the local account
     * fails inside record.
     */
    fun current(account: String): NativeDeviceRoster {
        stores.requireActive()
        val id = record(account)
        return stores.peerTrust.transaction(setOf(id)) { transaction ->
            read(transaction, id, account) ?: throw NativePeerUnverified()
        }
    }

    fun <T> messagingTransaction(
        accounts: Set<String>,
        stateIds: Set<String>,
        historyIds: Set<String> = emptySet(),
        operationLease: NativeVaultLease? = null,
        expectedPeerRevision: NativePeerTrustRevision? = null,
        change: (
            Map<String, NativeDeviceRoster>,
            NativeVaultTransaction,
            NativeVaultTransaction?,
        ) -> T,
    ): T {
        // The requested accounts must not be empty. The local account is served from
        // stores.localDeviceRoster() rather than the peer vault.
        val requested = accounts.toSet()
        require(requested.isNotEmpty())
        val remotes = requested.filter { it != local.account }
            .associateWith(::record)
        // The sentinel key is included only when a revision is expected. This keeps the peer key
        // set non-empty, so a peer transaction exists to compare against even if only the local
        // account was requested.
        val revisionIds =
            if (expectedPeerRevision == null) emptySet<String>() else setOf(REVISION_SENTINEL)
        return stores.transaction(
            remotes.values.toSet() + revisionIds,
            stateIds,
            historyIds,
            operationLease,
        ) { peerTransaction, state, history ->
            if (expectedPeerRevision != null) {
                requireNotNull(peerTransaction)
                if (!expectedPeerRevision.matches(peerTransaction.revision)) {
                    throw NativeVaultConflict()
                }
            }
            // With no remote accounts this map is empty and a null peer transaction is never
            // touched. Each remote account must have an ordinary record.
            val rosters = remotes.mapValues { (account, id) ->
                requireNotNull(peerTransaction)
                read(peerTransaction, id, account) ?: throw NativePeerUnverified()
            }.toMutableMap()
            if (local.account in requested) {
                rosters[local.account] = stores.localDeviceRoster()
            }
            change(rosters, state, history)
        }
    }

    /**
     * Captures the current peer-trust revision. A caller can later pass it to messagingTransaction
     * or accept to detect changes made in between.
     */
    fun snapshotRevision(): NativePeerTrustRevision =
        stores.peerTrust.transaction(setOf(REVISION_SENTINEL)) { transaction ->
            NativePeerTrustRevision(transaction.revision)
        }

    fun accept(account: String, chain: List<ByteArray>): Boolean =
        acceptChecked(account, chain, null, null)

    // Only advances the roster while the stored head and the peer-trust
    // revision still match the expected ones.
    fun accept(
        account: String,
        chain: List<ByteArray>,
        expectedHead: NativeDeviceRoster,
        expectedPeerRevision: NativePeerTrustRevision,
    ): Boolean = acceptChecked(
        account,
        chain,
        expectedHead,
        expectedPeerRevision,
    )

    private fun acceptChecked(
        account: String,
        chain: List<ByteArray>,
        expectedHead: NativeDeviceRoster?,
        expectedPeerRevision: NativePeerTrustRevision?,
    ): Boolean {
        stores.requireActive()
        // The chain is copied before the transaction so the caller cannot change it while it is
        // being verified.
        val ordered = NativeDeviceRoster.copyChain(chain)
        val id = record(account)
        return stores.peerTrust.transaction(setOf(id)) { transaction ->
            if (expectedPeerRevision != null &&
                !expectedPeerRevision.matches(transaction.revision)
            ) {
                throw NativeVaultConflict()
            }
            val current = read(transaction, id, account)
                ?: throw NativePeerUnverified()
            // The expected head must agree with the stored roster on scope, revision, digest and
            // encoded bytes. Otherwise another writer has moved the roster on.
            if (expectedHead != null &&
                (current.scope != expectedHead.scope ||
                    current.revision != expectedHead.revision ||
                    !MessageDigest.isEqual(current.digest(), expectedHead.digest()) ||
                    !MessageDigest.isEqual(current.encoded(), expectedHead.encoded()))
            ) {
                throw NativeVaultConflict()
            }
            val authority = authorityId(current)
            var head = current
            for (bytes in ordered) {
                // Each entry is verified against the current roster's scope and authority, so a
                // chain cannot switch authority. An entry whose digest equals the running head is
                // skipped as a repeat. Any other entry must be the direct successor of the head.
                val next = NativeDeviceRoster.verify(current.scope, authority, bytes)
                if (!MessageDigest.isEqual(next.digest(), head.digest())) {
                    next.requireSuccessor(head)
                    head = next
                }
            }
            // If nothing advanced, the call returns false without writing.
            if (MessageDigest.isEqual(head.digest(), current.digest())) return@transaction false
            val record = encode(head)
            try {
                transaction.put(id, record)
            } finally {
                record.fill(0)
            }
            true
        }
    }

    /**
     * Uses the same hash as the ordinary key under a "peer-first/" prefix, so each account has two
     * independent slots.
     */
    private fun firstContact(account: String): String =
        "peer-first/" + record(account).removePrefix("peer/")

    fun pinFirstContact(
        scope: NativeRecoveryScope,
        authorityId: ByteArray,
        packet: ByteArray,
    ): Boolean {
        stores.requireActive()
        require(scope.realm == local.realm)
        require(authorityId.size == 32)
        require(packet.size in 100 until 65537)
        val roster = NativeDeviceRoster.verify(scope, authorityId.copyOf(), packet.copyOf())
        val ordinaryId = record(scope.account)
        val firstContactId = firstContact(scope.account)
        // The ordinary record takes precedence. If either slot already holds a roster, the new one
        // must share its scope and authority, otherwise NativePeerIdentityChanged is thrown. A
        // matching roster returns false and leaves the stored one unchanged, even if the new
        // roster is newer.
        return stores.peerTrust.transaction(setOf(ordinaryId, firstContactId)) { transaction ->
            val current = read(transaction, ordinaryId, scope.account)
                ?: read(transaction, firstContactId, scope.account)
            if (current != null) {
                if (current.scope != roster.scope ||
                    !MessageDigest.isEqual(
                        Companion.authorityId(current),
                        Companion.authorityId(roster),
                    )
                ) {
                    throw NativePeerIdentityChanged()
                }
                return@transaction false
            }
            val record = encode(roster)
            try {
                transaction.put(firstContactId, record)
            } finally {
                record.fill(0)
            }
            true
        }
    }

    /**
     * Falls back from the ordinary record to the first-contact pin. The local account
     * short-circuits to the local roster.
     */
    fun ordinary(account: String): NativeDeviceRoster {
        stores.requireActive()
        if (account == local.account) return stores.localDeviceRoster()
        val ordinaryId = record(account)
        val firstContactId = firstContact(account)
        return stores.peerTrust.transaction(setOf(ordinaryId, firstContactId)) { transaction ->
            read(transaction, ordinaryId, account)
                ?: read(transaction, firstContactId, account)
                ?: throw NativePeerUnverified()
        }
    }

    /**
     * Only checks that an ordinary record exists, without parsing it. The raw bytes are zeroed
     * before the result is returned.
     */
    fun ordinaryCompared(account: String): Boolean {
        stores.requireActive()
        val id = record(account)
        return stores.peerTrust.transaction(setOf(id)) { transaction ->
            transaction.get(id)?.also { it.fill(0) } != null
        }
    }

    fun acceptOrdinary(account: String, chain: List<ByteArray>): Boolean {
        stores.requireActive()
        val ordered = NativeDeviceRoster.copyChain(chain)
        val ordinaryId = record(account)
        val firstContactId = firstContact(account)
        // Advances whichever slot currently holds the roster, so a first-contact pin is updated in
        // place and never moved to the ordinary key.
        return stores.peerTrust.transaction(setOf(ordinaryId, firstContactId)) { transaction ->
            val target = if (transaction.get(ordinaryId)?.also { it.fill(0) } != null) {
                ordinaryId
            } else {
                firstContactId
            }
            // The message lambda throws, so a missing record surfaces as NativePeerUnverified
            // rather than IllegalArgumentException.
            val current = requireNotNull(read(transaction, target, account)) {
                throw NativePeerUnverified()
            }
            val authority = authorityId(current)
            var head = current
            for (bytes in ordered) {
                val next = NativeDeviceRoster.verify(current.scope, authority, bytes)
                if (!MessageDigest.isEqual(next.digest(), head.digest())) {
                    next.requireSuccessor(head)
                    head = next
                }
            }
            if (MessageDigest.isEqual(head.digest(), current.digest())) return@transaction false
            val record = encode(head)
            try {
                transaction.put(target, record)
            } finally {
                record.fill(0)
            }
            true
        }
    }

    fun <T> ordinaryTransaction(
        accounts: Set<String>,
        stateIds: Set<String>,
        historyIds: Set<String> = emptySet(),
        operationLease: NativeVaultLease? = null,
        change: (
            Map<String, NativeDeviceRoster>,
            NativeVaultTransaction,
            NativeVaultTransaction?,
        ) -> T,
    ): T {
        // Unlike messagingTransaction, an empty account set is allowed. Each remote account locks
        // both of its keys.
        val remotes = accounts.filter { it != local.account }
            .associateWith { Pair(record(it), firstContact(it)) }
        return stores.transaction(
            remotes.values.flatMap { listOf(it.first, it.second) }.toSet(),
            stateIds,
            historyIds,
            operationLease,
        ) { peerTransaction, state, history ->
            val rosters = remotes.mapValues { (account, ids) ->
                val peerState = requireNotNull(peerTransaction)
                // Each remote account resolves to its ordinary record first, then its
                // first-contact pin.
                read(peerState, ids.first, account)
                    ?: read(peerState, ids.second, account)
                    ?: throw NativePeerUnverified()
            }.toMutableMap()
            if (local.account in accounts) rosters[local.account] = stores.localDeviceRoster()
            change(rosters, state, history)
        }
    }

    /**
     * Parses a record in encode's layout and re-verifies the roster from the stored authority and
     * packet. Any parse or verification failure becomes NativePeerUnverified, and the stored bytes
     * are always zeroed.
     */
    private fun read(
        transaction: NativeVaultTransaction,
        id: String,
        account: String,
    ): NativeDeviceRoster? {
        val bytes = transaction.get(id) ?: return null
        try {
            // The minimum is 157 bytes: 12 header bytes, a 1-byte account, an 8-byte epoch, 32
            // authority bytes, a 4-byte length and a 100-byte packet. The maximum is 65720: 12 +
            // 128 + 8 + 32 + 4 + 65536.
            require(bytes.size in 157 until MAX_RECORD_BYTES + 1)
            val input = ByteBuffer.wrap(bytes)
            // Record header: magic "PPT1", format version 1.
            require(input.int == 0x50505431 && input.int == 1)
            val accountLength = input.int
            // The 44 bytes that must remain after the account are the 8-byte epoch, 32-byte
            // authority and 4-byte packet length.
            require(accountLength in 1..128 && accountLength <= input.remaining() - 44)
            val storedAccount = ByteArray(accountLength).also(input::get)
            // The stored account must match the requested one byte for byte, so a record cannot be
            // replayed under another account's key.
            require(
                MessageDigest.isEqual(
                    storedAccount,
                    account.toByteArray(Charsets.US_ASCII),
                ),
            )
            val scope = NativeRecoveryScope(account, input.long, local.realm)
            val authorityId = ByteArray(32).also(input::get)
            val packetLength = input.int
            // The packet must fill the rest of the record exactly, so trailing bytes are rejected.
            require(packetLength in 100..65536 && packetLength == input.remaining())
            val packet = ByteArray(packetLength).also(input::get)
            return NativeDeviceRoster.verify(scope, authorityId, packet)
        } catch (issue: Exception) {
            throw NativePeerUnverified()
        } finally {
            bytes.fill(0)
        }
    }

    companion object {
        private const val MAX_RECORD_BYTES = 65720
        private const val REVISION_SENTINEL = "peer/fanout-revision"

        /**
         * A null expected revision matches only a null actual revision.
         */
        private fun NativeVaultRevision?.sameRevision(actual: NativeVaultRevision?): Boolean =
            if (this == null) actual == null else matches(actual)

        private fun authorityId(roster: NativeDeviceRoster): ByteArray = roster.authorityId()

        /**
         * Produces a SHA-256 checkpoint over the scope's context of the roster's authority
         * followed by its digest.
         */
        internal fun checkpoint(roster: NativeDeviceRoster): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(
                roster.scope.context(
                    "pearl/peer-trust/checkpoint/draft2",
                    authorityId(roster) + roster.digest(),
                ),
            )

        private fun encode(roster: NativeDeviceRoster): ByteArray {
            val account = roster.scope.account.toByteArray(Charsets.US_ASCII)
            val packet = roster.encoded()
            // The fixed 56 bytes are: magic 4, version 4, account length 4, epoch 8, authority 32
            // and packet length 4.
            return ByteBuffer.allocate(56 + account.size + packet.size).apply {
                putInt(0x50505431)
                putInt(1)
                putInt(account.size); put(account)
                putLong(roster.scope.epoch)
                put(authorityId(roster))
                putInt(packet.size); put(packet)
            }.array()
        }
    }
}
