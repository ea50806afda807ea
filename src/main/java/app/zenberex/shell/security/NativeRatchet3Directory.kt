/*
 * Holds up to four ratchet bindings for one conversation, account and device as an immutable
 * value, so replace, add and without return a new directory instead of changing this one. Each new
 * directory runs the init checks again. When add goes over four, it drops the weakest existing
 * entries. encoded and decode convert the directory to and from a framed byte layout, and recordId
 * gives a storage key that depends only on the three identifiers.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.util.Collections

class NativeRatchet3Directory(
    val conversation: String,
    val account: String,
    val device: String,
    entries: List<NativeRatchet3Entry>
) {
    /**
     * Copying before wrapping means later changes to the caller's list cannot reach this
     * directory, and callers cannot mutate it.
     */
    val entries: List<NativeRatchet3Entry> = Collections.unmodifiableList(ArrayList(entries))
    val recordId: String get() = record(conversation, account, device)

    init {
        // At most four bindings per directory, each with a distinct id.
        require(Regex("[A-Za-z0-9_:-]{1,128}").matches(conversation) && this.entries.size <= 4)
        // Unique ids mean find and replace touch at most one entry.
        require(this.entries.map { it.id }.distinct().size == this.entries.size)
    }

    fun find(bindingId: String) = entries.firstOrNull { it.id == bindingId }

    /**
     * If no entry has this id, the result has the same entries and the argument is not appended.
     */
    fun replace(entry: NativeRatchet3Entry) =
        NativeRatchet3Directory(conversation, account, device, entries.map { if (it.id == entry.id) entry else it })

    fun add(entry: NativeRatchet3Entry): Pair<NativeRatchet3Directory, List<NativeRatchet3Entry>> {
        require(find(entry.id) == null)
        val combined = entries + entry
        if (combined.size <= 4) return Pair(NativeRatchet3Directory(conversation, account, device, combined), emptyList())
        // false sorts before true, so non-ACTIVE entries go first, then lower generation, then
        // session. For example, with four ACTIVE entries plus one non-ACTIVE entry, adding a fifth
        // evicts the non-ACTIVE one. The new entry is filtered out first, so it is never evicted.
        val evicted = combined
            .filter { it.id != entry.id }
            .sortedWith(compareBy<NativeRatchet3Entry> { it.status == NativeRatchet3Status.ACTIVE }.thenBy { it.generation }.thenBy { it.binding.session })
            .take(combined.size - 4)
        return Pair(
            NativeRatchet3Directory(conversation, account, device, combined.filter { candidate -> evicted.none { it.id == candidate.id } }),
            evicted
        )
    }

    // Inactive entries expire seven days after their status changed.
    fun expired(now: Long) = entries.filter { it.status != NativeRatchet3Status.ACTIVE && now - it.since >= 604_800_000L }

    /**
     * Returns 0 for an empty directory; decoded entries need generation at least 1.
     */
    fun highestGeneration() = entries.maxOfOrNull { it.generation } ?: 0

    /**
     * Only ACTIVE entries, newest generation first, with ties broken by descending session.
     */
    fun sendable() = entries
        .filter { it.status == NativeRatchet3Status.ACTIVE }
        .sortedWith(compareByDescending<NativeRatchet3Entry> { it.generation }.thenByDescending { it.binding.session })

    fun without(ids: Set<String>) =
        NativeRatchet3Directory(conversation, account, device, entries.filterNot { it.id in ids })

    /**
     * The field order here must match decode exactly. Status is stored by ordinal, so reordering
     * the status enum changes what stored bytes mean.
     */
    fun encoded(): ByteArray = NativeRatchetCrypto.frame {
        // "PR31" magic followed by format version 1
        writeInt(0x50523331)
        writeInt(1)
        NativeRatchetCrypto.text(this, conversation)
        NativeRatchetCrypto.text(this, account)
        NativeRatchetCrypto.text(this, device)
        writeInt(entries.size)
        entries.forEach { entry ->
            val binding = entry.binding.encoded()
            writeInt(binding.size)
            write(binding)
            writeInt(entry.generation)
            writeBoolean(entry.initiator)
            writeLong(entry.established)
            writeByte(entry.status.ordinal)
            writeLong(entry.since)
            writeBoolean(entry.received)
            writeInt(entry.retries)
        }
    }

    companion object {
        /**
         * The entries are not hashed, so the same conversation, account and device always give the
         * same key.
         */
        fun record(conversation: String, account: String, device: String): String = "ratchet3/dir/" + NativeRatchet3.hex(NativeRatchetCrypto.hash(NativeRatchetCrypto.frame {
            NativeRatchetCrypto.text(this, conversation)
            NativeRatchetCrypto.text(this, account)
            NativeRatchetCrypto.text(this, device)
        }))

        fun empty(conversation: String, account: String, device: String) =
            NativeRatchet3Directory(conversation, account, device, emptyList())

        fun decode(bytes: ByteArray): NativeRatchet3Directory = try {
            // The size cap is checked before any parsing starts.
            require(bytes.size <= 16384)
            val input = ByteBuffer.wrap(bytes)
            // Magic is read first and version second; a wrong magic stops the check before the
            // version is read.
            require(input.int == 0x50523331 && input.int == 1)
            val conversation = NativeRatchet3.ascii(input, 128)
            val account = NativeRatchet3.ascii(input, 128)
            val device = NativeRatchet3.ascii(input, 128)
            val count = input.int
            require(count in 0..4)
            val entries = ArrayList<NativeRatchet3Entry>(count)
            repeat(count) {
                val binding = NativeMessagingFanoutCodec.binding(NativeRatchetCrypto.bytes(input, 2048))
                val generation = input.int
                val initiator = input.get()
                val established = input.long
                val status = input.get()
                val since = input.long
                val received = input.get()
                val retries = input.int
                // Boolean bytes must be 0 or 1, the status byte must index an enum constant,
                // generation must be at least 1 and retries must be 0 to 64.
                require(initiator.toInt() in 0..1 && status.toInt() in NativeRatchet3Status.entries.indices &&
                    received.toInt() in 0..1 && generation >= 1 && retries in 0..64)
                entries.add(NativeRatchet3Entry(binding, generation, initiator.toInt() == 1, established, NativeRatchet3Status.entries[status.toInt()], since, received.toInt() == 1, retries))
            }
            // Trailing bytes after the last entry make the input invalid.
            require(!input.hasRemaining())
            NativeRatchet3Directory(conversation, account, device, entries)
        } catch (e: Exception) {
            // Buffer underflow, failed require checks and constructor checks all end up as this
            // single exception, and the cause is dropped.
            throw NativeRatchet3Rejected()
        }
    }
}
