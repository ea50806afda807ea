/*
 * Encodes and decodes the bytes exchanged for phone-confirm asks. pendingBody requests every known
 * kind, and pending turns the reply into checked NativePhoneConfirmAsk objects. statement builds
 * the bytes a device signs for one ask. answer sends the decision, and answered checks that the
 * reply echoes the same id and decision. Nothing is kept between calls, so callers carry each ask
 * from pending through to answered.
 */
package app.zenberex.shell.security

/**
 * Wire codec for phone-confirm asks: the pending-asks request and reply, the
 * statement a device signs, and the answer together with its acknowledgement.
 */
object NativePhoneConfirm {
    const val DOMAIN = "pearl/phone-confirm/draft1"
    /**
     * Largest allowed gap between createdAt and expiresAt, in the same units as those fields;
     * NativePhoneConfirmAsk refuses a wider window.
     */
    const val TTL = 600_000L
    private val FIELDS = setOf("id", "kind", "subject", "facts", "createdAt", "expiresAt")

    fun pendingBody(): ByteArray =
        NativeProtectedJson.encode(mapOf("kinds" to NativePhoneConfirmKind.entries.map { it.wire }))

    // At most eight asks, each with a distinct id; any malformed field rejects the whole reply.
    fun pending(reply: ByteArray): List<NativePhoneConfirmAsk> {
        val list = (NativeProtectedJson.fields(NativeProtectedJson.decode(reply), setOf("items"))["items"]
            as? List<*>) ?: throw NativeRatchetRejected()
        // require throws IllegalArgumentException here, so nine or more items fail before any item
        // is parsed.
        require(list.size <= 8)
        val items = list.map { raw ->
            val object_ = NativeProtectedJson.fields(raw, FIELDS)
            val facts = object_["facts"] as? List<*> ?: throw NativeRatchetRejected()
            NativePhoneConfirmAsk(
                text(object_["id"]),
                NativePhoneConfirmKind.of(text(object_["kind"])),
                text(object_["subject"]),
                facts.map { it as? String ?: throw NativeRatchetRejected() },
                number(object_["createdAt"]),
                number(object_["expiresAt"]),
            )
        }
        // Two asks sharing an id make the set smaller than the list, which rejects the reply.
        require(items.map { it.id }.toSet().size == items.size)
        return items
    }

    /**
     * Fields are framed in a fixed order, and the answer is fixed to "yes", so a signature only
     * ever covers approval of this exact ask, device and expiry.
     */
    fun statement(scope: NativeRecoveryScope, device: String, ask: NativePhoneConfirmAsk): ByteArray =
        scope.context(DOMAIN, NativeWire.frame(listOf(
            utf8(device), unhex(ask.id), utf8(ask.kind.wire), utf8(ask.subject),
            utf8("yes"), NativeWire.long(ask.expiresAt),
            NativeWire.frame(ask.facts.map(::utf8)),
        )))

    fun answer(ask: NativePhoneConfirmAsk, signature: ByteArray?): ByteArray = NativeProtectedJson.encode(
        mutableMapOf<String, Any>("id" to ask.id, "answer" to (if (signature == null) "no" else "yes")).apply {
            if (signature != null) {
                // A signature must be 8 to 144 bytes; a null signature sends "no" with no
                // signature key.
                require(signature.size in 8 until 145)
                put("signature", NativeWire.encoded(signature))
            }
        },
    )

    fun answered(reply: ByteArray, ask: NativePhoneConfirmAsk, yes: Boolean) {
        val object_ = NativeProtectedJson.fields(NativeProtectedJson.decode(reply), setOf("id", "state"))
        // The reply must repeat the ask's id and the state matching the decision sent, or this
        // throws.
        require(object_["id"] == ask.id && object_["state"] == (if (yes) "yes" else "no"))
    }

    private fun text(value: Any?) = (value as? String) ?: throw NativeRatchetRejected()

    /**
     * Only a value decoded as Long passes, so createdAt and expiresAt are refused if they arrive
     * as any other type.
     */
    private fun number(value: Any?) = (value as? Long) ?: throw NativeRatchetRejected()

    private fun utf8(value: String) = value.toByteArray(Charsets.UTF_8)

    /**
     * Two hex digits make one byte, so a checked 64-digit id gives 32 bytes.
     */
    private fun unhex(value: String) =
        ByteArray(value.length / 2) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
