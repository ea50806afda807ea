/*
 * Restores a chunked legacy baseline in three phases. First, begin checks the manifest against the
 * recovery envelope and the pinned authority, then derives the master key. Next, openNext accepts
 * chunks strictly in index order and adds each chunk's descriptors to a shared inventory state.
 * Last, finish confirms that every chunk was seen and returns the manifest's inventory digest. Any
 * failure, and finish itself, calls close, which wipes master and makes later calls throw
 * NativeVaultLocked.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

/** Incremental restore of a chunked legacy baseline. */
class NativeLegacyChunkRestore private constructor(
    val manifest: NativeLegacyChunkManifest,
    private val master: ByteArray,
) : AutoCloseable {
    /**
     * Gathers the descriptors of every opened chunk, so requireInventory can check the complete
     * set.
     */
    private val state = NativeLegacyInventoryState(manifest.scope)
    /**
     * This is the only index openNext accepts. With a chunkCount of 3, the calls must be 0, 1 and
     * 2, in that order.
     */
    private var next = 0L
    private var closed = false

    /** Open the next chunk in order and record its descriptors; the inventory is checked after the last chunk. */
    @Synchronized fun openNext(index: Long, chunk: ByteArray): NativeLegacyOpenedChunk {
        if (closed) throw NativeVaultLocked()
        // A wrong or repeated index fails here, before the try, so the restore stays open and the
        // caller can retry.
        require(index == next && index < manifest.chunkCount)
        val opened = try {
            NativeLegacyArchiveChunks.open(manifest, master, index, chunk)
        } catch (error: Exception) {
            // A chunk that fails to open ends the whole restore and wipes master.
            close()
            throw error
        }
        try {
            opened.descriptors.forEach(state::add)
            next++
            if (next == manifest.chunkCount) manifest.requireInventory(state)
            return opened
        } catch (error: Exception) {
            // The caller never receives this chunk, so it is closed here.
            opened.close()
            close()
            throw error
        }
    }

    @Synchronized fun finish(): ByteArray {
        if (closed) throw NativeVaultLocked()
        require(next == manifest.chunkCount)
        manifest.requireInventory(state)
        // The returned identity comes from the manifest, not from master.
        val identity = manifest.inventoryDigest()
        close()
        return identity
    }

    @Synchronized override fun close() {
        closed = true
        master.fill(0)
    }

    companion object {
        /** Authenticate the recovery envelope and code before restoring; the recovery input is always wiped. */
        fun begin(
            manifest: NativeLegacyChunkManifest,
            recoveryEnvelope: ByteArray,
            recoveryInput: CharArray,
            scope: NativeRecoveryScope,
            pinnedAuthority: ByteArray,
        ): NativeLegacyChunkRestore {
            try {
                // A mismatched scope, authority or envelope hash fails before any key material is
                // derived.
                require(
                    manifest.scope == scope &&
                        MessageDigest.isEqual(pinnedAuthority, manifest.authorityId()) &&
                        MessageDigest.isEqual(NativeWire.hash(recoveryEnvelope), manifest.capsuleDigest()),
                )
                // The envelope is opened only as an authentication check and is closed at once.
                // The parsed code is closed by use.
                return NativeRecoveryCode.parse(recoveryInput).use { code ->
                    NativeRecoveryEnvelope.decode(recoveryEnvelope)
                        .open(scope, code, pinnedAuthority)
                        .close()
                    NativeLegacyChunkRestore(manifest, manifest.master(code))
                }
            } finally {
                // Runs on both success and failure.
                recoveryInput.fill('\u0000')
            }
        }
    }
}
