/*
 * Holds one session confirmation step as lowercase hex strings, checks its shape on construction,
 * and turns it back into bytes or a 16-byte message id. The init rules tie kind and round to which
 * fields must be zero: only a round-0 challenge has all-zero parents, and only a round-0 reply
 * carries a nonzero response challenge.
 */
package app.zenberex.shell.security

data class NativeSessionConfirmFrame(
    val kind: NativeSessionConfirmKind,
    val round: Int,
    val binding: String,
    val prekey: String,
    val initiator: String,
    val challenge: String,
    val responseChallenge: String,
    val parentMessage: String,
    val parentEnvelope: String,
) {
    init {
        require(round in 0 until 2)
        listOf(binding, prekey, initiator, challenge, responseChallenge, parentEnvelope).forEach {
            require(it.matches(Regex("[0-9a-f]{64}")))
        }
        require(parentMessage.matches(Regex("[0-9a-f]{32}")))
        require(listOf(binding, prekey, initiator, challenge).all { value -> value.any { it != '0' } })
        require(
            if (kind == NativeSessionConfirmKind.CHALLENGE && round == 0) {
                parentMessage.all { it == '0' } && parentEnvelope.all { it == '0' }
            } else {
                parentMessage.any { it != '0' } && parentEnvelope.any { it != '0' }
            },
        )
        require(
            if (kind == NativeSessionConfirmKind.REPLY && round == 0) {
                responseChallenge.any { it != '0' }
            } else {
                responseChallenge.all { it == '0' }
            },
        )
    }

    /**
     * Field order matches what NativeSessionConfirmCodec.decode reads.
     */
    fun encoded(): ByteArray = NativeRatchetCrypto.frame {
        writeInt(1347633969)
        writeInt(1)
        writeByte(if (kind == NativeSessionConfirmKind.CHALLENGE) 1 else 2)
        writeByte(round)
        listOf(binding, prekey, initiator, challenge, responseChallenge).forEach {
            write(NativeMessagingFanoutCodec.unhex(it))
        }
        write(NativeProtectedMessageId.bytes(parentMessage))
        write(NativeMessagingFanoutCodec.unhex(parentEnvelope))
    }

    fun messageId(): String {
        // The id covers a fixed label, binding, prekey, initiator, kind, round and both parents,
        // but not challenge or responseChallenge.
        val input = NativeRatchetCrypto.frame {
            NativeRatchetCrypto.text(
                this,
                "pearl/native-session-confirm/message-id/draft1",
            )
            listOf(binding, prekey, initiator).forEach { write(NativeMessagingFanoutCodec.unhex(it)) }
            writeByte(
                if (kind == NativeSessionConfirmKind.CHALLENGE) {
                    1
                } else {
                    2
                },
            )
            writeByte(round)
            write(NativeProtectedMessageId.bytes(parentMessage))
            write(NativeMessagingFanoutCodec.unhex(parentEnvelope))
        }
        try {
            // Only the first 16 bytes of the hash are kept, giving 32 hex characters; the input is
            // zeroed even if hashing throws.
            return NativeWire.hex(NativeRatchetCrypto.hash(input).copyOf(16))
        } finally {
            input.fill(0)
        }
    }
}
