/*
 * Builds and checks JSON bodies exchanged with a relay for handshake offers. A sender encodes with
 * offer. A receiver requests a page with receive, validates the reply with received using the same
 * after and limit, and answers each accepted offer with acknowledge, which echoes its sequence and
 * digest. Returned offers own copies of secret bytes and must be closed.
 */
package app.zenberex.shell.security

object NativeProtectedHandshakeRelayWire {
    fun offer(
        binding: NativeRatchetBinding,
        proof: ByteArray,
        referencedPrekey: ByteArray? = null,
        membership: NativeVerifiedMembership? = null
    ): ByteArray {
        // The range is inclusive, 281 to 4248. A null prekey passes because the check yields null,
        // not false.
        require(proof.size in 281..<4249)
        require(referencedPrekey?.size?.let { it in 281..<4249 } != false)
        // Membership is required exactly when the binding names a group authority. It must then
        // match that conversation and authority and list both initiator and responder as targets.
        require(
            if (binding.groupAuthority == null) membership == null else (
                membership != null &&
                    membership.conversation == binding.conversation &&
                    membership.authority.certificate == binding.groupAuthority &&
                    membership.targets.contains(binding.initiator) &&
                    membership.targets.contains(binding.responder)
            )
        )
        return NativeProtectedJson.encode(
            linkedMapOf(
                "binding" to NativeWire.encoded(binding.encoded()),
                "proof" to NativeWire.encoded(proof),
                "prekey" to referencedPrekey?.let(NativeWire::encoded),
                "membershipHeader" to membership?.signedHeader()?.let(NativeWire::encoded)
            )
        )
    }

    fun receive(after: Long, limit: Long = 1): ByteArray {
        require(after in 0..<0x20_0000_0000_0000L && limit in 1..<17)
        return NativeProtectedJson.encode(linkedMapOf("after" to after, "limit" to limit))
    }

    fun received(
        bytes: ByteArray,
        after: Long,
        now: Long,
        limit: Int = 1
    ): List<NativeProtectedHandshakeOffer> {
        // The reply must be 2 to 102400 bytes, and after and limit use receive's ranges.
        require(
            bytes.size in 2..<100 * 1_024 + 1 &&
                after in 0..<0x20_0000_0000_0000L &&
                now > 0 &&
                limit in 1..<17
        )
        val map = NativeProtectedJson.fields(
            NativeProtectedJson.decode(bytes),
            setOf("offers", "next")
        )
        val items = map["offers"] as? List<*> ?: throw NativeRatchetRejected()
        // A reply with more offers than requested is rejected.
        require(items.size <= limit)
        val last = after
        val result = mutableListOf<NativeProtectedHandshakeOffer>()
        try {
            for (item in items) {
                val value = NativeProtectedJson.fields(
                    item,
                    setOf(
                        "sequence",
                        "digest",
                        "expiresAt",
                        "acknowledged",
                        "kind",
                        "binding",
                        "proof",
                        "prekey",
                        "membershipHeader"
                    )
                )
                val sequence = value["sequence"] as Long
                // Sequences must rise strictly from after: with after 5, offers 6 and 9 pass,
                // while 5 or a repeated 6 throws.
                require(sequence > (result.lastOrNull()?.sequence ?: last))
                val binding = NativeMessagingFanoutCodec.binding(
                    NativeWire.bytes(value["binding"] as String, 100, 2_048)
                )
                val digest = value["digest"] as String
                val expiresAt = value["expiresAt"] as Long
                val kind = value["kind"] as String
                require(kind == "prekey" || kind == "initiator")
                // An acknowledged or expired offer (expiresAt at or before now) fails the whole
                // reply instead of being skipped.
                require(value["acknowledged"] == false && expiresAt > now)
                val proof = NativeWire.bytes(value["proof"] as String, 281, 4_248)
                var prekey: ByteArray? = null
                var signedHeader: ByteArray? = null
                try {
                    // The digest must be the hex hash of the proof, which is also what acknowledge
                    // echoes back.
                    require(digest == NativeWire.hex(NativeWire.hash(proof)))
                    prekey = (value["prekey"] as? String)?.let { NativeWire.bytes(it, 281, 4_248) }
                    signedHeader = (value["membershipHeader"] as? String)
                        ?.let { NativeWire.bytes(it, 100, 2_200) }
                    // A prekey-kind offer must carry no prekey, and an initiator offer must carry
                    // one.
                    require(if (kind == "prekey") value["prekey"] == null else prekey != null)
                    require(
                        if (binding.groupAuthority == null) value["membershipHeader"] == null else (
                            signedHeader != null
                        )
                    )
                    // The constructor copies these arrays, so the temporaries are zeroed in
                    // finally whether or not it succeeds.
                    result += NativeProtectedHandshakeOffer(
                        sequence,
                        binding,
                        kind,
                        digest,
                        expiresAt,
                        proof,
                        prekey,
                        signedHeader
                    )
                } finally {
                    proof.fill(0)
                    prekey?.fill(0)
                    signedHeader?.fill(0)
                }
            }
            // next must equal the last accepted sequence, or after when the page is empty: after 5
            // with offers 7 and 9 needs next 9.
            require(map["next"] == (result.lastOrNull()?.sequence ?: last))
            return result
        } catch (failure: Exception) {
            // Any failure, including a failed cast, closes every offer built so far, zeroing its
            // copies, then rethrows.
            result.forEach(NativeProtectedHandshakeOffer::close)
            throw failure
        }
    }

    fun acknowledge(offer: NativeProtectedHandshakeOffer): ByteArray =
        NativeProtectedJson.encode(
            linkedMapOf(
                "items" to listOf(
                    linkedMapOf("sequence" to offer.sequence, "digest" to offer.digest)
                )
            )
        )
}
