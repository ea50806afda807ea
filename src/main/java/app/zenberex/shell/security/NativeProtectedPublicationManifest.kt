/*
 * Holds a checked plan for publishing one protected direct message to several remote devices, with
 * one entry per ratchet binding that carries hex digests of that device's envelope. A manifest
 * comes from create, which builds entries from approved bindings, per-target envelopes and an
 * inventory, or from decode, which reads the binary form written by encoded. Both paths end in the
 * private constructor, whose init block enforces the structural rules and computes the publication
 * string. After that, the manifest checks server responses and envelopes against its stored
 * entries and builds the chunk for each index. Byte arrays holding intermediate material are wiped
 * in finally blocks once they have been used.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.util.Collections

/**
 * Reached only through create or decode. Entries must already be in ascending membership-key
 * order, and begin is copied so callers may wipe their array after construction.
 */
internal class NativeProtectedPublicationManifest private constructor(
    val local: NativeVaultScope,
    val context: NativeOutgoingContext,
    val peer: NativeRecoveryScope,
    entries: List<Entry>,
    begin: ByteArray,
) {
    /**
     * One fanout target: checkpoint, ciphertext and chunk must each be 64 lowercase hex
     * characters, and size is the envelope length in bytes, all enforced in init.
     */
    data class Entry(
        val binding: NativeRatchetBinding,
        val checkpoint: String,
        val ciphertext: String,
        val size: Int,
        val chunk: String,
    )

    /**
     * The caller's list is copied and wrapped read-only, so later changes to it cannot alter the
     * checked entries.
     */
    private val entries: List<Entry> = Collections.unmodifiableList(ArrayList(entries))
    /**
     * Copied because create and decode fill their begin array with zeros right after construction;
     * without the copy the stored value would be wiped too.
     */
    private val originalBegin = begin.copyOf()
    val bindings: List<NativeRatchetBinding>
    val publication: String

    init {
        bindings = Collections.unmodifiableList(entries.map { it.binding })
        // Accepts 1 to 63 entries, and the peer must share the local realm.
        require(local.vault == "message-state-d1" &&
            context.protocol == "pearl-shared-native-ratchet-draft2" &&
            peer.realm == local.realm && entries.size in 1 until 64)
        // The begin bytes are rebuilt from the context, peer account and entry count and must
        // match the supplied ones byte for byte, so a decoded manifest cannot carry a begin that
        // disagrees with its own fields.
        val canonicalBegin = NativeProtectedMessagingWire.directBegin(
            context,
            peer.account,
            entries.size,
        )
        try {
            require(NativeRatchetCrypto.same(originalBegin, canonicalBegin))
        } finally {
            canonicalBegin.fill(0)
        }
        // Only bindings with no group authority that belong to this context's conversation are
        // accepted.
        entries.forEach { entry ->
            require(entry.binding.groupAuthority == null &&
                entry.binding.conversation == context.conversation)
            require(entry.checkpoint.matches(HEX) &&
                entry.ciphertext.matches(HEX) &&
                entry.chunk.matches(HEX) &&
                entry.size in MIN_ENVELOPE..MAX_ENVELOPE)
        }
        // Membership keys of the remote parties must be strictly increasing: keys [a, b, b] fail
        // the distinct check and [b, a] fail the sorted check.
        val membership = entries.map { NativeMessagingFanoutMembership.key(remote(it.binding)) }
        require(membership.distinct().size == membership.size && membership == membership.sorted())
        // Chunk digests are turned into raw bytes and combined with the begin bytes into the
        // publication, then wiped even when publishing throws.
        val chunks = entries.map { NativeMessagingFanoutCodec.unhex(it.chunk) }
        try {
            val published = NativeProtectedMessagingWire.publish(
                context.id,
                originalBegin,
                chunks,
            )
            try {
                // Only the second element of the pair is kept; the first is zeroed.
                publication = published.second
            } finally {
                published.first.fill(0)
            }
        } finally {
            chunks.forEach { it.fill(0) }
        }
    }

    // The remote party is whichever side of the binding is not the local device.
    internal fun remote(binding: NativeRatchetBinding): NativeRatchetParty {
        // A party matches on account, device, epoch and realm. Exactly one side must match and
        // both sides must be in the local realm, otherwise require throws.
        val candidates = listOf(binding.initiator, binding.responder).filter {
            it.scope.account == local.account &&
                it.device == local.device &&
                it.scope.epoch == local.epoch &&
                it.scope.realm == local.realm
        }
        require(candidates.size == 1 && listOf(binding.initiator, binding.responder).all {
            it.scope.realm == local.realm
        })
        return if (binding.initiator == candidates.single()) binding.responder else binding.initiator
    }

    /**
     * Returns a copy so callers cannot modify the stored begin bytes.
     */
    fun begin(): ByteArray = originalBegin.copyOf()

    /**
     * A JSON object holding the message id and publication, with keys kept in insertion order by
     * linkedMapOf.
     */
    fun publish(): ByteArray = NativeProtectedJson.encode(linkedMapOf(
        "message" to context.id,
        "publication" to publication,
    ))

    /**
     * Sorts the approved bindings the same way create does and compares them with the stored list.
     * An approval with a missing, extra or different binding, or a different local scope, peer or
     * conversation, is rejected.
     */
    fun requireApproved(approved: NativeProtectedBindings) {
        require(approved.local == local &&
            approved.peer == peer &&
            approved.conversation == context.conversation &&
            approved.bindings.sortedBy { NativeMessagingFanoutMembership.key(remote(it)) } == bindings)
    }

    /**
     * Targets must be distinct, with one per entry. Each entry's remote party must have a target,
     * or NativeOutgoingRejected is thrown, and that target must match the certificate, checkpoint,
     * ciphertext hash and size.
     */
    fun requireInventory(targets: List<NativeProtectedPublicationTarget>) {
        require(targets.size == entries.size &&
            targets.map { it.target }.distinct().size == targets.size)
        val inventory = targets.associateBy { it.target }
        entries.forEach { entry ->
            val expected = remote(entry.binding)
            val target = inventory[NativeOutgoingTarget(expected.scope, expected.device)]
                ?: throw NativeOutgoingRejected()
            require(target.certificate == expected.certificate &&
                target.checkpoint == entry.checkpoint &&
                target.ciphertext == entry.ciphertext &&
                target.size == entry.size)
        }
    }

    /**
     * Checks the envelope against the entry at index in three steps before building the wire
     * chunk: its length, its hex hash against ciphertext, and its binding-specific digest against
     * chunk. Only the exact envelope the manifest was built from passes.
     */
    fun chunk(index: Int, envelope: ByteArray): ByteArray {
        require(index in entries.indices && envelope.size in MIN_ENVELOPE..MAX_ENVELOPE)
        val entry = entries[index]
        require(entry.size == envelope.size && entry.ciphertext == NativeWire.hex(NativeWire.hash(envelope)))
        val digest = NativeProtectedMessagingWire.chunkDigest(entry.binding, envelope)
        try {
            require(entry.chunk == NativeWire.hex(digest))
        } finally {
            digest.fill(0)
        }
        return NativeProtectedMessagingWire.chunk(
            context.id,
            index,
            entry.binding,
            envelope,
        )
    }

    /**
     * Maps an entry to its addressing key; an index out of range throws from the list access.
     */
    fun target(index: Int): NativeOutgoingTarget {
        val remote = remote(entries[index].binding)
        return NativeOutgoingTarget(remote.scope, remote.device)
    }

    /**
     * Message must be this context's id, membership must be 64 zero characters and epoch must be
     * zero. Returns the published flag: when it is true the publication must equal this
     * manifest's, and when it is false the publication must be absent. A published field that is
     * not a Boolean throws NativeRatchetRejected.
     */
    fun requireBeginStatus(response: ByteArray): Boolean {
        val fields = NativeProtectedJson.fields(
            NativeProtectedJson.decode(response),
            setOf("message", "published", "publication", "membership", "epoch"),
        )
        require(
            fields["message"] == context.id &&
                fields["membership"] == "0".repeat(64) &&
                fields["epoch"] == 0L
        )
        val published = fields["published"] as? Boolean ?: throw NativeRatchetRejected()
        require(if (published) fields["publication"] == publication else fields["publication"] == null)
        return published
    }

    /**
     * Accepts only a response that passes requireBeginStatus and reports published as true.
     */
    fun requirePublished(response: ByteArray) {
        require(requireBeginStatus(response))
    }

    /**
     * Confirms the server recorded the chunk at index with the expected digest. Index is compared
     * as a Long against the decoded value.
     */
    fun requireChunkStatus(index: Int, response: ByteArray) {
        require(index in entries.indices)
        val fields = NativeProtectedJson.fields(
            NativeProtectedJson.decode(response),
            setOf("message", "index", "digest"),
        )
        require(fields["message"] == context.id &&
            fields["index"] == index.toLong() &&
            fields["digest"] == entries[index].chunk)
    }

    /**
     * Writes fields in the order decode reads them: local scope, context, peer, begin with its
     * length, entry count, then for each entry the binding bytes with their length, checkpoint,
     * ciphertext hash, size and chunk digest as raw bytes. The vault name and peer realm are not
     * written; decode restores them.
     */
    internal fun encoded(): ByteArray {
        val value = NativeRatchetCrypto.frame {
            // Format magic and version.
            writeInt(0x50555031)
            writeInt(1)
            NativeRatchetCrypto.text(this, local.realm)
            NativeRatchetCrypto.text(this, local.account)
            writeLong(local.epoch)
            NativeRatchetCrypto.text(this, local.device)
            NativeRatchetCrypto.text(this, context.id)
            NativeRatchetCrypto.text(this, context.conversation)
            NativeRatchetCrypto.text(this, context.protocol)
            NativeRatchetCrypto.text(this, peer.account)
            writeLong(peer.epoch)
            writeInt(originalBegin.size)
            write(originalBegin)
            writeInt(entries.size)
            entries.forEach { entry ->
                val encoded = entry.binding.encoded()
                try {
                    writeInt(encoded.size)
                    write(encoded)
                } finally {
                    // Encoded binding bytes are wiped after they are written.
                    encoded.fill(0)
                }
                write(NativeMessagingFanoutCodec.unhex(entry.checkpoint))
                write(NativeMessagingFanoutCodec.unhex(entry.ciphertext))
                writeInt(entry.size)
                write(NativeMessagingFanoutCodec.unhex(entry.chunk))
            }
        }
        // This is the same upper bound decode accepts.
        require(value.size <= MAX_ENCODING)
        return value
    }

    companion object {
        private const val MAX_ENCODING = 192 * 1024
        /**
         * Envelope bounds of 216 to 36,120 bytes apply in init, chunk and create alike.
         */
        private const val MIN_ENVELOPE = 168 + 48
        private const val MAX_ENVELOPE = 36_120
        private val HEX = Regex("[0-9a-f]{64}")

        /**
         * Storage key for one outgoing message's manifest; for example, id m1 gives
         * protected/publication/m1. Other protocols are rejected.
         */
        internal fun record(context: NativeOutgoingContext): String {
            require(context.protocol == "pearl-shared-native-ratchet-draft2")
            return "protected/publication/${context.id}"
        }

        internal fun create(
            approved: NativeProtectedBindings,
            context: NativeOutgoingContext,
            envelopes: Map<NativeOutgoingTarget, ByteArray>,
            inventory: List<NativeProtectedPublicationTarget>,
        ): NativeProtectedPublicationManifest {
            val local = approved.local
            // Applies the same local-match rule as the member remote, because bindings must be
            // sorted before any manifest exists. The realm of both sides is checked later, when
            // the constructor calls the member version.
            fun remote(binding: NativeRatchetBinding): NativeRatchetParty {
                val candidates = listOf(binding.initiator, binding.responder).filter {
                    it.scope.account == local.account &&
                        it.device == local.device &&
                        it.scope.epoch == local.epoch &&
                        it.scope.realm == local.realm
                }
                require(candidates.size == 1)
                return if (binding.initiator == candidates.single()) {
                    binding.responder
                } else {
                    binding.initiator
                }
            }
            // Bindings are sorted by remote membership key so the entries meet the constructor's
            // strictly increasing order.
            val bindings = approved.bindings.sortedBy {
                NativeMessagingFanoutMembership.key(remote(it))
            }
            // Requires one envelope per binding. Inventory items are keyed by target, so duplicate
            // targets collapse and fail the size check, and any item already marked done rejects
            // the whole call.
            require(envelopes.size == bindings.size)
            val remaining = inventory.associateBy { it.target }
            require(remaining.size == bindings.size && remaining.values.none { it.done })
            val entries = bindings.map { binding ->
                val remote = remote(binding)
                val envelope = envelopes[NativeOutgoingTarget(remote.scope, remote.device)]
                    ?: throw NativeOutgoingRejected()
                require(envelope.size in MIN_ENVELOPE..MAX_ENVELOPE)
                val digest = NativeProtectedMessagingWire.chunkDigest(binding, envelope)
                // getValue throws NoSuchElementException if the inventory has no item for this
                // target. The checkpoint comes from the inventory, while the ciphertext and chunk
                // are computed from the envelope.
                val target = remaining.getValue(NativeOutgoingTarget(remote.scope, remote.device))
                try {
                    Entry(
                        binding,
                        target.checkpoint,
                        NativeWire.hex(NativeWire.hash(envelope)),
                        envelope.size,
                        NativeWire.hex(digest),
                    )
                } finally {
                    digest.fill(0)
                }
            }
            // Begin needs the final entry count, so it is built after the entries.
            val begin = NativeProtectedMessagingWire.directBegin(
                context,
                approved.peer.account,
                entries.size,
            )
            return try {
                val manifest = NativeProtectedPublicationManifest(
                    local,
                    context,
                    approved.peer,
                    entries,
                    begin,
                )
                // The new manifest is checked against the approval and the full inventory. Begin
                // is wiped whether these checks pass or throw, which leaves the manifest's own
                // copy untouched.
                manifest.requireApproved(approved)
                manifest.requireInventory(inventory)
                manifest
            } finally {
                begin.fill(0)
            }
        }

        internal fun decode(input: ByteArray): NativeProtectedPublicationManifest {
            // Inputs outside the size range are rejected before parsing. A truncated buffer throws
            // BufferUnderflowException from the ByteBuffer reads.
            require(input.size in 180..MAX_ENCODING)
            val buffer = ByteBuffer.wrap(input)
            require(buffer.getInt() == 0x50555031 && buffer.getInt() == 1)
            // A field must survive an ASCII decode and re-encode. Any byte above 0x7F decodes to a
            // replacement character, so the comparison fails.
            fun read(maximum: Int): String {
                val bytes = NativeRatchetCrypto.bytes(buffer, maximum)
                try {
                    val value = bytes.toString(Charsets.US_ASCII)
                    require(NativeRatchetCrypto.same(bytes, value.toByteArray(Charsets.US_ASCII)))
                    return value
                } finally {
                    bytes.fill(0)
                }
            }
            // Reads 32 raw bytes and returns them as hex.
            fun digest(): String {
                val bytes = ByteArray(32)
                buffer.get(bytes)
                return try {
                    NativeWire.hex(bytes)
                } finally {
                    bytes.fill(0)
                }
            }
            val realm = read(256)
            val account = read(128)
            val epoch = buffer.getLong()
            val device = read(128)
            val local = NativeVaultScope(
                account,
                device,
                "message-state-d1",
                epoch,
                realm,
            )
            // The arguments read id, conversation and protocol, evaluated left to right to match
            // the order encoded writes.
            val context = NativeOutgoingContext(read(32), read(128), read(64))
            // The peer realm is taken from the local realm rather than read from the input.
            val peer = NativeRecoveryScope(read(128), buffer.getLong(), local.realm)
            val begin = NativeRatchetCrypto.bytes(buffer, 4096)
            try {
                val count = buffer.getInt()
                // Bound the entry count by what the remaining input can hold.
                val maximumEntries = buffer.remaining() / 204
                // With 1,000 bytes left, maximumEntries is 1000 / 204 = 4, so a count of 5 is
                // rejected before any entry is read.
                require(count in 1 until 64 && count <= maximumEntries)
                val entries = List(count) {
                    val bindingBytes = NativeRatchetCrypto.bytes(buffer, 2048)
                    try {
                        // Arguments are evaluated left to right, so the three digest() calls and
                        // getInt read checkpoint, ciphertext hash, size and chunk in encoded's
                        // order.
                        Entry(
                            NativeMessagingFanoutCodec.binding(bindingBytes),
                            digest(),
                            digest(),
                            buffer.getInt(),
                            digest(),
                        )
                    } finally {
                        bindingBytes.fill(0)
                    }
                }
                // Any bytes left after the last entry cause the input to be rejected.
                require(!buffer.hasRemaining())
                // The constructor then enforces the remaining rules, including that begin matches
                // the rebuilt value.
                return NativeProtectedPublicationManifest(
                    local,
                    context,
                    peer,
                    entries,
                    begin,
                )
            } finally {
                begin.fill(0)
            }
        }
    }
}
