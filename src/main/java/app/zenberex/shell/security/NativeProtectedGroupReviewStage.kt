/*
 * Holds a time-limited review stage for a group binding header and converts it to and from a
 * binary frame. create adds a random nonce and derives both deadlines, while decode rebuilds a
 * stage and leaves window consistency to the constructor checks. requireAt is the later gate: it
 * passes only for the recorded process while both clocks are inside their windows.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

internal class NativeProtectedGroupReviewStage(
    val header: NativeProtectedGroupBindingHeader,
    val peerRevision: String,
    val process: String,
    val nonce: String,
    val createdNanos: Long,
    val deadlineNanos: Long,
    val createdWall: Long,
    val expiresWall: Long
) {
    init {
        // The revision is decoded only to validate it, so a malformed revision makes construction
        // throw.
        NativePeerTrustRevision.decode(peerRevision)
        require(process.matches(Regex("[0-9a-f]{32}")) && nonce.matches(Regex("[0-9a-f]{32}")))
        // Both windows are 15 minutes. The upper bounds on the created values keep the additions
        // from overflowing.
        require(
            createdNanos in 0..(Long.MAX_VALUE - WINDOW_NANOS) &&
                deadlineNanos == createdNanos + WINDOW_NANOS &&
                createdWall in 0..(Long.MAX_VALUE - WINDOW_MILLIS) &&
                expiresWall == createdWall + WINDOW_MILLIS
        )
    }

    /**
     * Windows are half-open: with createdWall 1_000 and expiresWall 901_000, wall 900_999 passes
     * and 901_000 throws.
     */
    fun requireAt(process: String, nanos: Long, wall: Long) {
        if (this.process != process || nanos !in createdNanos..<deadlineNanos ||
            wall !in createdWall..<expiresWall
        ) throw NativeProtectedGroupReviewExpired()
    }

    /**
     * Field order must match decode: magic, version, three text fields, four times, then the
     * length-prefixed header.
     */
    fun encoded(): ByteArray = NativeRatchetCrypto.frame {
        writeInt(MAGIC)
        writeInt(VERSION)
        NativeRatchetCrypto.text(this, peerRevision)
        NativeRatchetCrypto.text(this, process)
        NativeRatchetCrypto.text(this, nonce)
        writeLong(createdNanos)
        writeLong(deadlineNanos)
        writeLong(createdWall)
        writeLong(expiresWall)
        val value = header.encoded()
        try {
            writeInt(value.size)
            write(value)
        } finally {
            // The header copy is zeroed even if writing fails.
            value.fill(0)
        }
    }

    companion object {
        const val WINDOW_MILLIS = 900_000L
        const val WINDOW_NANOS = 900_000_000_000L

        /**
         * Generated once per class initialization, so it matches a stored process only within that
         * same load of the class.
         */
        internal val PROCESS: String = NativeWire.hex(NativeRatchetCrypto.random(16))

        fun create(
            header: NativeProtectedGroupBindingHeader,
            revision: NativePeerTrustRevision,
            process: String,
            nanos: Long,
            wall: Long
        ): NativeProtectedGroupReviewStage {
            // Checked here because the sums below are computed before init can run.
            require(nanos in 0..(Long.MAX_VALUE - WINDOW_NANOS) && wall in 0..(Long.MAX_VALUE - WINDOW_MILLIS))
            return NativeProtectedGroupReviewStage(
                header = header,
                peerRevision = revision.encoded(),
                process = process,
                nonce = NativeWire.hex(NativeRatchetCrypto.random(16)),
                createdNanos = nanos,
                deadlineNanos = nanos + WINDOW_NANOS,
                createdWall = wall,
                expiresWall = wall + WINDOW_MILLIS
            )
        }

        fun decode(input: ByteArray): NativeProtectedGroupReviewStage {
            // Size, magic and version are checked before any field is read.
            require(input.size in 450..<65_793)
            val buffer = ByteBuffer.wrap(input)
            require(buffer.int == MAGIC && buffer.int == VERSION)
            // Requires the bytes to survive a US-ASCII round trip, which rejects any non-ASCII
            // byte, and zeroes the raw bytes afterwards.
            fun field(): String = NativeRatchetCrypto.bytes(buffer, 32).let { value ->
                try {
                    String(value, Charsets.US_ASCII).also {
                        require(NativeRatchetCrypto.same(value, it.toByteArray(Charsets.US_ASCII)))
                    }
                } finally {
                    value.fill(0)
                }
            }
            val peerRevision = field()
            val process = field()
            val nonce = field()
            // Times are unchecked here; init rejects deadlines that are not exactly one window
            // after creation.
            val created = buffer.long
            val deadline = buffer.long
            val createdWall = buffer.long
            val expiresWall = buffer.long
            val headerBytes = NativeRatchetCrypto.bytes(buffer, 65_536)
            try {
                // Trailing bytes make the frame invalid.
                require(!buffer.hasRemaining())
                return NativeProtectedGroupReviewStage(
                    NativeProtectedGroupBindingCodec.header(headerBytes),
                    peerRevision,
                    process,
                    nonce,
                    created,
                    deadline,
                    createdWall,
                    expiresWall
                )
            } finally {
                headerBytes.fill(0)
            }
        }

        private const val MAGIC = 0x5047_5352
        private const val VERSION = 1
    }
}
