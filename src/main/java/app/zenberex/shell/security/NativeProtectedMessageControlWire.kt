/*
 * Builds receive requests for protected control messages and parses their replies. Each accepted
 * control is re-encoded as a one-message batch and validated by
 * NativeProtectedMessagingWire.received. Its sequence becomes the cursor for the next control. Any
 * failure closes every control parsed so far, so callers get the whole batch or an exception.
 * Acknowledgements reuse the messaging wire format and must confirm exactly one sequence.
 */
package app.zenberex.shell.security

internal object NativeProtectedMessageControlWire {
    fun receive(after: Long, limit: Long = 1): ByteArray {
        // after must lie in 0 until 2^53, which doubles hold exactly, and limit must lie in 1 to
        // 16.
        require(after in 0L..<(1L shl 53) && limit in 1..16)
        return NativeProtectedJson.encode(linkedMapOf("after" to after, "limit" to limit))
    }

    fun received(bytes: ByteArray, after: Long, limit: Int = 1): List<NativeProtectedIncomingControl> {
        // Replies over 102400 bytes are refused before decoding.
        require(bytes.size <= 100 * 1024 && limit in 1..16)
        val body = NativeProtectedJson.fields(NativeProtectedJson.decode(bytes), setOf("controls", "next"))
        val values = body["controls"] as? List<*> ?: throw NativeRatchetRejected()
        require(values.size <= limit)
        var cursor = after
        val controls = ArrayList<NativeProtectedIncomingControl>()
        return try {
            values.forEach { value ->
                val control = NativeProtectedJson.fields(value, setOf(
                    "sequence", "message", "digest", "parent", "parentDigest", "publication", "accepted",
                    "sender", "device", "binding", "envelope", "membershipHeader", "membership", "epoch",
                ))
                // A control not marked accepted rejects the whole batch.
                require(control["accepted"] == true)
                val message = linkedMapOf<String, Any?>()
                // Control-only fields are left out, so the message validator sees its normal
                // fields.
                listOf("sequence", "message", "digest", "sender", "device", "binding", "envelope", "membershipHeader", "membership", "epoch").forEach {
                    message[it] = control[it]
                }
                // A non-Long sequence throws here and is handled by the outer catch.
                val wire = control["sequence"] as Long
                val encoded = NativeProtectedJson.encode(linkedMapOf("messages" to listOf(message), "next" to wire))
                val incoming = try {
                    // The cursor is the previous control's sequence, or after for the first. For
                    // example, after=5 with controls 6 and 7 checks 7 against 6.
                    NativeProtectedMessagingWire.received(encoded, controls.lastOrNull()?.incoming?.sequence ?: cursor).single()
                } finally {
                    encoded.fill(0)
                }
                try {
                    controls.add(NativeProtectedIncomingControl(incoming, control["parent"] as String, control["parentDigest"] as String, control["publication"] as String))
                } catch (error: Exception) {
                    incoming.close()
                    throw error
                }
            }
            // next must equal the last sequence, or after when the list is empty.
            require(body["next"] == (controls.lastOrNull()?.incoming?.sequence ?: cursor))
            controls
        } catch (error: Exception) {
            controls.forEach { it.close() }
            throw error
        }
    }

    fun acknowledge(control: NativeProtectedIncomingControl): ByteArray =
        NativeProtectedMessagingWire.acknowledgement(control.incoming.sequence, control.incoming.digest)

    fun requireAcknowledged(control: NativeProtectedIncomingControl, response: ByteArray) {
        // The reply must acknowledge this sequence alone.
        require(NativeProtectedJson.fields(NativeProtectedJson.decode(response), setOf("acknowledged"))["acknowledged"] ==
            listOf(control.incoming.sequence))
    }
}
