/*
 * Decrypts a legacy key chain and returns the private key of one requested epoch. openEpoch parses
 * a strict JSON wrapper holding a base64url iv and ciphertext, decrypts it with the team key
 * through NativeLegacyKeyAdapters, then walks the inner array of epoch entries, checking each one
 * and copying out the matching private key. JsonBytes reads the JSON subset both layers use,
 * decoded validates every base64url field, and every intermediate buffer is zeroed before
 * returning or throwing.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.Base64

internal object NativeLegacyBusinessChain {
    // Larger encrypted chains are not parsed in memory.
    const val LEGACY_MAX_BYTES = 262_144

    fun openEpoch(
        teamKey: ByteArray,
        originalEncryptedChain: ByteArray,
        latestEpoch: Long,
        wantedEpoch: Long,
        expectedPublicPoint: ByteArray,
    ): ByteArray {
        // Entries are expected for epochs latestEpoch-1 down to 0; with latestEpoch 3, wantedEpoch
        // may be 0, 1 or 2 and the array must list 2, 1, 0 in that order.
        require(latestEpoch > 0 && wantedEpoch in 0 until latestEpoch)
        NativeLegacyIdentity.requirePoint(expectedPublicPoint)
        // Oversized input raises the deferred-extraction error instead of an argument failure, so
        // callers can tell the two apart.
        if (originalEncryptedChain.size > LEGACY_MAX_BYTES) {
            throw NativeLegacyBusinessChainExtractionDeferred()
        }
        require(originalEncryptedChain.size >= 32)
        val outer = JsonBytes(originalEncryptedChain)
        var iv: ByteArray? = null
        var ciphertext: ByteArray? = null
        var plain: ByteArray? = null
        var selected: ByteArray? = null
        try {
            outer.take('{')
            val outerKeys = mutableSetOf<String>()
            // Exactly two keys are read, in either order; add returning false rejects a duplicate.
            repeat(2) { index ->
                val raw = outer.string(16)
                val key = String(raw, Charsets.US_ASCII)
                java.util.Arrays.fill(raw, 0)
                require(key in setOf("iv", "ciphertext") && outerKeys.add(key))
                outer.take(':')
                val encoded = outer.string(LEGACY_MAX_BYTES)
                try {
                    // The iv must decode to exactly 12 bytes, the ciphertext to between 16 bytes
                    // and LEGACY_MAX_BYTES.
                    val value = decoded(encoded, if (key == "iv") 12 else 16, if (key == "iv") 12 else LEGACY_MAX_BYTES)
                    if (key == "iv") iv = value else ciphertext = value
                } finally {
                    java.util.Arrays.fill(encoded, 0)
                }
                if (index != 1) outer.take(',')
            }
            outer.take('}')
            outer.end()

            val opened = NativeLegacyKeyAdapters.decrypt(teamKey, requireNotNull(iv), requireNotNull(ciphertext))
            plain = opened
            val reader = JsonBytes(opened)
            reader.take('[')
            var expectedEpoch = latestEpoch - 1
            // An empty array is rejected, so at least the latestEpoch-1 entry must be present.
            require(!reader.ahead(']'))
            while (true) {
                reader.take('{')
                var epoch: Long? = null
                var priv: ByteArray? = null
                var pub: ByteArray? = null
                try {
                    val keys = mutableSetOf<String>()
                    repeat(3) { index ->
                        val raw = reader.string(8)
                        val key = String(raw, Charsets.US_ASCII)
                        java.util.Arrays.fill(raw, 0)
                        require(key in setOf("epoch", "priv", "pub") && keys.add(key))
                        reader.take(':')
                        if (key == "epoch") epoch = reader.number() else {
                            // These caps match decoded's limit for each maximum: (512*4+2)/3 = 683
                            // characters for priv and (65*4+2)/3 = 87 for pub.
                            val encoded = reader.string(if (key == "priv") 683 else 87)
                            try {
                                val value = decoded(encoded, if (key == "priv") 32 else 65, if (key == "priv") 512 else 65)
                                if (key == "priv") priv = value else pub = value
                            } finally {
                                java.util.Arrays.fill(encoded, 0)
                            }
                        }
                        if (index != 2) reader.take(',')
                    }
                    reader.take('}')
                    require(epoch != null && epoch == expectedEpoch && expectedEpoch >= 0)
                    // The identity is built and closed at once, so the entry fails here if
                    // fromArchive rejects the pair.
                    NativeLegacyIdentity.fromArchive(requireNotNull(priv), requireNotNull(pub)).close()
                    if (epoch == wantedEpoch) {
                        // The wanted epoch's stored public point must equal the caller's, compared
                        // with MessageDigest.isEqual.
                        require(MessageDigest.isEqual(requireNotNull(pub), expectedPublicPoint))
                        // A copy is kept because priv is zeroed after each entry.
                        selected = requireNotNull(priv).copyOf()
                    }
                } catch (e: Throwable) {
                    // Wipe key material of the entry that failed to parse or verify.
                    priv?.fill(0)
                    pub?.fill(0)
                    throw e
                }
                expectedEpoch -= 1
                java.util.Arrays.fill(priv, 0)
                java.util.Arrays.fill(pub, 0)
                if (reader.ahead(']')) {
                    reader.take(']')
                    break
                }
                reader.take(',')
                // A comma after the epoch 0 entry would start an extra entry, so it is rejected.
                require(expectedEpoch >= 0)
            }
            reader.end()
            // Reaching -1 proves the last entry was epoch 0, so no epoch was skipped.
            require(expectedEpoch == -1L)
            return requireNotNull(selected)
        } catch (e: Throwable) {
            // On success selected passes to the caller, who owns it; only on failure is it zeroed
            // here.
            selected?.fill(0)
            throw e
        } finally {
            plain?.fill(0)
            iv?.fill(0)
            ciphertext?.fill(0)
        }
    }

    private fun decoded(raw: ByteArray, min: Int, max: Int): ByteArray {
        // Unpadded base64 length for max bytes, rounded up; max 12 gives (48+2)/3 = 16.
        val maxEncoded = (max * 4 + 2) / 3
        require(raw.size in 1..maxEncoded && raw.all { it in 'a'.code.toByte()..'z'.code.toByte() || it in 'A'.code.toByte()..'Z'.code.toByte() || it in '0'.code.toByte()..'9'.code.toByte() || it == '-'.code.toByte() || it == '_'.code.toByte() })
        val decoded = Base64.getUrlDecoder().decode(raw)
        try {
            // Re-encoding must reproduce the input exactly, so only the canonical unpadded form is
            // accepted.
            require(decoded.size in min..max && MessageDigest.isEqual(Base64.getUrlEncoder().withoutPadding().encode(decoded), raw))
            return decoded
        } catch (e: Exception) {
            java.util.Arrays.fill(decoded, 0)
            throw e
        }
    }

    private class JsonBytes(private val input: ByteArray) {
        private var at = 0
        private fun space() { while (at < input.size && input[at].toInt() in listOf(9, 10, 13, 32)) at++ }
        fun take(value: Char) {
            space(); require(at < input.size && input[at] == value.code.toByte()); at++
        }
        fun ahead(value: Char): Boolean { space(); return at < input.size && input[at] == value.code.toByte() }
        /**
         * Reads a quoted string of printable ASCII with no escapes and at most maximum bytes,
         * returning a copy the caller must wipe.
         */
        fun string(maximum: Int): ByteArray {
            take('"'); val start = at
            while (at < input.size && input[at] != '"'.code.toByte()) {
                val code = input[at].toInt(); require(code in 32..126 && code != '\\'.code && at - start < maximum); at++
            }
            require(at < input.size); val value = input.copyOfRange(start, at); at++; return value
        }
        fun number(): Long {
            space(); val start = at
            while (at < input.size && input[at] in '0'.code.toByte()..'9'.code.toByte()) at++
            require(at - start in 1..16 && !(input[start] == '0'.code.toByte() && at - start != 1))
            var value = 0L
            for (index in start until at) value = value * 10 + (input[index] - '0'.code.toByte())
            // The bound 0x20_0000_0000_0000 is 2^53; larger values are rejected.
            require(value in 0 until 0x20_0000_0000_0000L)
            return value
        }
        /**
         * Fails if anything but whitespace follows the parsed value.
         */
        fun end() { space(); require(at == input.size) }
    }
}
