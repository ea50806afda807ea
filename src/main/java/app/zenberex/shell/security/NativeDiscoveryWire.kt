/*
 * Builds the request bodies and checks the responses for four discovery calls: paging through
 * conversations, paging through a conversation's members, fetching one conversation, and fetching
 * one account's device roster. Each request builder checks its inputs with the identifier
 * validators before encoding them through NativeProtectedJson. Each matching received method
 * decodes the bytes and reads only the expected fields. It then requires the server to echo the
 * caller's identifiers, keeps paged ids strictly ascending, and checks that the returned cursor
 * agrees with the page. The caller must pass the received method the same candidate, cursor and
 * limit that it used to build the request.
 */
package app.zenberex.shell.security

object NativeDiscoveryWire {
    const val MAX_ACCOUNTS = 32768
    const val MAX_RESPONSE_BYTES = 112 * 1024

    private val accountId = Regex("[A-Za-z0-9_-]{1,128}")
    private val conversationId = Regex("[A-Za-z0-9_:-]{1,128}")
    private val digest = Regex("[0-9a-f]{64}")

    /**
     * A value that is not a String throws NativeRatchetRejected, while a string in the wrong shape
     * fails require, so the two cases surface as different exception types.
     */
    internal fun account(value: Any?): String {
        val text = value as? String ?: throw NativeRatchetRejected()
        require(accountId.matches(text))
        return text
    }

    internal fun hash(value: Any?): String {
        val text = value as? String ?: throw NativeRatchetRejected()
        require(digest.matches(text))
        return text
    }

    internal fun conversation(value: Any?): String {
        val text = value as? String ?: throw NativeRatchetRejected()
        require(conversationId.matches(text))
        return text
    }

    internal fun decode(input: ByteArray): Any? {
        // Two bytes is the smallest body accepted, enough for an empty JSON object or array.
        require(input.size in 2..MAX_RESPONSE_BYTES)
        return NativeProtectedJson.decode(input)
    }

    // Integers must stay within the range exactly representable as a JSON number (2^53).
    internal fun integer(value: Any?, min: Long = 1L): Long {
        val number = value as? Long ?: throw NativeRatchetRejected()
        // The upper bound is exclusive, so 2^53 - 1 passes and 2^53 fails; with the default min,
        // zero and negatives are rejected.
        require(number in min until 9007199254740992L)
        return number
    }

    internal fun boolean(value: Any?): Boolean = value as? Boolean ?: throw NativeRatchetRejected()

    fun conversations(after: String? = null, limit: Int = 8): ByteArray {
        require(limit in 1..8)
        // The cursor is validated only for its shape, and a null cursor is sent as a JSON null.
        after?.let(::conversation)
        return NativeProtectedJson.encode(linkedMapOf("after" to after, "limit" to limit.toLong()))
    }

    fun receivedConversations(input: ByteArray, after: String?, limit: Int = 8): NativeDiscoveryConversations {
        require(limit in 1..8)
        after?.let(::conversation)
        val body = NativeProtectedJson.fields(decode(input), setOf("conversations", "next", "complete"))
        val items = body["conversations"] as? List<*> ?: throw NativeRatchetRejected()
        require(items.size <= limit)
        // Without a cursor the first id only has to be greater than the empty string, which every
        // non-empty id is.
        var previous = after.orEmpty()
        val parsed = items.map { value ->
            entry(value).also {
                // Each conversation id must be strictly greater than the one before it. This
                // rejects duplicates and out-of-order pages, and ties the first item to the
                // cursor.
                require(it.conversation > previous)
                previous = it.conversation
            }
        }
        val next = body["next"]?.let(::conversation)
        // The returned cursor must equal the last id on the page, or the incoming cursor when the
        // page is empty. For example, after "a" with items "b" and "c", next must be "c".
        require(next == parsed.lastOrNull()?.conversation ?: after)
        val complete = boolean(body["complete"])
        // A page marked incomplete must contain at least one item, so each further request moves
        // the cursor forward.
        require(complete || parsed.isNotEmpty())
        return NativeDiscoveryConversations(parsed, next, complete)
    }

    fun members(candidate: NativeDiscoveryConversation, after: String? = null, limit: Int = 8): ByteArray {
        require(limit in 1..8)
        conversation(candidate.conversation)
        hash(candidate.snapshot)
        after?.let(::account)
        return NativeProtectedJson.encode(linkedMapOf(
            "conversation" to candidate.conversation,
            "snapshot" to candidate.snapshot,
            "after" to after,
            "limit" to limit.toLong()
        ))
    }

    fun receivedMembers(
        input: ByteArray,
        candidate: NativeDiscoveryConversation,
        after: String?,
        limit: Int = 8
    ): NativeDiscoveryMembers {
        require(limit in 1..8)
        val body = NativeProtectedJson.fields(decode(input), setOf("conversation", "snapshot", "total", "members", "next", "complete"))
        require(body["conversation"] == candidate.conversation)
        require(body["snapshot"] == candidate.snapshot)
        // The member total reported in the response must match the count held in the candidate
        // conversation from discovery.
        require(body["total"] == candidate.members.toLong())
        val items = body["members"] as? List<*> ?: throw NativeRatchetRejected()
        require(items.size <= limit)
        var previous = after.orEmpty()
        val parsed = items.map { value ->
            NativeProtectedJson.fields(value, setOf("account"))["account"].let(::account)
                .also {
                    require(it > previous)
                    previous = it
                }
        }
        val next = body["next"]?.let(::account)
        // Member paging follows the same cursor rule as conversation paging, with account ids in
        // place of conversation ids.
        require(next == parsed.lastOrNull() ?: after)
        val complete = boolean(body["complete"])
        require(complete || parsed.isNotEmpty())
        return NativeDiscoveryMembers(parsed, next, complete)
    }

    private fun entry(value: Any?): NativeDiscoveryConversation {
        val body = NativeProtectedJson.fields(value, setOf("conversation", "kind", "members", "snapshot"))
        return NativeDiscoveryConversation(
            conversation = conversation(body["conversation"]),
            kind = (body["kind"] as? String ?: throw NativeRatchetRejected()).also {
                require(it in setOf("direct", "self", "group"))
            },
            members = integer(body["members"]).also { require(it <= MAX_ACCOUNTS) }.toInt(),
            snapshot = hash(body["snapshot"])
        )
    }

    fun single(conversation: String): ByteArray {
        this.conversation(conversation)
        return NativeProtectedJson.encode(linkedMapOf("conversation" to conversation))
    }

    fun receivedSingle(input: ByteArray, conversation: String): NativeDiscoveryConversation =
        entry(decode(input)).also { require(it.conversation == conversation) }

    fun roster(candidate: NativeDiscoveryConversation, account: String): ByteArray {
        conversation(candidate.conversation)
        hash(candidate.snapshot)
        this.account(account)
        return NativeProtectedJson.encode(linkedMapOf(
            "conversation" to candidate.conversation,
            "snapshot" to candidate.snapshot,
            "account" to account
        ))
    }

    fun receivedRoster(
        input: ByteArray,
        candidate: NativeDiscoveryConversation,
        account: String,
        realm: String
    ): NativeDiscoveryRosterCandidate {
        this.account(account)
        // The realm is passed through NativeRealm.bytes before the body is parsed, and the result
        // is not kept.
        NativeRealm.bytes(realm)
        val body = NativeProtectedJson.fields(decode(input), setOf(
            "conversation", "snapshot", "account", "realm", "available", "epoch",
            "authorityId", "roster", "rosterDigest", "rosterRevision", "devices"
        ))
        require(body["conversation"] == candidate.conversation)
        require(body["snapshot"] == candidate.snapshot)
        require(body["account"] == account)
        require(body["realm"] == realm)
        val devices = body["devices"] as? List<*> ?: throw NativeRatchetRejected()
        require(devices.size <= 32)
        // An unavailable roster must leave all five roster fields null and send no devices, and
        // its result carries a null roster.
        if (!boolean(body["available"])) {
            require(listOf("epoch", "authorityId", "roster", "rosterDigest", "rosterRevision").all { body[it] == null })
            require(devices.isEmpty())
            return NativeDiscoveryRosterCandidate(candidate.conversation, candidate.snapshot, account, realm, null, emptyList())
        }
        val scope = NativeRecoveryScope(account, integer(body["epoch"]), realm)
        // The 64-character hex authority id is split into pairs, giving 32 raw bytes.
        val authority = hash(body["authorityId"]).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val signed = NativeWire.bytes(body["roster"] as? String ?: throw NativeRatchetRejected(), 100, 64 * 1024)
        // The signed roster is verified against a scope built from the requested account, the
        // returned epoch and the realm.
        val devicesRoster = NativeDeviceRoster.verify(scope, authority, signed)
        require(integer(body["rosterRevision"]) == devicesRoster.revision.toLong())
        require(hash(body["rosterDigest"]) == NativeWire.hex(devicesRoster.digest()))
        val certificates = devicesRoster.devices()
        // The device hints must line up one-to-one and in order with the verified roster's
        // certificates, so each device id and certificate digest is compared by index.
        require(devices.size == certificates.size)
        val hints = devices.mapIndexed { index, value ->
            val item = NativeProtectedJson.fields(value, setOf("device", "certificate", "transportEligible"))
            val device = this.account(item["device"])
            val certificate = hash(item["certificate"])
            require(device == certificates[index].device)
            require(certificate == NativeWire.hex(certificates[index].digest()))
            NativeDiscoveryDeviceHint(device, certificate, boolean(item["transportEligible"]))
        }
        return NativeDiscoveryRosterCandidate(
            candidate.conversation,
            candidate.snapshot,
            account,
            realm,
            devicesRoster,
            hints
        )
    }

}
