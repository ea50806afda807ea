/*
 * Builds and checks the JSON bodies exchanged for protected messages. A receive request carries a
 * cursor and a limit, and received validates the reply entry by entry into incoming records.
 * Sending runs directBegin, then chunk for each envelope with chunkDigest collecting its digest,
 * then publish, whose returned digest requirePublished compares with the server's answer. Failed
 * checks throw, mostly as IllegalArgumentException from require.
 */
package app.zenberex.shell.security

internal object NativeProtectedMessagingWire {
    /**
     * Membership value required when an entry or publication has no group authority; grouped
     * entries must differ from it.
     */
    private val zero = "0".repeat(64)

    fun receive(after: Long, limit: Long = 1): ByteArray {
        return NativeProtectedJson.encode(
            linkedMapOf(
                "after" to after,
                "limit" to limit,
            ),
        )
    }

    fun received(input: ByteArray, after: Long, limit: Int = 1): List<NativeProtectedIncoming> {
        // after must be non-negative and below 2^53, and 1 to 16 messages may be requested; the
        // same limit caps the reply below.
        require(after in 0L until 9_007_199_254_740_992L && limit in 1..16)
        val root = NativeProtectedJson.fields(
            NativeProtectedJson.decode(input),
            setOf("messages", "next"),
        )
        // A missing or non-list messages field fails with NativeRatchetRejected rather than a
        // require failure.
        val messages = root["messages"] as? List<*> ?: throw NativeRatchetRejected()
        require(messages.size <= limit)
        var previous = after
        val out = mutableListOf<NativeProtectedIncoming>()
        try {
            for (item in messages) {
                val fields = NativeProtectedJson.fields(
                    item,
                    setOf(
                        "sequence",
                        "sender",
                        "device",
                        "message",
                        "binding",
                        "envelope",
                        "digest",
                        "membershipHeader",
                        "membership",
                        "epoch",
                    ),
                )
                val sequence = fields["sequence"] as Long
                // Sequences must strictly increase from after, so duplicates or reordering fail:
                // after 5 with sequences 6, 9 passes, but 6, 6 fails.
                require(sequence > previous)
                previous = sequence
                val sender = fields["sender"] as String
                val device = fields["device"] as String
                val message = fields["message"] as String
                val binding = NativeMessagingFanoutCodec.binding(
                    NativeWire.bytes(fields["binding"] as String, 100, 2048),
                )
                val envelope = NativeWire.bytes(
                    fields["envelope"] as String,
                    216,
                    36_120,
                )
                // The decoded envelope is wiped whether or not the entry is accepted.
                try {
                    // The sender's digest must equal the hex hash of the decoded envelope, so a
                    // changed envelope or digest fails here.
                    require(fields["digest"] as String == NativeWire.hex(NativeWire.hash(envelope)))
                    require(message.matches(Regex("[0-9a-f]{32}")))
                    val epoch = fields["epoch"] as Long
                    val membership = fields["membership"] as String
                    val membershipHeader = (fields["membershipHeader"] as? String)
                        ?.let { NativeWire.bytes(it, 100, 2200) }
                    // Entries without group authority must carry epoch 0, the zero membership and
                    // no header; grouped ones need a positive epoch, a non-zero 64-hex membership
                    // and a header.
                    if (binding.groupAuthority == null) {
                        require(epoch == 0L && membership == zero && fields["membershipHeader"] == null)
                    } else {
                        require(
                            epoch > 0 &&
                                membership.matches(Regex("[0-9a-f]{64}")) &&
                                membership != zero &&
                                membershipHeader != null,
                        )
                    }
                    // The sender account and device must match one of the binding's two endpoints,
                    // so an entry cannot claim a binding it is not part of.
                    require(
                        listOf(binding.initiator, binding.responder).any {
                            it.scope.account == sender && it.device == device
                        },
                    )
                    out += NativeProtectedIncoming(
                        sequence,
                        sender,
                        device,
                        message,
                        binding,
                        envelope,
                        fields["digest"] as String,
                        epoch,
                        membership,
                        membershipHeader,
                    )
                } finally {
                    envelope.fill(0)
                }
            }
            // The reply's next cursor must name the last accepted sequence, or echo after when no
            // messages came: after 5 with sequences 6, 9 needs next 9.
            val last = out.lastOrNull()?.sequence ?: after
            require(root["next"] == last)
            return out
        } catch (error: Exception) {
            // Any failure, including a cast error on a mistyped field, closes the records already
            // built before rethrowing, so the caller gets none of them.
            out.forEach { it.close() }
            throw error
        }
    }

    /**
     * Acknowledges one delivered entry by its sequence and the digest it arrived with.
     */
    fun acknowledgement(sequence: Long, digest: String): ByteArray = NativeProtectedJson.encode(
        linkedMapOf(
            "items" to listOf(linkedMapOf("sequence" to sequence, "digest" to digest)),
        ),
    )

    /**
     * The encoded bytes returned here are hashed into the publication digest by publish, so the
     * same bytes must be passed there.
     */
    fun directBegin(context: NativeOutgoingContext, peer: String, chunks: Int): ByteArray {
        require(
            context.protocol == "pearl-shared-native-ratchet-draft2" &&
                peer.matches(Regex("[A-Za-z0-9_-]{1,128}")) &&
                chunks in 1..63,
        )
        return NativeProtectedJson.encode(
            linkedMapOf(
                "mode" to "direct",
                "message" to context.id,
                "conversation" to context.conversation,
                "peer" to peer,
                "chunks" to chunks.toLong(),
            ),
        )
    }

    fun chunk(messageId: String, index: Int, binding: NativeRatchetBinding, envelope: ByteArray): ByteArray {
        // index runs 0 to 499, in line with the 500-digest cap that publish accepts.
        require(messageId.matches(Regex("[0-9a-f]{32}")) && index in 0..499 && envelope.size <= 36_120)
        return NativeProtectedJson.encode(
            linkedMapOf(
                "message" to messageId,
                "index" to index.toLong(),
                "entries" to listOf(
                    linkedMapOf(
                        "binding" to NativeWire.encoded(binding.encoded()),
                        "envelope" to NativeWire.encoded(envelope),
                    ),
                ),
            ),
        )
    }

    /**
     * Hashes one chunk's binding and envelope under a fixed label; publish requires each result to
     * be 32 bytes and takes them in chunk order.
     */
    fun chunkDigest(binding: NativeRatchetBinding, envelope: ByteArray): ByteArray = NativeWire.hash(
        NativeWire.frame(
            listOf(
                "pearl/native-message/chunk/draft2".toByteArray(Charsets.US_ASCII),
                binding.encoded(),
                envelope,
            ),
        ),
    )

    fun publish(messageId: String, begin: ByteArray, chunkDigests: List<ByteArray>): Pair<ByteArray, String> {
        require(
            messageId.matches(Regex("[0-9a-f]{32}")) &&
                chunkDigests.size in 1..500 &&
                chunkDigests.all { it.size == 32 },
        )
        // The publication digest commits to the begin request and every chunk digest in order, so
        // reordering or dropping a chunk changes it.
        val digest = NativeWire.hex(
            NativeWire.hash(
                NativeWire.frame(
                    listOf(
                        "pearl/native-message/publication/draft2".toByteArray(Charsets.US_ASCII),
                        NativeWire.hash(begin),
                    ) + chunkDigests,
                ),
            ),
        )
        // Returns the request body together with the hex digest the caller keeps for
        // requirePublished.
        return NativeProtectedJson.encode(
            linkedMapOf(
                "message" to messageId,
                "publication" to digest,
            ),
        ) to digest
    }

    fun requirePublished(input: ByteArray, messageId: String, publication: String) {
        val fields = NativeProtectedJson.fields(
            NativeProtectedJson.decode(input),
            setOf("message", "published", "publication", "membership", "epoch"),
        )
        // The reply must echo this message and publication and report it published, with the zero
        // membership and epoch 0.
        require(
            fields["message"] == messageId &&
                fields["published"] == true &&
                fields["publication"] == publication &&
                fields["membership"] == zero &&
                fields["epoch"] == 0L,
        )
    }
}
