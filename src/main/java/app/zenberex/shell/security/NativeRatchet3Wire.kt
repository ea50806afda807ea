/*
 * Builds request bodies and checks response bodies for a messaging protocol, with builders and
 * parsers working in pairs: each builder (publish, bundles, send, receive, ack, membership, anchor
 * and the rest) checks its arguments with require and encodes an ordered map through
 * NativeProtectedJson.encode. Each matching parser decodes the reply and passes it to
 * NativeProtectedJson.fields with the keys it expects. It then requires that echoed values equal
 * what the caller sent, and returns a typed result. The text, count and bytes helpers enforce each
 * field's type and range. The object holds no mutable state, only fixed patterns and limits. A
 * parser must be given the same arguments that were used to build its request.
 */
package app.zenberex.shell.security

object NativeRatchet3Wire {
    /**
     * Device ids are checked against this account pattern as well, so both share the same 1 to 128
     * character alphabet.
     */
    private val accountId = Regex("[A-Za-z0-9_-]{1,128}")
    private val conversationId = Regex("[A-Za-z0-9_:-]{1,128}")
    /**
     * Message ids are exactly 32 lowercase hex characters, and digests are exactly 64.
     */
    private val messageId = Regex("[0-9a-f]{32}")
    private val digestId = Regex("[0-9a-f]{64}")
    /**
     * MAX_ITEMS bounds both the items sent in one message and the accepted count that comes back.
     */
    const val MAX_ITEMS = 128
    const val MAX_RECEIVE = 64

    /**
     * Offers go through offers(), which rejects more than 100 offers or any repeated index before
     * anything is encoded.
     */
    fun publish(publication: NativeRatchet3Messaging.Publication): ByteArray =
        NativeProtectedJson.encode(
            linkedMapOf(
                "bundle" to NativeWire.encoded(publication.signed),
                "oneTime" to offers(publication.offers),
            ),
        )

    /**
     * The digest must already be 64 lowercase hex characters, or require throws before encoding.
     */
    fun topUp(digest: String, oneTime: List<NativeRatchet3OneTimeOffer>): ByteArray {
        require(digestId.matches(digest))
        return NativeProtectedJson.encode(
            linkedMapOf("digest" to digest, "oneTime" to offers(oneTime)),
        )
    }

    /**
     * Returns null instead of throwing when the echoed digest differs or is absent, because a
     * missing key leaves returned null, which never equals a String. The oneTime count is still
     * validated first, so a malformed count throws even when the digests differ.
     */
    fun toppedUp(input: ByteArray, digest: String): Int? {
        val value = NativeProtectedJson.fields(NativeProtectedJson.decode(input), setOf("digest", "oneTime"))
        val returned = value["digest"]?.let { text(it, digestId) }
        val count = count(value["oneTime"], 0, 100).toInt()
        return if (returned == digest) count else null
    }

    /**
     * Encodes an empty object; the request carries no fields.
     */
    fun renew(): ByteArray = NativeProtectedJson.encode(linkedMapOf<String, Any?>())

    /**
     * Recomputes the bundle digest locally from the signed bytes and requires the reply to echo
     * exactly that value. The expires field must be at least 1.
     */
    fun published(input: ByteArray, publication: NativeRatchet3Messaging.Publication): NativeRatchet3Published {
        val value = NativeProtectedJson.fields(
            NativeProtectedJson.decode(input),
            setOf("digest", "oneTime", "expires"),
        )
        val digest = NativeWire.hex(NativeWire.hash(publication.signed))
        require(text(value["digest"], digestId) == digest)
        val unused = count(value["oneTime"], 0, 100).toInt()
        return NativeRatchet3Published(digest, unused, count(value["expires"], 1, 9_007_199_254_740_991))
    }

    /**
     * Example: devices ["a", "a"] fails, because the set has size 1 while the list has size 2.
     */
    fun bundles(conversation: String, account: String, devices: List<String>): ByteArray {
        require(conversationId.matches(conversation) && accountId.matches(account) &&
            devices.size in 1..64 && devices.toSet().size == devices.size && devices.all(accountId::matches),
        )
        return NativeProtectedJson.encode(
            linkedMapOf("conversation" to conversation, "account" to account, "devices" to devices),
        )
    }

    /**
     * Each returned device must be one of the requested ones and may appear only once, tracked by
     * seen. Requested devices missing from the reply are simply absent, so the result can be
     * shorter than devices.
     */
    fun fetched(
        input: ByteArray,
        conversation: String,
        account: String,
        devices: List<String>,
    ): List<NativeRatchet3Fetched> {
        val value = NativeProtectedJson.fields(
            NativeProtectedJson.decode(input),
            setOf("conversation", "account", "bundles"),
        )
        require(value["conversation"] == conversation && value["account"] == account)
        val returnedEntries = value["bundles"] as? List<*> ?: throw NativeRatchetRejected()
        val seen = HashSet<String>()
        return returnedEntries.map { item ->
            val returned = NativeProtectedJson.fields(item, setOf("device", "bundle", "oneTime"))
            val returnedDevice = text(returned["device"], accountId)
            require(returnedDevice in devices && seen.add(returnedDevice))
            // The one-time offer is optional. When present, its index is 0 to 99, its point is
            // exactly 65 bytes, its kem is exactly 1,568 bytes, and its path holds up to 7 entries
            // of 32 bytes each.
            val oneTime = returned["oneTime"]?.let { token ->
                val fields = NativeProtectedJson.fields(token, setOf("index", "point", "kem", "path"))
                val path = fields["path"] as? List<*> ?: throw NativeRatchetRejected()
                require(path.size <= 7)
                NativeRatchet3OneTimeOffer(
                    count(fields["index"], 0, 99).toInt(),
                    bytes(fields["point"], 65, 65),
                    bytes(fields["kem"], 1_568, 1_568),
                    path.map { bytes(it, 32, 32) },
                )
            }
            // The bundle must decode to between 1,700 and 4,096 bytes.
            NativeRatchet3Fetched(returnedDevice, bytes(returned["bundle"], 1_700, 4_096), oneTime)
        }
    }

    /**
     * In the non-empty case, 1 to MAX_ITEMS items are allowed, and total must lie between
     * items.size and 32,768. Every (account, device) pair must be distinct. Example: three items
     * with total 2 fail; an empty list with cover false also fails.
     */
    fun send(
        conversation: String,
        message: String,
        total: Int,
        cover: Boolean,
        items: List<NativeRatchet3Item>,
    ): ByteArray {
        // An empty cover message carries no items and no total.
        require(
            conversationId.matches(conversation) && messageId.matches(message) &&
                (
                    (
                        (items.isEmpty() && total == 0 && cover) ||
                            (items.size in 1..MAX_ITEMS && items.size <= total && total <= 32768)
                        ) &&
                        items.map { it.account to it.device }.toSet().size == items.size
                    ),
        )
        // When an item has no start, the start entry is mapped to null rather than left out of the
        // map.
        return NativeProtectedJson.encode(
            linkedMapOf(
                "conversation" to conversation,
                "message" to message,
                "total" to total.toLong(),
                "cover" to cover,
                "items" to items.map { item ->
                    linkedMapOf(
                        "binding" to NativeWire.encoded(item.binding()),
                        "start" to item.start()?.let(NativeWire::encoded),
                        "envelope" to NativeWire.encoded(item.envelope()),
                    )
                },
            ),
        )
    }

    /**
     * The accepted count must equal the number of items sent exactly, not merely be at most that
     * number. The released field must decode as a Boolean.
     */
    fun accepted(input: ByteArray, message: String, items: Int): NativeRatchet3Accepted {
        val value = NativeProtectedJson.fields(
            NativeProtectedJson.decode(input),
            setOf("message", "accepted", "released"),
        )
        require(value["message"] == message && count(value["accepted"], 0, MAX_ITEMS.toLong()).toInt() == items)
        return NativeRatchet3Accepted(message, items, value["released"] as? Boolean ?: throw NativeRatchetRejected())
    }

    /**
     * The after cursor must be non-negative and below 9,007,199,254,740,992, and limit must be 1
     * to 64.
     */
    fun receive(after: Long, limit: Int = 64): ByteArray {
        require(after in 0..<9_007_199_254_740_992L && limit in 1..64)
        return NativeProtectedJson.encode(linkedMapOf("after" to after, "limit" to limit.toLong()))
    }

    /**
     * Pass the same after and limit that built the request. The reply may not hold more than limit
     * items, and its sequences must climb strictly from after.
     */
    fun received(input: ByteArray, after: Long, limit: Int = 64): NativeRatchet3Inbox {
        val value = NativeProtectedJson.fields(
            NativeProtectedJson.decode(input),
            setOf("items", "next", "more"),
        )
        val itemsSource = value["items"] as? List<*> ?: throw NativeRatchetRejected()
        require(itemsSource.size <= limit)
        val items = ArrayList<NativeRatchet3Incoming>()
        // closing stays true until every check passes. If anything throws, the outer finally
        // closes every entry built so far. On success, the returned inbox owns the entries.
        var closing = true
        try {
            var previous = after
            itemsSource.forEach { item ->
                val returned = NativeProtectedJson.fields(
                    item,
                    setOf("sequence", "sender", "device", "conversation", "message", "binding", "start", "envelope", "digest"),
                )
                // Each sequence must exceed the one before. Example: with after = 10, the first
                // must be at least 11, and 11 then 15 passes while 15 then 15 throws.
                val sequence = count(returned["sequence"], previous + 1, 9_007_199_254_740_991)
                previous = sequence
                // The decoded envelope is 216 to 36,120 bytes and is zero-filled in the inner
                // finally, whether or not its entry gets built.
                val copiedEnvelope = bytes(returned["envelope"], 216, 36_120)
                try {
                    // The server's digest must match the hex hash of the envelope bytes actually
                    // received.
                    val digest = text(returned["digest"], digestId)
                    require(digest == NativeWire.hex(NativeWire.hash(copiedEnvelope)))
                    val start = returned["start"]?.let { bytes(it, 3_281, 3_281) }
                    items.add(
                        NativeRatchet3Incoming(
                            sequence,
                            text(returned["sender"], accountId),
                            text(returned["device"], accountId),
                            text(returned["conversation"], conversationId),
                            text(returned["message"], messageId),
                            bytes(returned["binding"], 100, 2_048),
                            start,
                            copiedEnvelope,
                            digest,
                        ),
                    )
                    // The decoded buffers are wiped once the entry has been built.
                    start?.fill(0)
                } finally {
                    copiedEnvelope.fill(0)
                }
            }
            val next = count(value["next"], 0, 9_007_199_254_740_991)
            // next must equal the last accepted sequence, or after itself when no items came back.
            // Example: after = 10 with an empty list requires next = 10.
            require(next == (items.lastOrNull()?.sequence ?: after))
            val more = value["more"] as? Boolean ?: throw NativeRatchetRejected()
            closing = false
            return NativeRatchet3Inbox(items, next, more)
        } finally {
            if (closing) items.forEach(NativeRatchet3Incoming::close)
        }
    }

    /**
     * Sends one to 64 entries with distinct sequences. Each entry pairs its sequence with the
     * digest kept from received.
     */
    fun ack(items: List<NativeRatchet3Incoming>): ByteArray {
        require(items.size in 1..64 && items.map(NativeRatchet3Incoming::sequence).toSet().size == items.size)
        return NativeProtectedJson.encode(
            linkedMapOf(
                "items" to items.map {
                    linkedMapOf("sequence" to it.sequence, "digest" to it.digest)
                },
            ),
        )
    }

    /**
     * The echoed list must equal the sequences in the same order, since List equality is
     * positional. removed can be anything from 0 up to the number of items.
     */
    fun acknowledged(input: ByteArray, items: List<NativeRatchet3Incoming>): Int {
        val value = NativeProtectedJson.fields(
            NativeProtectedJson.decode(input),
            setOf("acknowledged", "removed"),
        )
        require(value["acknowledged"] == items.map(NativeRatchet3Incoming::sequence))
        return count(value["removed"], 0, items.size.toLong()).toInt()
    }

    /**
     * Only the conversation id is sent; it must match the conversation pattern.
     */
    fun protection(conversation: String): ByteArray {
        require(conversationId.matches(conversation))
        return NativeProtectedJson.encode(linkedMapOf("conversation" to conversation))
    }

    /**
     * upgraded can never exceed members, and a non-standard conversation needs every member
     * upgraded. Example: members 5 with upgraded 3 and standard false throws. upgradedAt is
     * optional but at least 1 when present.
     */
    fun standing(input: ByteArray, conversation: String): NativeRatchet3Standing {
        val value = NativeProtectedJson.fields(NativeProtectedJson.decode(input), setOf("conversation", "live", "appsOnly", "standard", "members", "upgraded", "upgradedAt"))
        require(value["conversation"] == conversation)
        val members = count(value["members"], 0, 32_768).toInt()
        val upgraded = count(value["upgraded"], 0, members.toLong()).toInt()
        val standard = value["standard"] as? Boolean ?: throw NativeRatchetRejected()
        if (!standard) {
            require(upgraded == members)
        }
        return NativeRatchet3Standing(
            conversation,
            value["live"] as? Boolean ?: throw NativeRatchetRejected(),
            value["appsOnly"] as? Boolean ?: throw NativeRatchetRejected(),
            standard,
            members,
            upgraded,
            value["upgradedAt"]?.let { count(it, 1, 9_007_199_254_740_991) },
        )
    }

    /**
     * The packet is 16 to 2,200 bytes. Pages number 1 to 64, each 16 to 65,536 bytes; the same
     * bounds are applied when epochs come back.
     */
    fun membership(conversation: String, packet: ByteArray, pages: List<ByteArray>): ByteArray {
        require(
            conversationId.matches(conversation) &&
                packet.size in 16..2_200 &&
                pages.size in 1..64 &&
                pages.all { it.size in 16..65_536 },
        )
        return NativeProtectedJson.encode(
            linkedMapOf(
                "conversation" to conversation,
                "packet" to NativeWire.encoded(packet),
                "pages" to pages.map(NativeWire::encoded),
            ),
        )
    }

    /**
     * Returns the caller's own epoch once the conversation, epoch and digest are all confirmed as
     * echoed.
     */
    fun membershipAccepted(input: ByteArray, conversation: String, epoch: Long, digest: String): Long {
        val value = NativeProtectedJson.fields(
            NativeProtectedJson.decode(input),
            setOf("conversation", "epoch", "digest"),
        )
        require(
            value["conversation"] == conversation &&
                count(value["epoch"], 1, 9_007_199_254_740_991) == epoch &&
                text(value["digest"], digestId) == digest,
        )
        return epoch
    }

    /**
     * after uses the same non-negative bound as the receive cursor.
     */
    fun memberships(conversation: String, after: Long): ByteArray {
        require(conversationId.matches(conversation) && after in 0..<9_007_199_254_740_992L)
        return NativeProtectedJson.encode(linkedMapOf("conversation" to conversation, "after" to after))
    }

    /**
     * At most four epochs and up to 32,768 distinct members are accepted. With after above 0, the
     * epoch at position i must be after + i + 1; for example, after 7 gives 8, 9 and 10. With
     * after 0 the first epoch is free, but the zipWithNext check still forces consecutive numbers.
     */
    fun epochs(input: ByteArray, conversation: String, after: Long): NativeRatchet3Epochs {
        val value = NativeProtectedJson.fields(
            NativeProtectedJson.decode(input),
            setOf("conversation", "epochs", "latest", "members"),
        )
        require(value["conversation"] == conversation)
        val source = value["epochs"] as? List<*> ?: throw NativeRatchetRejected()
        require(source.size <= 4)
        val returnedMembers = value["members"] as? List<*> ?: throw NativeRatchetRejected()
        val members = returnedMembers.map { member -> text(member, accountId) }
        require(members.size <= 32_768 && members.toSet().size == members.size)
        val epochs =
            source.mapIndexed { index, item ->
                val returned = NativeProtectedJson.fields(item, setOf("epoch", "packet", "pages", "handoff"))
                val epochNumber = count(returned["epoch"], 1, 9_007_199_254_740_991)
                require(after == 0L || epochNumber == after + index + 1)
                val pages = returned["pages"] as? List<*> ?: throw NativeRatchetRejected()
                require(pages.size in 1..64)
                NativeRatchet3Epoch(
                    epochNumber,
                    bytes(returned["packet"], 16, 2_200),
                    pages.map { page -> bytes(page, 16, 65_536) },
                    returned["handoff"]?.let { handoff -> bytes(handoff, 8, 144) },
                )
            }
        require(epochs.zipWithNext().all { pair -> pair.second.epoch == pair.first.epoch + 1 })
        val latest = count(value["latest"], 0, 9_007_199_254_740_991)
        // latest may run ahead of the returned epochs but never behind the last one. When the list
        // is empty, it is only required to be non-negative.
        require(latest >= (epochs.lastOrNull()?.epoch ?: 0L))
        return NativeRatchet3Epochs(conversation, epochs, latest, members.toSet())
    }

    /**
     * The signature must be 8 to 144 bytes before it is encoded.
     */
    fun handoff(conversation: String, account: String, signature: ByteArray): ByteArray {
        require(
            conversationId.matches(conversation) && accountId.matches(account) &&
                signature.size in 8..144,
        )
        return NativeProtectedJson.encode(
            linkedMapOf(
                "conversation" to conversation,
                "account" to account,
                "signature" to NativeWire.encoded(signature),
            ),
        )
    }

    /**
     * Returns nothing; any mismatch in conversation, account, epoch or previous digest throws.
     */
    fun handedOff(input: ByteArray, conversation: String, account: String, epoch: Long, previous: String) {
        val value = NativeProtectedJson.fields(
            NativeProtectedJson.decode(input),
            setOf("conversation", "account", "epoch", "previous"),
        )
        require(
            value["conversation"] == conversation &&
                value["account"] == account &&
                count(value["epoch"], 1, 9_007_199_254_740_991) == epoch &&
                text(value["previous"], digestId) == previous,
        )
    }

    /**
     * The generation must be non-negative and below 9,007,199,254,740,992, the same bound used for
     * cursors.
     */
    fun anchor(generation: Long): ByteArray {
        require(generation in 0..<9_007_199_254_740_992L)
        return NativeProtectedJson.encode(linkedMapOf("generation" to generation))
    }

    fun anchored(input: ByteArray, generation: Long): NativeRatchet3Anchored {
        val value = NativeProtectedJson.fields(NativeProtectedJson.decode(input), setOf("generation", "anchor", "rolledBack"))
        require(count(value["generation"], 0, 9_007_199_254_740_991) == generation)
        val anchor = count(value["anchor"], 0, 9_007_199_254_740_991)
        val rolledBack = value["rolledBack"] as? Boolean ?: throw NativeRatchetRejected()
        // A rollback allows the anchor to be ahead of the requested generation; otherwise the two
        // must be equal. Example: generation 5 with anchor 7 passes only when rolledBack is true.
        require(if (rolledBack) anchor >= generation else anchor == generation)
        return NativeRatchet3Anchored(generation, anchor, rolledBack)
    }

    /**
     * Caps offers at 100 with unique indices; publish and topUp both rely on this.
     */
    private fun offers(offers: List<NativeRatchet3OneTimeOffer>): List<Map<String, Any?>> {
        require(offers.size <= 100 && offers.map(NativeRatchet3OneTimeOffer::index).toSet().size == offers.size)
        return offers.map { offer ->
            linkedMapOf(
                "index" to offer.index.toLong(),
                "point" to NativeWire.encoded(offer.point()),
                "kem" to NativeWire.encoded(offer.kem()),
                "path" to offer.path().map(NativeWire::encoded),
            )
        }
    }

    /**
     * A value that is not a String throws NativeRatchetRejected, while a String that fails the
     * pattern throws IllegalArgumentException from require.
     */
    private fun text(value: Any?, pattern: Regex) =
        (value as? String)?.also { require(pattern.matches(it)) } ?: throw NativeRatchetRejected()

    /**
     * Only values decoded as Long pass; an Int or Double fails the cast and throws
     * NativeRatchetRejected. Out-of-range Longs fail require instead.
     */
    private fun count(value: Any?, min: Long, max: Long) =
        (value as? Long)?.also { require(it in min..max) } ?: throw NativeRatchetRejected()

    /**
     * A non-string value is rejected here; decoding and the length bounds are left to
     * NativeWire.bytes.
     */
    private fun bytes(value: Any?, min: Int, max: Int) =
        NativeWire.bytes(value as? String ?: throw NativeRatchetRejected(), min, max)
}
