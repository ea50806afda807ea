/*
 * Binds a chunk key manifest to artifact inventory totals and an inventory digest in a versioned
 * header. The header is authenticated by an AES-GCM tag over empty plaintext under the master key.
 * create builds the header, draws a random IV and computes the tag, then passes the result through
 * decode so that built and read instances are checked the same way. decode checks structure and
 * counts but not the tag. requireMaster and master check the tag against a candidate master key.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Only decode constructs instances, and it stores a copy of the input as bytes; header, iv, tag
 * and artifacts are fresh arrays from parts.
 */
class NativeLegacyArchiveManifest4 private constructor(
    val keys: NativeLegacyChunkManifest,
    private val bytes: ByteArray,
    private val header: ByteArray,
    private val iv: ByteArray,
    private val tag: ByteArray,
    val artifactCount: Long,
    val artifactBytes: Long,
    val artifactPages: Long,
    private val artifacts: ByteArray,
) {
    val scope: NativeRecoveryScope get() = keys.scope
    fun encoded(): ByteArray = bytes.copyOf()
    /**
     * Hashes the whole encoding, including IV and tag, so two create calls with the same inputs
     * give different digests.
     */
    fun digest(): ByteArray = NativeWire.hash(bytes)
    fun artifactInventoryDigest(): ByteArray = artifacts.copyOf()

    /**
     * Matches a live inventory against the recorded scope, count, byte total, page total and
     * digest.
     */
    fun requireArtifacts(state: NativeLegacyArtifactInventory) {
        require(
            state.scope == scope &&
                state.total == artifactCount &&
                state.bytes == artifactBytes &&
                state.pages == artifactPages &&
                MessageDigest.isEqual(state.digest(), artifacts),
        )
    }

    fun requireMaster(master: ByteArray) {
        keys.requireMaster(master)
        // Decrypting the empty-plaintext tag throws if the master key or the header is wrong; on
        // success it returns an empty array.
        val value = NativeLegacyArchiveChunks.aead(
            encrypt = false,
            material = master,
            iv = iv,
            aad = scope.context("pearl/legacy-archive/manifest/draft4", header),
            input = tag,
        )
        try {
            require(value.isEmpty())
        } finally {
            value.fill(0)
        }
    }

    /**
     * Gets the master key from the recovery code and checks it against the tag. It zeroes the key
     * on failure, so the caller receives only a key that passed the check, and owns it.
     */
    fun master(code: NativeRecoveryCode): ByteArray =
        keys.master(code).also { value ->
            try {
                requireMaster(value)
            } catch (throwable: Exception) {
                value.fill(0)
                throw throwable
            }
        }

    companion object {
        /**
         * The limit applies to both the outer frame and the header table.
         */
        const val MAX_BYTES = 2_048

        // Header tag of an archive manifest.
        private const val MANIFEST_MAGIC = 1347175220

        fun create(
            keys: NativeLegacyChunkManifest,
            master: ByteArray,
            artifacts: NativeLegacyArtifactInventory,
        ): NativeLegacyArchiveManifest4 {
            require(artifacts.scope == keys.scope)
            keys.requireMaster(master)
            // Six fields, matching decode's table: magic with 4 and 1, the keys encoding, count,
            // bytes, pages and the inventory digest.
            val header = NativeWire.frame(
                listOf(
                    ByteBuffer.allocate(12)
                        .putInt(MANIFEST_MAGIC)
                        .putInt(4)
                        .putInt(1)
                        .array(),
                    keys.encoded(),
                    NativeLegacyArchiveChunks.number(artifacts.total),
                    NativeLegacyArchiveChunks.number(artifacts.bytes),
                    NativeLegacyArchiveChunks.number(artifacts.pages),
                    artifacts.digest(),
                ),
            )
            val iv = ByteArray(12).also(SecureRandom()::nextBytes)
            // The input is empty, so the result is only the 16-byte tag that decode requires.
            val tag = NativeLegacyArchiveChunks.aead(
                encrypt = true,
                material = master,
                iv = iv,
                aad = keys.scope.context("pearl/legacy-archive/manifest/draft4", header),
                input = ByteArray(0),
            )
            return decode(NativeWire.frame(listOf(header, iv, tag)))
        }

        fun decode(input: ByteArray): NativeLegacyArchiveManifest4 {
            // The outer frame holds header, IV and tag, and the header holds six fields.
            val outer = NativeLegacyArchiveChunks.parts(input, 3, MAX_BYTES)
            val table = NativeLegacyArchiveChunks.parts(outer[0], 6, MAX_BYTES)
            val version = ByteBuffer.wrap(table[0])
            require(
                version.remaining() == 12 &&
                    version.int == MANIFEST_MAGIC &&
                    version.int == 4 &&
                    version.int == 1,
            )
            val manifest = NativeLegacyChunkManifest.decode(table[1])
            require(
                outer[1].size == 12 &&
                    outer[2].size == 16 &&
                    table[5].size == 32,
            )
            val count = NativeLegacyArchiveChunks.readNumber(table[2])
            val bytes = NativeLegacyArchiveChunks.readNumber(table[3])
            val pages = NativeLegacyArchiveChunks.readNumber(table[4])
            // For example, count 0 needs bytes and pages both 0; count 3 with bytes 10 and pages 4
            // passes; pages 11 fails because pages must not exceed bytes.
            require(
                if (count == 0L) {
                    bytes == 0L && pages == 0L
                } else {
                    bytes >= count &&
                        pages >= count &&
                        pages <= bytes
                },
            )
            return NativeLegacyArchiveManifest4(
                keys = manifest,
                bytes = input.copyOf(),
                header = outer[0],
                iv = outer[1],
                tag = outer[2],
                artifactCount = count,
                artifactBytes = bytes,
                artifactPages = pages,
                artifacts = table[5],
            )
        }
    }
}
