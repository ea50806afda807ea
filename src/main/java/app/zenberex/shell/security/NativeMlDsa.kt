/*
 * Implements ML-DSA-65 signing over polynomials of 256 coefficients modulo Q, with arithmetic done
 * in the number-theoretic transform (NTT) domain. keygen hashes a 32-byte seed into rho, the
 * secret vectors and K, then packs the public key and the secret key. sign unpacks the secret key
 * and loops: it draws a fresh mask for each attempt and rejects it until all norm and hint bounds
 * pass. verify rebuilds the high bits from the response, the hints and t1, then compares the
 * recomputed challenge hash. Keys wraps one key pair behind a synchronized closed flag and
 * forwards signing to sign.
 */
package app.zenberex.shell.security

import java.security.SecureRandom

/**
 * ML-DSA-65 (FIPS 204): генерация ключей, подпись и проверка подписи.
 */
object NativeMlDsa {
    /**
     * Byte sizes checked by Keys, sign and verify; they follow from the packing below, e.g. 32 +
     * 6·320 = 1952 for the public key.
     */
    const val PUBLIC_KEY_BYTES = 1952
    const val SECRET_KEY_BYTES = 4032
    const val SIGNATURE_BYTES = 3309
    const val SEED_BYTES = 32

    private const val N = 256
    private const val Q = 8_380_417L
    private const val ROWS = 6 // k
    private const val COLUMNS = 5 // l
    private const val ETA = 4L
    private const val GAMMA1 = 1L shl 19
    private const val GAMMA2 = (Q - 1L) / 32
    private const val BETA = 196L
    private const val OMEGA = 55
    private const val TAU = 49
    private const val CTILDE = 48
    private const val DROPPED_BITS = 13
    private const val HALF = (Q - 1) / 2
    private const val N_INV = 8_347_681L // N^-1 mod q для финального INTT

    /**
     * Shared default randomness for keygen seeds and for the per-signature random input in sign.
     */
    private val entropy = SecureRandom()

    /**
     * Holds private copies of both keys, so later changes to the caller's arrays have no effect;
     * after close the secret copy is zeroed and each accessor throws NativeVaultLocked.
     */
    class Keys(publicKey: ByteArray, secretKey: ByteArray) : AutoCloseable {
        private val public_ = publicKey.copyOf()
        private val secret = secretKey.copyOf()
        private var closed = false

        init {
            require(public_.size == PUBLIC_KEY_BYTES && secret.size == SECRET_KEY_BYTES)
        }

        @Synchronized fun publicKey(): ByteArray {
            if (closed) throw NativeVaultLocked()
            return public_.copyOf()
        }

        @Synchronized fun encodingForNativeStorage(): ByteArray {
            if (closed) throw NativeVaultLocked()
            return secret.copyOf()
        }

        @Synchronized fun sign(data: ByteArray, context: ByteArray = byteArrayOf()): ByteArray {
            if (closed) throw NativeVaultLocked()
            return NativeMlDsa.sign(secret, data, context)
        }

        @Synchronized override fun close() {
            secret.fill(0)
            closed = true
        }
    }

    /**
     * table[i] = 1753^(bitreverse8(i)) mod Q; ntt reads entries 1..255 upward and invNtt reads
     * them 255..1 downward, so entry 0 is never used.
     */
    private val zetas: LongArray = LongArray(256).also { table ->
        // Обычные 8-битные обороты FIPS 204: b=0x01 мапится в 0x80, а не в 0xff.
        val powers = LongArray(256)
        powers[0] = 1
        for (i in 1 until powers.size) powers[i] = powers[i - 1] * 1753 % Q
        for (i in table.indices) {
            var reversed = 0
            for (bit in 0 until 8) reversed = reversed or (((i shr bit) and 1) shl (7 - bit))
            table[i] = powers[reversed]
        }
    }
    /**
     * Uses 2^23 ≡ 8191 (mod Q) to fold the bits above bit 23 back three times, then subtracts Q
     * and adds it back if negative; for inputs up to a product of two values below Q the result
     * lies in [0, Q).
     */
    internal fun reduce(a: Long): Long {
        val first = (a and 0x7F_FFFF) + (a shr 23) * 8191
        val second = (first and 0x7F_FFFF) + (first shr 23) * 8191
        val third = (second and 0x7F_FFFF) + (second shr 23) * 8191 - Q
        return third + (third shr 63 and Q)
    }
    private fun mul(a: Long, b: Long): Long = reduce(a * b)

    /**
     * Maps [0, 2Q) to [0, Q) without branching; add relies on both operands already being below Q.
     */
    internal fun fold(a: Long): Long = (a - Q).let { it + (it shr 63 and Q) }

    /**
     * Maps (-Q, Q) to [0, Q), e.g. -1 becomes Q-1; used after every subtraction.
     */
    internal fun lift(a: Long): Long = a + (a shr 63 and Q)

    /**
     * Branch-free absolute value: the mask is -1 for negatives, so xor and subtract negate.
     */
    internal fun magnitude(a: Long): Long {
        val mask = a shr 63
        return (a xor mask) - mask
    }

    private fun norm(w: LongArray): Long = w.fold(0L) { current, coefficient ->
        maxOf(current, magnitude(centered(coefficient)))
    }

    private fun normOf(v: Array<LongArray>): Long = v.maxOf(::norm)

    /**
     * Returns a 4-bit index such that r ≈ high(r)·2·GAMMA2, for r in [0, Q); low, useHint and the
     * w1 encoding all depend on the values 0..15.
     */
    internal fun high(r: Long): Long = ((r + 127L) shr 7) * 1025L + 2_097_152L shr 22 and 15L

    /**
     * Result is r minus high(r)·2·GAMMA2, moved into the centered range by subtracting Q when it
     * exceeds (Q-1)/2.
     */
    internal fun low(r: Long): Long {
        val r0 = r - high(r) * (2 * GAMMA2)
        return r0 - ((Q - 1L) / 2 - r0 shr 63 and Q) // центрирует r0 относительно нуля
    }

    /**
     * Keeps the low 13 bits and recenters them into (-4096, 4096]: r = 13000 gives 4808, which
     * becomes -3384, and keygen then gets t1 = (13000+3384)>>13 = 2.
     */
    internal fun roundLow(r: Long): Long {
        val r0 = r and ((1L shl DROPPED_BITS) - 1)
        return r0 - ((1L shl (DROPPED_BITS - 1)) - r0 shr 63 and (1L shl DROPPED_BITS))
    }

    /**
     * Values above HALF stand for negatives: Q-1 becomes -1, while HALF stays positive.
     */
    internal fun centered(a: Long): Long = a - (HALF - a shr 63 and Q)

    // Упаковывает значения по bits бит подряд, младшие биты первыми.
    private fun packBits(values: LongArray, bits: Int): ByteArray {
        // Values must be nonnegative and below 2^bits, and size·bits must be a multiple of 8, or
        // trailing bits are dropped.
        val out = ByteArray(values.size * bits / 8)
        var buffer = 0L
        var count = 0
        var index = 0
        values.forEach { value ->
            buffer = buffer or (value shl count)
            count += bits
            while (count >= 8) {
                out[index++] = buffer.toByte()
                buffer = buffer ushr 8
                count -= 8
            }
        }
        return out
    }
    /**
     * Always reads exactly N values, consuming N·bits/8 bytes from the offset from, e.g. 320 bytes
     * at 10 bits.
     */
    private fun unpackBits(bytes: ByteArray, from: Int, bits: Int): LongArray {
        val values = LongArray(N)
        val mask = (1L shl bits) - 1
        var buffer = 0L
        var count = 0
        var cursor = from
        repeat(N) { index ->
            while (count < bits) {
                buffer = buffer or ((bytes[cursor++].toLong() and 0xFF) shl count)
                count += 8
            }
            values[index] = buffer and mask
            buffer = buffer ushr bits
            count -= bits
        }
        return values
    }

    /**
     * Stores b minus the centered coefficient, so the range [-b, b] (or (-b, b]) becomes
     * nonnegative: with b = 4 and 4 bits, -4..4 maps to 8..0.
     */
    private fun bitPack(w: LongArray, b: Long, bits: Int): ByteArray =
        packBits(LongArray(N) { b - centered(w[it]) }, bits)
    /**
     * Inverse of bitPack; the result is lifted back into [0, Q).
     */
    private fun bitUnpack(bytes: ByteArray, from: Int, b: Long, bits: Int): LongArray =
        unpackBits(bytes, from, bits).also { values ->
            for (i in values.indices) values[i] = lift(b - values[i])
        }
    private fun join(vararg parts: ByteArray): ByteArray {
        val result = ByteArray(parts.sumOf { it.size })
        var offset = 0
        parts.forEach { part ->
            part.copyInto(result, offset)
            offset += part.size
        }
        return result
    }

    private fun shake256Sponge(): NativeKeccak.Sponge = NativeKeccak.Sponge(136, 0x1F)
    /**
     * Each 3-byte group gives a 23-bit candidate (top bit of the third byte masked), kept only if
     * below Q; 168 bytes hold exactly 56 groups, so no bytes are left over.
     */
    private fun rejNttPoly(seed: ByteArray): LongArray = NativeKeccak.shake128().use { sponge ->
        sponge.absorb(seed)
        val result = LongArray(N)
        var coefficient = 0
        while (coefficient < N) {
            val block = sponge.squeeze(168)
            var offset = 0
            while (offset + 2 < block.size && coefficient < N) {
                val value = (block[offset].toLong() and 0xFF) or
                    ((block[offset + 1].toLong() and 0xFF) shl 8) or
                    ((block[offset + 2].toLong() and 0x7F) shl 16)
                if (value < Q) result[coefficient++] = value
                offset += 3
            }
        }
        result
    }

    /**
     * Each byte yields two nibbles, low one first; nibbles 0..8 become ETA minus the nibble, so
     * the coefficients lie in -4..4, while 9..15 are skipped.
     */
    private fun rejBoundedPoly(seed: ByteArray): LongArray = shake256Sponge().use { sponge ->
        sponge.absorb(seed)
        val result = LongArray(N)
        var coefficient = 0
        while (coefficient < N) {
            val block = sponge.squeeze(136)
            for (byte in block) {
                if (coefficient == N) break
                val first = (byte.toInt() and 15).toLong()
                val second = (byte.toInt() and 255 shr 4).toLong()
                if (first < 9) result[coefficient++] = lift(ETA - first)
                if (second < 9 && coefficient < N) result[coefficient++] = lift(ETA - second)
            }
            block.fill(0)
        }
        result
    }

    /**
     * The seed is rho followed by column then row bytes; the sampled entries are used directly as
     * NTT-domain values.
     */
    private fun expandA(rho: ByteArray): Array<Array<LongArray>> = Array(ROWS) { row ->
        Array(COLUMNS) { column -> rejNttPoly(join(rho, byteArrayOf(column.toByte(), row.toByte()))) }
    }

    private fun expandSAt(bs: ByteArray, i: Int): LongArray {
        val bytes = bs
        val index = i
        // The index is appended as two little-endian bytes; expandS uses 0..4 for s1 and 5..10 for
        // s2.
        val ba = join(bytes, byteArrayOf(index.toByte(), (index shr 8).toByte()))
        return rejBoundedPoly(ba)
    }

    private fun expandS(rho: ByteArray): Pair<Array<LongArray>, Array<LongArray>> {
        val first = Array(COLUMNS) { expandSAt(rho, it) }
        val second = Array(ROWS) { expandSAt(rho, COLUMNS + it) }
        return Pair(first, second)
    }

    /**
     * Each polynomial uses counter kappa+index, so sign advancing kappa by COLUMNS per attempt
     * never reuses a counter; 640 bytes equals 256 coefficients at 20 bits.
     */
    private fun expandMask(rho: ByteArray, kappa: Int): Array<LongArray> = Array(COLUMNS) { index ->
        val counter = kappa + index
        NativeKeccak.shake256(join(rho, byteArrayOf(counter.toByte(), (counter shr 8).toByte())), 640).let {
            bitUnpack(it, 0, GAMMA1, 20).also { _ -> it.fill(0) }
        }
    }

    private fun sampleInBall(seed: ByteArray): LongArray {
        shake256Sponge().use { sponge ->
            sponge.absorb(seed)
            var block = sponge.squeeze(136)
            var cursor = 0
            // The first eight bytes form a little-endian sign word, and bit t signs the t-th
            // coefficient placed; cursor then starts after them.
            var signs = 0L; repeat(8) { signs = signs or ((block[it].toLong() and 255) shl (8 * it)); cursor = 8 }
            val result = LongArray(N)
            // Inside-out shuffle: position i takes the old value at j ≤ i, and j receives ±1 (Q-1
            // for minus). Every step adds exactly one nonzero coefficient, so the result has
            // exactly TAU entries of ±1.
            for (i in 256 - TAU until N) {
                while (true) {
                    if (cursor == block.size) { block = sponge.squeeze(136); cursor = 0; continue }
                    val j = block[cursor++].toInt() and 255
                    if (j > i) continue
                    result[i] = result[j]; result[j] = if ((signs ushr (i - (256 - TAU))) and 1L == 1L) Q - 1 else 1
                    break
                }
            }
            return result
        }
    }

    /**
     * Forward transform on a copy with coefficients in [0, Q); each butterfly keeps its outputs in
     * [0, Q) through fold and lift.
     */
    private fun ntt(w: LongArray): LongArray {
        val f = w.copyOf(); var k = 0
        var len = 128
        while (len >= 1) {
            for (start in 0 until N step 2 * len) {
                val zeta = zetas[++k]
                for (j in start until start + len) {
                    val t = mul(zeta, f[j + len])
                    f[j + len] = lift(f[j] - t); f[j] = fold(f[j] + t)
                }
            }
            len = len shr 1
        }
        return f
    }

    /**
     * Undoes ntt with negated zetas taken in reverse order, then scales by N_INV.
     */
    private fun invNtt(w: LongArray): LongArray {
        val f = w.copyOf(); var k = N; var len = 1
        while (len < N) {
            for (start in 0 until N step 2 * len) {
                val zeta = Q - zetas[--k]
                for (j in start until start + len) {
                    val t = f[j]; f[j] = fold(t + f[j + len]); f[j + len] = mul(zeta, lift(t - f[j + len]))
                }
            }
            len = len shl 1
        }
        for (i in f.indices) f[i] = mul(f[i], N_INV)
        return f
    }

    private fun pointwise(a: LongArray, b: LongArray): LongArray = LongArray(N) { mul(a[it], b[it]) }
    private fun add(a: LongArray, b: LongArray): LongArray = LongArray(N) { fold(a[it] + b[it]) }
    private fun sub(a: LongArray, b: LongArray): LongArray = LongArray(N) { lift(a[it] - b[it]) }

    /**
     * Row i is the sum over j of a[i][j]·v[j] coefficient by coefficient; both operands and the
     * result are in the NTT domain.
     */
    private fun matrixTimes(a: Array<Array<LongArray>>, v: Array<LongArray>): Array<LongArray> =
        Array(a.size) { i ->
            var acc = LongArray(N)
            v.indices.forEach { j -> acc = add(acc, pointwise(a[i][j], v[j])) }; acc
        }

    // UseHint: при выставленной подсказке старшие биты сдвигаются на ±1 по модулю 16
    // в зависимости от знака младших бит.
    private fun useHint(h: Byte, r: Long): Long {
        val high = high(r)
        if (h == 0.toByte()) return high
        return (if (low(r) > 0) high + 1 else high + 15) and 15
    }

    /**
     * 4 bits per coefficient gives 128 bytes per row, 768 bytes in all.
     */
    private fun w1Encode(w1: Array<LongArray>): ByteArray =
        join(*Array(w1.size) { packBits(w1[it], 4) })

    /**
     * The length byte holds only lengths up to 255, which sign enforces and verify checks.
     */
    private fun message(context: ByteArray, data: ByteArray): ByteArray {
        // M' = 0x00 | длина ctx | ctx | M.
        return join(byteArrayOf(0, context.size.toByte()), context, data)
    }

    private class Decoded(val ctilde: ByteArray, val response: Array<LongArray>, val hints: Array<ByteArray>)
    /**
     * Assumes sig has SIGNATURE_BYTES, which verify checks first. The hint area holds OMEGA index
     * bytes and then ROWS cumulative end counts; the counts must not decrease and must not exceed
     * OMEGA, and unused index bytes must be zero, so each hint set has a single valid encoding.
     */
    private fun sigDecode(sig: ByteArray): Decoded? {
        val zBytes = 32 * 20
        val response = Array(COLUMNS) { bitUnpack(sig, CTILDE + it * zBytes, GAMMA1, 20) }
        val hintOffset = CTILDE + COLUMNS * zBytes
        val hints = Array(ROWS) { ByteArray(N) }
        var cursor = 0
        for (row in 0 until ROWS) {
            val end = sig[hintOffset + OMEGA + row].toInt().toUByte().toInt()
            if (end < cursor || end > OMEGA) return null
            for (position in cursor until end) {
                // В пределах строки индексы строго возрастают;
                // дублирующаяся позиция делает подпись неверной.
                if (position > cursor &&
                    sig[hintOffset + position].toInt().toUByte() <= sig[hintOffset + position - 1].toInt().toUByte()
                ) return null
                hints[row][sig[hintOffset + position].toInt().toUByte().toInt()] = 1
            }
            cursor = end
        }
        for (unused in cursor until OMEGA) {
            if (sig[hintOffset + unused].toInt() != 0) return null
        }
        // 48 c~ + l*640 z + 61 hint = 3309 байт.
        return Decoded(sig.copyOfRange(0, CTILDE), response, hints)
    }

    /**
     * Appending bytes 6 and 5 (ROWS and COLUMNS) binds the seed to this parameter set; the
     * 128-byte output splits into rho, the seed for s1/s2, and K.
     */
    fun keygen(seed: ByteArray? = null, random: SecureRandom = entropy): Keys {
        require(seed == null || seed.size == SEED_BYTES) { "ml-dsa: seed must be 32 bytes" }
        val xi = seed?.copyOf() ?: ByteArray(SEED_BYTES).also(random::nextBytes)
        val k = byteArrayOf(6, 5)
        val trace = NativeKeccak.shake256(join(xi, k), 128)
        // Holds s1 (0..4), s2 (5..10) and t0 (11..16) in this order, both for packing by index and
        // for zeroing in finally.
        val secrets = ArrayList<LongArray>(10)
        try {
            val rho = trace.copyOfRange(0, 32); val (s1, s2) = expandS(trace.copyOfRange(32, 96)); secrets += s1; secrets += s2; val a = expandA(rho)
            val s1Ntt = Array(COLUMNS) { ntt(s1[it]) }; val t = matrixTimes(a, s1Ntt)
            val t1 = Array(ROWS) { LongArray(N) }; val t0 = Array(ROWS) { LongArray(N) }
            // t = A·s1 + s2 is split per coefficient into t1 (high part, public) and t0 (lifted
            // low part, secret).
            t.forEachIndexed { row, values -> add(invNtt(values), s2[row]).also { mixed ->
                for (i in 0 until N) { val lower = roundLow(mixed[i]); t1[row][i] = mixed[i] - lower shr DROPPED_BITS; t0[row][i] = lift(lower) }
                mixed.fill(0)
            }; }
            secrets += t0
            val packedT1 = ArrayList<ByteArray>().apply { add(rho); repeat(ROWS) { add(packBits(t1[it], 10)) } }
            // The public key is rho followed by six 320-byte t1 rows; tr is its 64-byte hash,
            // which is stored in the secret key so sign need not recompute it.
            val pk = join(*packedT1.toTypedArray()); val tr = NativeKeccak.shake256(pk, 64)
            // Layout: rho 32, K 32, tr 64, s1 5·128, s2 6·128, t0 6·416, which totals 4032 bytes.
            val sk = join(
                rho, trace.copyOfRange(96, 128), tr,
                *Array(COLUMNS) { bitPack(secrets[it], 4, 4) },
                *Array(ROWS) { bitPack(secrets[COLUMNS + it], 4, 4) },
                *Array(ROWS) { bitPack(secrets[COLUMNS + ROWS + it], 1L shl (DROPPED_BITS - 1), DROPPED_BITS) },
            )
            // Keys makes its own copy, so the local secret key is zeroed right away.
            return Keys(pk, sk).also { sk.fill(0) }
        } finally {
            xi.fill(0); trace.fill(0); secrets.forEach { it.fill(0) }
        }
    }

    fun sign(
        secretKey: ByteArray,
        data: ByteArray,
        context: ByteArray = byteArrayOf(),
        rnd: ByteArray? = null,
        random: SecureRandom = entropy,
    ): ByteArray {
        require(secretKey.size == SECRET_KEY_BYTES) { "ml-dsa: invalid secret key" }
        require(context.size <= 255) { "ml-dsa: context longer than 255 bytes" }
        require(rnd == null || rnd.size == SEED_BYTES) { "ml-dsa: rnd must be 32 bytes" }
        // The offsets mirror keygen's layout; take returns the current offset and advances it.
        val rho = secretKey.copyOfRange(0, 32); val k = secretKey.copyOfRange(32, 64); val tr = secretKey.copyOfRange(64, 128)
        var cursor = 128
        fun take(bytes: Int) = cursor.also { cursor += bytes }
        val s1 = Array(COLUMNS) { bitUnpack(secretKey, take(128), ETA, 4) }
        val s2 = Array(ROWS) { bitUnpack(secretKey, take(128), ETA, 4) }
        val t0 = Array(ROWS) { bitUnpack(secretKey, take(416), 1L shl (DROPPED_BITS - 1), DROPPED_BITS) }
        val s1Ntt = Array(COLUMNS) { ntt(s1[it]) }; val s2Ntt = Array(ROWS) { ntt(s2[it]) }; val t0Ntt = Array(ROWS) { ntt(t0[it]) }; val a = expandA(rho)
        val mu = join(tr, message(context, data)).let { NativeKeccak.shake256(it, 64) }
        // A null rnd draws fresh randomness; passing rnd fixes it, so equal inputs give equal
        // signatures.
        val actualRandom = rnd?.copyOf() ?: ByteArray(SEED_BYTES).also(random::nextBytes)
        val rhoPrime = NativeKeccak.shake256(join(k, actualRandom, mu), 64)
        var kappa = 0
        try {
            // Rejection loop: each attempt derives a new mask from rhoPrime and kappa, and any
            // failed bound restarts with the next kappa.
            while (true) {
                val y = expandMask(rhoPrime, kappa); kappa += COLUMNS
                val w = matrixTimes(a, Array(y.size) { ntt(y[it]) }).map(::invNtt).toTypedArray()
                val w1 = Array(w.size) { LongArray(N) { i -> high(w[it][i]) } }
                val challenge = NativeKeccak.shake256(join(mu, w1Encode(w1)), CTILDE)
                val cHat = ntt(sampleInBall(challenge))
                val z = Array(COLUMNS) { add(y[it], invNtt(pointwise(cHat, s1Ntt[it]))) }
                y.forEach { row -> row.fill(0) }
                // An oversized z would reveal information about s1, so such attempts are
                // discarded.
                if (normOf(z) >= GAMMA1 - BETA) continue
                val r0 = Array(ROWS) { sub(w[it], invNtt(pointwise(cHat, s2Ntt[it]))) }
                // Ограничение проверяется по младшим битам w - c·s2.
                if (r0.maxOf { row -> row.maxOf { magnitude(low(it)) } } >= GAMMA2 - BETA) continue
                // c·t0 is needed because the verifier only knows t1·2^13; hints make up for the
                // missing t0.
                val ct0 = Array(ROWS) { invNtt(pointwise(cHat, t0Ntt[it])) }
                if (normOf(ct0) >= GAMMA2) continue
                var hintCount = 0
                // A hint is set where adding c·t0 changes the high bits of w - c·s2; verify's
                // useHint undoes exactly these changes.
                val hints = Array(ROWS) {row ->
                    ByteArray(N) { index -> (fold(r0[row][index] + ct0[row][index]).let { sum ->
                        if (high(sum) != high(lift(sum - ct0[row][index]))) { hintCount++; 1 } else 0
                    }).toByte() }
                }
                if (hintCount > OMEGA) continue
                // Indices of set hints go row by row into the first OMEGA bytes, and byte
                // OMEGA+row records the running count; hintCount ≤ OMEGA guarantees they fit.
                val hintBytes = ByteArray(OMEGA + ROWS)
                var position = 0
                for (row in 0 until ROWS) {
                    for (column in 0 until N) if (hints[row][column].toInt() != 0) hintBytes[position++] = column.toByte()
                    hintBytes[OMEGA + row] = position.toByte()
                }
                // Layout: 48-byte challenge, five 640-byte z rows, then 61 hint bytes, matching
                // sigDecode.
                return join(challenge, *Array(COLUMNS) { bitPack(z[it], GAMMA1, 20) }, hintBytes)
            }
        } finally {
            (s1 + s2 + t0 + s1Ntt + s2Ntt + t0Ntt).forEach { row -> row.fill(0) }
            k.fill(0); actualRandom.fill(0); rhoPrime.fill(0)
        }
    }

    fun verify(
        publicKey: ByteArray,
        data: ByteArray,
        signature: ByteArray,
        context: ByteArray = byteArrayOf(),
    ): Boolean {
        // Wrong sizes and malformed encodings return false instead of throwing.
        if (publicKey.size != PUBLIC_KEY_BYTES || signature.size != SIGNATURE_BYTES || context.size > 255) return false
        val decoded = sigDecode(signature) ?: return false
        if (normOf(decoded.response) >= GAMMA1 - BETA) return false
        val rho = publicKey.copyOfRange(0, 32)
        val t1 = Array(ROWS) { unpackBits(publicKey, 32 + it * 320, 10) }
        val tr = NativeKeccak.shake256(publicKey, 64)
        val mu = NativeKeccak.shake256(join(tr, message(context, data)), 64)
        val cHat = ntt(sampleInBall(decoded.ctilde)); val a = expandA(rho)
        val z = Array(COLUMNS) { ntt(decoded.response[it]) }; val az = matrixTimes(a, z)
        // Computes A·z - c·t1·2^13 in the NTT domain; t1 is below 1024, so its product with 2^13
        // stays below Q.
        val adjusted = Array(ROWS) { row ->
            invNtt(sub(az[row], pointwise(cHat, ntt(LongArray(N) { mul(t1[row][it], 1L shl DROPPED_BITS) }))))
        }
        val rebuilt = Array(ROWS) { row -> LongArray(N) { column -> useHint(decoded.hints[row][column], adjusted[row][column]) } }
        val expected = NativeKeccak.shake256(join(mu, w1Encode(rebuilt)), CTILDE)
        // ORs together the xor of every byte pair, so the loop does not stop at the first
        // mismatch; any difference makes diff nonzero.
        var diff = 0; repeat(CTILDE) { diff = diff or (expected[it].toInt() xor decoded.ctilde[it].toInt()) }
        return diff == 0
    }
}
