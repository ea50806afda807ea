/*
 * Writes a migration archive as a numbered series of sealed chunks, one `appendNext` call per
 * chunk, then proves the whole series with `readback`. `prepare` stores a new manifest and master
 * key under fixed storage keys, or checks the recovery code against an existing manifest; then
 * `resume` replays any stored chunks into an inventory and a running hash chain and builds the
 * journal. Each append seals the next descriptors from the source iterator, checks them, commits
 * the chunk and advances a stored progress counter, and extends the chain. `readback` recomputes
 * the chain from storage and stores a receipt that `detachForDeviceSigning` hands on after closing
 * the journal and vault session.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeLegacyArchiveChunksJournal private constructor(
    private val vault: NativeLegacyMigrationVault,
    val manifest: NativeLegacyChunkManifest,
    private val master: ByteArray,
    private val source: NativeLegacyChunkSource,
    private val iterator: Iterator<NativeLegacyKeyDescriptor>,
    private val state: NativeLegacyInventoryState,
    private var next: Long,
    private var cipherChain: ByteArray,
) : AutoCloseable {
    /**
     * Once set by `close`, stays true; every later public call fails in `requireActive` with
     * `NativeVaultLocked`.
     */
    private var closed = false

    /**
     * Guard run at the start of each public operation, again before each successful return, and
     * for every descriptor opened during sealing. Beyond liveness, it re-checks that the manifest
     * still matches the source's scope and incomplete surfaces and the vault certificate's scope,
     * authority id and recovery digest. Any mismatch throws `IllegalArgumentException`.
     */
    private fun requireActive() {
        if (closed) throw NativeVaultLocked()
        vault.requireActive()
        source.requireCurrent()
        require(source.scope == manifest.scope &&
            source.incompleteSurfaces == manifest.incompleteSurfaces &&
            vault.certificate.scope == manifest.scope &&
            MessageDigest.isEqual(vault.certificate.authorityId(), manifest.authorityId()) &&
            MessageDigest.isEqual(vault.certificate.recoveryDigest(), manifest.capsuleDigest())
        )
    }

    fun nextChunkIndex(): Long {
        requireActive()
        return next
    }

    /**
     * Returns false only when every chunk is already written; otherwise appends exactly one chunk
     * and returns true. Any exception closes the journal, which wipes the master key, so a failed
     * append cannot be retried on this instance and needs a fresh `resume`.
     */
    fun appendNext(): Boolean {
        requireActive()
        if (next == manifest.chunkCount) return false
        val descriptors = ArrayList<NativeLegacyKeyDescriptor>()
        val encrypted = try {
            // Each chunk holds at most 64 descriptors.
            val count = minOf(64L, manifest.total - next * 64L).toInt()
            // Example: total 130 gives chunks of 64, 64 and 2 for `next` 0, 1 and 2. Running out
            // of descriptors early fails the `require` here.
            repeat(count) {
                require(iterator.hasNext())
                descriptors += iterator.next()
            }
            // On the last chunk the source must also be exhausted, so extra descriptors fail here
            // instead of being silently dropped.
            require(next != manifest.chunkCount - 1L || !iterator.hasNext())
            // The open callback runs `requireActive` before each descriptor is opened, so a vault
            // or source that lapses partway through sealing stops the seal.
            NativeLegacyArchiveChunks.seal(
                manifest,
                master,
                next,
                descriptors,
            ) { descriptor ->
                requireActive()
                source.open(descriptor)
            }
        } catch (error: Exception) {
            close()
            throw error
        }
        try {
            // Decrypts the freshly sealed chunk and compares it descriptor by descriptor with what
            // went in, before anything touches storage or the inventory.
            NativeLegacyArchiveChunks.open(manifest, master, next, encrypted).use { opened ->
                require(opened.descriptors.size == descriptors.size)
                opened.descriptors.zip(descriptors).forEach { (actual, expected) -> require(actual.matches(expected)) }
            }
            descriptors.forEach(state::add)
            // The inventory is only checked as complete once the final chunk has been added;
            // earlier chunks cover just part of it.
            if (next == manifest.chunkCount - 1L) manifest.requireInventory(state)
            val key = chunkRecord(manifest, next)
            // Commits the chunk atomically with the progress bump. The three checks make it refuse
            // if another manifest became active, if stored progress moved away from `next`, or if
            // this chunk slot is already filled.
            vault.storage.transaction(
                setOf(ACTIVE, PROGRESS, key),
            ) { record ->
                val stored = requireNotNull(record.get(ACTIVE))
                require(MessageDigest.isEqual(stored, manifest.encoded()))
                val progress = requireNotNull(record.get(PROGRESS))
                require(NativeLegacyArchiveChunks.readNumber(progress) == next)
                require(record.get(key) == null)
                record.put(key, encrypted)
                record.put(PROGRESS, NativeLegacyArchiveChunks.number(next + 1L))
            }
            // Read the stored chunk back and confirm it still decrypts.
            vault.storage.transaction(setOf(PROGRESS, key)) { record ->
                val bytes = requireNotNull(record.get(key))
                try {
                    require(MessageDigest.isEqual(bytes, encrypted))
                    val progress = requireNotNull(record.get(PROGRESS))
                    require(NativeLegacyArchiveChunks.readNumber(progress) == next + 1L)
                    NativeLegacyArchiveChunks.open(manifest, master, next, bytes).close()
                } finally {
                    bytes.fill(0)
                }
            }
            // The chain and `next` advance only after both storage transactions succeed, so they
            // stay in step with the stored progress value.
            cipherChain = nextCipher(cipherChain, next, encrypted)
            next += 1L
            requireActive()
            return true
        } catch (error: Exception) {
            close()
            throw error
        } finally {
            // Runs on success and on failure alike; on a failure in the first block `encrypted` is
            // never assigned, and that block's own catch closes the journal.
            encrypted.fill(0)
        }
    }

    /**
     * Only chunks below `next` may be read. Each is decrypted once as a check before its bytes are
     * returned; `readback` wipes every array it gets from here.
     */
    fun encryptedChunk(index: Long): ByteArray {
        requireActive()
        require(index in 0 until next)
        val key = chunkRecord(manifest, index)
        return vault.storage.transaction(setOf(key)) { record ->
            val chunk = requireNotNull(record.get(key))
            NativeLegacyArchiveChunks.open(manifest, master, index, chunk).close()
            chunk
        }
    }

    /**
     * Needs every chunk appended and the source exhausted. It rebuilds the inventory and chain
     * from stored bytes alone and requires both to match the in-memory state built while appending
     * or resuming.
     */
    fun readback(): NativeLegacyChunkReceipt {
        requireActive()
        require(next == manifest.chunkCount && !iterator.hasNext())
        manifest.requireInventory(state)
        val actual = NativeLegacyInventoryState(manifest.scope)
        var chain = startCipher(manifest)
        for (index in 0 until next) {
            val encrypted = encryptedChunk(index)
            try {
                NativeLegacyArchiveChunks.open(manifest, master, index, encrypted).use { chunk ->
                    chunk.descriptors.forEach(actual::add)
                }
                chain = nextCipher(chain, index, encrypted)
            } finally {
                encrypted.fill(0)
            }
        }
        manifest.requireInventory(actual)
        require(MessageDigest.isEqual(chain, cipherChain))
        requireActive()
        val receipt = finishCipher(manifest, chain)
        // Stores the receipt only when progress equals `chunkCount` and the same manifest is still
        // active. A receipt already present must be byte-equal, so repeating `readback` is
        // accepted while a conflicting receipt fails.
        vault.storage.transaction(setOf(RECEIPT, ACTIVE, PROGRESS)) { record ->
            val stored = requireNotNull(record.get(ACTIVE))
            require(MessageDigest.isEqual(stored, manifest.encoded()))
            val progress = requireNotNull(record.get(PROGRESS))
            require(NativeLegacyArchiveChunks.readNumber(progress) == manifest.chunkCount)
            val existing = record.get(RECEIPT)
            try {
                if (existing == null) record.put(RECEIPT, receipt) else require(MessageDigest.isEqual(existing, receipt))
            } finally {
                existing?.fill(0)
            }
        }
        // A separate transaction reads the receipt back to confirm it was stored.
        vault.storage.transaction(setOf(RECEIPT)) { record -> require(MessageDigest.isEqual(requireNotNull(record.get(RECEIPT)), receipt)) }
        requireActive()
        return NativeLegacyChunkReceipt.verified(
            manifest,
            vault.certificate,
            vault.roster,
            receipt,
        )
    }

    /**
     * Runs `readback` first, so an incomplete archive throws before anything is closed. The
     * journal must be closed and confirmed closed before the vault session ends. Any later failure
     * closes both the journal and the vault before rethrowing.
     */
    fun detachForDeviceSigning(): NativeLegacyChunkReceipt {
        val completed = readback()
        try {
            close()
            requireClosed()
            vault.endSession()
            vault.requireClosed()
            completed.establishDetached(vault)
            return completed
        } catch (error: Exception) {
            close()
            vault.close()
            throw error
        }
    }

    @Synchronized
    internal fun requireClosed() {
        // Checks that `close` ran and that the master key is all zero bytes.
        check(closed && master.all { it == 0.toByte() })
        source.requireClosed()
    }

    /**
     * Idempotent. The flag is set before the wipe, and `forget` runs even when `source.close`
     * throws.
     */
    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        master.fill(0)
        try {
            source.close()
        } finally {
            vault.storage.forget(this)
        }
    }

    companion object {
        /**
         * Fixed storage keys shared by every journal: the active manifest encoding, the master
         * key, the count of committed chunks, and the final receipt.
         */
        const val ACTIVE = "migration/chunks3/manifest"
        const val MASTER = "migration/chunks3/master"
        const val PROGRESS = "migration/chunks3/progress"
        const val RECEIPT = "migration/chunks3/receipt"
        /**
         * Chunk keys include the manifest's archive id, so chunks written under another manifest
         * are never read as this archive's.
         */
        private fun chunkRecord(manifest: NativeLegacyChunkManifest, index: Long): String =
            "migration/chunks3/${manifest.archiveId()}/$index"

        private fun startCipher(manifest: NativeLegacyChunkManifest): ByteArray =
            NativeWire.hash(
                manifest.scope.context(
                    "pearl/legacy-archive/chunks-start/draft3",
                    manifest.digest(),
                ),
            )

        /**
         * One chain step binds the previous value, the chunk index and the hash of the sealed
         * bytes, so reordering, dropping or altering any chunk changes the final value.
         */
        private fun nextCipher(chain: ByteArray, index: Long, encrypted: ByteArray): ByteArray =
            NativeWire.hash(
                NativeWire.frame(
                    listOf(
                        chain,
                        NativeLegacyArchiveChunks.number(index),
                        NativeWire.hash(encrypted),
                    ),
                ),
            )

        /**
         * Also binds the manifest digest and the chunk count, so a chain over a shorter series
         * gives a different receipt.
         */
        private fun finishCipher(
            manifest: NativeLegacyChunkManifest,
            chain: ByteArray,
        ): ByteArray =
            NativeWire.hash(
                manifest.scope.context(
                    "pearl/legacy-archive/chunks-final/draft3",
                    NativeWire.frame(
                        listOf(
                            manifest.digest(),
                            chain,
                            NativeLegacyArchiveChunks.number(manifest.chunkCount),
                        ),
                    ),
                ),
            )

        /**
         * Consumes the recovery input and wipes it on every path, and closes the source if
         * anything throws.
         */
        fun prepare(
            vault: NativeLegacyMigrationVault,
            source: NativeLegacyChunkSource,
            recoveryInput: CharArray,
        ): NativeLegacyArchiveChunksJournal {
            var capsule: ByteArray? = null
            try {
                vault.requireActive()
                require(source.scope == vault.certificate.scope)
                // Scans the full source inventory up front, and takes the first descriptor, whose
                // public point goes into a new manifest.
                val full = NativeLegacyArchiveChunks.scan(source)
                val first = source.descriptors().next()
                capsule = NativeAccountRecovery(vault.account, vault.scope).activeEnvelope()
                require(MessageDigest.isEqual(NativeWire.hash(capsule), vault.certificate.recoveryDigest()))
                val existing = vault.storage.transaction(setOf(ACTIVE)) { record -> record.get(ACTIVE) }
                // An existing manifest means a migration is already in progress. The recovery code
                // must still open the envelope and derive the manifest's master key before
                // resuming; the derived key is wiped at once, and `resume` uses the stored one.
                if (existing != null) {
                    return try {
                        val manifest = NativeLegacyChunkManifest.decode(existing)
                        require(manifest.scope == source.scope &&
                            manifest.incompleteSurfaces == source.incompleteSurfaces)
                        manifest.requireInventory(full)
                        NativeRecoveryCode.parse(recoveryInput).use { code ->
                            NativeRecoveryEnvelope.decode(capsule)
                                .open(source.scope, code, vault.certificate.authorityId())
                                .close()
                            manifest.master(code).fill(0)
                        }
                        resume(vault, source, manifest.digest())
                    } finally {
                        existing.fill(0)
                    }
                }
                // Opens the envelope with the recovery code as a check, then creates a manifest
                // paired with its master key.
                val material = NativeRecoveryCode.parse(recoveryInput).use { code ->
                    NativeRecoveryEnvelope.decode(capsule).open(
                        source.scope,
                        code,
                        vault.certificate.authorityId(),
                    ).close()
                    NativeLegacyChunkManifest.create(
                        source.scope,
                        vault.certificate.authorityId(),
                        NativeWire.hash(capsule),
                        first.publicPoint(),
                        full,
                        source.incompleteSurfaces,
                        code,
                    )
                }
                try {
                    // All four keys must be empty, so a new migration never overwrites a partial
                    // or finished one. Progress starts at 0.
                    vault.storage.transaction(setOf(ACTIVE, MASTER, PROGRESS, RECEIPT)) { record ->
                        require(record.get(ACTIVE) == null &&
                            record.get(MASTER) == null &&
                            record.get(PROGRESS) == null &&
                            record.get(RECEIPT) == null
                        )
                        record.put(ACTIVE, material.first.encoded())
                        record.put(MASTER, material.second)
                        record.put(PROGRESS, NativeLegacyArchiveChunks.number(0))
                    }
                } finally {
                    material.second.fill(0)
                }
                return resume(vault, source, material.first.digest())
            } catch (error: Exception) {
                source.close()
                throw error
            } finally {
                recoveryInput.fill('\u0000')
                capsule?.fill(0)
            }
        }

        /**
         * `expectedManifestDigest` must be 32 bytes and equal the stored manifest's digest, so it
         * resumes only the manifest the caller expects.
         */
        fun resume(
            vault: NativeLegacyMigrationVault,
            source: NativeLegacyChunkSource,
            expectedManifestDigest: ByteArray,
        ): NativeLegacyArchiveChunksJournal {
            var master: ByteArray? = null
            try {
                vault.requireActive()
                source.requireCurrent()
                require(expectedManifestDigest.size == 32)
                val full = NativeLegacyArchiveChunks.scan(source)
                val (manifest, next) = vault.storage.transaction(setOf(ACTIVE, MASTER, PROGRESS)) { record ->
                    val stored = requireNotNull(record.get(ACTIVE))
                    val decoded = NativeLegacyChunkManifest.decode(stored)
                    require(MessageDigest.isEqual(decoded.digest(), expectedManifestDigest) &&
                        decoded.scope == source.scope &&
                        decoded.incompleteSurfaces == source.incompleteSurfaces &&
                        decoded.scope == vault.certificate.scope &&
                        MessageDigest.isEqual(decoded.authorityId(), vault.certificate.authorityId()) &&
                        MessageDigest.isEqual(decoded.capsuleDigest(), vault.certificate.recoveryDigest())
                    )
                    decoded.requireInventory(full)
                    val material = requireNotNull(record.get(MASTER))
                    // Kept outside the transaction so the catch block can wipe it if any later
                    // check fails.
                    master = material
                    decoded.requireMaster(material)
                    val storedProgress =
                        requireNotNull(record.get(PROGRESS))
                    val progress =
                        NativeLegacyArchiveChunks.readNumber(storedProgress)
                    // Stored progress above `chunkCount` is rejected; equal means every chunk is
                    // written and only `readback` remains.
                    require(progress <= decoded.chunkCount)
                    decoded to progress
                }
                val iterator = source.descriptors()
                val inventory = NativeLegacyInventoryState(manifest.scope)
                var chain = startCipher(manifest)
                // Replay the chunks already written to rebuild the inventory and cipher chain.
                for (index in 0 until next) {
                    source.requireCurrent()
                    vault.requireActive()
                    val record = chunkRecord(manifest, index)
                    val encrypted = vault.storage.transaction(setOf(record)) { value ->
                        requireNotNull(value.get(record))
                    }
                    try {
                        NativeLegacyArchiveChunks.open(
                            manifest,
                            requireNotNull(master),
                            index,
                            encrypted,
                        ).use { chunk ->
                            chunk.descriptors.forEach { descriptor ->
                                require(iterator.hasNext() && descriptor.matches(iterator.next()))
                                inventory.add(descriptor)
                            }
                        }
                        chain = nextCipher(chain, index, encrypted)
                    } finally {
                        encrypted.fill(0)
                    }
                }
                // With all chunks already present, the source must be exhausted and the inventory
                // complete.
                if (next == manifest.chunkCount) {
                    require(!iterator.hasNext())
                    manifest.requireInventory(inventory)
                }
                val activeMaster = requireNotNull(master)
                val journal = vault.storage.own(
                    NativeLegacyArchiveChunksJournal(
                        vault,
                        manifest,
                        activeMaster,
                        source,
                        iterator,
                        inventory,
                        next,
                        chain,
                    ),
                )
                // The journal now owns the master key, so clearing the local stops the catch block
                // from wiping it.
                master = null
                return journal
            } catch (error: Exception) {
                master?.fill(0)
                source.close()
                throw error
            }
        }
    }
}
