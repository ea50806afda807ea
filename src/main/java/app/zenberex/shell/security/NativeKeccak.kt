/*
 * Implements the Keccak-f[1600] permutation and a sponge over it, giving one-shot SHA3-256,
 * SHA3-512 and SHAKE256 digests plus an incremental SHAKE128 sponge. Round constants, rotation
 * offsets and lane destinations are built once when the object loads and are only read by every
 * Sponge. A Sponge must absorb all input before its first squeeze and be closed afterwards to wipe
 * its state; the one-shot helpers close theirs through use.
 */
package app.zenberex.shell.security

/**
 * NIST Keccak-f[1600]를 추가 의존성 없이 구현한다。
 */
internal object NativeKeccak {
    const val MAX_OUTPUT_BYTES = 1048576

    /**
     * Each round constant can set 7 bits, at positions 0, 1, 3, 7, 15, 31 and 63, one per shift of
     * the feedback byte.
     */
    private val rounds = LongArray(24).also { table ->
        var value = 1
        repeat(24) { round ->
            var out = 0L
            repeat(7) { bit ->
                value = ((value shl 1) xor ((value shr 7) * 0x71)) and 0xFF
                if ((value and 0x2) != 0) out = out xor (1L shl ((1 shl bit) - 1))
            }
            table[round] = out
        }
    }
    private val rotations = IntArray(25)
    private val destinations = IntArray(25)

    init {
        var x = 1
        var y = 0
        // Walks the 24 lanes other than lane 0 along (x, y) to (y, 2x+3y mod 5), giving step t the
        // offset (t+1)(t+2)/2 mod 64: step 0 sets lane 1 to 1, step 1 sets lane 10 to 3. Lane 0
        // keeps offset 0.
        repeat(24) { step ->
            rotations[x + 5 * y] = (step + 1) * (step + 2) / 2 % 64
            val next = (2 * x + 3 * y) % 5
            x = y
            y = next
        }
        repeat(25) { index ->
            val sourceX = index % 5
            val sourceY = index / 5
            // Lane (x, y) moves to (y, 2x+3y mod 5), so index 1 (x=1, y=0) goes to index 10.
            destinations[index] = sourceY + 5 * ((2 * sourceX + 3 * sourceY) % 5)
        }
    }

    fun sha3_256(data: ByteArray): ByteArray = digest(data, 136, 0x06, 32)

    fun sha3_512(data: ByteArray): ByteArray = digest(data, 72, 0x06, 64)

    /**
     * Returned open: the caller absorbs, squeezes and must close it.
     */
    fun shake128(): Sponge = Sponge(168, 0x1F)

    fun shake256(data: ByteArray, length: Int): ByteArray = digest(data, 136, 0x1F, length)

    private fun digest(data: ByteArray, rate: Int, suffix: Int, length: Int): ByteArray =
        Sponge(rate, suffix).use { sponge -> sponge.absorb(data).squeeze(length) }

    internal class Sponge(private val rate: Int, private val suffix: Int) : AutoCloseable {
        private val state = LongArray(25)
        private val columns = LongArray(5)
        private val moved = LongArray(25)
        private var offset = 0
        private var squeezing = false
        private var closed = false

        init {
            require(rate in setOf(72, 136, 168) && suffix in setOf(0x06, 0x1F))
        }

        @Synchronized
        fun absorb(data: ByteArray): Sponge {
            check(!closed) { "keccak: destroyed" }
            check(!squeezing) { "keccak: absorb after squeeze" }
            data.forEach { input ->
                xorByte(offset, input.toInt())
                offset += 1
                if (offset == rate) {
                    permute()
                    offset = 0
                }
            }
            return this
        }

        @Synchronized
        fun squeeze(length: Int): ByteArray {
            check(!closed) { "keccak: destroyed" }
            // Caps each squeeze call at MAX_OUTPUT_BYTES; a length of zero yields an empty array.
            require(length >= 0 && length <= MAX_OUTPUT_BYTES) { "keccak: invalid output length" }
            if (!squeezing) {
                // pad with the domain suffix and the final bit, then switch to squeezing
                xorByte(offset, suffix)
                // When offset is rate - 1, the suffix and the final bit land in the same byte and
                // combine by XOR.
                xorByte(rate - 1, 0x80)
                permute()
                offset = 0
                squeezing = true
            }
            // Bytes come little-endian from each lane: offset 9 reads bits 8 to 15 of state[1];
            // after rate bytes a new permutation refills the output.
            return ByteArray(length) {
                if (offset == rate) {
                    permute()
                    offset = 0
                }
                (state[offset / 8] ushr ((offset % 8) * 8)).toByte().also { offset += 1 }
            }
        }

        @Synchronized
        override fun close() {
            // After this, any absorb or squeeze fails the closed check.
            state.fill(0L)
            columns.fill(0L)
            moved.fill(0L)
            offset = 0
            closed = true
        }

        private fun xorByte(index: Int, value: Int) {
            val word = index / 8
            // Masks the value to one byte and shifts it into place, so index 10 touches bits 16 to
            // 23 of state[1].
            state[word] = state[word] xor (((value.toLong() and 0xFF)) shl ((index % 8) * 8))
        }

        private fun permute() {
            try {
                rounds.forEach { roundConstant ->
                    for (x in 0 until 5) {
                        columns[x] = state[x] xor state[x + 5] xor state[x + 10] xor state[x + 15] xor state[x + 20]
                    }
                    for (x in 0 until 5) {
                        val mixed = columns[(x + 4) % 5] xor columns[(x + 1) % 5].rotateLeft(1)
                        for (y in 0 until 5) {
                            state[x + 5 * y] = state[x + 5 * y] xor mixed
                        }
                    }
                    for (source in state.indices) moved[destinations[source]] = state[source].rotateLeft(rotations[source])
                    for (y in 0 until 5) {
                        for (x in 0 until 5) {
                            val index = x + 5 * y
                            state[index] = moved[index] xor (moved[(x + 1) % 5 + 5 * y].inv() and moved[(x + 2) % 5 + 5 * y])
                        }
                    }
                    state[0] = state[0] xor roundConstant
                }
            } finally {
                // Scratch arrays are cleared after each permutation, even on failure, so only
                // state carries data between calls.
                columns.fill(0L)
                moved.fill(0L)
            }
        }
    }
}
