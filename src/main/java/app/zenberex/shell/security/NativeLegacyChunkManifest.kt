/*
 * Builds, parses and checks a sealed manifest for a legacy archive. create frames fifteen fields:
 * scope, a fresh random salt, iv and 32-byte value, the pin, capsule and legacy point, and
 * inventory figures. It then seals an empty plaintext under a key derived from the recovery code
 * and salt, with the framed fields bound as context, and re-parses the result through decode.
 * decode checks sizes, the header, chunk arithmetic and per-surface counts before it keeps the
 * fields. master and requireMaster later re-derive that key and prove it by reopening the 16-byte
 * tag, while requireInventory compares a live inventory state against the recorded figures.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom

class NativeLegacyChunkManifest private constructor(
    val scope: NativeRecoveryScope,
    private val bytes: ByteArray,
    private val header: ByteArray,
    private val archive: ByteArray,
    private val salt: ByteArray,
    private val iv: ByteArray,
    private val pin: ByteArray,
    private val capsule: ByteArray,
    private val point: ByteArray,
    private val inventory: ByteArray,
    val total: Long,
    val chunkCount: Long,
    private val counts: ByteArray,
    val incompleteSurfaces: Long,
) {

    /**
     * Byte-array accessors hand out copies, so callers cannot alter the stored fields.
     */
    fun encoded(): ByteArray = bytes.copyOf()

    fun archiveId(): String = NativeWire.hex(archive)

    /**
     * Hashes the whole encoding, tag included, so any changed field or tag gives a different
     * digest.
     */
    fun digest(): ByteArray = NativeWire.hash(bytes)

    fun authorityId(): ByteArray = pin.copyOf()

    fun capsuleDigest(): ByteArray = capsule.copyOf()

    fun legacyPublic(): ByteArray = point.copyOf()

    fun inventoryDigest(): ByteArray = inventory.copyOf()

    fun encodedCounts(): ByteArray = counts.copyOf()

    /**
     * The derived key goes back to the caller only after requireMaster accepts it, and the caller
     * then owns it and its clearing; on any failure it is zeroed before the exception propagates.
     */
    fun master(code: NativeRecoveryCode): ByteArray =
        code.withKey(salt) { it.encoded }.let { key ->
            try {
                requireMaster(key)
                key
            } catch (failure: Exception) {
                key.fill(0)
                throw failure
            }
        }

    fun requireMaster(master: ByteArray) {
        // Part 1 is the 16-byte tag that decode checked; header holds the same framed fields
        // create used as context, so opening fails unless both key and fields match.
        val ciphertext = NativeLegacyArchiveChunks.parts(bytes, 2, 1024)[1]
        NativeLegacyArchiveChunks.aead(
            false,
            master,
            iv,
            scope.context("pearl/legacy-archive/manifest/draft3", header),
            ciphertext,
        ).let { plain ->
            try {
                // create sealed an empty plaintext, so any output other than empty rejects the
                // key; the buffer is zeroed either way.
                require(plain.isEmpty())
            } finally {
                plain.fill(0)
            }
        }
    }

    /**
     * All four values must match: scope, total, inventory digest and encoded per-surface counts.
     */
    fun requireInventory(state: NativeLegacyInventoryState) {
        require(
            state.scope == scope &&
                total == state.total &&
                MessageDigest.isEqual(inventory, state.digest()) &&
                MessageDigest.isEqual(counts, state.encodedCounts()),
        )
    }

    companion object {
        internal fun create(
            scope: NativeRecoveryScope,
            pin: ByteArray,
            capsule: ByteArray,
            legacy: ByteArray,
            inventory: NativeLegacyInventoryState,
            incompleteSurfaces: Long,
            code: NativeRecoveryCode,
        ): Pair<NativeLegacyChunkManifest, ByteArray> {
            // Same size and total rules decode enforces; total must be positive for the
            // chunk-count formula.
            require(
                inventory.scope == scope &&
                    inventory.total > 0 &&
                    pin.size == 32 &&
                    capsule.size == 32,
            )
            NativeLegacyIdentity.requirePoint(legacy)
            // The value must stay below 2 raised to the number of surface entries, one bit per
            // surface; with three entries, 0 through 7 pass.
            require(incompleteSurfaces in 0L until (1L shl NativeLegacyKeySurface.entries.size))
            val random = SecureRandom()
            val salt = ByteArray(32).also(random::nextBytes)
            val iv = ByteArray(12).also(random::nextBytes)
            // Fixed header: magic followed by two format parameters.
            val header = ByteBuffer.allocate(12).putInt(1347175219).putInt(3).putInt(600000).array()
            // decode reads these by position, so the order is fixed; the chunk count is total over
            // 64 rounded up, so a total of 64 gives 1 and 65 gives 2.
            val fields = NativeWire.frame(listOf(
                header,
                scope.realm.toByteArray(Charsets.US_ASCII),
                scope.account.toByteArray(Charsets.US_ASCII),
                NativeLegacyArchiveChunks.number(scope.epoch),
                ByteArray(32).also(random::nextBytes),
                salt,
                iv,
                pin,
                capsule,
                legacy,
                inventory.digest(),
                NativeLegacyArchiveChunks.number(inventory.total),
                NativeLegacyArchiveChunks.number(
                    ((inventory.total - 1L) / 64L) + 1L,
                ),
                inventory.encodedCounts(),
                NativeLegacyArchiveChunks.number(incompleteSurfaces),
            ))
            // Same salt-based derivation that master repeats later, so that later key opens this
            // tag.
            val master = code.withKey(salt) { it.encoded }
            try {
                val ciphertext = NativeLegacyArchiveChunks.aead(
                    true,
                    master,
                    iv,
                    scope.context("pearl/legacy-archive/manifest/draft3", fields),
                    ByteArray(0),
                )
                val bytes = NativeWire.frame(listOf(fields, ciphertext))
                // Re-parsing the fresh encoding puts it through every decode check before it is
                // returned.
                return decode(bytes) to master
            } catch (failure: Exception) {
                master.fill(0)
                throw failure
            }
        }

        fun decode(input: ByteArray): NativeLegacyChunkManifest {
            val outer = NativeLegacyArchiveChunks.parts(
                input,
                2,
                1024,
            )
            // The outer tag must be exactly 16 bytes, the size of the sealed empty plaintext.
            require(outer[1].size == 16)
            val fields = NativeLegacyArchiveChunks.parts(
                outer[0],
                15,
                1024,
            )
            ByteBuffer.wrap(fields[0]).apply {
                require(
                    remaining() == 12 &&
                        int == 1347175219 &&
                        int == 3 &&
                        int == 600000,
                )
            }
            // Decoding then re-encoding as ASCII does not return non-ASCII bytes unchanged, so
            // such realm or account bytes fail the comparison below.
            val realm = String(fields[1], Charsets.US_ASCII)
            val account = String(fields[2], Charsets.US_ASCII)
            require(
                MessageDigest.isEqual(fields[1], realm.toByteArray(Charsets.US_ASCII)) &&
                    MessageDigest.isEqual(fields[2], account.toByteArray(Charsets.US_ASCII)),
            )
            // The constructor takes account, epoch, realm, which differs from the frame order.
            val scope = NativeRecoveryScope(
                account,
                NativeLegacyArchiveChunks.readNumber(fields[3]),
                realm,
            )
            require(
                fields[4].size == 32 &&
                    fields[5].size == 32 &&
                    fields[6].size == 12 &&
                    fields[7].size == 32 &&
                    fields[8].size == 32 &&
                    fields[10].size == 32,
            )
            NativeLegacyIdentity.requirePoint(fields[9])
            val total = NativeLegacyArchiveChunks.readNumber(fields[11])
            val chunks = NativeLegacyArchiveChunks.readNumber(fields[12])
            require(
                total > 0 &&
                    chunks ==
                    ((total - 1L) / 64L) + 1L,
            )
            // One 8-byte count per surface in ordinal order; checking represented against total
            // minus count before adding keeps the sum from overflowing. With total 10 and counts
            // 1, 4, 5 all pass; with 1, 4, 6 the third fails because 5 exceeds 10 minus 6. The
            // identity surface must count exactly 1, and the sum must equal total.
            val counts = ByteBuffer.wrap(fields[13])
            require(counts.remaining() == NativeLegacyKeySurface.entries.size * 8)
            var represented = 0L
            repeat(NativeLegacyKeySurface.entries.size) { ordinal ->
                val count = counts.long
                require(count in 0..total && represented <= total - count)
                represented += count
                if (ordinal == NativeLegacyKeySurface.IDENTITY.ordinal) require(count == 1L)
            }
            require(represented == total)
            val incomplete = NativeLegacyArchiveChunks.readNumber(fields[14])
            require(incomplete < (1L shl NativeLegacyKeySurface.entries.size))
            // outer[0], the full framed fields, is kept as header because requireMaster needs it
            // as the sealing context; fields[4], the random value, becomes the archive id.
            return NativeLegacyChunkManifest(
                scope,
                input.copyOf(),
                outer[0],
                fields[4],
                fields[5],
                fields[6],
                fields[7],
                fields[8],
                fields[9],
                fields[10],
                total,
                chunks,
                fields[13],
                incomplete,
            )
        }
    }
}
