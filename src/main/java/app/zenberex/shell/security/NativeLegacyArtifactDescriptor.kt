/*
 * Describes one legacy artifact: its kind, reference, parent key, epochs, length and two 32-byte
 * digests. The constructor rejects any field combination that is invalid for the kind. encoded()
 * frames all twelve fields in a fixed order, and decode() reads them back in that order and
 * rebuilds through the constructor, so decoded bytes pass the same checks. requireParent ties the
 * descriptor to a key descriptor, and compareTo gives the order the inventory enforces when
 * descriptors are added.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeLegacyArtifactDescriptor(
    val kind: NativeLegacyArtifactKind,
    val reference: String,
    val parent: String,
    val epoch: Long,
    val parentIndex: Long,
    parentDescriptorDigest: ByteArray,
    val length: Long,
    originalDigest: ByteArray,
    val messageKind: String = "",
    val parentEpoch: Long = epoch,
    val format: NativeLegacyArtifactFormat =
        when (kind) {
            /**
             * The default format follows the kind. BUSINESS_DATA defaults to the note row,
             * although init also accepts four other business formats for that kind.
             */
            NativeLegacyArtifactKind.BUSINESS_CHAIN -> NativeLegacyArtifactFormat.BUSINESS_CHAIN_JSON
            NativeLegacyArtifactKind.MESSAGE_BODY -> NativeLegacyArtifactFormat.MESSAGE_ROW_V1
            NativeLegacyArtifactKind.MEDIA_KEY_METADATA ->
                NativeLegacyArtifactFormat.MEDIA_MESSAGE_ROW_V1
            NativeLegacyArtifactKind.BUSINESS_WRAPPED_KEY ->
                NativeLegacyArtifactFormat.BUSINESS_CONVERSATION_KEY_ROW_V1
            NativeLegacyArtifactKind.BUSINESS_DATA ->
                NativeLegacyArtifactFormat.BUSINESS_NOTE_ROW_V1
        },
    val epochKnown: Boolean = true,
) : Comparable<NativeLegacyArtifactDescriptor> {
    // Both digests are copied in here and copied again on the way out, so arrays held by callers
    // can never change the stored values after the size checks.
    private val opener = parentDescriptorDigest.copyOf()
    private val original = originalDigest.copyOf()

    init {
        require(
            listOf(reference, parent).all {
                // Reference and parent must each be 1 to 128 ASCII letters, digits, underscores or
                // hyphens, so an empty string or a dot fails.
                it.matches(Regex("[A-Za-z0-9_-]{1,128}"))
            },
        )
        // Numbers must stay below 2^53.
        require(epoch in 0..<9_007_199_254_740_992L)
        // parentEpoch defaults to epoch, so it differs only when a caller passes it explicitly.
        require(parentEpoch in 0..<9_007_199_254_740_992L)
        // Length starts at 1, so a zero-byte artifact is rejected.
        require(
            parentIndex in 0..<9_007_199_254_740_992L &&
                length in 1..<9_007_199_254_740_992L &&
                original.size == 32 &&
                opener.size == 32,
        )
        when (kind) {
            // A chain artifact is its own parent, has no messageKind, and shares its parent's
            // epoch.
            NativeLegacyArtifactKind.BUSINESS_CHAIN -> require(
                reference == parent &&
                    messageKind.isEmpty() && epochKnown && epoch == parentEpoch &&
                    format == NativeLegacyArtifactFormat.BUSINESS_CHAIN_JSON,
            )

            // Message and media rows need a messageKind of 1 to 32 characters that starts with a
            // lowercase letter, such as "text", and a format that matches the kind exactly.
            NativeLegacyArtifactKind.MESSAGE_BODY,
            NativeLegacyArtifactKind.MEDIA_KEY_METADATA,
                -> require(
                epochKnown && epoch == parentEpoch &&
                    messageKind.matches(Regex("[a-z][a-z0-9_-]{0,31}")) &&
                    format == if (kind == NativeLegacyArtifactKind.MESSAGE_BODY) {
                        NativeLegacyArtifactFormat.MESSAGE_ROW_V1
                    } else {
                        NativeLegacyArtifactFormat.MEDIA_MESSAGE_ROW_V1
                    },
            )

            // Unlike the kinds above, a wrapped key may have an epoch different from parentEpoch.
            NativeLegacyArtifactKind.BUSINESS_WRAPPED_KEY -> require(
                epochKnown && messageKind.isEmpty() &&
                    format == NativeLegacyArtifactFormat.BUSINESS_CONVERSATION_KEY_ROW_V1,
            )

            NativeLegacyArtifactKind.BUSINESS_DATA -> {
                require(
                    format in setOf(
                        NativeLegacyArtifactFormat.BUSINESS_NOTE_ROW_V1,
                        NativeLegacyArtifactFormat.BUSINESS_TEAM_BOOK_ROW_V1,
                        NativeLegacyArtifactFormat.BUSINESS_DEAL_ROW_V1,
                        NativeLegacyArtifactFormat.BUSINESS_CHAT_META_ROW_V1,
                        NativeLegacyArtifactFormat.BUSINESS_MESSAGE_ROW_V1,
                    ),
                )
                // Of the business data formats, only message rows carry a known epoch and a
                // messageKind. The others must be marked epoch-unknown, with epoch 0 and an empty
                // messageKind.
                if (format == NativeLegacyArtifactFormat.BUSINESS_MESSAGE_ROW_V1) {
                    require(
                        epochKnown &&
                            messageKind.matches(Regex("[a-z][a-z0-9_-]{0,31}")),
                    )
                } else {
                    require(!epochKnown && epoch == 0L && messageKind.isEmpty())
                }
            }
        }
    }

    // Pages of 61440 bytes, rounded up.
    val pages: Long
        get() = ((length - 1) / 61440L) + 1

    // Each call returns a fresh copy.
    fun originalDigest(): ByteArray = original.copyOf()

    fun parentDescriptorDigest(): ByteArray = opener.copyOf()

    // The twelve fields are written in the order decode reads them. Kind and format are written as
    // enum ordinals and epochKnown as 1 or 0, so reordering enum constants changes every encoding
    // and digest.
    fun encoded(): ByteArray =
        NativeWire.frame(
            listOf(
                NativeLegacyArchiveChunks.number(kind.ordinal.toLong()),
                reference.toByteArray(Charsets.US_ASCII),
                parent.toByteArray(Charsets.US_ASCII),
                NativeLegacyArchiveChunks.number(epoch),
                NativeLegacyArchiveChunks.number(parentIndex),
                opener,
                NativeLegacyArchiveChunks.number(length),
                original,
                messageKind.toByteArray(Charsets.US_ASCII),
                NativeLegacyArchiveChunks.number(parentEpoch),
                NativeLegacyArchiveChunks.number(format.ordinal.toLong()),
                NativeLegacyArchiveChunks.number(if (epochKnown) 1L else 0L),
            ),
        )

    // requireParent checks a key's encoding with this same NativeWire.hash.
    fun digest(): ByteArray = NativeWire.hash(encoded())

    // This method returns nothing. It throws IllegalArgumentException unless the key is this
    // artifact's parent at the given index.
    fun requireParent(
        key: NativeLegacyKeyDescriptor,
        index: Long,
    ) {
        // opener must equal the hash of the key's encoding, and MessageDigest.isEqual compares the
        // two without stopping at the first differing byte.
        require(
            parentIndex == index && key.reference == parent &&
                key.epoch == parentEpoch &&
                MessageDigest.isEqual(opener, NativeWire.hash(key.encoded())),
        )
        // Chain, wrapped-key and business-data artifacts need a BUSINESS_IDENTITY key, while
        // message bodies and media metadata need a CONVERSATION key.
        require(
            key.surface ==
                if (kind in setOf(
                        NativeLegacyArtifactKind.BUSINESS_CHAIN,
                        NativeLegacyArtifactKind.BUSINESS_WRAPPED_KEY,
                        NativeLegacyArtifactKind.BUSINESS_DATA,
                    )
                ) {
                    NativeLegacyKeySurface.BUSINESS_IDENTITY
                } else {
                    NativeLegacyKeySurface.CONVERSATION
                },
        )
    }

    // Descriptors are ordered by kind ordinal, then parent, format ordinal, reference and epoch.
    // Descriptors that differ only in index, length, digests, messageKind or parentEpoch compare
    // equal.
    override fun compareTo(other: NativeLegacyArtifactDescriptor): Int =
        compareValuesBy(
            this,
            other,
            { it.kind.ordinal },
            { it.parent },
            { it.format.ordinal },
            { it.reference },
            { it.epoch },
        )

    companion object {
        fun decode(bytes: ByteArray): NativeLegacyArtifactDescriptor {
            // Exactly twelve framed parts are expected, one per field written by encoded().
            val parts = NativeLegacyArchiveChunks.parts(bytes, 12, 1024)
            val kind = NativeLegacyArchiveChunks.readNumber(parts[0])
            // Kind ordinals past the last entry are rejected before the index into entries.
            require(kind < NativeLegacyArtifactKind.entries.size)
            // A part is rejected if its bytes change after decoding as ASCII and re-encoding. For
            // example, a byte 0x80 decodes to a replacement character and re-encodes as '?', so it
            // fails.
            fun text(index: Int): String {
                val decoded = String(parts[index], Charsets.US_ASCII)
                require(
                    MessageDigest.isEqual(
                        parts[index],
                        decoded.toByteArray(Charsets.US_ASCII),
                    ),
                )
                return decoded
            }
            val format = NativeLegacyArchiveChunks.readNumber(parts[10])
            require(
                format < NativeLegacyArtifactFormat.entries.size,
            )
            val flag = NativeLegacyArchiveChunks.readNumber(parts[11])
            // Only 0 and 1 are accepted, and 1 means the epoch is known.
            require(flag in 0..<2)
            // Rebuilding through the constructor applies every field and per-kind check to the
            // decoded values.
            return NativeLegacyArtifactDescriptor(
                NativeLegacyArtifactKind.entries[kind.toInt()],
                text(1),
                text(2),
                NativeLegacyArchiveChunks.readNumber(parts[3]),
                NativeLegacyArchiveChunks.readNumber(parts[4]),
                parts[5],
                NativeLegacyArchiveChunks.readNumber(parts[6]),
                parts[7],
                text(8),
                NativeLegacyArchiveChunks.readNumber(parts[9]),
                NativeLegacyArtifactFormat.entries[format.toInt()],
                flag == 1L,
            )
        }

    }
}
