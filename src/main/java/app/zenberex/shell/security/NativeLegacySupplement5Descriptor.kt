/*
 * Describes one legacy supplement entry (a cold message row, media metadata or a media object) and
 * checks it in full when built, so any instance that exists has already passed every check. The
 * constructor checks identifiers and numbers and ties the entry to its parent key. It then splits
 * the evidence blob into 5 or 7 parts, depending on kind, and requires the framed encoding to fit
 * MAX_BYTES. `decode` reverses `encoded`. Later, `requireColdMessage` and `requireMediaMetadata`
 * check the real payload bytes against the stored length, hash and evidence parts. `compareTo`
 * sets the order that the inventory needs when descriptors are added.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeLegacySupplement5Descriptor(
    val kind: NativeLegacySupplement5Kind,
    val reference: String,
    val conversation: String,
    val epoch: Long,
    val parentIndex: Long,
    val parent: NativeLegacyKeyDescriptor,
    wrapped: ByteArray,
    val length: Long,
    original: ByteArray,
    evidence: ByteArray,
) : Comparable<NativeLegacySupplement5Descriptor> {
    /**
     * Inputs are copied so that later changes to the caller's arrays cannot alter a checked
     * descriptor; the getters below also return copies.
     */
    private val wrapped = wrapped.copyOf()
    private val original = original.copyOf()
    private val evidence = evidence.copyOf()
    private val source: List<ByteArray>

    // Number of 61440-byte pages needed for the payload.
    val pages: Long
        get() = (length - 1) / 61_440L + 1

    init {
        // Numbers must be below 2^53, `length` must be at least 1, and both digests must be 32
        // bytes.
        require(reference.matches(Regex("[A-Za-z0-9_-]{1,128}")) &&
            conversation.matches(Regex("[A-Za-z0-9_-]{1,128}")) &&
            epoch in 0 until 9_007_199_254_740_992L &&
            parentIndex in 0 until 9_007_199_254_740_992L &&
            length in 1 until 9_007_199_254_740_992L &&
            this.wrapped.size == 32 && this.original.size == 32
        )
        // Only conversation keys or business identity keys may be parents.
        require(parent.surface in setOf(
            NativeLegacyKeySurface.CONVERSATION,
            NativeLegacyKeySurface.BUSINESS_IDENTITY,
        ))
        // A conversation parent must name this same conversation and epoch, and its wrapped digest
        // must match `wrapped`, compared in constant time.
        if (parent.surface == NativeLegacyKeySurface.CONVERSATION) {
            require(
                parent.reference == conversation &&
                    parent.epoch == epoch &&
                    MessageDigest.isEqual(parent.wrappedDigest(), this.wrapped),
            )
        }
        // Evidence layout depends on kind. Cold rows carry 5 parts (a history path, two 32-byte
        // values and two numbers). Media kinds carry 7 parts (two identifiers, two 32-byte values,
        // a parent ordinal and two more 32-byte values).
        source = NativeLegacyArchiveChunks.parts(
            evidence,
            if (kind == NativeLegacySupplement5Kind.COLD_MESSAGE_ROW) 5 else 7,
            1024,
        )
        if (kind != NativeLegacySupplement5Kind.COLD_MESSAGE_ROW) {
            require(listOf(source[0], source[1]).all {
                it.text().matches(Regex("[A-Za-z0-9_-]{1,128}"))
            } && source[2].size == 32 && source[3].size == 32 &&
                source[5].size == 32 && source[6].size == 32
            )
            // Parsed only to validate the encoded parent ordinal.
            NativeLegacyArchiveChunks.readNumber(source[4])
            // For metadata, evidence part 2 must repeat the payload digest, and the payload may be
            // at most 8192 bytes.
            if (kind == NativeLegacySupplement5Kind.MESSAGE_MEDIA_METADATA) {
                require(
                    length <= 8_192L &&
                        MessageDigest.isEqual(this.original, source[2]),
                )
            }
        } else require(
            source[0].text().matches(Regex("history/[A-Za-z0-9_-]{1,128}")) &&
                source[1].size == 32 && source[2].size == 32 &&
                NativeLegacyArchiveChunks.readNumber(source[3]) > 0 &&
                NativeLegacyArchiveChunks.readNumber(source[4]) < 1_000 &&
                length <= 525_312L
        )
        // Checked last, so the size limit applies to the full frame, including the parent's
        // encoding and the evidence.
        require(encoded().size <= MAX_BYTES)
    }

    fun originalDigest(): ByteArray = original.copyOf()

    fun originalWrappedDigest(): ByteArray = wrapped.copyOf()

    fun sourceEvidence(): ByteArray = evidence.copyOf()

    /**
     * Field order must match the indices in `decode`. Kind is stored as an ordinal, so reordering
     * enum entries changes both encodings and digests.
     */
    fun encoded(): ByteArray = NativeWire.frame(
        listOf(
            NativeLegacyArchiveChunks.number(kind.ordinal.toLong()),
            reference.toByteArray(Charsets.US_ASCII),
            conversation.toByteArray(Charsets.US_ASCII),
            NativeLegacyArchiveChunks.number(epoch),
            NativeLegacyArchiveChunks.number(parentIndex),
            parent.encoded(),
            wrapped,
            NativeLegacyArchiveChunks.number(length),
            original,
            evidence,
        ),
    )

    fun digest(): ByteArray = NativeWire.hash(encoded())

    /**
     * Passes only when the caller's key matches the stored parent and the index is the same.
     */
    fun requireParent(key: NativeLegacyKeyDescriptor, index: Long) {
        require(index == parentIndex && key.matches(parent))
    }

    /**
     * Reads evidence part 4, which the constructor parsed for media kinds; it throws for cold rows
     * because their part 4 has a different meaning.
     */
    fun mediaParentOrdinal(): Long {
        require(kind != NativeLegacySupplement5Kind.COLD_MESSAGE_ROW)
        return NativeLegacyArchiveChunks.readNumber(source[4])
    }

    fun mediaParentDigest(): ByteArray {
        require(kind != NativeLegacySupplement5Kind.COLD_MESSAGE_ROW)
        return source[5].copyOf()
    }

    fun mediaParentOriginalDigest(): ByteArray {
        require(kind != NativeLegacySupplement5Kind.COLD_MESSAGE_ROW)
        return source[6].copyOf()
    }

    /**
     * Length and hash are checked before parsing, so only bytes that match the stored digest are
     * split into parts. Parts 4–6 of the row must equal evidence parts 0–2, and part 3 goes to the
     * cold record check with this reference and epoch.
     */
    fun requireColdMessage(bytes: ByteArray) {
        require(
            kind == NativeLegacySupplement5Kind.COLD_MESSAGE_ROW &&
                bytes.size.toLong() == length &&
                MessageDigest.isEqual(NativeWire.hash(bytes), original),
        )
        val item = NativeLegacyArchiveChunks.parts(bytes, 7, 525_312)
        try {
            require(
                item[0].text() == "pearl:cold-message-row:v1" &&
                    item[1].text() == conversation &&
                    item[2].text().matches(Regex("[A-Za-z0-9_-]{1,128}")) &&
                    item[4].contentEquals(source[0]) &&
                    MessageDigest.isEqual(item[5], source[1]) &&
                    MessageDigest.isEqual(item[6], source[2]),
            )
            NativeLegacyColdRecord5.requireRecord(item[3], reference, epoch)
        } finally {
            // Wipe the decoded plaintext parts.
            item.forEach { it.fill(0) }
        }
    }

    /**
     * The payload is split into 15 parts. Parts 1–3 must match the recovery scope, parts 7–10 must
     * repeat this descriptor's identity, and parts 4, 11, 12 and 13 are tied to evidence parts 1,
     * 5 (by hash), 6 and 3. Part 5 is the object length and must be positive; part 6 is the
     * 32-byte object digest.
     */
    fun requireMediaMetadata(
        scope: NativeRecoveryScope,
        bytes: ByteArray,
        objectDescriptor: NativeLegacySupplement5Descriptor? = null,
    ) {
        require(
            kind == NativeLegacySupplement5Kind.MESSAGE_MEDIA_METADATA &&
                bytes.size.toLong() == length &&
                MessageDigest.isEqual(NativeWire.hash(bytes), original),
        )
        val item = NativeLegacyArchiveChunks.parts(bytes, 15, 8_192)
        require(
            item[0].text() == "pearl:legacy-media-object:draft5" &&
                item[1].text() == scope.realm &&
                item[2].text() == scope.account &&
                NativeLegacyArchiveChunks.readNumber(item[3]) == scope.epoch &&
                item[4].contentEquals(source[1]) &&
                NativeLegacyArchiveChunks.readNumber(item[5]) > 0 &&
                item[6].size == 32 &&
                item[7].text() == reference &&
                item[8].contentEquals(source[0]) &&
                item[9].text() == conversation &&
                NativeLegacyArchiveChunks.readNumber(item[10]) == epoch &&
                MessageDigest.isEqual(NativeWire.hash(item[11]), source[5]) &&
                MessageDigest.isEqual(item[12], source[6]) &&
                MessageDigest.isEqual(item[13], source[3]),
        )
        // The embedded artifact descriptor must name the same parent, index, reference and epoch,
        // and that epoch must be known.
        val descriptor = NativeLegacyArtifactDescriptor.decode(item[11])
        descriptor.requireParent(parent, parentIndex)
        require(
            descriptor.reference == reference &&
                descriptor.epochKnown &&
                descriptor.epoch == epoch,
        )
        // When a media object descriptor is supplied, it must share identity, parent, evidence and
        // wrapped digest, and its length and digest must equal parts 5 and 6 of the metadata.
        objectDescriptor?.let {
            require(
                it.kind == NativeLegacySupplement5Kind.MESSAGE_MEDIA_OBJECT &&
                    it.reference == reference &&
                    it.conversation == conversation &&
                    it.epoch == epoch &&
                    it.parentIndex == parentIndex &&
                    it.parent.matches(parent) &&
                    MessageDigest.isEqual(it.sourceEvidence(), evidence) &&
                    MessageDigest.isEqual(it.originalWrappedDigest(), wrapped) &&
                    it.length == NativeLegacyArchiveChunks.readNumber(item[5]) &&
                    MessageDigest.isEqual(it.originalDigest(), item[6]),
            )
        }
    }

    /**
     * Order is kind ordinal, then conversation; cold rows then compare history path, evidence
     * number 3 and evidence number 4; reference comes last. For example, two cold rows with the
     * same path whose part-3 numbers are 2 and 5 sort with 2 first. Descriptors that agree on all
     * these fields compare as 0, and the inventory then rejects the second one.
     */
    override fun compareTo(other: NativeLegacySupplement5Descriptor): Int {
        kind.ordinal.compareTo(other.kind.ordinal).takeIf { it != 0 }?.let { return it }
        conversation.compareTo(other.conversation).takeIf { it != 0 }?.let { return it }
        if (kind == NativeLegacySupplement5Kind.COLD_MESSAGE_ROW) {
            source[0].text().compareTo(other.source[0].text()).takeIf { it != 0 }?.let { return it }
            NativeLegacyArchiveChunks.readNumber(source[3])
                .compareTo(NativeLegacyArchiveChunks.readNumber(other.source[3]))
                .takeIf { it != 0 }?.let { return it }
            NativeLegacyArchiveChunks.readNumber(source[4])
                .compareTo(NativeLegacyArchiveChunks.readNumber(other.source[4]))
                .takeIf { it != 0 }?.let { return it }
        }
        return reference.compareTo(other.reference)
    }

    companion object {
        /**
         * Upper bound on an encoded descriptor, and the limit passed to `parts` in `decode`.
         */
        const val MAX_BYTES = 2_048

        // Decodes strictly ASCII text; rejects bytes that do not round-trip.
        private fun ByteArray.text(): String {
            val decoded = String(this, Charsets.US_ASCII)
            require(decoded.toByteArray(Charsets.US_ASCII).contentEquals(this))
            return decoded
        }

        /**
         * The kind is bounds-checked before indexing the entries. Every other rule is enforced
         * again by the constructor.
         */
        fun decode(bytes: ByteArray): NativeLegacySupplement5Descriptor {
            val item = NativeLegacyArchiveChunks.parts(bytes, 10, MAX_BYTES)
            val kind = NativeLegacyArchiveChunks.readNumber(item[0])
            require(kind < NativeLegacySupplement5Kind.entries.size)
            return NativeLegacySupplement5Descriptor(
                NativeLegacySupplement5Kind.entries[kind.toInt()],
                item[1].text(),
                item[2].text(),
                NativeLegacyArchiveChunks.readNumber(item[3]),
                NativeLegacyArchiveChunks.readNumber(item[4]),
                NativeLegacyKeyDescriptor.decode(item[5]),
                item[6],
                NativeLegacyArchiveChunks.readNumber(item[7]),
                item[8],
                item[9],
            )
        }
    }
}
