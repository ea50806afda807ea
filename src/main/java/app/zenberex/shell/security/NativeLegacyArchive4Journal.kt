/*
 * Migrates legacy key descriptors and artifact bytes into vault storage through a resumable,
 * verified journal that runs in two ordered phases. `prepare` scans the source and creates or
 * re-checks the stored manifest and master secret under the recovery code, then hands off to
 * `resume`. `resume` reloads the progress record and replays every stored page against the live
 * source to rebuild the inventories and hash chains. Callers then call `appendKeyPage` until it
 * returns false, then `appendArtifactPage` until false, then `readback`, either directly or
 * through `openSupplement5` or `detachForDeviceSigning`. Each append commits one page together
 * with the advanced progress record in a single storage transaction, and any failure closes the
 * journal and wipes the master.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

/**
 * Holds the in-memory side of the migration: the manifest, the master secret it wipes on close,
 * and source iterators consumed strictly in order. It also keeps inventories rebuilt from what has
 * been stored, three progress counters mirrored from the PROGRESS record, and two running hash
 * chains that readback recomputes from storage and compares. The constructor is private, and in
 * this code instances are built only by resume.
 */
class NativeLegacyArchive4Journal private constructor(
    private val vault: NativeLegacyMigrationVault,
    val manifest: NativeLegacyArchiveManifest4,
    private val master: ByteArray,
    private val source: NativeLegacyArchive4Source,
    private val keys: Iterator<NativeLegacyKeyDescriptor>,
    private val artifacts: Iterator<NativeLegacyArtifactDescriptor>,
    private val keyInventory: NativeLegacyInventoryState,
    private val artifactInventory: NativeLegacyArtifactInventory,
    private var nextKey: Long,
    private var nextArtifact: Long,
    private var nextPage: Long,
    private var keyChain: ByteArray,
    private var artifactChain: ByteArray,
) : AutoCloseable {
    /**
     * Once set, requireActive throws NativeVaultLocked and close returns at once.
     */
    private var closed = false
    /**
     * Artifact whose pages are part-way stored. It is null between artifacts, so
     * appendArtifactPage pulls the next artifact from the iterator only while this is null.
     */
    private var currentArtifact: NativeLegacyArtifactDescriptor? = null
    /**
     * Running SHA-256 over the clear bytes of currentArtifact's pages sealed so far, compared with
     * originalDigest on the last page. Resume seeds it by re-hashing the pages already stored.
     */
    private var originalHash: MessageDigest? = null

    /**
     * Runs before each read and at the start and end of every mutating step. The journal must be
     * open, the vault active and the source current. The manifest must still match the source's
     * scope and incomplete surfaces and the vault certificate's scope, authority id and recovery
     * digest, or require throws.
     */
    private fun requireActive() {
        if (closed) throw NativeVaultLocked()
        vault.requireActive()
        source.requireCurrent()
        require(
            source.scope == manifest.scope &&
                source.incompleteSurfaces == manifest.keys.incompleteSurfaces &&
                vault.certificate.scope == manifest.scope &&
                MessageDigest.isEqual(vault.certificate.authorityId(), manifest.keys.authorityId()) &&
                MessageDigest.isEqual(vault.certificate.recoveryDigest(), manifest.keys.capsuleDigest()),
        )
    }

    /**
     * Needs a complete readback before this journal, its vault and its master go to the archive-5
     * journal. On any failure it closes the supplement source, the pin and this journal, so none
     * of them can be reused after an exception.
     */
    @Throws(Exception::class)
    fun openSupplement5(
        pin: NativeLegacyArchive5PinArtifact,
        source: NativeLegacySupplement5Source,
    ): NativeLegacyArchive5Journal {
        try {
            readback()
            return NativeLegacyArchive5Journal.open(this, vault, master, pin, source)
        } catch (t: Exception) {
            source.close()
            pin.close()
            close()
            throw t
        }
    }

    /**
     * Lets the archive-5 side confirm that its outer manifest embeds exactly this manifest's
     * encoding and agrees with this journal's master.
     */
    internal fun requireSupplement5(outer: NativeLegacyArchiveManifest5) {
        requireActive()
        require(MessageDigest.isEqual(outer.base.encoded(), manifest.encoded()))
        outer.requireMaster(master)
    }

    /**
     * Checks a supplement descriptor against what this journal stored. The first check uses its
     * parent key descriptor, found by parentIndex inside the sealed key chunk. For every kind
     * except COLD_MESSAGE_ROW it also checks the stored media-parent artifact descriptor.
     */
    internal fun requireSupplement5Parent(descriptor: NativeLegacySupplement5Descriptor) {
        requireActive()
        require(descriptor.parentIndex < manifest.keys.total)
        // Key descriptors are stored 64 per chunk, so parent index 130 lives in chunk 2 at slot
        // 130 % 64 = 2.
        val keyRecord = read(keyRecord(manifest, descriptor.parentIndex / 64L))
        try {
            NativeLegacyKeyPages4.open(manifest, master, descriptor.parentIndex / 64L, keyRecord)
                .use { chunk ->
                    descriptor.requireParent(
                        chunk.descriptors[(descriptor.parentIndex % 64L).toInt()],
                        descriptor.parentIndex,
                    )
                }
        } finally {
            // The sealed chunk bytes are wiped whether or not the parent check passed.
            keyRecord.fill(0)
        }
        if (descriptor.kind != NativeLegacySupplement5Kind.COLD_MESSAGE_ROW) {
            val mediaParentOrdinal = descriptor.mediaParentOrdinal()
            // The ordinal must fall inside the manifest's artifact count; the read then fails
            // unless that artifact's descriptor record was committed.
            require(mediaParentOrdinal < manifest.artifactCount)
            val encoded = read(descriptorRecord(manifest, mediaParentOrdinal))
            val mediaParent = try {
                NativeLegacyArtifactDescriptor.decode(encoded)
            } finally {
                encoded.fill(0)
            }
            // The stored media parent must agree on digest, reference, a known epoch equal to the
            // descriptor's, parent index, parent epoch and original digest.
            require(
                MessageDigest.isEqual(mediaParent.digest(), descriptor.mediaParentDigest()) &&
                    mediaParent.reference == descriptor.reference &&
                    mediaParent.epochKnown && mediaParent.epoch == descriptor.epoch &&
                    mediaParent.parentIndex == descriptor.parentIndex &&
                    mediaParent.parentEpoch == descriptor.parent.epoch &&
                    MessageDigest.isEqual(
                        mediaParent.originalDigest(),
                        descriptor.mediaParentOriginalDigest(),
                    ),
            )
            // Finally the media parent itself must match the same parent key descriptor.
            mediaParent.requireParent(descriptor.parent, descriptor.parentIndex)
        }
    }

    // Stored progress record: next key chunk, next artifact, next page of that artifact.
    private fun progress(): ByteArray = NativeWire.frame(
        listOf(
            NativeLegacyArchiveChunks.number(nextKey),
            NativeLegacyArchiveChunks.number(nextArtifact),
            NativeLegacyArchiveChunks.number(nextPage),
        ),
    )

    /**
     * Guards every write transaction. The stored manifest must be byte-equal to this one, and the
     * stored progress must equal this instance's counters. If storage has moved away from the
     * counters, the write fails before anything is put.
     */
    private fun requireStored(transaction: NativeVaultTransaction) {
        val stored = requireNotNull(transaction.get(MANIFEST))
        require(
            MessageDigest.isEqual(stored, manifest.encoded()) &&
                MessageDigest.isEqual(requireNotNull(transaction.get(PROGRESS)), progress()),
        )
    }

    /**
     * Reads one record in its own single-id transaction and treats a missing record as an error,
     * not null. Callers wipe the returned array after use.
     */
    private fun read(id: String): ByteArray {
        requireActive()
        return vault.storage.transaction(setOf(id)) {
            requireNotNull(it.get(id))
        }
    }

    /**
     * Verifies an artifact against its parent key descriptor by opening the stored key chunk that
     * holds parentIndex. That chunk must already be committed, which is why artifact pages are
     * appended only after every key chunk.
     */
    private fun parent(artifact: NativeLegacyArtifactDescriptor) {
        require(artifact.parentIndex < manifest.keys.total)
        val parentChunk = artifact.parentIndex / 64L
        val encoded = read(keyRecord(manifest, parentChunk))
        try {
            NativeLegacyKeyPages4.open(manifest, master, parentChunk, encoded).use {
                artifact.requireParent(it.descriptors[(artifact.parentIndex % 64L).toInt()], artifact.parentIndex)
            }
        } finally {
            encoded.fill(0)
        }
    }

    /**
     * Seals and commits the next chunk of up to 64 key descriptors and returns false once all
     * chunkCount chunks are stored. It is allowed only while no artifact page has been stored.
     */
    fun appendKeyPage(): Boolean {
        requireActive()
        require(nextArtifact == 0L && nextPage == 0L)
        if (nextKey == manifest.keys.chunkCount) return false
        try {
            // The last chunk may be short. With total 130 and chunkCount 3, chunks 0 and 1 take 64
            // each and chunk 2 takes 130 - 128 = 2.
            val count = minOf(64L, manifest.keys.total - nextKey * 64L).toInt()
            val descriptors = ArrayList<NativeLegacyKeyDescriptor>(count)
            repeat(count) {
                require(keys.hasNext())
                descriptors.add(keys.next())
            }
            // On the last chunk the source iterator must be exhausted, so the source cannot yield
            // more descriptors than the manifest counts.
            require(nextKey != manifest.keys.chunkCount - 1L || !keys.hasNext())
            val encrypted = NativeLegacyKeyPages4.seal(manifest, master, nextKey, descriptors, source)
            try {
                // Opening the freshly sealed chunk before storing it proves it decrypts; the
                // opened pages are closed at once.
                NativeLegacyKeyPages4.open(manifest, master, nextKey, encrypted).close()
                // The inventory grows before the commit. Any failure closes the journal, so a
                // partly updated inventory is never used again.
                descriptors.forEach(keyInventory::add)
                // On the final chunk the accumulated inventory must match the manifest before
                // anything is written.
                if (nextKey == manifest.keys.chunkCount - 1L) {
                    manifest.keys.requireInventory(keyInventory)
                }
                val id = keyRecord(manifest, nextKey)
                val storedKey = encrypted
                // The chunk and the advanced progress (key + 1, artifact 0, page 0) commit
                // together. An existing record at this id is refused, so a chunk is never
                // overwritten.
                vault.storage.transaction(setOf(MANIFEST, PROGRESS, id)) {
                    requireStored(it)
                    require(it.get(id) == null)
                    it.put(id, storedKey)
                    it.put(
                        PROGRESS,
                        NativeWire.frame(
                            listOf(
                                NativeLegacyArchiveChunks.number(nextKey + 1L),
                                NativeLegacyArchiveChunks.number(0L),
                                NativeLegacyArchiveChunks.number(0L),
                            ),
                        ),
                    )
                }
                // The committed bytes are read back, compared and re-opened, confirming that
                // storage returns exactly what was sealed.
                val readBack = read(id)
                try {
                    require(MessageDigest.isEqual(readBack, encrypted))
                    NativeLegacyKeyPages4.open(manifest, master, nextKey, readBack).close()
                } finally {
                    readBack.fill(0)
                }
                // The key chain advances only after the commit and readback, so it mirrors what
                // resume and readback rebuild from storage.
                keyChain = advance(
                    keyChain,
                    NativeLegacyArchiveChunks.number(nextKey),
                    encrypted,
                )
                nextKey += 1L
                // A final check catches the vault or source changing during the step.
                requireActive()
                return true
            } finally {
                encrypted.fill(0)
            }
        } catch (t: Exception) {
            // Any failure closes the journal and wipes the master; further work needs a new
            // journal from resume.
            close()
            throw t
        }
    }

    /**
     * Seals and commits one page, at most 61440 bytes, of the current artifact, and returns false
     * once every artifact is stored. All key chunks must be stored and the key inventory complete
     * first.
     */
    fun appendArtifactPage(): Boolean {
        requireActive()
        require(nextKey == manifest.keys.chunkCount && !keys.hasNext())
        manifest.keys.requireInventory(keyInventory)
        if (nextArtifact == manifest.artifactCount) return false
        try {
            // Starting a new artifact requires page zero and an already stored parent key, and
            // starts a fresh SHA-256 over its clear bytes.
            val artifact = currentArtifact ?: run {
                require(nextPage == 0L && artifacts.hasNext())
                artifacts.next().also {
                    parent(it)
                    currentArtifact = it
                    originalHash = MessageDigest.getInstance("SHA-256")
                }
            }
            // Every page is 61440 bytes except the last. An artifact of 130000 bytes has pages at
            // offsets 0, 61440 and 122880, and page 2 reads 130000 - 122880 = 7120 bytes.
            val offset = nextPage * 61440L
            val clear = source.readArtifact(
                artifact,
                offset,
                minOf(61440L, artifact.length - offset).toInt(),
            )
            try {
                // The source must return exactly the requested length.
                require(clear.size.toLong() == minOf(61440L, artifact.length - offset))
                requireNotNull(originalHash).update(clear)
                // On the last page, the hash over all clear pages must equal the descriptor's
                // original digest before that page is sealed.
                val last = nextPage == artifact.pages - 1L
                if (last) require(MessageDigest.isEqual(requireNotNull(originalHash).digest(), artifact.originalDigest()))
                val encrypted = NativeLegacyCipherArtifacts.seal(
                    manifest,
                    master,
                    artifact,
                    nextArtifact,
                    nextPage,
                    clear,
                )
                try {
                    // The new ciphertext is decrypted and compared with the clear bytes before
                    // anything is stored.
                    val readback = NativeLegacyCipherArtifacts.open(
                        manifest,
                        master,
                        artifact,
                        nextArtifact,
                        nextPage,
                        encrypted,
                    )
                    try {
                        require(MessageDigest.isEqual(readback, clear))
                    } finally {
                        readback.fill(0)
                    }
                    val id = artifactRecord(manifest, nextArtifact, nextPage)
                    val descriptorId = descriptorRecord(manifest, nextArtifact)
                    val storedArtifact = encrypted
                    // The page, its descriptor and the progress record commit in one transaction.
                    vault.storage.transaction(setOf(MANIFEST, PROGRESS, id, descriptorId)) {
                        requireStored(it)
                        require(it.get(id) == null)
                        val descriptor = it.get(descriptorId)
                        try {
                            // The descriptor record is written with page zero and must be
                            // byte-equal on every later page; an absent descriptor is accepted
                            // only on page zero.
                            if (descriptor == null) {
                                require(nextPage == 0L)
                                it.put(descriptorId, artifact.encoded())
                            } else {
                                require(MessageDigest.isEqual(descriptor, artifact.encoded()))
                            }
                        } finally {
                            descriptor?.fill(0)
                        }
                        it.put(id, storedArtifact)
                        // Progress moves to the next page, or after the last page to the next
                        // artifact at page zero.
                        it.put(
                            PROGRESS,
                            NativeWire.frame(
                                listOf(
                                    NativeLegacyArchiveChunks.number(nextKey),
                                    NativeLegacyArchiveChunks.number(if (last) nextArtifact + 1L else nextArtifact),
                                    NativeLegacyArchiveChunks.number(if (last) 0L else nextPage + 1L),
                                ),
                            ),
                        )
                    }
                    // The committed ciphertext is read back, compared and decrypted once more, and
                    // the decrypted bytes are wiped immediately.
                    val storedBack = read(id)
                    try {
                        require(MessageDigest.isEqual(storedBack, encrypted))
                        NativeLegacyCipherArtifacts.open(
                            manifest,
                            master,
                            artifact,
                            nextArtifact,
                            nextPage,
                            storedBack,
                        ).fill(0)
                    } finally {
                        storedBack.fill(0)
                    }
                    // The artifact chain folds a frame of descriptor digest, ordinal and page
                    // together with the ciphertext, the same input that resume and readback use.
                    artifactChain = advance(
                        artifactChain,
                        NativeWire.frame(
                            listOf(
                                artifact.digest(),
                                NativeLegacyArchiveChunks.number(nextArtifact),
                                NativeLegacyArchiveChunks.number(nextPage),
                            ),
                        ),
                        encrypted,
                    )
                    // Only after the last page does the artifact join the inventory and the
                    // per-artifact state reset; between pages, currentArtifact and originalHash
                    // stay set.
                    if (last) {
                        artifactInventory.add(artifact)
                        nextArtifact += 1L
                        nextPage = 0L
                        currentArtifact = null
                        originalHash = null
                    } else {
                        nextPage += 1L
                    }
                    // After the final artifact the iterator must be exhausted and the inventory
                    // must match the manifest.
                    if (nextArtifact == manifest.artifactCount) {
                        require(!artifacts.hasNext())
                        manifest.requireArtifacts(artifactInventory)
                    }
                    requireActive()
                    return true
                } finally {
                    encrypted.fill(0)
                }
            } finally {
                clear.fill(0)
            }
        } catch (t: Exception) {
            close()
            throw t
        }
    }

    /**
     * Returns the stored ciphertext of a committed key chunk after checking it still opens. The
     * index must be below nextKey.
     */
    fun encryptedKeyPage(index: Long): ByteArray {
        requireActive()
        require(index in 0 until nextKey)
        return read(keyRecord(manifest, index)).also {
            NativeLegacyKeyPages4.open(manifest, master, index, it).close()
        }
    }

    /**
     * Returns a committed artifact page's ciphertext after checking that it decrypts under its
     * stored descriptor. The ordinal must be a finished artifact, or the current one with page
     * below nextPage. With nextArtifact 3 and nextPage 2, ordinal 3 allows pages 0 and 1 only.
     */
    fun encryptedArtifactPage(ordinal: Long, page: Long): ByteArray {
        requireActive()
        require(
            ordinal in 0 until manifest.artifactCount &&
                (ordinal < nextArtifact || (ordinal == nextArtifact && page < nextPage)) &&
                page >= 0L,
        )
        val descriptorBytes = read(descriptorRecord(manifest, ordinal))
        val artifact = try {
            NativeLegacyArtifactDescriptor.decode(descriptorBytes)
        } finally {
            descriptorBytes.fill(0)
        }
        return read(artifactRecord(manifest, ordinal, page)).also {
            NativeLegacyCipherArtifacts.open(manifest, master, artifact, ordinal, page, it).fill(0)
        }
    }

    /**
     * Re-reads everything stored and rebuilds both inventories and both hash chains from storage
     * alone. It checks them against the manifest and the in-memory chains, then writes or confirms
     * a receipt. Both phases must be complete and both source iterators exhausted.
     */
    fun readback(): NativeLegacyArchive4Receipt {
        requireActive()
        require(
            nextKey == manifest.keys.chunkCount &&
                nextArtifact == manifest.artifactCount &&
                nextPage == 0L &&
                !keys.hasNext() &&
                !artifacts.hasNext(),
        )
        manifest.keys.requireInventory(keyInventory)
        manifest.requireArtifacts(artifactInventory)
        val keyState = NativeLegacyInventoryState(manifest.scope)
        // keyHarness is recomputed independently of keyChain, and the two must be equal further
        // down.
        var keyHarness = start(manifest, "keys")
        for (chunk in 0 until nextKey) {
            val encoded = encryptedKeyPage(chunk)
            try {
                NativeLegacyKeyPages4.open(manifest, master, chunk, encoded)
                    .use { it.descriptors.forEach(keyState::add) }
                // This uses the same folding as appendKeyPage, so the harness matches the chain
                // only if the stored chunks are unchanged.
                keyHarness = advance(keyHarness, NativeLegacyArchiveChunks.number(chunk), encoded)
            } finally {
                encoded.fill(0)
            }
        }
        manifest.keys.requireInventory(keyState)
        val artifactState = NativeLegacyArtifactInventory(
            manifest.scope,
            manifest.keys.inventoryDigest(),
        )
        var artifactHarness = start(manifest, "artifacts")
        for (artifact in 0 until nextArtifact) {
            // Descriptors come from storage here, not from the source, and each must still match
            // its stored parent key.
            val descriptorBytes = read(descriptorRecord(manifest, artifact))
            val descriptor = try {
                NativeLegacyArtifactDescriptor.decode(descriptorBytes)
            } finally {
                descriptorBytes.fill(0)
            }
            parent(descriptor)
            val digest = MessageDigest.getInstance("SHA-256")
            for (page in 0 until descriptor.pages) {
                val encoded = read(artifactRecord(manifest, artifact, page))
                try {
                    val clear = NativeLegacyCipherArtifacts.open(
                        manifest,
                        master,
                        descriptor,
                        artifact,
                        page,
                        encoded,
                    )
                    try {
                        digest.update(clear)
                    } finally {
                        clear.fill(0)
                    }
                    artifactHarness = advance(
                        artifactHarness,
                        NativeWire.frame(
                            listOf(
                                descriptor.digest(),
                                NativeLegacyArchiveChunks.number(artifact),
                                NativeLegacyArchiveChunks.number(page),
                            ),
                        ),
                        encoded,
                    )
                } finally {
                    encoded.fill(0)
                }
            }
            // Each artifact's decrypted pages must hash to its original digest.
            require(MessageDigest.isEqual(digest.digest(), descriptor.originalDigest()))
            artifactState.add(descriptor)
        }
        manifest.requireArtifacts(artifactState)
        require(
            MessageDigest.isEqual(keyChain, keyHarness) &&
                MessageDigest.isEqual(artifactChain, artifactHarness),
        )
        // Each family's final hash binds the manifest digest and its chain under a family-specific
        // context, and the receipt frames the two.
        val keyReceipt = finish(manifest, "keys", keyChain)
        val artifactReceipt = finish(manifest, "artifacts", artifactChain)
        val receipt = NativeWire.frame(listOf(keyReceipt, artifactReceipt))
        val storedReceipt = receipt
        // The first readback writes the receipt. Later calls must produce a byte-equal receipt, so
        // repeating readback changes nothing.
        vault.storage.transaction(setOf(MANIFEST, PROGRESS, RECEIPT)) {
            requireStored(it)
            val existing = it.get(RECEIPT)
            try {
                if (existing == null) it.put(RECEIPT, storedReceipt)
                else require(MessageDigest.isEqual(existing, storedReceipt))
            } finally {
                existing?.fill(0)
            }
        }
        // The stored receipt is read back and compared before the verified receipt is returned.
        val receiptBack = read(RECEIPT)
        try {
            require(MessageDigest.isEqual(receiptBack, storedReceipt))
        } finally {
            receiptBack.fill(0)
        }
        requireActive()
        return NativeLegacyArchive4Receipt.verified(
            manifest,
            vault.certificate,
            vault.roster,
            keyReceipt,
            artifactReceipt,
        )
    }

    /**
     * Runs readback, then closes the journal and ends the vault session, checking that both are
     * closed, before the receipt is established in detached form. If any step after readback
     * fails, both journal and vault are closed and the error is rethrown.
     */
    fun detachForDeviceSigning(): NativeLegacyArchive4Receipt {
        val receipt = readback()
        try {
            close()
            requireClosed()
            vault.endSession()
            vault.requireClosed()
            receipt.establishDetached(vault)
            return receipt
        } catch (t: Exception) {
            close()
            vault.close()
            throw t
        }
    }

    /**
     * Confirms that the journal is closed, that every byte of the master is zero, and that the
     * source reports itself closed.
     */
    @Synchronized
    internal fun requireClosed() {
        check(closed && master.all { it == 0.toByte() })
        source.requireClosed()
    }

    /**
     * Repeat calls return early. The first call marks the journal closed, wipes the master, drops
     * the partial-artifact state and closes the source. Storage is told to forget this journal
     * even when closing the source throws.
     */
    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        master.fill(0)
        currentArtifact = null
        originalHash = null
        try {
            source.close()
        } finally {
            vault.storage.forget(this)
        }
    }

    companion object {
        /**
         * Fixed record ids for the manifest, master secret, progress and receipt. Per-page records
         * live under ids keyed by the manifest digest.
         */
        const val MANIFEST = "migration/archive4/manifest"
        const val MASTER = "migration/archive4/master"
        const val PROGRESS = "migration/archive4/progress"
        const val RECEIPT = "migration/archive4/receipt"

        /**
         * Scans the source into key and artifact inventories and checks that the vault's active
         * recovery envelope hashes to the certificate's recovery digest. It then either creates a
         * new manifest and master from the recovery code or validates the stored manifest against
         * the scan and the code, and finally resumes. The recovery input is wiped on every path,
         * and the source is closed on failure.
         */
        @Throws(Exception::class)
        fun prepare(
            vault: NativeLegacyMigrationVault,
            source: NativeLegacyArchive4Source,
            recoveryInput: CharArray,
        ): NativeLegacyArchive4Journal {
            var master: ByteArray? = null
            var envelope: ByteArray? = null
            try {
                vault.requireActive()
                require(source.scope == vault.certificate.scope)
                val state = NativeLegacyArchiveChunks.scan(source)
                val authority = state.digest()
                val artifactState = scanArtifacts(source, authority)
                envelope = NativeAccountRecovery(vault.account, vault.scope).activeEnvelope()
                val capsuleDigest = NativeWire.hash(envelope)
                require(MessageDigest.isEqual(capsuleDigest, vault.certificate.recoveryDigest()))
                val existing = vault.storage.transaction(setOf(MANIFEST)) { it.get(MANIFEST) }
                val manifest = if (existing == null) {
                    val made = run {
                        // Opening the envelope with the parsed code proves the code fits this
                        // scope and authority before a manifest is created.
                        val code = NativeRecoveryCode.parse(recoveryInput)
                        code.use {
                            NativeRecoveryEnvelope.decode(envelope).open(
                                source.scope,
                                it,
                                vault.certificate.authorityId(),
                            ).close()
                            // The chunk manifest takes the public point of the first descriptor
                            // the source yields.
                            NativeLegacyChunkManifest.create(
                                source.scope,
                                vault.certificate.authorityId(),
                                capsuleDigest,
                                source.descriptors().next().publicPoint(),
                                state,
                                source.incompleteSurfaces,
                                it,
                            )
                        }
                    }
                    // Kept in master so the finally block wipes it even if creation or storage
                    // fails.
                    master = made.second
                    NativeLegacyArchiveManifest4.create(
                        made.first,
                        made.second,
                        artifactState,
                    ).also { stored ->
                        val storedMaster = made.second
                        // All four fixed records must be absent, so a first run never overwrites
                        // earlier state. The manifest, the master and zeroed progress commit
                        // together.
                        vault.storage.transaction(
                            setOf(MANIFEST, MASTER, PROGRESS, RECEIPT),
                        ) {
                            require(
                                it.get(MANIFEST) == null &&
                                    it.get(MASTER) == null &&
                                    it.get(PROGRESS) == null &&
                                    it.get(RECEIPT) == null,
                            )
                            it.put(MANIFEST, stored.encoded())
                            it.put(MASTER, storedMaster)
                            it.put(
                                PROGRESS,
                                NativeWire.frame(
                                    listOf(
                                        NativeLegacyArchiveChunks.number(0L),
                                        NativeLegacyArchiveChunks.number(0L),
                                        NativeLegacyArchiveChunks.number(0L),
                                    ),
                                ),
                            )
                        }
                        // storedMaster is the same array as master, so this wipe and the one in
                        // finally clear the same bytes.
                        storedMaster.fill(0)
                    }
                } else {
                    try {
                        // The stored manifest must agree with the fresh scan of keys and
                        // artifacts, and the code must open both the envelope and the manifest's
                        // master. That master copy is wiped at once, because resume loads the
                        // master from storage.
                        NativeLegacyArchiveManifest4.decode(existing).also {
                            it.keys.requireInventory(state)
                            it.requireArtifacts(artifactState)
                            NativeRecoveryCode.parse(recoveryInput).use { code ->
                                NativeRecoveryEnvelope.decode(
                                    envelope,
                                ).open(source.scope, code, vault.certificate.authorityId())
                                    .close()
                                it.master(code).fill(0)
                            }
                        }
                    } finally {
                        existing.fill(0)
                    }
                }
                // Resume is keyed by the manifest digest, so it refuses any other stored manifest.
                return resume(vault, source, manifest.digest())
            } catch (t: Exception) {
                source.close()
                throw t
            } finally {
                recoveryInput.fill('\u0000')
                master?.fill(0)
                envelope?.fill(0)
            }
        }

        /**
         * Loads the manifest, master and progress in one transaction and checks them against the
         * expected digest, the live source scan and the vault certificate. It then replays every
         * stored key chunk and artifact page. Each stored item must match the next item from the
         * source iterators, which leaves them positioned where appending continues. On success
         * storage takes the journal through own; on failure the journal, master and source are
         * closed or wiped.
         */
        @Suppress("UNCHECKED_CAST")
        fun resume(
            vault: NativeLegacyMigrationVault,
            source: NativeLegacyArchive4Source,
            expectedManifest: ByteArray,
        ): NativeLegacyArchive4Journal {
            var master: ByteArray? = null
            var opened: NativeLegacyArchive4Journal? = null
            try {
                vault.requireActive()
                source.requireCurrent()
                // The expected manifest digest must be 32 bytes long.
                require(expectedManifest.size == 32)
                val chunks = NativeLegacyArchiveChunks.scan(source)
                val authority = chunks.digest()
                val artifacts = scanArtifacts(source, authority)
                val loaded = vault.storage.transaction(setOf(MANIFEST, MASTER, PROGRESS)) {
                    val encoded = requireNotNull(it.get(MANIFEST))
                    val decoded = NativeLegacyArchiveManifest4.decode(encoded)
                    require(
                        MessageDigest.isEqual(decoded.digest(), expectedManifest) &&
                            decoded.scope == source.scope &&
                            decoded.keys.incompleteSurfaces == source.incompleteSurfaces &&
                            decoded.scope == vault.certificate.scope &&
                            MessageDigest.isEqual(
                                decoded.keys.authorityId(),
                                vault.certificate.authorityId(),
                            ) &&
                            MessageDigest.isEqual(
                                decoded.keys.capsuleDigest(),
                                vault.certificate.recoveryDigest(),
                            ),
                    )
                    decoded.keys.requireInventory(chunks)
                    decoded.requireArtifacts(artifacts)
                    // The stored master becomes the journal's own. The local reference is cleared
                    // only after own succeeds, so the catch block wipes it on any earlier failure.
                    val storedMaster = requireNotNull(it.get(MASTER))
                    master = storedMaster
                    decoded.requireMaster(storedMaster)
                    val progress = requireNotNull(it.get(PROGRESS))
                    // Progress is three numbers: next key chunk, next artifact, next page.
                    // Artifact progress may be nonzero only once every key chunk is stored, so
                    // with chunkCount 3, (2, 0, 0) is accepted and (2, 1, 0) is rejected.
                    val values = NativeLegacyArchiveChunks.parts(progress, 3, 64)
                        .map(NativeLegacyArchiveChunks::readNumber)
                    require(
                        values[0] <= decoded.keys.chunkCount &&
                            values[1] <= decoded.artifactCount &&
                            (
                                (values[1] == 0L && values[2] == 0L) ||
                                    values[0] == decoded.keys.chunkCount
                                ),
                    )
                    decoded to values
                }
                val manifest = loaded.first
                val progress = loaded.second
                val descriptors = source.descriptors()
                val sourceArtifacts = source.artifacts()
                val keyState = NativeLegacyInventoryState(manifest.scope)
                val artifactState = NativeLegacyArtifactInventory(
                    manifest.scope,
                    manifest.keys.inventoryDigest(),
                )
                val owned = requireNotNull(master)
                // Both chains restart from manifest-derived seeds and are rebuilt only from stored
                // ciphertext.
                var keyChain = start(manifest, "keys")
                var artifactChain = start(manifest, "artifacts")
                val journal = NativeLegacyArchive4Journal(
                    vault = vault,
                    manifest = manifest,
                    master = owned,
                    source = source,
                    keys = descriptors,
                    artifacts = sourceArtifacts,
                    keyInventory = keyState,
                    artifactInventory = artifactState,
                    nextKey = progress[0],
                    nextArtifact = progress[1],
                    nextPage = progress[2],
                    keyChain = keyChain,
                    artifactChain = artifactChain,
                )
                opened = journal
                // Replay the stored key chunks against the live source to rebuild the chain.
                for (chunk in 0 until progress[0]) {
                    // Each stored descriptor must match the source's next descriptor, in order.
                    val encoded = journal.read(keyRecord(manifest, chunk))
                    try {
                        NativeLegacyKeyPages4.open(manifest, owned, chunk, encoded).use {
                            for (item in it.descriptors) {
                                require(descriptors.hasNext() && item.matches(descriptors.next()))
                                keyState.add(item)
                            }
                        }
                        keyChain = advance(keyChain, NativeLegacyArchiveChunks.number(chunk), encoded)
                        // The journal's chain is updated after every chunk, so it stays in step
                        // with the replay.
                        journal.keyChain = keyChain
                    } finally {
                        encoded.fill(0)
                    }
                }
                // With every chunk replayed, the source must hold no extra descriptors and the
                // inventory must match the manifest.
                if (progress[0] == manifest.keys.chunkCount) {
                    require(!descriptors.hasNext())
                    manifest.keys.requireInventory(keyState)
                }
                // Replay finished artifacts and the partially stored one, if any.
                for (artifact in 0..progress[1]) {
                    // With progress (k, 2, 0), ordinals 0 and 1 are replayed in full and the loop
                    // stops at 2. With (k, 2, 3), ordinal 2 is replayed for pages 0 to 2 and
                    // becomes the current artifact.
                    if (artifact == progress[1] && progress[2] <= 0L) break
                    require(sourceArtifacts.hasNext())
                    val descriptor = sourceArtifacts.next()
                    journal.parent(descriptor)
                    val descriptorBytes = journal.read(descriptorRecord(manifest, artifact))
                    try {
                        // The stored descriptor must be byte-equal to the one the source yields at
                        // this position.
                        require(MessageDigest.isEqual(descriptorBytes, descriptor.encoded()))
                    } finally {
                        descriptorBytes.fill(0)
                    }
                    val digest = MessageDigest.getInstance("SHA-256")
                    val stored = if (artifact < progress[1]) descriptor.pages else progress[2]
                    // Every replayed artifact must have at least one stored page, and no more
                    // pages than its descriptor states.
                    require(stored in 1..descriptor.pages)
                    for (page in 0 until stored) {
                        val encoded = journal.read(artifactRecord(manifest, artifact, page))
                        try {
                            val clear = NativeLegacyCipherArtifacts.open(
                                manifest,
                                owned,
                                descriptor,
                                artifact,
                                page,
                                encoded,
                            )
                            try {
                                digest.update(clear)
                            } finally {
                                clear.fill(0)
                            }
                            artifactChain = advance(
                                artifactChain,
                                NativeWire.frame(
                                    listOf(
                                        descriptor.digest(),
                                        NativeLegacyArchiveChunks.number(artifact),
                                        NativeLegacyArchiveChunks.number(page),
                                    ),
                                ),
                                encoded,
                            )
                            journal.artifactChain = artifactChain
                        } finally {
                            encoded.fill(0)
                        }
                    }
                    if (artifact < progress[1]) {
                        require(MessageDigest.isEqual(digest.digest(), descriptor.originalDigest()))
                        artifactState.add(descriptor)
                    } else {
                        // A partial artifact must still have pages left; otherwise progress would
                        // already point to the next artifact.
                        require(stored < descriptor.pages)
                        // Seeding these lets appendArtifactPage continue the same artifact and
                        // hash without re-reading earlier pages.
                        journal.currentArtifact = descriptor
                        journal.originalHash = digest
                    }
                }
                if (progress[1] == manifest.artifactCount) {
                    // Once every artifact is replayed, the page must be zero, the source exhausted
                    // and the inventory equal to the manifest's.
                    require(progress[2] == 0L && !sourceArtifacts.hasNext())
                    manifest.requireArtifacts(artifactState)
                }
                // Storage takes ownership here, and close later asks storage to forget this
                // journal.
                val ownedJournal = vault.storage.own(journal)
                master = null
                return ownedJournal
            } catch (t: Exception) {
                opened?.close()
                master?.fill(0)
                source.close()
                throw t
            }
        }

        /**
         * Record ids are namespaced by the hex manifest digest, so pages of different manifests
         * never collide.
         */
        private fun keyRecord(manifest: NativeLegacyArchiveManifest4, index: Long) =
            "migration/archive4/${NativeWire.hex(manifest.digest())}/keys/$index"

        private fun descriptorRecord(manifest: NativeLegacyArchiveManifest4, ordinal: Long) =
            "migration/archive4/${NativeWire.hex(manifest.digest())}/artifacts/$ordinal/descriptor"

        private fun artifactRecord(
            manifest: NativeLegacyArchiveManifest4,
            ordinal: Long,
            page: Long,
        ) = "migration/archive4/${NativeWire.hex(manifest.digest())}/artifacts/$ordinal/$page"

        /**
         * Chain seed for a family ("keys" or "artifacts"), bound to the manifest digest under a
         * family-specific context.
         */
        private fun start(manifest: NativeLegacyArchiveManifest4, family: String) =
            NativeWire.hash(
                manifest.scope.context(
                    "pearl/legacy-archive/$family-start/draft4",
                    manifest.digest(),
                ),
            )

        // Folds one stored page into the running hash chain.
        private fun advance(
            chain: ByteArray,
            index: ByteArray,
            encrypted: ByteArray,
        ) = NativeWire.hash(
            NativeWire.frame(
                listOf(chain, index, NativeWire.hash(encrypted)),
            ),
        )

        /**
         * Final hash for a family, binding the manifest digest and the completed chain under the
         * family's final context.
         */
        private fun finish(
            manifest: NativeLegacyArchiveManifest4,
            family: String,
            chain: ByteArray,
        ) = NativeWire.hash(
            manifest.scope.context(
                "pearl/legacy-archive/$family-final/draft4",
                NativeWire.frame(listOf(manifest.digest(), chain)),
            ),
        )

        /**
         * Collects every artifact the source yields into an inventory bound to the key authority
         * digest.
         */
        private fun scanArtifacts(
            source: NativeLegacyArchive4Source,
            authority: ByteArray,
        ): NativeLegacyArtifactInventory {
            val inventory = NativeLegacyArtifactInventory(
                source.scope,
                authority,
            )
            val artifacts = source.artifacts()
            while (true) {
                // The source must still be current after each hasNext, including the final empty
                // one, so a source that changes during the scan fails.
                val more = artifacts.hasNext()
                source.requireCurrent()
                if (!more) return inventory
                inventory.add(artifacts.next())
            }
        }
    }
}
