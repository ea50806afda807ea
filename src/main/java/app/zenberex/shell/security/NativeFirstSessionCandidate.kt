/*
 * Builds the session binding that two ratchet parties share for a direct or a group conversation.
 * Both `direct` and `group` delegate to `create`. `create` validates the inputs, orders the
 * parties by their encoded bytes, and frames a domain-separated transcript. It then hashes that
 * transcript into a hex session id and pairs the resulting `NativeRatchetBinding` with a matching
 * message context. The encoded party bytes and the framed buffer are zeroed once they have been
 * used.
 */
package app.zenberex.shell.security

internal class NativeFirstSessionCandidate private constructor(
    val binding: NativeRatchetBinding,
    val context: NativeRatchetMessageContext,
) {
    companion object {
        const val DOMAIN: String = "pearl/native-first-session/candidate/draft1"

        fun direct(
            conversation: String,
            first: NativeRatchetParty,
            second: NativeRatchetParty,
            pqInterval: Int,
        ): NativeFirstSessionCandidate = create(conversation, first, second, pqInterval, null)

        fun group(
            membership: NativeVerifiedMembership,
            first: NativeRatchetParty,
            second: NativeRatchetParty,
            pqInterval: Int,
        ): NativeFirstSessionCandidate {
            // Both parties must be targets of the membership, and the first party's realm must
            // equal the membership realm; `create` then forces the second party's realm to match
            // the first.
            require(membership.targets.contains(first) && membership.targets.contains(second))
            require(first.scope.realm == membership.realm)
            return create(membership.conversation, first, second, pqInterval, membership)
        }

        private fun create(
            conversation: String,
            first: NativeRatchetParty,
            second: NativeRatchetParty,
            pqInterval: Int,
            membership: NativeVerifiedMembership?,
        ): NativeFirstSessionCandidate {
            // Rejects mixed realms, the same party given twice (by equality), and any `pqInterval`
            // outside 2..32.
            require(first.scope.realm == second.scope.realm && first != second && pqInterval in 2..32)
            // The conversation id must be 1 to 128 characters, using only ASCII letters, digits,
            // underscore, colon and hyphen.
            require(Regex("[A-Za-z0-9_:-]{1,128}").matches(conversation))
            val firstBytes = NativeMessagingFanoutMembership.partyBytes(first)
            val secondBytes = NativeMessagingFanoutMembership.partyBytes(second)
            try {
                // Parties are ordered by their encoded bytes so both sides derive the same binding.
                val ordered = if (compare(firstBytes, secondBytes) < 0) {
                    listOf(first to firstBytes, second to secondBytes)
                } else {
                    listOf(second to secondBytes, first to firstBytes)
                }
                // The field order is fixed: domain, version ints, suite label, `pqInterval`,
                // realm, conversation, a direct/group flag byte, the two length-prefixed parties
                // in sorted order, then certificate, epoch and digest. Any reordering changes
                // every session id.
                val framed = NativeRatchetCrypto.frame { output ->
                    NativeRatchetCrypto.text(output, DOMAIN)
                    output.writeInt(1)
                    output.writeInt(2)
                    NativeRatchetCrypto.text(output, "pearl-shared-native-ratchet-draft2")
                    output.writeInt(2)
                    output.writeInt(pqInterval)
                    NativeRatchetCrypto.text(output, first.scope.realm)
                    NativeRatchetCrypto.text(output, conversation)
                    output.writeByte(if (membership == null) 0 else 1)
                    ordered.forEach { (_, value) ->
                        output.writeInt(value.size)
                        output.write(value)
                    }
                    // Without a membership, the certificate and digest slots take the unhexed
                    // bytes of 64 '0' characters and the epoch takes 0. The flag byte written
                    // above is what tells direct transcripts apart from group ones.
                    output.write(NativeMessagingFanoutCodec.unhex(membership?.authority?.certificate ?: "0".repeat(64)))
                    output.writeLong(membership?.epoch ?: 0)
                    output.write(NativeMessagingFanoutCodec.unhex(membership?.digest ?: "0".repeat(64)))
                }
                val hex = try {
                    // The session id is the hex of the hash over `framed`. The `finally` block
                    // wipes `framed` even if hashing throws.
                    NativeWire.hex(NativeRatchetCrypto.hash(framed))
                } finally {
                    framed.fill(0)
                }
                val binding = NativeRatchetBinding(
                    conversation = conversation,
                    session = hex,
                    initiator = ordered[0].first,
                    responder = ordered[1].first,
                    groupAuthority = membership?.authority?.certificate,
                    pqInterval = pqInterval,
                )
                val context = if (membership == null) {
                    NativeRatchetMessageContext.direct()
                } else {
                    NativeRatchetMessageContext.group(binding, membership)
                }
                return NativeFirstSessionCandidate(binding, context)
            } finally {
                // Runs on every exit from `create` after encoding, including when the binding or
                // context constructors throw.
                firstBytes.fill(0)
                secondBytes.fill(0)
            }
        }

        /**
         * Performs an unsigned lexicographic comparison in which a shorter prefix sorts first. For
         * example, [0x7f] vs [0x80] gives 127 - 128 = -1, whereas signed bytes would put 0x80
         * (-128) first. Likewise [1,2] vs [1,2,3] returns a negative value.
         */
        private fun compare(first: ByteArray, second: ByteArray): Int {
            val size = minOf(first.size, second.size)
            for (index in 0 until size) {
                val delta = (first[index].toInt() and 0xff) - (second[index].toInt() and 0xff)
                if (delta != 0) return delta
            }
            return first.size.compareTo(second.size)
        }
    }
}
