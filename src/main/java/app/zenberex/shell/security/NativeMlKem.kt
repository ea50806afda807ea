/*
 * Implements ML-KEM-1024 (four modules of 256 coefficients modulo 3329) key generation,
 * encapsulation and decapsulation, with hashing delegated to NativeKeccak. keygen, encapsulate and
 * decapsulate validate sizes, then call the private pkeKeygen, pkeEncrypt and pkeDecrypt, which
 * build polynomials from sampling, NTT arithmetic and bit packing. Every intermediate buffer is
 * registered with a per-call Scratch, which zeroes them all when the call's use block ends.
 * Results therefore leave only as copies made by the Keys or Packet constructors, or as fresh
 * unregistered arrays. Keys and Packet hold defensive copies, zero their secret bytes on close,
 * and refuse access afterwards.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.security.SecureRandom

object NativeMlKem {
    /**
     * Sizes follow from 12-bit packing: 4 polynomials × 384 bytes + 32-byte rho = 1568; the secret
     * key is 1536 + 1568 + 32 + 32 = 3168.
     */
    const val PUBLIC_KEY_BYTES = 1568
    const val SECRET_KEY_BYTES = 3168
    const val CIPHERTEXT_BYTES = 1568
    private const val N = 256
    private const val K = 4
    private const val Q = 3329
    private const val DU = 11
    private const val DV = 5
    /**
     * Inverse of 128 modulo Q, since invNtt runs seven layers: 128 × 3303 = 422784 = 127 × 3329 +
     * 1.
     */
    private const val N_INV = 3303
    /**
     * Powers of 17 in bit-reversed order, consumed one per butterfly block by ntt (upward from
     * index 1) and invNtt (downward from 127); index 0 is never read.
     */
    private val zetas = IntArray(128) { power(bitRev7(it)) }
    /**
     * Odd powers 17^(2·bitRev7(i)+1), the per-pair modulus constants used by multiply on
     * NTT-domain coefficient pairs.
     */
    private val gammas = IntArray(128) { power(2 * bitRev7(it) + 1) }
    private val entropy = SecureRandom()

    /**
     * Owns copies of a key pair; the constructor copies both arrays, so later changes to the
     * caller's arrays do not affect it.
     */
    class Keys(publicKey: ByteArray, secretKey: ByteArray) : AutoCloseable {
        private val public_ = publicKey.copyOf()
        private val secret = secretKey.copyOf()
        private var closed = false

        init {
            require(public_.size == PUBLIC_KEY_BYTES && secret.size == SECRET_KEY_BYTES)
        }

        @Synchronized
        fun publicKey(): ByteArray {
            if (closed) throw NativeVaultLocked()
            return public_.copyOf()
        }

        @Synchronized
        fun encodingForNativeStorage(): ByteArray {
            if (closed) throw NativeVaultLocked()
            return secret.copyOf()
        }

        @Synchronized
        fun decapsulate(ciphertext: ByteArray): ByteArray {
            if (closed) throw NativeVaultLocked()
            return NativeMlKem.decapsulate(ciphertext, secret)
        }

        @Synchronized
        override fun close() {
            // Only the secret key is wiped; the closed flag makes every accessor throw
            // NativeVaultLocked afterwards.
            secret.fill(0)
            closed = true
        }
    }

    /**
     * Holds a ciphertext and its 32-byte shared secret as private copies; close wipes only the
     * shared secret.
     */
    class Packet(ciphertext: ByteArray, sharedSecret: ByteArray) : AutoCloseable {
        private val cipher = ciphertext.copyOf()
        private val secret = sharedSecret.copyOf()
        private var closed = false

        init {
            require(cipher.size == CIPHERTEXT_BYTES && secret.size == 32)
        }

        @Synchronized
        fun ciphertext(): ByteArray {
            if (closed) throw NativeVaultLocked()
            return cipher.copyOf()
        }

        @Synchronized
        fun sharedSecret(): ByteArray {
            if (closed) throw NativeVaultLocked()
            return secret.copyOf()
        }

        @Synchronized
        override fun close() {
            secret.fill(0)
            closed = true
        }
    }

    fun keygen(
        seed: ByteArray? = null,
        random: SecureRandom = entropy,
    ): Keys {
        // A 64-byte seed makes key generation deterministic: bytes 0–31 feed pkeKeygen and bytes
        // 32–63 become the implicit-rejection value stored at the end of the secret key.
        require(seed == null || seed.size == 64) { "ml-kem: seed must be 64 bytes" }
        Scratch().use { scratch ->
            val material = scratch.hold(seed?.copyOf() ?: ByteArray(64))
            if (seed == null) random.nextBytes(material)
            // The secret key is assembled as pke secret (1536) ‖ public key (1568) ‖ SHA3-256 of
            // the public key (32) ‖ fallback (32), the layout decapsulate and secretKeyValid slice
            // by offset.
            val pke = pkeKeygen(scratch.hold(material.copyOfRange(0, 32)), scratch)
            // Keys copies its arguments in the constructor, so it keeps usable data even though
            // the scratch buffers it was built from are zeroed when use returns.
            return Keys(
                publicKey = pke.first,
                secretKey =
                    scratch.join(
                        pke.second,
                        pke.first,
                        scratch.hold(NativeKeccak.sha3_256(pke.first)),
                        scratch.hold(material.copyOfRange(32, 64)),
                    ),
            )
        }
    }

    fun encapsulate(
        publicKey: ByteArray,
        message: ByteArray? = null,
        random: SecureRandom = entropy,
    ): Packet {
        require(publicKey.size == PUBLIC_KEY_BYTES) { "ml-kem: invalid public key" }
        require(message == null || message.size == 32) { "ml-kem: message must be 32 bytes" }
        Scratch().use { scratch ->
            val key = scratch.hold(publicKey.copyOf())
            // Rejects keys whose 12-bit packed coefficients reach Q or more, before any arithmetic
            // uses them.
            require(publicKeyValid(key)) { "ml-kem: invalid public key" }
            val selectedMessage = scratch.hold(message?.copyOf() ?: ByteArray(32))
            if (message == null) random.nextBytes(selectedMessage)
            // SHA3-512 of message ‖ SHA3-256(public key): bytes 0–31 become the shared secret and
            // bytes 32–63 the encryption randomness.
            val material =
                scratch.hold(
                    NativeKeccak.sha3_512(
                        scratch.join(
                            selectedMessage,
                            scratch.hold(NativeKeccak.sha3_256(key)),
                        ),
                    ),
                )
            return Packet(
                pkeEncrypt(
                    key,
                    selectedMessage,
                    scratch.hold(material.copyOfRange(32, 64)),
                    scratch,
                ),
                scratch.hold(material.copyOfRange(0, 32)),
            )
        }
    }

    fun decapsulate(
        ciphertext: ByteArray,
        secretKey: ByteArray,
    ): ByteArray {
        require(ciphertext.size == CIPHERTEXT_BYTES) { "ml-kem: invalid ciphertext" }
        require(secretKey.size == SECRET_KEY_BYTES) { "ml-kem: invalid secret key" }
        Scratch().use { scratch ->
            val key = scratch.hold(secretKey.copyOf())
            val suppliedCipher = scratch.hold(ciphertext.copyOf())
            require(secretKeyValid(key)) { "ml-kem: invalid secret key" }
            // Slices follow the layout built by keygen: 0–1535 pke secret, 1536–3103 public key,
            // 3104–3135 its hash, 3136–3167 fallback.
            val decapsulationKey = scratch.hold(key.copyOfRange(0, 1536))
            val encapsulationKey = scratch.hold(key.copyOfRange(1536, 3104))
            val encapsulationHash = scratch.hold(key.copyOfRange(3104, 3136))
            val fallback = scratch.hold(key.copyOfRange(3136, 3168))
            val message = pkeDecrypt(decapsulationKey, suppliedCipher, scratch)
            val material =
                scratch.hold(
                    NativeKeccak.sha3_512(
                        scratch.join(message, encapsulationHash),
                    ),
                )
            // Implicit-rejection key, SHAKE256 of fallback ‖ ciphertext, returned in place of the
            // real secret when re-encryption does not reproduce the ciphertext.
            val rejection = scratch.hold(NativeKeccak.shake256(scratch.join(fallback, suppliedCipher), 32))
            // Re-encrypting the recovered message with the same derived randomness must reproduce
            // the supplied ciphertext byte for byte if it was honestly formed.
            val encrypted = pkeEncrypt(encapsulationKey, message, scratch.hold(material.copyOfRange(32, 64)), scratch)
            var difference = 0
            // Every byte is ORed into difference without an early exit, so the loop does the same
            // work whether or not the ciphertexts match.
            suppliedCipher.indices.forEach {
                difference = difference or ((suppliedCipher[it].toInt() xor encrypted[it].toInt()) and 0xff)
            }
            // 0xff when the re-encryption matches, otherwise 0; selects the key without branching
            val accepted = ((difference - 1) shr 31) and 0xff
            // Returns a fresh array not registered with scratch, so it survives the wipe; with
            // difference 0, (0 − 1) shr 31 is −1 and accepted is 0xff, while any difference from 1
            // to 255 gives 0.
            return ByteArray(32) { index ->
                ((material[index].toInt() and accepted) or (rejection[index].toInt() and accepted.inv())).toByte()
            }
        }
    }

    /**
     * Registers every temporary byte array and polynomial for one top-level call; close wipes them
     * all, so nothing registered may be returned directly without copying.
     */
    private class Scratch : AutoCloseable {
        private val bytes = mutableListOf<ByteArray>()
        private val polys = mutableListOf<IntArray>()

        fun hold(value: ByteArray): ByteArray {
            bytes += value
            return value
        }

        fun hold(value: IntArray): IntArray {
            polys += value
            return value
        }

        fun poly(): IntArray = hold(IntArray(N))

        fun join(vararg parts: ByteArray): ByteArray {
            val output = hold(ByteArray(parts.sumOf { it.size }))
            var offset = 0
            parts.forEach {
                it.copyInto(output, offset)
                offset += it.size
            }
            return output
        }

        override fun close() {
            bytes.forEach { it.fill(0) }
            polys.forEach { it.fill(0) }
            bytes.clear()
            polys.clear()
        }
    }

    /**
     * Derives rho and sigma from SHA3-512(d ‖ K), then computes t = A·s + e entirely in the NTT
     * domain.
     */
    private fun pkeKeygen(
        d: ByteArray,
        scratch: Scratch,
    ): Pair<ByteArray, ByteArray> {
        val expanded = scratch.hold(NativeKeccak.sha3_512(scratch.join(d, byteArrayOf(K.toByte()))))
        val rho = scratch.hold(expanded.copyOfRange(0, 32))
        val sigma = scratch.hold(expanded.copyOfRange(32, 64))
        // Nonces 0–3 give s and 4–7 give e; both are transformed before use.
        val a = matrix(rho, scratch)
        var nonce = 0
        val s = Array(K) { ntt(noise(sigma, nonce++, scratch)) }
        val e = Array(K) { ntt(noise(sigma, nonce++, scratch)) }
        val publicKey = scratch.hold(ByteArray(PUBLIC_KEY_BYTES))
        val secretKey = scratch.hold(ByteArray(K * 384))
        for (i in 0 until K) {
            // e[i] is used as the accumulator, so multiply adds A[i][j]·s[j] onto the error term
            // in place.
            val value = e[i]
            for (j in 0 until K) {
                multiply(a[i][j], s[j], value)
            }
            encode(value, 12, publicKey, i * 384)
            encode(s[i], 12, secretKey, i * 384)
        }
        // Rho follows the four packed polynomials at byte 1536, where pkeEncrypt reads it back to
        // rebuild the same matrix.
        rho.copyInto(publicKey, K * 384)
        return publicKey to secretKey
    }

    private fun pkeEncrypt(
        ek: ByteArray,
        message: ByteArray,
        r: ByteArray,
        scratch: Scratch,
    ): ByteArray {
        // Coefficients of t are decoded without range checks; encapsulate checks them with
        // publicKeyValid first.
        val t = Array(K) { decode(ek, it * 384, 12, scratch) }
        val a = matrix(scratch.hold(ek.copyOfRange(K * 384, K * 384 + 32)), scratch)
        var nonce = 0
        val y = Array(K) { ntt(noise(r, nonce++, scratch)) }
        // Error polynomials use nonces 4–7 and stay in the normal domain because they are added
        // after invNtt; mu takes nonce 8.
        val z = Array(K) { noise(r, nonce++, scratch) }
        val mu = noise(r, nonce, scratch)
        val ciphertext = scratch.hold(ByteArray(CIPHERTEXT_BYTES))
        for (i in 0 until K) {
            val k = scratch.poly()
            for (j in 0 until K) {
                // Indices a[j][i] use the transpose of the matrix pkeKeygen multiplied by.
                multiply(a[j][i], y[j], k)
            }
            encode(compress(add(invNtt(k), z[i]), DU, scratch), DU, ciphertext, i * 352)
        }
        val v = scratch.poly()
        for (j in 0 until K) {
            multiply(t[j], y[j], v)
        }
        // add writes into its first argument, so v itself ends up holding t·y + mu + the message,
        // where each message bit decompresses to 0 or 1665.
        add(add(invNtt(v), mu), decompress(decode(message, 0, 1, scratch), 1, scratch))
        encode(compress(v, DV, scratch), DV, ciphertext, K * 352)
        return ciphertext
    }

    private fun pkeDecrypt(
        dk: ByteArray,
        ciphertext: ByteArray,
        scratch: Scratch,
    ): ByteArray {
        // Reads the trailing 160-byte 5-bit section after the four 352-byte 11-bit sections.
        val u = decompress(decode(ciphertext, K * 352, DV, scratch), DV, scratch)
        val v = scratch.poly()
        for (j in 0 until K) {
            multiply(
                decode(dk, j * 384, 12, scratch),
                ntt(decompress(decode(ciphertext, j * 352, DU, scratch), DU, scratch)),
                v,
            )
        }
        invNtt(v)
        // Both operands are in [0, Q), so adding Q keeps the value non-negative before reduction.
        for (i in u.indices) u[i] = reduce(u[i] - v[i] + Q)
        // Compressing to one bit maps coefficients near 1665 to 1 and those near 0 or Q to 0, and
        // 256 bits pack into the 32-byte message.
        return scratch.hold(ByteArray(32)).also { encode(compress(u, 1, scratch), 1, it, 0) }
    }

    fun publicKeyValid(ek: ByteArray): Boolean {
        if (ek.size != PUBLIC_KEY_BYTES) return false
        Scratch().use { scratch ->
            for (i in 0 until K) {
                // Unpacked 12-bit values can be up to 4095, so this catches encodings that are not
                // reduced modulo Q; rho is not checked.
                val coefficients = decode(ek, i * 384, 12, scratch)
                if (coefficients.any { it >= Q }) return false
            }
            return true
        }
    }

    fun secretKeyValid(dk: ByteArray): Boolean {
        if (dk.size != SECRET_KEY_BYTES) return false
        Scratch().use { scratch ->
            val encapsulationKey = scratch.hold(dk.copyOfRange(K * 384, K * 384 + K * 384 + 32))
            val hash = scratch.hold(dk.copyOfRange(K * 768 + 32, K * 768 + 64))
            return MessageDigest.isEqual(scratch.hold(NativeKeccak.sha3_256(encapsulationKey)), hash)
        }
    }

    internal fun compressCoefficient(
        value: Int,
        d: Int,
    ): Int {
        // Computes round(value·2^d / Q) mod 2^d without division; e.g. value 1665, d 1: scaled
        // 4994, quotient 1, remainder 1665, result 1.
        val scaled = (value shl d) + 1664
        // 1290167 is about 2^32 / 3329, so this estimate of scaled / Q may be one too low.
        val quotient = ((scaled * 1290167L) shr 32).toInt()
        val remainder = scaled - quotient * Q
        // Adds 1 when the remainder is still at least Q; e.g. value 3000, d 1 gives scaled 7664,
        // quotient 2, remainder 1006, result 2 and 1 = 0.
        val rounded = quotient + (((3328 - remainder) shr 31) and 1)
        return rounded and ((1 shl d) - 1)
    }

    // Barrett reduction into the range [0, Q)
    internal fun reduce(value: Int): Int {
        // e.g. −5: the estimate floors to −1·Q, so result is 3324; subtracting Q gives −5, which
        // is negative, so Q is added back to give 3324.
        val product = value.toLong()
        val estimate = ((product * 1290167L) shr 32) * Q
        var result = (product - estimate).toInt()
        result += (result shr 31) and Q
        result -= Q
        result += (result shr 31) and Q
        return result
    }

    /**
     * Reverses the low seven bits, e.g. 1 becomes 64 and 3 becomes 96.
     */
    private fun bitRev7(value: Int): Int {
        var result = 0
        for (bit in 0 until 7) result = result or (((value shr bit) and 1) shl (6 - bit))
        return result
    }

    /**
     * Computes 17^exponent mod Q by repeated multiplication; only used while building the two
     * constant tables.
     */
    private fun power(exponent: Int): Int {
        var value = 1
        repeat(exponent) { value = reduce(value * 17) }
        return value
    }

    private fun add(
        f: IntArray,
        g: IntArray,
    ): IntArray {
        for (i in f.indices) f[i] = reduce(f[i] + g[i])
        return f
    }

    /**
     * Seven in-place layers (len 128 down to 2) turn the polynomial into 128 degree-one pairs,
     * which is the form multiply expects.
     */
    private fun ntt(f: IntArray): IntArray {
        var k = 1
        var len = 128
        while (len >= 2) {
            var start = 0
            while (start < N) {
                // Consumes zetas[1] to zetas[127], one per block: 1 + 2 + … + 64 = 127.
                val zeta = zetas[k++]
                for (j in start until start + len) {
                    val t = reduce(f[j + len] * zeta)
                    f[j + len] = reduce(f[j] - t + Q)
                    f[j] = reduce(f[j] + t)
                }
                start += 2 * len
            }
            len = len shr 1
        }
        return f
    }

    /**
     * Undoes ntt with the layers in reverse and zetas read backward from 127; mutates and returns
     * f.
     */
    private fun invNtt(f: IntArray): IntArray {
        var k = 127
        var len = 2
        while (len <= 128) {
            var start = 0
            while (start < N) {
                val zeta = zetas[k--]
                for (j in start until start + len) {
                    val t = f[j]
                    f[j] = reduce(t + f[j + len])
                    f[j + len] = reduce(reduce(f[j + len] - t + Q) * zeta)
                }
                start += 2 * len
            }
            len = len shl 1
        }
        // Scales every coefficient by 1/128 to cancel the factor the seven inverse layers
        // introduce.
        for (i in f.indices) f[i] = reduce(f[i] * N_INV)
        return f
    }

    /**
     * Accumulates f·g into into rather than overwriting it, so into must start as zeros or as a
     * value the product should be added to.
     */
    private fun multiply(
        f: IntArray,
        g: IntArray,
        into: IntArray,
    ) {
        for (i in 0 until N / 2) {
            val a0 = f[2 * i]
            val a1 = f[2 * i + 1]
            val b0 = g[2 * i]
            val b1 = g[2 * i + 1]
            // Each pair multiplies as (a0 + a1X)(b0 + b1X) modulo X² − gammas[i], hence the
            // gamma-weighted a1·b1 term.
            into[2 * i] =
                reduce(
                    into[2 * i] + reduce(a0 * b0) + reduce(reduce(a1 * b1) * gammas[i]),
                )
            into[2 * i + 1] = reduce(into[2 * i + 1] + reduce(a0 * b1) + reduce(a1 * b0))
        }
    }

    private fun encode(
        f: IntArray,
        d: Int,
        out: ByteArray,
        at: Int,
    ) {
        // Packs each value as d bits, least significant first; values must already fit in d bits
        // because none are masked.
        var acc = 0
        var bits = 0
        var j = at
        for (v in f) {
            acc =
                acc or
                (
                    v shl
                        bits
                )
            bits += d
            // 256·d bits is always a whole number of bytes, so nothing is left in acc at the end:
            // 384 bytes for d 12, 352 for 11, 160 for 5, 32 for 1.
            while (bits >= 8) {
                out[j++] = acc.toByte()
                acc = acc ushr 8
                bits -= 8
            }
        }
    }

    private fun decode(
        bytes: ByteArray,
        at: Int,
        d: Int,
        scratch: Scratch,
    ): IntArray {
        // Each coefficient is masked to d bits, so decoding reads exactly 32·d bytes starting at
        // offset at.
        val out = scratch.poly()
        val mask = (1 shl d) - 1
        var acc = 0
        var bits = 0
        var j = at
        for (i in out.indices) {
            while (bits < d) {
                acc =
                    acc or
                    ((
                        bytes[j++].toInt() and
                            0xff
                    ) shl bits)
                bits += 8
            }
            out[i] = acc and mask
            acc = acc ushr d
            bits -= d
        }
        return out
    }

    private fun compress(
        f: IntArray,
        d: Int,
        scratch: Scratch,
    ): IntArray {
        val out = scratch.poly()
        for (i in f.indices) out[i] = compressCoefficient(f[i], d)
        return out
    }

    private fun decompress(
        f: IntArray,
        d: Int,
        scratch: Scratch,
    ): IntArray {
        val out = scratch.poly()
        // Rounds f·Q / 2^d to the nearest integer; e.g. d 1, f 1 gives (3329 + 1) shr 1 = 1665.
        for (i in f.indices) out[i] = (f[i] * Q + (1 shl (d - 1))) shr d
        return out
    }

    private fun sampleNtt(
        rho: ByteArray,
        column: Int,
        row: Int,
        scratch: Scratch,
    ): IntArray {
        val output = scratch.poly()
        // Rejection-samples uniform coefficients below Q from SHAKE128(rho ‖ column ‖ row), so the
        // output is already in the NTT domain.
        NativeKeccak.shake128().use { xof ->
            xof.absorb(scratch.join(rho, byteArrayOf(column.toByte(), row.toByte())))
            var offset = 0
            while (offset < N) {
                // Squeezes 168 bytes per round and loops until 256 coefficients are accepted.
                val block = xof.squeeze(168)
                try {
                    var i = 0
                    while (i + 3 <= block.size && offset < N) {
                        // Three bytes yield two 12-bit candidates; e.g. 0x01 0x23 0x45 gives 0x301
                        // = 769 and 0x452 = 1106, both kept.
                        val first = (block[i].toInt() and 0xff) or ((block[i + 1].toInt() and 0x0f) shl 8)
                        val second = ((block[i + 1].toInt() and 0xff) shr 4) or ((block[i + 2].toInt() and 0xff) shl 4)
                        i += 3
                        // Candidates of Q or more are discarded, so the number of blocks needed
                        // varies with rho.
                        if (first < Q) output[offset++] = first
                        if (second < Q && offset < N) output[offset++] = second
                    }
                } finally {
                    block.fill(0)
                }
            }
        }
        return output
    }

    // Centered binomial sample: two bits minus the next two bits per coefficient
    private fun noise(
        seed: ByteArray,
        nonce: Int,
        scratch: Scratch,
    ): IntArray {
        // 128 bytes of SHAKE256(seed ‖ nonce) give 4 bits for each of 256 coefficients.
        val prf = scratch.hold(NativeKeccak.shake256(scratch.join(seed, byteArrayOf(nonce.toByte())), 128))
        val output = scratch.poly()
        for (i in output.indices) {
            var positive = 0
            var negative = 0
            // Coefficient i uses bits 4i and 4i+1 as positive and 4i+2 and 4i+3 as negative; bits
            // 1,1,0,0 give 2, so values range from −2 to 2.
            for (bit in 0 until 2) {
                val first = i * 4 + bit
                val second = first + 2
                positive += (prf[first shr 3].toInt() ushr (first and 7)) and 1
                negative += (prf[second shr 3].toInt() ushr (second and 7)) and 1
            }
            // Adding Q stores negative values as their residue, e.g. −2 becomes 3327.
            output[i] = reduce(positive - negative + Q)
        }
        return output
    }

    /**
     * Entry [row][column] is sampled with the column byte before the row byte; pkeKeygen and
     * pkeEncrypt choose which index order to read it in.
     */
    private fun matrix(
        rho: ByteArray,
        scratch: Scratch,
    ): Array<Array<IntArray>> =
        Array(K) { row ->
            Array(K) { column -> sampleNtt(rho, column, row, scratch) }
        }
}
