/*
 * Restores a draft-4 legacy archive in a fixed order: every key chunk, then each artifact page by
 * page, then a final check. `begin` checks the recovery envelope and code, then derives the master
 * key that opens every page. Each encrypted page is folded into a running hash chain, one chain
 * for key pages and one for artifact pages. At the end each chain is sealed with the manifest
 * digest and compared with the proof. The counters and in-progress artifact state enforce this
 * order, and any failure closes the restore, which wipes the master key and closes the pages.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

internal class NativeLegacyArchive4Restore private constructor(
    val proof: NativeLegacyArchive4RecoveryProof,
    private val master: ByteArray,
    private val pages: NativeLegacyArchive4RecoveryPages,
) : AutoCloseable {
    val manifest: NativeLegacyArchiveManifest4 get() = proof.manifest
    private val keys = NativeLegacyInventoryState(manifest.scope)
    private val artifacts = NativeLegacyArtifactInventory(manifest.scope, manifest.keys.inventoryDigest())
    /**
     * Each chain starts from a hash bound to the scope, the family label and the manifest digest,
     * so chains from different archives or families never match.
     */
    private var keyChain = begin("keys")
    private var artifactChain = begin("artifacts")
    private var nextKey = 0L
    private var nextArtifact = 0L
    /**
     * Position within the current artifact; it is zero between artifacts.
     */
    private var nextPage = 0L
    /**
     * Set only while an artifact is partly read: its descriptor and a running SHA-256 of its
     * plaintext.
     */
    private var artifact: NativeLegacyArtifactDescriptor? = null
    private var original: MessageDigest? = null
    private var closed = false

    private fun active() {
        if (closed) throw NativeVaultLocked()
        pages.requireActive()
    }

    private fun begin(family: String) = NativeWire.hash(
        manifest.scope.context(
            "pearl/legacy-archive/$family-start/draft4",
            manifest.digest(),
        ),
    )

    /**
     * The chain hashes the previous value, the framed index and a hash of the ciphertext, so
     * reordered, skipped or altered pages change every later value.
     */
    private fun advance(chain: ByteArray, index: ByteArray, page: ByteArray) = NativeWire.hash(
        NativeWire.frame(listOf(chain, index, NativeWire.hash(page))),
    )

    /**
     * Seals a chain with the manifest digest under a family-specific label; the result is compared
     * with the digest stored in the proof.
     */
    private fun finish(family: String, chain: ByteArray) = NativeWire.hash(
        manifest.scope.context(
            "pearl/legacy-archive/$family-final/draft4",
            NativeWire.frame(listOf(manifest.digest(), chain)),
        ),
    )

    @Synchronized
    fun openNextKey(index: Long, encrypted: ByteArray): NativeLegacyOpenedChunk {
        active()
        // Key chunks must come strictly in order and before any artifact page has been read.
        require(
            index == nextKey &&
                index < manifest.keys.chunkCount &&
                nextArtifact == 0L &&
                nextPage == 0L,
        )
        val chunk = try {
            NativeLegacyKeyPages4.open(manifest, master, index, encrypted)
        } catch (failed: Exception) {
            close()
            throw failed
        }
        try {
            chunk.descriptors.forEach(keys::add)
            keyChain = advance(keyChain, NativeLegacyArchiveChunks.number(index), encrypted)
            nextKey++
            if (nextKey == manifest.keys.chunkCount) {
                manifest.keys.requireInventory(keys)
                require(MessageDigest.isEqual(finish("keys", keyChain), proof.keyPagesDigest()))
            }
            // Rechecks that the pages are still active before the chunk is handed out.
            active()
            return chunk
        } catch (failed: Exception) {
            // On failure the decrypted chunk is closed as well as the whole restore.
            chunk.close()
            close()
            throw failed
        }
    }

    private fun parent(descriptor: NativeLegacyArtifactDescriptor) {
        require(descriptor.parentIndex < manifest.keys.total)
        // Key pages hold 64 descriptors each.
        val page = descriptor.parentIndex / 64L
        // The parent's key page is fetched and decrypted again, and the ciphertext is zeroed
        // afterwards.
        val encrypted = pages.keyPage(page)
        try {
            active()
            NativeLegacyKeyPages4.open(manifest, master, page, encrypted).use { parent ->
                descriptor.requireParent(
                    parent.descriptors[(descriptor.parentIndex % 64L).toInt()],
                    descriptor.parentIndex,
                )
            }
        } finally {
            encrypted.fill(0)
        }
    }

    @Synchronized
    fun openNextArtifact(
        descriptor: NativeLegacyArtifactDescriptor,
        ordinal: Long,
        page: Long,
        encrypted: ByteArray,
    ): ByteArray {
        active()
        require(
            nextKey == manifest.keys.chunkCount &&
                ordinal == nextArtifact &&
                ordinal < manifest.artifactCount &&
                page == nextPage,
        )
        manifest.keys.requireInventory(keys)
        try {
            val current = artifact
            // The first page of an artifact checks its parent and starts the plaintext digest.
            // Later pages must present a byte-identical descriptor.
            if (current == null) {
                require(page == 0L)
                parent(descriptor)
                artifact = descriptor
                original = MessageDigest.getInstance("SHA-256")
            } else require(
                MessageDigest.isEqual(current.encoded(), descriptor.encoded()),
            )
            val clear = NativeLegacyCipherArtifacts.open(
                manifest,
                master,
                descriptor,
                ordinal,
                page,
                encrypted,
            )
            try {
                requireNotNull(original).update(clear)
                // The chain index binds the descriptor digest, ordinal and page, so a page cannot
                // be replayed under another artifact.
                artifactChain = advance(
                    artifactChain,
                    NativeWire.frame(
                        listOf(
                            descriptor.digest(),
                            NativeLegacyArchiveChunks.number(ordinal),
                            NativeLegacyArchiveChunks.number(page),
                        ),
                    ),
                    encrypted,
                )
                // With descriptor.pages = 3, page 2 is the last one. There the whole plaintext
                // digest is checked and the state is reset for the next ordinal.
                if (page == descriptor.pages - 1) {
                    require(
                        MessageDigest.isEqual(
                            requireNotNull(original).digest(),
                            descriptor.originalDigest(),
                        ),
                    )
                    artifacts.add(descriptor)
                    nextArtifact++
                    nextPage = 0L
                    artifact = null
                    original = null
                    // After the last artifact, the artifact set and the sealed page chain are
                    // checked against the manifest and the proof.
                    if (nextArtifact == manifest.artifactCount) {
                        manifest.requireArtifacts(artifacts)
                        require(
                            MessageDigest.isEqual(
                                finish("artifacts", artifactChain),
                                proof.artifactPagesDigest(),
                            ),
                        )
                    }
                } else nextPage++
                active()
                return clear
            } catch (failed: Exception) {
                // Plaintext is zeroed before rethrowing, so it does not stay in memory after a
                // failed check.
                clear.fill(0)
                throw failed
            }
        } catch (failed: Exception) {
            close()
            throw failed
        }
    }

    @Synchronized
    fun finish(): ByteArray {
        // Reruns every final check and closes the restore whether or not they pass; on success it
        // returns the manifest digest.
        active()
        try {
            require(
                nextKey == manifest.keys.chunkCount &&
                    nextArtifact == manifest.artifactCount &&
                    nextPage == 0L,
            )
            manifest.keys.requireInventory(keys)
            manifest.requireArtifacts(artifacts)
            require(MessageDigest.isEqual(finish("keys", keyChain), proof.keyPagesDigest()))
            require(MessageDigest.isEqual(finish("artifacts", artifactChain), proof.artifactPagesDigest()))
            return manifest.digest()
        } finally {
            close()
        }
    }

    @Synchronized
    override fun close() {
        // Closing twice is harmless; the master key is wiped once and the pages are closed once.
        if (closed) return
        closed = true
        master.fill(0)
        artifact = null
        original = null
        pages.close()
    }

    @Synchronized
    fun requireClosed() {
        // Confirms that the master key bytes are all zero and that the pages report closed.
        check(closed && master.all { it == 0.toByte() })
        pages.requireClosed()
    }

    companion object {
        /**
         * Checks scope, pinned authority and envelope hash against the manifest before using the
         * recovery code.
         */
        fun begin(
            proof: NativeLegacyArchive4RecoveryProof,
            recoveryEnvelope: ByteArray,
            recoveryInput: CharArray,
            scope: NativeRecoveryScope,
            pinnedAuthority: ByteArray,
            pages: NativeLegacyArchive4RecoveryPages,
        ): NativeLegacyArchive4Restore {
            var masterKey: ByteArray? = null
            try {
                pages.requireActive()
                val manifest = proof.manifest
                require(
                    manifest.scope == scope &&
                        MessageDigest.isEqual(
                            pinnedAuthority,
                            manifest.keys.authorityId(),
                        ) &&
                        MessageDigest.isEqual(
                            NativeWire.hash(recoveryEnvelope),
                            manifest.keys.capsuleDigest(),
                        ),
                )
                // Opening the envelope only proves that the code and authority fit; its result is
                // closed at once, and the master key comes from the manifest.
                masterKey = NativeRecoveryCode.parse(recoveryInput).use { code ->
                    NativeRecoveryEnvelope.decode(recoveryEnvelope).open(
                        scope,
                        code,
                        pinnedAuthority,
                    ).close()
                    manifest.master(code)
                }
                pages.requireActive()
                return NativeLegacyArchive4Restore(proof, masterKey, pages).also {
                    // The typed recovery input is wiped on success as well as on failure.
                    recoveryInput.fill('\u0000')
                }
            } catch (failed: Throwable) {
                try {
                    // Ordinary failures release the pages; errors propagate untouched.
                    if (failed is Exception) pages.close()
                    throw failed
                } finally {
                    // The master key is wiped only on failure; on success the new restore owns it.
                    masterKey?.fill(0)
                    recoveryInput.fill('\u0000')
                }
            }
        }
    }
}
