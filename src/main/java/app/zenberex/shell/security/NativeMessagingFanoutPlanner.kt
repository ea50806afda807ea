/*
 * Greedily cuts the account list into consecutive index ranges: each chunk starts at a fixed
 * record and byte cost and takes accounts until the next one would exceed the budget. Peer
 * tracking restarts for every chunk, so an account is charged as a new peer again in a later
 * chunk.
 */
package app.zenberex.shell.security

import java.util.Collections
import java.util.LinkedHashSet

/** Splits recipient accounts into consecutive chunks that fit the byte and record budget. */
object NativeMessagingFanoutPlanner {
    const val MAX_CHUNKS = 500
    const val FIXED_RECORDS = 7
    const val FIXED_BYTES = 262_144L
    const val PEER_BYTES = 65_720L
    const val TARGET_BYTES = 88_216L
    const val MAX_ENVELOPE = 36_120

    fun partition(
        accounts: List<String>,
        localAccount: String,
        budget: NativeMessagingFanoutBudget = NativeMessagingFanoutBudget(),
    ): List<NativeMessagingFanoutChunkBudget> {
        require(accounts.size in 1..32_768)
        val chunks = ArrayList<NativeMessagingFanoutChunkBudget>()
        var start = 0
        while (start < accounts.size) {
            val peers = LinkedHashSet<String>()
            var end = start
            var records = FIXED_RECORDS
            var bytes = FIXED_BYTES
            while (end < accounts.size) {
                val account = accounts[end]
                // Each distinct non-local account costs one extra peer record and its bytes.
                val adds = account != localAccount && account !in peers
                // Example: the first non-local account in a chunk raises bytes from 262,144 to
                // 416,080 and records from 7 to 10, while a repeated or local account adds only
                // 88,216 bytes and 2 records.
                val nextBytes = bytes + TARGET_BYTES + if (adds) PEER_BYTES else 0
                val nextRecords = records + 2 + if (adds) 1 else 0
                if (nextBytes > budget.bytes || nextRecords > budget.records) break
                if (adds) peers += account
                records = nextRecords
                bytes = nextBytes
                end++
            }
            // Fails when a lone account cannot fit in an empty chunk, or when accounts remain
            // after 500 chunks.
            if (end == start || chunks.size == MAX_CHUNKS) throw NativeMessagingFanoutCapacity()
            chunks += NativeMessagingFanoutChunkBudget(start, end, records, bytes)
            start = end
        }
        return Collections.unmodifiableList(chunks)
    }
}
