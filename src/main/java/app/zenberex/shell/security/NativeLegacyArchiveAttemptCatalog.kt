/*
 * Imports a version 4 or 5 legacy archive attempt from vault storage into an append-only,
 * hash-chained catalog, and reads it back as a verified snapshot. importOriginalSingleton hashes
 * the current original manifest to name the attempt. It copies the manifest, master, progress and
 * optional receipt under per-attempt control ids and appends a metadata entry whose commit chains
 * onto the previous head; a repeat import only checks that the copies still match. readback
 * re-verifies the copies against the roster, certificate and master, hashes every covered stored
 * page through dataDigest, then confirms in a second transaction that the revision and values are
 * unchanged. Byte arrays read from storage are zeroed in finally blocks once used.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeLegacyArchiveAttemptCatalog(private val vault: NativeLegacyMigrationVault) {
    /**
     * Checks that the catalog was built on this exact vault instance (identity, not equality) and
     * that the vault is still active.
     */
    internal fun requireOwner(expected: NativeLegacyMigrationVault) {
        require (vault === expected)
        vault.requireActive()
    }

    /**
     * Reads one record in its own transaction; an absent id fails through requireNotNull, and the
     * vault must be active both before and after the read.
     */
    private fun read(id: String): ByteArray {
        vault.requireActive()
        val value = vault.storage.transaction(setOf(id)) { requireNotNull(it.get(id)) }
        vault.requireActive()
        return value
    }

    fun importOriginalSingleton(version: Long): NativeLegacyArchiveAttemptSnapshot {
        require (version == 4L || version == 5L); vault.requireActive()
        val source = original(version)
        // The manifest is read once outside the main transaction to derive the attempt id; the
        // transaction later requires the same bytes, so a manifest changed in between aborts the
        // import.
        val snapshot = read(source[0])
        try {
            val attemptId = NativeWire.hash(snapshot)
            val controls = NativeLegacyArchiveAttemptControls(version, attemptId)
            // Takes the entry count from the middle part of the head, or 0 when no head exists, to
            // pick the next entry id before the write transaction opens.
            val count = vault.storage.transaction(setOf(HEAD)) { txn ->
                txn.get(HEAD)?.let { NativeLegacyArchiveChunks.readNumber(NativeLegacyArchiveChunks.parts(it, 3, 128)[1]) } ?: 0L
            }
            // Keeps count + 1 at or below 2^53 − 1.
            require (count < (1L shl 53) - 1L)
            val entryId = entryId(count)
            vault.storage.transaction(source.toSet() + controls.ids + setOf(HEAD, entryId)) { txn ->
                val manifest = requireNotNull(txn.get(source[0])); val master = requireNotNull(txn.get(source[1])); val progress = requireNotNull(txn.get(source[2]))
                val receipt = txn.get(source[3]); val currentHead = txn.get(HEAD)
                try {
                    require (MessageDigest.isEqual(manifest, snapshot))
                    val base = if (version == 4L) NativeLegacyArchiveManifest4.decode(manifest) else NativeLegacyArchiveManifest5.decode(manifest).base
                    // The manifest must belong to this vault's scope, authority and recovery
                    // capsule.
                    require (base.scope == vault.certificate.scope && MessageDigest.isEqual(base.keys.authorityId(), vault.certificate.authorityId()) &&
                        MessageDigest.isEqual(base.keys.capsuleDigest(), vault.certificate.recoveryDigest()))
                    if (version == 4L) base.requireMaster(master) else NativeLegacyArchiveManifest5.decode(manifest).requireMaster(master)
                    // Progress is parsed only to reject malformed records: three numbers for
                    // version 4, two for version 5.
                    NativeLegacyArchiveChunks.parts(progress, if (version == 4L) 3 else 2, 64).forEach(NativeLegacyArchiveChunks::readNumber)
                    val existing = txn.get(controls.manifest)
                    if (existing == null) {
                        // A fresh attempt: no other control record may exist yet.
                        controls.ids.filter { it != controls.manifest }.forEach { id ->
                            txn.get(id)?.let { current -> current.fill(0); throw IllegalArgumentException("Failed requirement.") } }
                        val entries = currentHead?.let { NativeLegacyArchiveChunks.parts(it, 3, 128) }
                        entries?.let { require (it[0].contentEquals("PAC1".toByteArray(Charsets.US_ASCII))) }
                        val actualCount = entries?.let { NativeLegacyArchiveChunks.readNumber(it[1]) } ?: 0L
                        // The count must still equal the one read before the transaction, so a
                        // concurrent append to the catalog aborts this import instead of reusing
                        // its entry slot.
                        require (actualCount == count && txn.get(entryId) == null)
                        // The catalog head chains each new entry onto the previous commit hash.
                        val stateDigest = entries?.get(2) ?: NativeWire.hash("pearl/archive-attempts/start/v1".toByteArray(Charsets.US_ASCII))
                        // The metadata binds version, attempt id, manifest digest, and the vault's
                        // certificate and roster; controls and readback later parse these five
                        // parts by position.
                        val metadata = NativeWire.frame(listOf(NativeLegacyArchiveChunks.number(version), attemptId,
                            base.digest(), vault.certificate.encoded(), vault.roster.encoded()))
                        // Example: with an empty catalog the first commit is hash(frame(start
                        // hash, metadata)) and the head becomes PAC1, 1, commit; the next import
                        // chains from that commit with count 1.
                        val commit = NativeWire.hash(NativeWire.frame(listOf(stateDigest, metadata)))
                        txn.put(controls.manifest, manifest); txn.put(controls.master, master); txn.put(controls.progress, progress)
                        receipt?.let { txn.put(controls.receipt, it) }; txn.put(controls.metadata, metadata); txn.put(entryId, metadata)
                        txn.put(HEAD, NativeWire.frame(listOf("PAC1".toByteArray(Charsets.US_ASCII), NativeLegacyArchiveChunks.number(count + 1), commit)))
                    } else {
                        // The attempt was already imported: the stored copies must match the originals.
                        try {
                            require (MessageDigest.isEqual(existing, manifest))
                            listOf(controls.master to master, controls.progress to progress).forEach { (id, value) ->
                                val current = requireNotNull(txn.get(id))
                                try { require (MessageDigest.isEqual(current, value)) } finally { current.fill(0) } }
                            val existingReceipt = txn.get(controls.receipt)
                            try {
                                // The receipt must be absent on both sides, or present and equal
                                // on both.
                                require ((existingReceipt == null && receipt == null) || (existingReceipt != null && receipt != null && MessageDigest.isEqual(existingReceipt, receipt)))
                            } finally { existingReceipt?.fill(0) }
                        } finally { existing.fill(0) }
                    }
                } finally {
                    manifest.fill(0); master.fill(0); progress.fill(0); receipt?.fill(0); currentHead?.fill(0)
                }
            }
            // Both fresh and repeated imports return through the same re-read and verification.
            return readback(version, attemptId)
        } finally { snapshot.fill(0) }
    }

    /**
     * Confirms that an attempt's metadata exists, names this version and digest, and carries a
     * 32-byte manifest digest in its third part before the control ids are used.
     */
    fun controls(version: Long, digest: ByteArray): NativeLegacyArchiveAttemptControls {
        require (version == 4L || version == 5L); require (digest.size == 32); vault.requireActive()
        val controls = NativeLegacyArchiveAttemptControls(version, digest)
        val metadata = read(controls.metadata)
        try {
            val parts = NativeLegacyArchiveChunks.parts(metadata, 5, 131_072)
            require (NativeLegacyArchiveChunks.readNumber(parts[0]) == version && MessageDigest.isEqual(parts[1], digest) && parts[2].size == 32)
        } finally { metadata.fill(0) }
        return controls
    }

    fun readback(version: Long, digest: ByteArray): NativeLegacyArchiveAttemptSnapshot {
        val controls = controls(version, digest)
        val source = original(version)
        val values = vault.storage.transaction(controls.ids + source.toSet()) { txn ->
            val manifest = requireNotNull(txn.get(controls.manifest)); val master = requireNotNull(txn.get(controls.master)); val progress = requireNotNull(txn.get(controls.progress))
            val receipt = txn.get(controls.receipt)
            try {
                // The copied manifest must still hash to the attempt id.
                require (MessageDigest.isEqual(NativeWire.hash(manifest), digest))
                // While the original archive still holds this manifest, its progress must match the copy.
                txn.get(source[0])?.let { stored -> try { if (MessageDigest.isEqual(stored, manifest)) { val current = requireNotNull(txn.get(source[2]))
                    try { require (MessageDigest.isEqual(current, progress)) } finally { current.fill(0) } } } finally { stored.fill(0) } }
                // Returns copies in a fixed order: manifest, master, progress, receipt (empty when
                // absent), storage revision, metadata; the originals are zeroed in the finally
                // block below.
                listOf(manifest.copyOf(), master.copyOf(), progress.copyOf(), receipt?.copyOf() ?: byteArrayOf(), requireNotNull(txn.revision).bytes(), requireNotNull(txn.get(controls.metadata)))
            } finally { manifest.fill(0); master.fill(0); progress.fill(0); receipt?.fill(0) }
        }
        try {
            val base = if (version == 4L) NativeLegacyArchiveManifest4.decode(values[0]) else NativeLegacyArchiveManifest5.decode(values[0]).base
            // Only account and realm are compared here, whereas the import compared the whole
            // scope against the certificate.
            require (base.scope.account == vault.scope.account && base.scope.realm == vault.scope.realm)
            val metadata = NativeLegacyArchiveChunks.parts(values[5], 5, 131_072)
            // The roster in the metadata is verified against the manifest's scope and authority,
            // and exactly one device in it must carry the recorded certificate encoding; single
            // throws on none or several.
            val roster = NativeDeviceRoster.verify(base.scope, base.keys.authorityId(), metadata[4])
            val certificate = roster.devices().single { MessageDigest.isEqual(it.encoded(), metadata[3]) }; require (MessageDigest.isEqual(requireNotNull(roster.device(certificate.device)).encoded(), certificate.encoded()) &&
                MessageDigest.isEqual(certificate.recoveryDigest(), base.keys.capsuleDigest()))
            if (version == 4L) base.requireMaster(values[1]) else NativeLegacyArchiveManifest5.decode(values[0]).requireMaster(values[1])
            val progressNumbers = NativeLegacyArchiveChunks.parts(values[2], if (version == 4L) 3 else 2, 64).map(NativeLegacyArchiveChunks::readNumber)
            // dataDigest reads further records in separate transactions, so the next transaction
            // rechecks that the revision and every value are unchanged.
            val data = dataDigest(version, values[0], values[1], progressNumbers)
            // Nothing may have changed since the values were read.
            vault.storage.transaction(controls.ids + source.toSet()) { txn ->
                require (MessageDigest.isEqual(requireNotNull(txn.revision).bytes(), values[4]))
                listOf(controls.manifest to values[0], controls.master to values[1], controls.progress to values[2]).forEach { (id, value) ->
                    val current = requireNotNull(txn.get(id))
                    try { require (MessageDigest.isEqual(current, value)) } finally { current.fill(0) } }
                // An empty values[3] stands for an absent receipt.
                txn.get(controls.receipt).let { current -> try { require((current == null && values[3].isEmpty()) || (current != null && MessageDigest.isEqual(current, values[3]))) } finally { current?.fill(0) } }
                txn.get(source[0])?.let { stored -> try { if (MessageDigest.isEqual(stored, values[0])) { val current = requireNotNull(txn.get(source[2]))
                    try { require (MessageDigest.isEqual(current, values[2])) } finally { current.fill(0) } } } finally { stored.fill(0) } }
            }
            vault.requireActive()
            // The last hash covers manifest, progress and receipt, so the snapshot changes if any
            // of them does.
            return NativeLegacyArchiveAttemptSnapshot(version, base.scope, certificate, roster, values[0].copyOf(), values[2].copyOf(),
                data, NativeWire.hash(NativeWire.frame(listOf(values[0], values[2], values[3]))), values[4].copyOf())
        } finally { values.forEach { it.fill(0) } }
    }

    // Hashes every stored key page, descriptor and data page covered by the recorded progress into one chained digest.
    private fun dataDigest(version: Long, manifestBytes: ByteArray, masterKey: ByteArray, progress: List<Long>): ByteArray {
        val v4 = if (version == 4L) NativeLegacyArchiveManifest4.decode(manifestBytes) else null
        val v5 = if (version == 5L) NativeLegacyArchiveManifest5.decode(manifestBytes) else null
        val base = v4 ?: NativeLegacyArchiveManifest5.decode(manifestBytes).base
        // The chain starts from a version-specific domain string, the manifest hash and the
        // recovery capsule digest.
        var digest = NativeWire.hash(NativeWire.frame(listOf("pearl/archive-retention/data$version/v1".toByteArray(Charsets.US_ASCII),
            NativeWire.hash(manifestBytes), base.keys.capsuleDigest())))
        val counts = mutableListOf<Long>()
        // Folds one stored record into the running digest together with its section, index and
        // page numbers, after checking that the vault is still active.
        fun add(section: Long, index: Long, page: Long, bytes: ByteArray) {
            vault.requireActive(); digest = NativeWire.hash(NativeWire.frame(listOf(digest, NativeLegacyArchiveChunks.number(section),
                NativeLegacyArchiveChunks.number(index), NativeLegacyArchiveChunks.number(page), bytes)))
        }
        if (v4 != null) {
            // Version 4 progress is key chunks, artifacts, and pages of the current artifact. Key
            // chunks must finish before any artifact work, and a page remainder is allowed only
            // while artifacts remain.
            require (progress[0] <= v4.keys.chunkCount && progress[1] <= v4.artifactCount &&
                (progress[1] < v4.artifactCount || progress[2] == 0L) &&
                (progress[0] >= v4.keys.chunkCount || (progress[1] == 0L && progress[2] == 0L)))
            for (chunk in 0L until progress[0]) { val bytes = read("migration/archive4/${NativeWire.hex(v4.digest())}/keys/$chunk")
                // Each key chunk is opened with the master key before it is hashed, so a chunk
                // that fails to open fails the whole digest.
                try { NativeLegacyKeyPages4.open(v4, masterKey, chunk, bytes).close(); add(0L, 0L, chunk, bytes) } finally { bytes.fill(0) } }
            counts += progress[0]
        } else requireNotNull(v5).also { require (progress[0] <= it.supplement.count && (progress[0] < it.supplement.count || progress[1] == 0L)) }
        val artifacts = if (v4 != null) progress[1] else progress[0]
        val remainder = if (v4 != null) progress[2] else progress[1]
        // A partly processed artifact counts as one more descriptor.
        val descriptors = artifacts + if (remainder > 0L) 1L else 0L
        val prefix = "migration/archive$version/${NativeWire.hex(NativeWire.hash(manifestBytes))}/${if (v4 != null) "artifacts" else "supplements"}"
        for (artifact in 0L until descriptors) { val bytes = read("$prefix/$artifact/descriptor")
            // Descriptors are decoded only to validate them; version 4 uses sections 0 to 2 (keys,
            // descriptors, pages) and version 5 uses sections 0 and 1.
            try { if (v4 != null) NativeLegacyArtifactDescriptor.decode(bytes) else NativeLegacySupplement5Descriptor.decode(bytes); add(if (v4 != null) 1L else 0L, artifact, 0L, bytes) } finally { bytes.fill(0) } }
        counts += descriptors; var pages = 0L
        for (artifact in 0L until descriptors) {
            // The descriptor is read a second time to learn its page count.
            val descriptorBytes = read("$prefix/$artifact/descriptor")
            val v4Descriptor = if (v4 != null) NativeLegacyArtifactDescriptor.decode(descriptorBytes) else null
            val v5Descriptor = if (v5 != null) NativeLegacySupplement5Descriptor.decode(descriptorBytes) else null
            descriptorBytes.fill(0)
            val count = if (artifact < artifacts) v4Descriptor?.pages ?: requireNotNull(v5Descriptor).pages else remainder
            // A partly processed artifact needs at least one page and no more pages than its
            // descriptor declares.
            require (count > 0 && count <= (v4Descriptor?.pages ?: requireNotNull(v5Descriptor).pages))
            for (page in 0L until count) { val bytes = read("$prefix/$artifact/$page")
                // The opened plaintext is zeroed at once; only the stored bytes enter the digest.
                try { (if (v4 != null) NativeLegacyCipherArtifacts.open(v4, masterKey, requireNotNull(v4Descriptor), artifact, page, bytes)
                else NativeLegacySupplement5Pages.open(requireNotNull(v5), masterKey, requireNotNull(v5Descriptor), artifact, page, bytes)).fill(0)
                    add(if (v4 != null) 2L else 1L, artifact, page, bytes) } finally { bytes.fill(0) }; require (pages < (1L shl 53) - 1L); pages++ }
        }
        counts += pages
        // Appending the counts makes the final hash also fix how many records were covered: three
        // counts for version 4, two for version 5.
        return NativeWire.hash(NativeWire.frame(listOf(digest) + counts.map(NativeLegacyArchiveChunks::number)))
    }

    /**
     * Returns a catalog entry's stored metadata after checking the head's magic, that the index is
     * below its count, and that the commit is 32 bytes; a missing head fails the read.
     */
    fun entry(index: Long): ByteArray { require(index in 0L until (1L shl 53)); val h = read(HEAD); try {
        val parts = NativeLegacyArchiveChunks.parts(h, 3, 128); require(parts[0].contentEquals("PAC1".toByteArray(Charsets.US_ASCII)) &&
            index < NativeLegacyArchiveChunks.readNumber(parts[1]) && parts[2].size == 32) } finally { h.fill(0) }; return read(entryId(index)) }
    /**
     * Callers index this list by position: manifest, master, progress, receipt.
     */
    private fun original(version: Long) = if (version == 4L) listOf("migration/archive4/manifest", "migration/archive4/master", "migration/archive4/progress", "migration/archive4/receipt") else listOf("migration/archive5/manifest", "migration/archive4/master", "migration/archive5/progress", "migration/archive5/receipt")
    /**
     * HEAD holds PAC1, the entry count and the latest commit; entries are keyed by their
     * zero-based index.
     */
    companion object { private const val HEAD = "migration/attempts/v1/catalog"; private fun entryId(index: Long) = "migration/attempts/v1/entries/$index" }
}
