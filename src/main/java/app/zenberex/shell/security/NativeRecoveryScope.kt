/*
 * Validates an account, epoch and canonical realm, then joins them with a domain label and
 * optional extra bytes into one context. Each field is written as a 4-byte big-endian length
 * followed by its bytes, so adjacent fields cannot blur together.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

data class NativeRecoveryScope(val account: String, val epoch: Long, val realm: String) {
    init {
        require(Regex("[A-Za-z0-9_-]{1,128}").matches(account))
        require(epoch in 1..9007199254740991L)
        NativeRealm.requireCanonical(realm)
    }

    fun context(domain: String, extra: ByteArray = ByteArray(0)): ByteArray {
        val fields = arrayOf(
            domain.toByteArray(Charsets.UTF_8),
            NativeRealm.bytes(realm),
            account.toByteArray(Charsets.UTF_8),
            ByteBuffer.allocate(Long.SIZE_BYTES).putLong(epoch).array(),
            extra,
        )
        // Example: domain "ab", account "x", realm of r bytes and no extra gives
        // (2+4)+(r+4)+(1+4)+(8+4)+(0+4).
        val total = fields.sumOf { it.size + Int.SIZE_BYTES }
        return ByteBuffer.allocate(total).also { out ->
            fields.forEach { field ->
                out.putInt(field.size)
                out.put(field)
            }
        }.array()
    }
}
