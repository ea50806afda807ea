/*
 * Stores one protected binding set per conversation and peer in the peer-trust vault, and keeps an
 * index of their record keys so they can be listed. prepare builds a candidate, checks it against
 * the peer revision read first, and wraps both in an approval. install checks that pair again,
 * then writes the record and the extended index in one transaction. current reads one set, page
 * reads sets in index order, and requireBinding scans pages for the single set that holds a given
 * ratchet binding. Every decoded set passes requireCurrent before it is returned.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeProtectedBindingCatalog internal constructor(
    private val stores: NativeMessagingVaults,
) {
    fun prepare(
        peer: NativeRecoveryScope,
        conversation: String,
        exactAllDeviceBindings: List<NativeRatchetBinding>,
    ): NativeProtectedBindingApproval {
        // The revision is read before the candidate is built, so a peer-store change during
        // building makes requireCurrent fail instead of approving stale data.
        val revision = stores.peers.snapshotRevision()
        return NativeProtectedBindingApproval(
            this,
            NativeProtectedBindings.candidate(stores, peer, conversation, exactAllDeviceBindings)
                .also { requireCurrent(it, revision) },
            revision,
        )
    }

    internal fun requireCurrent(candidate: NativeProtectedBindings, revision: NativePeerTrustRevision) {
        candidate.requireCurrent(stores)
        // Revisions are compared by their encoded bytes, so two separate revision objects with
        // equal encodings count as the same revision.
        require(stores.peers.snapshotRevision().encoded() == revision.encoded())
    }

    internal fun install(
        candidate: NativeProtectedBindings,
        revision: NativePeerTrustRevision,
    ): NativeProtectedBindings {
        requireCurrent(candidate, revision)
        val key = record(candidate.conversation, candidate.peer.account)
        val encoded = candidate.encoded()
        try {
            stores.peerTrust.transaction(setOf(key, INDEX)) { snapshot ->
                if (!revision.matches(snapshot.revision)) throw NativeVaultConflict()
                val previous = snapshot.get(key)
                // An existing record is accepted only if it is byte-identical, so installing the
                // same set again does nothing. A different set throws rather than overwriting the
                // record.
                if (previous != null) {
                    try {
                        if (!NativeRatchetCrypto.same(previous, encoded)) {
                            throw NativeProtectedBindingTransitionRequired()
                        }
                    } finally {
                        previous.fill(0)
                    }
                    return@transaction
                }
                val index = index(snapshot)
                // The record is absent here, so its key must also be absent from the index. The
                // index holds at most MAX_APPROVALS keys, so installing the 1025th distinct record
                // fails.
                require(key !in index && index.size < MAX_APPROVALS)
                val nextIndex = NativeRatchetCrypto.frame { output ->
                    output.writeInt(0x50424149)
                    output.writeInt(1)
                    output.writeInt(index.size + 1)
                    // Only the hex suffix of each key is stored, as raw bytes, which index() turns
                    // back into "protected/binding-set/<hex>".
                    for (item in index + key) output.write(NativeMessagingFanoutCodec.unhex(item.substringAfterLast('/')))
                }
                try {
                    snapshot.put(key, encoded)
                    snapshot.put(INDEX, nextIndex)
                } finally {
                    nextIndex.fill(0)
                }
            }
            candidate.requireCurrent(stores)
        } finally {
            encoded.fill(0)
        }
        return candidate
    }

    fun current(conversation: String, peer: NativeRecoveryScope): NativeProtectedBindings {
        val key = record(conversation, peer.account)
        val encoded = stores.peerTrust.transaction(setOf(key)) {
            it.get(key) ?: throw NativePeerUnverified()
        }
        try {
            return NativeProtectedBindings.decode(encoded).also { bindings ->
                require(bindings.peer == peer && bindings.conversation == conversation)
                bindings.requireCurrent(stores)
            }
        } finally {
            encoded.fill(0)
        }
    }

    fun requireBinding(binding: NativeRatchetBinding): NativeProtectedBindings {
        val local = stores.localMessagingScope()
        // Exactly one party must match the local account, device, epoch and realm. A binding that
        // names the local device on both sides, or on neither, is rejected.
        require(
            listOf(binding.initiator, binding.responder)
                .count { party ->
                    party.scope.account == local.account && party.device == local.device &&
                        party.scope.epoch == local.epoch && party.scope.realm == local.realm
                } == 1,
        )
        var match: NativeProtectedBindings? = null
        // The scan reads pages of 64 up to MAX_APPROVALS and stops at the first short page. A
        // second set that contains the binding fails the require, so the match is unique.
        for (offset in 0 until MAX_APPROVALS step 64) {
            val page = page(offset, 64)
            for (candidate in page) if (
                candidate.conversation == binding.conversation &&
                candidate.bindings.contains(binding)
            ) {
                require(match == null)
                match = candidate
            }
            if (page.size < 64) break
        }
        return match ?: throw NativePeerUnverified()
    }

    fun page(offset: Int, limit: Int = 16): List<NativeProtectedBindings> {
        // offset may equal MAX_APPROVALS. For example, offset 1024 with a full index returns an
        // empty list.
        require(offset in 0..MAX_APPROVALS && limit in 1..64)
        val keys = stores.peerTrust.transaction(setOf(INDEX)) {
            index(it)
        }.drop(offset).take(limit)
        if (keys.isEmpty()) return emptyList()
        // Record bytes are read in a second transaction. An indexed key that has no record throws
        // NativePeerUnverified.
        val entries = stores.peerTrust.transaction(keys.toSet()) { snapshot ->
            keys.map { key ->
                val encoded = snapshot.get(key) ?: throw NativePeerUnverified()
                try {
                    NativeProtectedBindings.decode(encoded)
                } finally {
                    encoded.fill(0)
                }
            }
        }
        entries.forEach { it.requireCurrent(stores) }
        return entries
    }

    // Index layout: magic, format version, count, then one 32-byte record hash per entry.
    private fun index(snapshot: NativeVaultTransaction): List<String> {
        val encoded = snapshot.get(INDEX) ?: return emptyList()
        try {
            // The header is 12 bytes (three ints), followed by 32 bytes per entry. Three entries
            // need exactly 108 bytes, which the remaining() check confirms.
            require(encoded.size in 12..12 + MAX_APPROVALS * 32)
            val input = ByteBuffer.wrap(encoded)
            require(input.int == 0x50424149 && input.int == 1)
            val count = input.int
            require(count in 0..MAX_APPROVALS && input.remaining() == count * 32)
            // Duplicate hashes are rejected only after the whole list is built.
            return buildList(count) {
                repeat(count) {
                    val binding = ByteArray(32)
                    input.get(binding)
                    add("protected/binding-set/${NativeWire.hex(binding)}")
                }
            }.also { require(it.distinct().size == it.size) }
        } finally {
            encoded.fill(0)
        }
    }

    private fun record(conversation: String, peer: String): String {
        // Colons are allowed in conversation ids but not in peer ids.
        require(conversation.matches(Regex("[A-Za-z0-9_:-]{1,128}")) &&
            peer.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        // Hashing the framed pair gives a fixed-size key whose digest the index stores as 32
        // bytes.
        val binding = NativeWire.hash(
            NativeRatchetCrypto.frame {
                NativeRatchetCrypto.text(it, conversation)
                NativeRatchetCrypto.text(it, peer)
            },
        )
        return "protected/binding-set/${NativeWire.hex(binding)}"
    }

    companion object {
        private const val INDEX = "protected/binding-set-index"
        private const val MAX_APPROVALS = 1024
    }
}
