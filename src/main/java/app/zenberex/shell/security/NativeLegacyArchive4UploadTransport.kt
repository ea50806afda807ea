/*
 * Drives an upload session for a legacy archive: start() asks the server where to resume, key()
 * sends one encrypted key page, and artifact() sends one encrypted artifact page. Every call goes
 * through active() before posting and again after checking the reply, so the session must not be
 * closed and must still match the journal manifest. Each reply must echo the manifest digest, the
 * request indexes and the page's hash, and report a next position within the manifest's counts.
 * Request and response byte arrays are zeroed in finally blocks whether the call succeeds or
 * throws.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

class NativeLegacyArchive4UploadTransport(
    private val exchange: NativeLegacyArchive4Exchange,
    private val journal: NativeLegacyArchive4Journal,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    private val manifest get() = journal.manifest
    /**
     * Throws NativeVaultLocked after close(), then requires the exchange to be live and its
     * certificate and scope to match the manifest's scope, authority id and capsule digest.
     * Digests are compared with MessageDigest.isEqual.
     */
    private fun active() {
        if (closed.get()) {
            throw NativeVaultLocked()
        }
        exchange.requireActive()
        require(
            exchange.certificate.scope == manifest.scope &&
            exchange.scope.account == manifest.scope.account &&
            exchange.scope.epoch == manifest.scope.epoch &&
            exchange.scope.realm == manifest.scope.realm &&
            MessageDigest.isEqual(exchange.certificate.authorityId(), manifest.keys.authorityId()) &&
            MessageDigest.isEqual(exchange.certificate.recoveryDigest(), manifest.keys.capsuleDigest())
        )
    }

    /**
     * Returns the server's resume position for this manifest. Keys come first: artifacts may only
     * have progressed once nextKey equals chunkCount, and a completed archive must report every
     * key and artifact done with page 0. For example, with 3 key chunks and 2 artifacts, (1,0,0)
     * is accepted, (1,1,0) is rejected, and completed is allowed only with (3,2,0).
     */
    fun start(): NativeLegacyArchive4UploadPosition {
        active()
        val bytes = exchange.post(
            NativeLegacyArchive4Target.START,
            NativeFlatJson.encode(
                linkedMapOf("device" to exchange.scope.device, "manifest" to NativeWire.encoded(manifest.encoded()))
            ),
        )
        try {
            val fields = NativeFlatJson.decode(
                bytes,
                setOf("manifestDigest", "nextKey", "nextArtifact", "nextPage", "status"),
            )
            // The reply must name the same manifest, or the positions would belong to another
            // upload.
            require(fields["manifestDigest"] == NativeWire.hex(manifest.digest()))
            val position = NativeLegacyArchive4UploadPosition(
                fields["nextKey"] as Long,
                fields["nextArtifact"] as Long,
                fields["nextPage"] as Long,
                when (fields["status"]) {
                    "staging" -> false
                    "archived-not-retired" -> true
                    else -> throw NativeRecoveryRejected()
                },
            )
            require(
                position.nextKey in 0..manifest.keys.chunkCount &&
                position.nextArtifact in 0..manifest.artifactCount &&
                position.nextPage in 0..manifest.artifactPages &&
                (position.nextKey == manifest.keys.chunkCount || position.nextArtifact == 0L && position.nextPage == 0L) &&
                (position.nextArtifact < manifest.artifactCount || position.nextPage == 0L) &&
                (!position.completed ||
                    position.nextKey == manifest.keys.chunkCount &&
                    position.nextArtifact == manifest.artifactCount &&
                    position.nextPage == 0L)
            )
            // Checked again because the session may have been closed during the post.
            active()
            return position
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Uploads key page index and returns the server's next key index. That value must be past
     * index and at most chunkCount, so with chunkCount 3 and index 2 only 3 is accepted.
     */
    fun key(index: Long): Long {
        active()
        require(index in 0..<manifest.keys.chunkCount)
        val bytes = journal.encryptedKeyPage(index)
        try {
            // The hash is taken before sending so the server's pageDigest can be checked against
            // the exact bytes posted.
            val digest = NativeWire.hex(NativeWire.hash(bytes))
            val response = exchange.post(
                NativeLegacyArchive4Target.UPLOAD_KEY,
                NativeFlatJson.encode(linkedMapOf(
                    "manifestDigest" to NativeWire.hex(manifest.digest()),
                    "index" to index,
                    "page" to NativeWire.encoded(bytes),
                )),
            )
            try {
                val fields = NativeFlatJson.decode(response, setOf("manifestDigest", "index", "pageDigest", "nextKey"))
                val nextKey = fields["nextKey"] as Long
                require(
                    fields["manifestDigest"] == NativeWire.hex(manifest.digest()) &&
                    fields["index"] == index &&
                    fields["pageDigest"] == digest &&
                    nextKey <= manifest.keys.chunkCount &&
                    index + 1 <= nextKey
                )
                active()
                return nextKey
            } finally {
                response.fill(0)
            }
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Uploads one page of one artifact and returns the next position.
     */
    fun artifact(ordinal: Long, index: Long): NativeLegacyArchive4UploadPosition {
        active()
        // Page indices must stay below 2^53.
        require(ordinal in 0..<manifest.artifactCount && index in 0..<9_007_199_254_740_992L)
        val bytes = journal.encryptedArtifactPage(ordinal, index)
        try {
            val digest = NativeWire.hex(NativeWire.hash(bytes))
            val parts = NativeLegacyArchiveChunks.parts(bytes, 2, 65536)
            // The page count is read from the page itself, so an index past that artifact's own
            // pages is rejected before anything is sent.
            val descriptor = NativeLegacyArtifactDescriptor.decode(NativeLegacyArchiveChunks.parts(parts[0], 7, 2048)[1])
            require(index < descriptor.pages)
            val response = exchange.post(
                NativeLegacyArchive4Target.UPLOAD_ARTIFACT,
                NativeFlatJson.encode(linkedMapOf(
                    "manifestDigest" to NativeWire.hex(manifest.digest()),
                    "ordinal" to ordinal,
                    "index" to index,
                    "page" to NativeWire.encoded(bytes),
                )),
            )
            try {
                val fields = NativeFlatJson.decode(
                    response,
                    setOf("manifestDigest", "ordinal", "index", "pageDigest", "nextArtifact", "nextPage"),
                )
                val nextArtifact = fields["nextArtifact"] as Long
                val nextPage = fields["nextPage"] as Long
                // The reply must advance the position, either to a later page of the same artifact
                // below its page count or to a later artifact. Once all artifacts are done,
                // nextPage must be 0. With ordinal 1, index 4, 5 pages and artifactCount 2, the
                // only reply allowed is (2,0).
                require(
                    fields["manifestDigest"] == NativeWire.hex(manifest.digest()) &&
                    fields["ordinal"] == ordinal &&
                    fields["index"] == index &&
                    fields["pageDigest"] == digest &&
                    ordinal <= nextArtifact &&
                    nextArtifact <= manifest.artifactCount &&
                    nextPage in 0..manifest.artifactPages &&
                    (nextArtifact > ordinal || nextPage > index) &&
                    (nextArtifact > ordinal || nextPage < descriptor.pages) &&
                    (nextArtifact < manifest.artifactCount || nextPage == 0L)
                )
                active()
                // Reports every key chunk as uploaded and completed as false, whatever the server
                // holds.
                return NativeLegacyArchive4UploadPosition(
                    manifest.keys.chunkCount,
                    nextArtifact,
                    nextPage,
                    false,
                )
            } finally {
                response.fill(0)
            }
        } finally {
            bytes.fill(0)
        }
    }
    override fun close() {
        // compareAndSet closes the exchange only once, even when close() runs more than once or
        // from several threads.
        if (closed.compareAndSet(false, true)) {
            exchange.close()
        }
    }
    /**
     * Throws unless this transport and its exchange are both closed.
     */
    fun requireClosed() {
        check(closed.get())
        exchange.requireClosed()
    }
}
