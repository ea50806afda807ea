/*
 * Copies the supplement artifacts listed by a source into vault storage as sealed pages of 61440
 * bytes, and can resume the copy across sessions. `open` checks the vault, source and pin, then
 * creates the stored manifest and progress pair or reloads them. It replays every stored page to
 * rebuild the hash chain, the inventory and any half-written artifact, then hands the journal to
 * storage. Callers call `appendPage` until it returns false, then call `readback`. `readback`
 * re-reads everything from storage, compares chains and summaries, and records a receipt. A
 * failure inside `open`, `appendPage` or `readback` closes the journal, which zeroes its master
 * copy and closes the source, pin and base.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.Arrays
import kotlin.text.Charsets

/**
 * Private constructor: instances come only from `open`, after replay has set `ordinal`, `page` and
 * `chain` to match storage. `ordinal` and `page` are the next slot to write, and `chain` is the
 * running hash over every page written so far.
 */
class NativeLegacyArchive5Journal private constructor(
    private val base: NativeLegacyArchive4Journal,
    private val vault: NativeLegacyMigrationVault,
    manifest: NativeLegacyArchiveManifest5,
    private val master: ByteArray,
    private val pin: NativeLegacyArchive5PinArtifact,
    private val source: NativeLegacySupplement5Source,
    private val descriptors: Iterator<NativeLegacySupplement5Descriptor>,
    private val inventory: NativeLegacySupplement5Inventory,
    private var ordinal: Long,
    private var page: Long,
    private var chain: ByteArray,
) : AutoCloseable {
    val manifest = manifest
    /**
     * Descriptor of the artifact being paged. It is null between artifacts and is set when page 0
     * of a new one is read.
     */
    private var artifact: NativeLegacySupplement5Descriptor? = null
    /**
     * Running SHA-256 over the current artifact's plaintext pages. It is compared with the
     * descriptor's original digest when the last page is written.
     */
    private var original: MessageDigest? = null
    /**
     * Whole plaintext of a COLD_MESSAGE_ROW artifact, filled page by page so the complete row can
     * be checked once. It is null for other kinds and zeroed when the artifact completes or the
     * journal closes.
     */
    private var coldBytes: ByteArray? = null
    private var closed = false
    /**
     * Receipt from the last successful `readback`. `requireDetachedReadback` compares it by
     * identity, not by content.
     */
    private var lastReadback: NativeLegacyArchive5Receipt? = null

    /**
     * Called before and after each storage or source step. It throws once closed, and it also
     * fails if the source's scope, incomplete flag or floor, or the pin descriptor, no longer
     * match the manifest.
     */
    private fun active() {
        if (closed) throw NativeVaultLocked()
        vault.requireActive()
        base.requireSupplement5(manifest)
        source.requireCurrent()
        pin.requireActive()
        require(
            source.scope == manifest.scope &&
                source.incomplete == manifest.supplement.incomplete &&
                MessageDigest.isEqual(source.sourceFloor(), manifest.sourceFloor()) &&
                MessageDigest.isEqual(pin.descriptor().encoded(), manifest.pin.encoded()),
        )
    }

    /**
     * Encodes the in-memory position exactly as it is stored under PROGRESS, so the two can be
     * compared byte for byte.
     */
    private fun progress(): ByteArray =
        NativeWire.frame(
            listOf(NativeLegacyArchiveChunks.number(ordinal), NativeLegacyArchiveChunks.number(page)),
        )

    /**
     * Guards every write transaction: the stored manifest and progress must equal this journal's.
     * A write therefore goes ahead only when storage sits at the position the journal believes it
     * is at.
     */
    private fun requireStored(transaction: NativeVaultTransaction) {
        val storedManifest = requireNotNull(transaction.get(MANIFEST))
        require(
            MessageDigest.isEqual(storedManifest, manifest.encoded()) &&
                MessageDigest.isEqual(requireNotNull(transaction.get(PROGRESS)), progress()),
        )
    }

    /**
     * Single-key read that throws if the record is absent. The caller owns the returned array and
     * zeroes it.
     */
    private fun read(id: String): ByteArray {
        active()
        return vault.storage.transaction(setOf(id)) {
            requireNotNull(it.get(id))
        }
    }

    /**
     * Only media objects are checked. The metadata artifact sharing the object's reference must
     * already be stored, because its unique record is looked up under the METADATA kind and a
     * missing record throws. Metadata must therefore be written before its object.
     */
    private fun mediaParent(descriptor: NativeLegacySupplement5Descriptor) {
        if (descriptor.kind != NativeLegacySupplement5Kind.MESSAGE_MEDIA_OBJECT) return
        val metadataDigest = read(uniqueRecord(manifest, descriptor, NativeLegacySupplement5Kind.MESSAGE_MEDIA_METADATA))
        val metadataOrdinal = try {
            NativeLegacyArchiveChunks.readNumber(metadataDigest)
        } finally { metadataDigest.fill(0) }
        val metadataEncoded = read(descriptorRecord(manifest, metadataOrdinal))
        val metadata = try {
            NativeLegacySupplement5Descriptor.decode(metadataEncoded)
        } finally { metadataEncoded.fill(0) }
        // Only page 0 of the metadata artifact is opened; it is decrypted with the metadata's own
        // ordinal and checked against the object's descriptor.
        val metadataRaw = read(pageRecord(manifest, metadataOrdinal, 0))
        try {
            val plain = NativeLegacySupplement5Pages.open(manifest, master, metadata, metadataOrdinal, 0, metadataRaw)
            try {
                metadata.requireMediaMetadata(manifest.scope, plain, descriptor)
            } finally { plain.fill(0) }
        } finally { metadataRaw.fill(0) }
    }

    /**
     * Writes exactly one page per call and returns true. It returns false without writing once all
     * `count` artifacts are stored. Any exception closes the journal before rethrowing, so a
     * failed instance cannot continue; a new `open` resumes from the stored progress.
     */
    fun appendPage(): Boolean {
        active()
        if (ordinal == manifest.supplement.count) return false
        try {
            // A new artifact may only start at page 0, and the source must still have a
            // descriptor. Its parent and media checks run before any of its bytes are read.
            val current = artifact ?: run {
                require(page == 0L && descriptors.hasNext())
                val next = descriptors.next()
                base.requireSupplement5Parent(next)
                mediaParent(next)
                artifact = next
                original = MessageDigest.getInstance("SHA-256")
                coldBytes = if (next.kind == NativeLegacySupplement5Kind.COLD_MESSAGE_ROW) ByteArray(next.length.toInt()) else null
                next
            }
            // Example: a 130000-byte artifact has pages 0 to 2. Page 2 starts at offset 122880 and
            // its length is min(61440, 7120) = 7120.
            val offset = page * 61440L
            val length = minOf(61440L, current.length - offset)
            val plain = source.read(current, offset, length.toInt())
            try {
                // Rechecked after the source read, because that read may take time during which
                // the vault, pin or source can change state.
                active()
                require(plain.size.toLong() == length)
                original?.let { hash ->
                    hash.update(plain)
                } ?: throw IllegalArgumentException("Required value was null.")
                // Each page is placed at its own offset, so the cold buffer holds the full row
                // once the last page arrives.
                coldBytes?.let { cold -> plain.copyInto(cold, offset.toInt()) }
                if (current.kind == NativeLegacySupplement5Kind.MESSAGE_MEDIA_METADATA) {
                    current.requireMediaMetadata(manifest.scope, plain)
                }
                // The last page index is `pages - 1`. For a 3-page artifact, completion happens on
                // page 2, and that is when the digest and cold-row checks run.
                val complete = page == current.pages - 1
                if (complete) {
                    original?.let { hash ->
                        require(MessageDigest.isEqual(hash.digest(), current.originalDigest()))
                    } ?: throw IllegalArgumentException("Required value was null.")
                    coldBytes?.let(current::requireColdMessage)
                }
                // The page is sealed and then opened at once, so a page that cannot be decrypted
                // with this master, descriptor, ordinal and page is never stored.
                val encrypted = NativeLegacySupplement5Pages.seal(manifest, master, current, ordinal, page, plain)
                try {
                    NativeLegacySupplement5Pages.open(manifest, master, current, ordinal, page, encrypted).fill(0)
                    val pageId = pageRecord(manifest, ordinal, page)
                    val descriptorId = descriptorRecord(manifest, ordinal)
                    val uniqueId = uniqueRecord(manifest, current)
                    // One transaction covers the manifest and progress checks, the page, the
                    // descriptor and the unique index. Either all of them change or none do.
                    vault.storage.transaction(setOf(MANIFEST, PROGRESS, pageId, descriptorId, uniqueId)) {
                        requireStored(it)
                        // Pages are never overwritten; a slot that is already filled fails the
                        // append.
                        require(it.get(pageId) == null)
                        val existingDescriptor = it.get(descriptorId)
                        val existingUnique = it.get(uniqueId)
                        try {
                            // A stored descriptor means an earlier page of this artifact was
                            // written. It must match byte for byte, and the unique index must
                            // point to this ordinal.
                            if (existingDescriptor != null) {
                                require(
                                    MessageDigest.isEqual(existingDescriptor, current.encoded()) &&
                                        existingUnique != null &&
                                        NativeLegacyArchiveChunks.readNumber(existingUnique) == ordinal,
                                )
                            } else {
                                // The descriptor and unique index are created only on page 0. If a
                                // unique record already exists for this kind and reference, the
                                // require fails, so duplicate references cannot enter the archive.
                                require(page == 0L && existingUnique == null)
                                it.put(descriptorId, current.encoded())
                                it.put(uniqueId, NativeLegacyArchiveChunks.number(ordinal))
                            }
                        } finally {
                            existingDescriptor?.fill(0)
                            existingUnique?.fill(0)
                        }
                        // Progress moves one page forward, or to the next artifact after the last
                        // page. Example: the final page 1 of a 2-page artifact at ordinal 4 stores
                        // (5, 0).
                        it.put(pageId, encrypted)
                        it.put(
                            PROGRESS,
                            NativeWire.frame(
                                listOf(
                                    NativeLegacyArchiveChunks.number(if (complete) ordinal + 1 else ordinal),
                                    NativeLegacyArchiveChunks.number(if (complete) 0 else page + 1),
                                ),
                            ),
                        )
                    }
                    // After commit, the page is read back from storage, compared with what was
                    // sealed, and decrypted again before it counts as written.
                    read(pageId).let { stored ->
                        try {
                            require(MessageDigest.isEqual(encrypted, stored))
                            NativeLegacySupplement5Pages.open(manifest, master, current, ordinal, page, stored).fill(0)
                        } finally { stored.fill(0) }
                    }
                    // The chain advances only after the commit and readback succeed. `open` and
                    // `readback` recompute the same links from storage and must reach the same
                    // value.
                    chain = advance(chain, current, ordinal, page, encrypted)
                    if (complete) {
                        inventory.add(current)
                        ordinal++
                        page = 0
                        artifact = null
                        original = null
                        coldBytes?.fill(0)
                        coldBytes = null
                    } else page++
                    if (ordinal == manifest.supplement.count) {
                        require(!descriptors.hasNext())
                        inventory.requireSummary(manifest.supplement)
                    }
                    active()
                    return true
                } finally { encrypted.fill(0) }
            } finally {
                plain.fill(0)
            }
        } catch (failure: Exception) {
            close()
            throw failure
        }
    }

    /**
     * Returns a stored sealed page, but only for slots already written. Example: at position (3,
     * 2), the slot (3, 1) is allowed and (3, 2) is not. The page is decrypted as a check, and the
     * ciphertext goes to the caller, who owns it.
     */
    fun encryptedPage(at: Long, index: Long): ByteArray {
        active()
        require(
            at in 0 until manifest.supplement.count &&
                index >= 0 &&
                (at < ordinal || at == ordinal && index < page),
        )
        val descriptor = read(descriptorRecord(manifest, at)).let { encoded ->
            try {
                NativeLegacySupplement5Descriptor.decode(encoded)
            } finally {
                encoded.fill(0)
            }
        }
        // The page index is bounded by the descriptor read from storage, not by any in-memory
        // state.
        require(index < descriptor.pages)
        return read(pageRecord(manifest, at, index)).also { encrypted ->
            NativeLegacySupplement5Pages.open(manifest, master, descriptor, at, index, encrypted).fill(0)
        }
    }

    /**
     * Allowed only once every artifact is written. It re-reads every descriptor, unique entry and
     * page from storage into a fresh inventory and chain, and compares them with what was built
     * while appending. Any failure closes the journal.
     */
    fun readback(): NativeLegacyArchive5Receipt {
        active()
        require(ordinal == manifest.supplement.count && page == 0L && !descriptors.hasNext())
        inventory.requireSummary(manifest.supplement)
        try {
            val replay = NativeLegacySupplement5Inventory(manifest.scope, manifest.base.digest(), manifest.sourceFloor())
            var readChain = start(manifest)
            for (index in 0 until ordinal) {
                val encoded = read(descriptorRecord(manifest, index))
                val descriptor = try {
                    NativeLegacySupplement5Descriptor.decode(encoded)
                } finally { encoded.fill(0) }
                base.requireSupplement5Parent(descriptor)
                mediaParent(descriptor)
                val hash = MessageDigest.getInstance("SHA-256")
                val uniqueEncoded = read(uniqueRecord(manifest, descriptor))
                try {
                val uniqueOrdinal = NativeLegacyArchiveChunks.readNumber(uniqueEncoded)
                // The unique index must point back to the same ordinal, so two descriptors cannot
                // share one kind and reference.
                require(uniqueOrdinal == index)
                } finally { uniqueEncoded.fill(0) }
                val cold = if (descriptor.kind == NativeLegacySupplement5Kind.COLD_MESSAGE_ROW) {
                    ByteArray(descriptor.length.toInt())
                } else null
                try {
                for (currentPage in 0 until descriptor.pages) {
                    val encrypted = encryptedPage(index, currentPage)
                    try {
                        val plain = NativeLegacySupplement5Pages.open(manifest, master, descriptor, index, currentPage, encrypted)
                        try {
                        if (descriptor.kind == NativeLegacySupplement5Kind.MESSAGE_MEDIA_METADATA) {
                            descriptor.requireMediaMetadata(manifest.scope, plain)
                        }
                        // Cold rows are rebuilt from storage at the same 61440-byte offsets that
                        // `appendPage` used.
                        cold?.let { plain.copyInto(it, (currentPage * 61440L).toInt()) }
                        hash.update(plain)
                        } finally { plain.fill(0) }
                        readChain = advance(readChain, descriptor, index, currentPage, encrypted)
                    } finally { encrypted.fill(0) }
                }
                require(MessageDigest.isEqual(hash.digest(), descriptor.originalDigest()))
                cold?.let(descriptor::requireColdMessage)
                } finally { cold?.fill(0) }
                replay.add(descriptor)
            }
            replay.requireSummary(manifest.supplement)
            // The chain recomputed from storage must equal the chain built while appending, page
            // for page.
            require(MessageDigest.isEqual(chain, readChain))
            source.finishReadback(manifest.supplement.inventoryDigest())
            active()
            val baseReceipt = base.readback()
            val sourceFinish = finish(manifest, chain)
            val receipt = NativeLegacyArchive5Receipt.verified(manifest, baseReceipt, sourceFinish)
            // The stored receipt bytes frame the base receipt's two page digests together with
            // this archive's finish hash.
            val encoded = NativeWire.frame(listOf(baseReceipt.keyPagesDigest(), baseReceipt.artifactPagesDigest(), sourceFinish))
            // The receipt is written once. A repeated `readback` must produce identical bytes, or
            // the require fails.
            vault.storage.transaction(
                setOf(MANIFEST, PROGRESS, RECEIPT),
            ) { transaction ->
                requireStored(transaction)
                val existing = transaction.get(RECEIPT)
                try {
                    if (existing == null) transaction.put(RECEIPT, encoded)
                    else require(MessageDigest.isEqual(existing, encoded))
                } finally {
                    existing?.fill(0)
                }
            }
            // The committed receipt is read back and compared before the receipt object is
            // returned.
            read(RECEIPT).let { stored ->
                try {
                    require(MessageDigest.isEqual(encoded, stored))
                } finally {
                    stored.fill(0)
                }
            }
            active()
            lastReadback = receipt
            return receipt
        } catch (failure: Exception) {
            close()
            throw failure
        }
    }

    /**
     * Runs `readback`, then closes this journal and ends the vault session, checking that both are
     * closed before the receipt is bound to them. If any step fails, both the journal and the
     * vault are closed before rethrowing.
     */
    fun detachForDeviceSigning(): NativeLegacyArchive5Receipt {
        val receipt = readback()
        try {
            close()
            requireClosed()
            vault.endSession()
            vault.requireClosed()
            receipt.establishDetached(this, vault)
            return receipt
        } catch (failure: Exception) {
            close()
            vault.close()
            throw failure
        }
    }

    /**
     * Passes only when the journal is closed, the master copy is all zero, the source and base
     * report closed, and the pin throws NativeVaultLocked. If the pin is still active,
     * `check(false)` fails.
     */
    @Synchronized fun requireClosed() {
        check(closed && master.all { it == 0.toByte() })
        source.requireClosed()
        base.requireClosed()
        try {
            pin.requireActive()
        } catch (locked: NativeVaultLocked) {
            return
        }
        check(false)
    }

    /**
     * Ties a receipt to this journal by identity, and only after a full close.
     */
    @Synchronized internal fun requireDetachedReadback(receipt: NativeLegacyArchive5Receipt) {
        requireClosed()
        check(lastReadback === receipt)
    }

    /**
     * Safe to call twice: the flag makes repeat calls return early. The nested finally blocks
     * close the pin and base, and make storage forget this journal, even if closing the source
     * throws.
     */
    @Synchronized override fun close() {
        if (closed) return
        closed = true
        master.fill(0)
        artifact = null
        original = null
        coldBytes?.fill(0)
        coldBytes = null
        try {
            source.close()
        } finally {
            try {
                pin.close()
            } finally {
                base.close()
                vault.storage.forget(this)
            }
        }
    }

    companion object {
        /**
         * These three keys do not depend on the manifest, so a vault holds one archive5 manifest,
         * progress and receipt at a time. Per-artifact records are namespaced by the manifest
         * digest in hex.
         */
        const val MANIFEST = "migration/archive5/manifest"
        const val PROGRESS = "migration/archive5/progress"
        const val RECEIPT = "migration/archive5/receipt"

        private fun descriptorRecord(manifest: NativeLegacyArchiveManifest5, ordinal: Long): String =
            "migration/archive5/${NativeWire.hex(manifest.digest())}/supplements/$ordinal/descriptor"

        private fun pageRecord(manifest: NativeLegacyArchiveManifest5, ordinal: Long, page: Long): String =
            "migration/archive5/${NativeWire.hex(manifest.digest())}/supplements/$ordinal/$page"

        /**
         * The key combines the kind ordinal with a hash of the reference's US-ASCII bytes. The
         * kind override lets `mediaParent` find the metadata record for a media object's
         * reference.
         */
        private fun uniqueRecord(
            manifest: NativeLegacyArchiveManifest5,
            descriptor: NativeLegacySupplement5Descriptor,
            kind: NativeLegacySupplement5Kind = descriptor.kind,
        ): String =
            "migration/archive5/${NativeWire.hex(manifest.digest())}/unique/${kind.ordinal}/${NativeWire.hex(NativeWire.hash(descriptor.reference.toByteArray(Charsets.US_ASCII)))}"

        /**
         * Seed of the page chain, derived from the manifest digest within the manifest's scope.
         */
        private fun start(manifest: NativeLegacyArchiveManifest5): ByteArray =
            NativeWire.hash(manifest.scope.context("pearl/legacy-supplements/pages-start/draft5", manifest.digest()))

        /**
         * Each link hashes the previous chain with the descriptor digest, ordinal, page and
         * ciphertext hash. Reordering, moving or altering any page therefore changes every later
         * link.
         */
        private fun advance(
            chain: ByteArray,
            descriptor: NativeLegacySupplement5Descriptor,
            ordinal: Long,
            page: Long,
            encrypted: ByteArray,
        ): ByteArray = NativeWire.hash(
            NativeWire.frame(
                listOf(
                    chain,
                    descriptor.digest(),
                    NativeLegacyArchiveChunks.number(ordinal),
                    NativeLegacyArchiveChunks.number(page),
                    NativeWire.hash(encrypted),
                ),
            ),
        )

        /**
         * Binds the final chain to the manifest digest. The result goes into the receipt as its
         * finish hash.
         */
        private fun finish(manifest: NativeLegacyArchiveManifest5, chain: ByteArray): ByteArray =
            NativeWire.hash(
                manifest.scope.context(
                    "pearl/legacy-supplements/pages-final/draft5",
                    NativeWire.frame(listOf(manifest.digest(), chain)),
                ),
            )

        /**
         * Validates the source against the base and pin, summarises every source descriptor, then
         * creates or checks the stored manifest and progress. It replays storage into a new
         * journal. On failure, the source, pin and base are closed and the owned master copy is
         * zeroed.
         */
        internal fun open(
            base: NativeLegacyArchive4Journal,
            vault: NativeLegacyMigrationVault,
            master: ByteArray,
            pin: NativeLegacyArchive5PinArtifact,
            source: NativeLegacySupplement5Source,
        ): NativeLegacyArchive5Journal {
            // The journal gets its own copy of the master, and closing the journal zeroes only
            // that copy. The caller's array is not zeroed here.
            var ownedMaster: ByteArray? = null
            try {
                vault.requireActive()
                source.requireCurrent()
                pin.requireActive()
                require(source.scope == base.manifest.scope)
                NativeLegacyArchive5Incomplete.requireIncomplete(source.incomplete)
                val floor = source.sourceFloor()
                require(floor.size == 32)
                // This first pass over the source only builds the summary. `source.descriptors()`
                // is called again below to give the journal its own iterator.
                val replay = NativeLegacySupplement5Inventory(source.scope, base.manifest.digest(), floor)
                val sourceDescriptors = source.descriptors()
                while (sourceDescriptors.hasNext()) {
                    replay.add(sourceDescriptors.next())
                }
                val summary = NativeLegacyArchive5SupplementSummary(
                    replay.count,
                    replay.bytes,
                    replay.pages,
                    replay.digest(),
                    source.incomplete,
                )
                // On first open, the manifest is created and progress starts at (0, 0). A progress
                // or receipt record without a manifest is rejected. Later opens decode the stored
                // manifest instead.
                val manifest = vault.storage.transaction(
                    setOf(MANIFEST, PROGRESS, RECEIPT),
                ) { transaction ->
                    val encoded = transaction.get(MANIFEST)
                    try {
                        if (encoded == null) {
                            require(transaction.get(PROGRESS) == null && transaction.get(RECEIPT) == null)
                            NativeLegacyArchiveManifest5.create(base.manifest, master, pin, floor, summary).also { created ->
                                transaction.put(MANIFEST, created.encoded())
                                transaction.put(
                                    PROGRESS,
                                    NativeWire.frame(
                                        listOf(
                                            NativeLegacyArchiveChunks.number(0),
                                            NativeLegacyArchiveChunks.number(0),
                                        ),
                                    ),
                                )
                            }
                        } else {
                            NativeLegacyArchiveManifest5.decode(encoded)
                        }
                    } finally {
                        encoded?.fill(0)
                    }
                }
                // A reloaded manifest must match the current base, pin, floor and incomplete flag.
                // The master and the freshly computed summary must also match, so a source whose
                // contents changed since creation is rejected.
                require(
                    Arrays.equals(manifest.base.encoded(), base.manifest.encoded()) &&
                        Arrays.equals(manifest.pin.encoded(), pin.descriptor().encoded()) &&
                        MessageDigest.isEqual(manifest.sourceFloor(), floor) &&
                        manifest.supplement.incomplete == source.incomplete,
                )
                manifest.requireMaster(master)
                replay.requireSummary(manifest.supplement)
                // Progress is stored as two framed numbers: artifact ordinal and next page.
                val progress = vault.storage.transaction(setOf(PROGRESS)) {
                    it.get(PROGRESS)?.let { encoded ->
                        NativeLegacyArchiveChunks.parts(encoded, 2, 64).map(NativeLegacyArchiveChunks::readNumber)
                    } ?: throw IllegalArgumentException("Required value was null.")
                }
                // The ordinal may not exceed the count, and a finished archive must have page 0.
                // Example: with count 5, (5, 0) passes and (5, 1) fails.
                require(
                    progress[0] <= manifest.supplement.count &&
                        (progress[0] < manifest.supplement.count || progress[1] == 0L),
                )
                ownedMaster = master.copyOf()
                val journal = NativeLegacyArchive5Journal(
                    base,
                    vault,
                    manifest,
                    ownedMaster,
                    pin,
                    source,
                    source.descriptors(),
                    NativeLegacySupplement5Inventory(source.scope, base.manifest.digest(), floor),
                    progress[0],
                    progress[1],
                    start(manifest),
                )
                try {
                // Replays every stored page to rebuild the chain, inventory and any partly written artifact.
                for (ordinal in 0 until progress[0]) {
                    require(journal.descriptors.hasNext())
                    val descriptor = journal.descriptors.next()
                    base.requireSupplement5Parent(descriptor)
                    journal.mediaParent(descriptor)
                    journal.read(descriptorRecord(manifest, ordinal)).let { stored ->
                        try {
                            require(
                                MessageDigest.isEqual(stored, descriptor.encoded()),
                            )
                        } finally {
                            stored.fill(0)
                        }
                    }
                    val unique = journal.read(uniqueRecord(manifest, descriptor))
                    try {
                        require(NativeLegacyArchiveChunks.readNumber(unique) == ordinal)
                    } finally {
                        unique.fill(0)
                    }
                    val hash = MessageDigest.getInstance("SHA-256")
                    // Completed artifacts must have at least one page, so each one contributes at
                    // least one chain link.
                    require(descriptor.pages >= 1L)
                    val cold = if (descriptor.kind == NativeLegacySupplement5Kind.COLD_MESSAGE_ROW) {
                        ByteArray(descriptor.length.toInt())
                    } else null
                    try {
                    for (currentPage in 0 until descriptor.pages) {
                        val encrypted = journal.read(pageRecord(manifest, ordinal, currentPage))
                        try {
                            NativeLegacySupplement5Pages.open(manifest, ownedMaster, descriptor, ordinal, currentPage, encrypted)
                                .let { plain ->
                                    try {
                                    if (descriptor.kind == NativeLegacySupplement5Kind.MESSAGE_MEDIA_METADATA) {
                                        descriptor.requireMediaMetadata(manifest.scope, plain)
                                    }
                                    cold?.let { plain.copyInto(it, (currentPage * 61440L).toInt()) }
                                    hash.update(plain)
                                    } finally {
                                        plain.fill(0)
                                    }
                                }
                            journal.chain = advance(journal.chain, descriptor, ordinal, currentPage, encrypted)
                        } finally {
                            encrypted.fill(0)
                        }
                    }
                    require(MessageDigest.isEqual(hash.digest(), descriptor.originalDigest()))
                    cold?.let(descriptor::requireColdMessage)
                    journal.inventory.add(descriptor)
                    } finally { cold?.fill(0) }
                }
                // When every artifact is done, the source must be exhausted. When progress[1] is 0
                // and the archive is not finished, there is nothing partial to restore, and the
                // next `appendPage` starts a fresh artifact.
                if (progress[0] == manifest.supplement.count) {
                    require(!journal.descriptors.hasNext())
                    journal.inventory.requireSummary(manifest.supplement)
                } else if (progress[1] > 0L) {
                    require(journal.descriptors.hasNext())
                    val descriptor = journal.descriptors.next()
                    base.requireSupplement5Parent(descriptor)
                    journal.mediaParent(descriptor)
                    val expected = journal.read(descriptorRecord(manifest, progress[0]))
                    try {
                        require(MessageDigest.isEqual(expected, descriptor.encoded()))
                    } finally {
                        expected.fill(0)
                    }
                    val unique = journal.read(uniqueRecord(manifest, descriptor))
                    try {
                        require(NativeLegacyArchiveChunks.readNumber(unique) == progress[0])
                    } finally {
                        unique.fill(0)
                    }
                    val hash = MessageDigest.getInstance("SHA-256")
                    // This check and the one after the loop together allow only 1 to pages − 1.
                    // Example: for a 3-page artifact, the next page may be 1 or 2.
                    require(progress[1] in 1L..descriptor.pages)
                    var cold = if (descriptor.kind == NativeLegacySupplement5Kind.COLD_MESSAGE_ROW) {
                        ByteArray(descriptor.length.toInt())
                    } else null
                    try {
                    for (currentPage in 0 until progress[1]) {
                        val encrypted = journal.read(pageRecord(manifest, progress[0], currentPage))
                        try {
                            NativeLegacySupplement5Pages.open(manifest, ownedMaster, descriptor, progress[0], currentPage, encrypted)
                                .let { plain ->
                                    try {
                                    if (descriptor.kind == NativeLegacySupplement5Kind.MESSAGE_MEDIA_METADATA) {
                                        descriptor.requireMediaMetadata(manifest.scope, plain)
                                    }
                                    cold?.let { plain.copyInto(it, (currentPage * 61440L).toInt()) }
                                    hash.update(plain)
                                    } finally {
                                        plain.fill(0)
                                    }
                                }
                            journal.chain = advance(journal.chain, descriptor, progress[0], currentPage, encrypted)
                        } finally {
                            encrypted.fill(0)
                        }
                    }
                    require(progress[1] < descriptor.pages)
                    // The partial hash and cold buffer are restored, so `appendPage` carries on
                    // from page progress[1] as if it had never stopped.
                    journal.artifact = descriptor
                    journal.original = hash
                    journal.coldBytes = cold
                    // Setting `cold` to null hands the buffer to the journal, so the finally block
                    // does not zero it.
                    cold = null
                    } finally { cold?.fill(0) }
                }
                // The source is positioned by byte offset. Example: progress (2, 3) begins at byte
                // 3 × 61440 = 184320 of artifact 2.
                source.beginReadback(manifest.supplement.inventoryDigest(), progress[0], progress[1] * 61440L)
                journal.active()
                // The journal goes to storage only after replay and a final `active` check
                // succeed.
                return vault.storage.own(journal)
                } catch (failure: Exception) {
                    journal.close()
                    throw failure
                }
            } catch (failure: Exception) {
                // The journal may not exist yet at this point, so the copy, source, pin and base
                // are cleaned up directly here.
                ownedMaster?.fill(0)
                source.close()
                pin.close()
                base.close()
                throw failure
            }
        }
    }
}
