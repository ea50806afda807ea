/*
 * Keeps a private copy of a peer roster packet with the scopes, stage id, trust revision, creating
 * process id, monotonic and wall-clock windows, authority key and checkpoint, and checks all of
 * them in init. create builds a stage from a live roster under the current process id and fixed
 * windows. decode parses the exact field order that encoded writes, re-verifies the roster against
 * the authority key and requires the stored checkpoint to match. requireAt gates use by process
 * and both clocks, and close zeroes the packet so later calls throw.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

/**
 * Peer roster staged for comparison, bound to the local vault scope, a fixed time window,
 * the authority key and the roster checkpoint.
 */
internal class NativeDetachedPeerStage private constructor(
    val local: NativeVaultScope, val peer: NativeRecoveryScope, val id: String,
    val peerRevision: String, val process: String, val createdNanos: Long,
    val deadlineNanos: Long, val createdWall: Long, val expiresWall: Long,
    val authority: String, val checkpoint: String, packetBytes: ByteArray,
) : AutoCloseable {
    /**
     * The copy lets create and decode zero their own buffers in finally blocks without wiping the
     * stage's packet.
     */
    private val packet = packetBytes.copyOf()
    private var closed = false

    init {
        // local must be the account-authority vault in the same realm as peer, but under a
        // different account.
        require(
            local.vault == "account-authority" &&
                local.realm == peer.realm &&
                local.account != peer.account,
        )
        require(stageId.matches(id) && processId.matches(process))
        // Called only for its validation, and the result is discarded.
        NativePeerTrustRevision.decode(peerRevision)
        // The upper bound keeps createdNanos + WINDOW_NANOS from overflowing, and the equality
        // stops a decoded stage from carrying a longer or shorter window.
        require(
            createdNanos >= 0 && createdNanos <= Long.MAX_VALUE - WINDOW_NANOS &&
                deadlineNanos == createdNanos + WINDOW_NANOS,
        )
        require(
            createdWall >= 0 &&
                createdWall <= Long.MAX_VALUE - WINDOW_MILLIS &&
                expiresWall == createdWall + WINDOW_MILLIS,
        )
        require(authority.matches(hash) && checkpoint.matches(hash))
    }

    /**
     * A stage decoded in another process carries a different process id, so it always fails here.
     */
    fun requireAt(nanos: Long, wall: Long) {
        requireOpen()
        // Both windows are half-open: with createdNanos 1000, a nanos of exactly 1000 +
        // 900_000_000_000 is already expired.
        if (
            process != PROCESS ||
            nanos < createdNanos || nanos >= deadlineNanos ||
            wall < createdWall || wall >= expiresWall
        ) {
            throw NativeDetachedPeerComparisonExpired()
        }
    }

    @Synchronized
    fun roster(): NativeDeviceRoster {
        requireOpen()
        // The packet is verified again on every call rather than cached.
        return NativeDeviceRoster.verify(
            peer,
            NativeMessagingFanoutCodec.unhex(authority),
            packet,
        )
    }

    @Synchronized
    fun encoded(): ByteArray {
        requireOpen()
        // Field order here must stay identical to the read order in decode, because neither side
        // writes field tags.
        return NativeRatchetCrypto.frame {
            writeInt(MAGIC)
            writeInt(VERSION)
            listOf(local.account, local.device, local.vault, local.realm).forEach {
                NativeRatchetCrypto.text(this, it)
            }
            writeLong(local.epoch)
            NativeRatchetCrypto.text(this, peer.account)
            writeLong(peer.epoch)
            NativeRatchetCrypto.text(this, peer.realm)
            listOf(id, peerRevision, process).forEach { NativeRatchetCrypto.text(this, it) }
            writeLong(createdNanos)
            writeLong(deadlineNanos)
            writeLong(createdWall)
            writeLong(expiresWall)
            // The authority and checkpoint go out as raw 32 bytes with no length, matching hex()
            // in decode, which reads exactly 32.
            write(NativeMessagingFanoutCodec.unhex(authority))
            write(NativeMessagingFanoutCodec.unhex(checkpoint))
            writeInt(packet.size)
            write(packet)
        }
    }

    /**
     * The encoding is zeroed after hashing, and also when hashing throws.
     */
    fun digest(): String {
        val bytes = encoded()
        return try { NativeWire.hex(NativeRatchetCrypto.hash(bytes)) }
        finally { bytes.fill(0) }
    }

    @Synchronized
    private fun requireOpen() {
        if (closed) throw NativeVaultLocked()
    }

    @Synchronized
    override fun close() { closed = true; packet.fill(0) }

    internal companion object {
        private const val MAGIC = 0x50504344
        private const val VERSION = 1
        /**
         * 65536 + 1536 = 67072 bytes, leaving room for a 64 KiB roster plus the header fields.
         */
        const val MAX_ENCODING = 64 * 1024 + 1536
        /**
         * 900_000_000_000 ns and 900_000 ms are both 900 seconds, so the two clocks share one
         * window length.
         */
        const val WINDOW_NANOS = 900_000_000_000L
        const val WINDOW_MILLIS = 900_000L
        private val hash = Regex("[0-9a-f]{64}")
        private val processId = Regex("[0-9a-f]{32}")
        private val stageId = Regex("peer/comparison-stage/[0-9a-f]{32}")

        // Random per-process id; a stage is only usable in the process that created it.
        private val PROCESS = NativeWire.hex(NativeRatchetCrypto.random(16))

        internal fun create(
            local: NativeVaultScope,
            roster: NativeDeviceRoster,
            authority: ByteArray,
            revision: NativeVaultRevision?,
            nanos: Long,
            wall: Long,
        ): NativeDetachedPeerStage {
            // These bounds repeat the init checks so that the window sums computed below cannot
            // overflow.
            require(authority.size == 32 && nanos >= 0 && nanos <= Long.MAX_VALUE - WINDOW_NANOS &&
                wall >= 0 && wall <= Long.MAX_VALUE - WINDOW_MILLIS)
            // The roster encoding is a temporary buffer, and it is zeroed once the constructor has
            // copied it.
            val bytes = roster.encoded()
            return try {
                NativeDetachedPeerStage(
                    local, roster.scope,
                    "peer/comparison-stage/" + NativeWire.hex(NativeRatchetCrypto.random(16)),
                    NativePeerTrustRevision(revision).encoded(),
                    PROCESS,
                    nanos, nanos + WINDOW_NANOS,
                    wall, wall + WINDOW_MILLIS,
                    NativeWire.hex(authority),
                    NativeWire.hex(NativePeerTrust.checkpoint(roster)),
                    bytes,
                )
            } finally { bytes.fill(0) }
        }

        fun decode(input: ByteArray): NativeDetachedPeerStage {
            require(input.size in 256..MAX_ENCODING)
            val source = ByteBuffer.wrap(input)
            // && short-circuits, so the version is read only if the magic matches, and any
            // mismatch throws IllegalArgumentException.
            require(source.int == MAGIC && source.int == VERSION)
            fun text(limit: Int): String {
                val bytes = with(NativeRatchetCrypto) { source.bytes(limit) }
                return try {
                    val value = bytes.toString(Charsets.US_ASCII)
                    // Bytes outside ASCII decode to a replacement character that does not encode
                    // back to the same byte, so the comparison rejects them.
                    require(NativeRatchetCrypto.same(
                        bytes,
                        value.toByteArray(Charsets.US_ASCII),
                    ))
                    value
                } finally { bytes.fill(0) }
            }
            fun hex(): String {
                val value = ByteArray(32)
                source.get(value)
                return NativeWire.hex(value)
            }
            val localAccount = text(128)
            val localDevice = text(128)
            val localVault = text(64)
            val localRealm = text(256)
            // source.long is read after the four strings as the arguments evaluate, matching the
            // epoch written after the realm.
            val local = NativeVaultScope(localAccount, localDevice, localVault, source.long, localRealm)
            // Arguments run left to right: account, epoch, then realm, in the same order encoded
            // writes them.
            val peer = NativeRecoveryScope(text(128), source.long, text(256))
            val stage = text(64)
            val revision = text(32)
            val stageProcess = text(32)
            val createdNanos = source.long
            val deadlineNanos = source.long
            val createdWall = source.long
            val expiresWall = source.long
            val authority = hex()
            val checkpoint = hex()
            val roster = with(NativeRatchetCrypto) { source.bytes(65536) }
            try {
                // Trailing bytes after the roster are rejected.
                require(!source.hasRemaining())
                val verified = NativeDeviceRoster.verify(
                    peer,
                    NativeMessagingFanoutCodec.unhex(authority),
                    roster,
                )
                // The checkpoint is recomputed from the verified roster, and the constructor then
                // re-runs every init check on the decoded values.
                require(checkpoint == NativeWire.hex(NativePeerTrust.checkpoint(verified)))
                return NativeDetachedPeerStage(
                    local, peer, stage, revision, stageProcess,
                    createdNanos, deadlineNanos, createdWall, expiresWall,
                    authority, checkpoint, roster,
                )
            } finally { roster.fill(0) }
        }
    }
}
