/*
 * Parses arrival-key envelopes and moves a conversation key forward across epochs by chaining one
 * derivation per epoch. envelope accepts either field set and checks that "from" agrees with the
 * version. info builds each step's derivation context. forward runs the chain, and opened picks
 * either the anchor or the forwarded key.
 */
package app.zenberex.shell.security

// A v2 envelope advances its key from the wrapping epoch to the current one; a v1 envelope needs no advancing.
object NativeArrivalEpoch {
    private const val INFO = "pearl:arrival-epoch:v1"
    private const val MAX_STEPS = 65_536L
    private val V1 = setOf("v", "by", "iv", "ct")
    private val V2 = setOf("v", "by", "iv", "ct", "from")

    fun envelope(wrapped: String): Map<String, Any?> {
        val bytes = wrapped.toByteArray()
        // The V1 field set is tried first, and any failure falls back to V2; the version check
        // below then enforces the matching "from" rule.
        val decoded = try {
            NativeFlatJson.decode(bytes, V1)
        } catch (error: Exception) {
            NativeFlatJson.decode(bytes, V2)
        }
        when (decoded["v"]) {
            1L -> require(!decoded.containsKey("from"))
            2L -> require(decoded["from"] is Long)
            else -> throw IllegalArgumentException("unknown envelope version")
        }
        return decoded
    }

    fun info(conversation: String, epoch: Long): ByteArray {
        // Conversation ids are limited to 1–128 letters, digits, "_" or "-", so they contain no
        // zero separator; the epoch must be below 2^53.
        require(conversation.matches(Regex("[A-Za-z0-9_-]{1,128}")) && epoch >= 0 && epoch < 9007199254740992L)
        return INFO.toByteArray() + byteArrayOf(0) + conversation.toByteArray() + byteArrayOf(0) + epoch.toString().toByteArray()
    }

    fun forward(anchor: ByteArray, conversation: String, from: Long, epoch: Long): ByteArray {
        // For example, from 3 to epoch 5 runs two derivations (steps 4 and 5); from equal to epoch
        // is rejected.
        require(anchor.size == 32 && from >= 0 && from < epoch && epoch - from <= MAX_STEPS)
        // The anchor is copied so that zeroing inside the loop leaves the caller's buffer
        // untouched.
        var key = anchor.copyOf()
        for (step in (from + 1)..epoch) {
            val next = try {
                NativeStorageKey.derive(key, ByteArray(32), info(conversation, step))
            } catch (error: Exception) {
                // The intermediate key is zeroed before the error is rethrown.
                key.fill(0)
                throw error
            }
            key.fill(0)
            key = next
        }
        return key
    }

    // A v1 envelope opens with the wrapping-epoch key; a v2 once forwarded to the current epoch.
    fun opened(anchor: ByteArray, fields: Map<String, Any?>, conversation: String, epoch: Long): ByteArray =
        if (fields["v"] == 1L) {
            // The caller's own array is returned here, while the v2 branch zeroes the anchor
            // afterwards, so the anchor must not be reused after that branch.
            anchor
        } else {
            try {
                forward(anchor, conversation, fields["from"] as Long, epoch)
            } finally {
                anchor.fill(0)
            }
        }
}
