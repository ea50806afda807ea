package app.zenberex.shell.security

class NativeRatchet3Messaging(
    private val stores: NativeMessagingVaults,
) {

    fun sentPayload(conversation: String, messageId: String): NativeRatchet3Payload =
        read(conversation, messageId).use { record ->
            NativeRatchet3Payload.decode(record.payload())
        }

    fun read(conversation: String, messageId: String): NativeRatchet3Record {
        stores.requireActive()
        // Message ids must be exactly 32 lowercase hex characters, e.g. "00ff…" of length 32.
        require(Regex("[0-9a-f]{32}").matches(messageId))
        val id = NativeRatchet3Record.id(conversation, messageId)
        val bytes = stores.messageHistory.transaction(setOf(id)) { it.get(id) }
            ?: throw NativeOutgoingUnavailable()
        try {
            val record = NativeRatchet3Record.decode(bytes)
            // Rejects a stored record whose own conversation or message id differs from the key it
            // was found under.
            require(record.conversation == conversation && record.messageId == messageId)
            return record
        } finally {
            // Stored record bytes are wiped as soon as they are decoded.
            bytes.fill(0)
        }
    }

    private fun amendment(id: String): NativeRatchet3Amendment? {
        val bytes = stores.messageHistory.transaction(setOf(id)) { it.get(id) } ?: return null
        try {
            return NativeRatchet3Amendment.decode(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    fun amend(conversation: String, target: String, change: NativeRatchet3Amendment): Boolean {
        stores.requireActive()
        val amendmentId = NativeRatchet3Amendment.id(conversation, target)
        val recordId = NativeRatchet3Record.id(conversation, target)
        val existing = amendment(amendmentId)
        // Only the same account may amend, a deletion is final, and an edit must be newer.
        if (existing != null &&
            (existing.account != change.account ||
                existing.delete ||
                !change.delete && !change.newer(existing))
        ) {
            return false
        }
        // A deletion removes the target record and the record an earlier edit pointed to, so
        // neither version stays readable.
        val removed = if (change.delete) {
            setOfNotNull(
                recordId,
                existing?.let { NativeRatchet3Record.id(conversation, it.messageId) },
            )
        } else {
            emptySet()
        }
        // The key set names every key this transaction reads or removes: the amendment, the target
        // record and, for a deletion, the previous edit's record.
        return stores.messageHistory.transaction(setOf(amendmentId, recordId) + removed) { history ->
            val stored = history.get(amendmentId)
            try {
                // The amendment must not have changed since it was read outside the transaction.
                if (!sameBytes(stored, existing?.encoded())) {
                    throw NativeVaultConflict()
                }
            } finally {
                stored?.fill(0)
            }
            val recordBytes = history.get(recordId)
            var owner: String? = null
            if (recordBytes != null) {
                try {
                    owner = NativeRatchet3Record.decode(recordBytes).use { it.account }
                } finally {
                    recordBytes.fill(0)
                }
            }
            // A missing target record does not block the amendment; only a record owned by another
            // account refuses it.
            if (owner != null && owner != change.account) {
                return@transaction false
            }
            history.put(amendmentId, change.encoded())
            for (key in removed) {
                history.remove(key)
            }
            true
        }
    }

    fun current(conversation: String, messageId: String): NativeRatchet3Record {
        val record = read(conversation, messageId)
        val amendment = try {
            amendment(NativeRatchet3Amendment.id(conversation, messageId))
        } catch (e: Exception) {
            // The record is closed before rethrowing, since the caller never receives it.
            record.close()
            throw e
        }
        // Amendments from an account other than the record's are ignored and the original record
        // is returned.
        if (amendment != null && amendment.account == record.account) {
            if (amendment.delete) {
                record.close()
                val id = NativeRatchet3Record.id(conversation, messageId)
                // The deleted record is removed from history here as well, so a later read reports
                // it unavailable without consulting the amendment.
                stores.messageHistory.transaction(setOf(id)) { it.remove(id) }
                throw NativeOutgoingUnavailable()
            }
            // An edit replaces the record only if its own record can be read and belongs to the same account.
            val replacement = runCatching { read(conversation, amendment.messageId) }.getOrNull()
            if (replacement != null) {
                val edited = if (replacement.account != amendment.account) {
                    replacement.close()
                    null
                } else {
                    replacement
                }
                if (edited != null) {
                    record.close()
                    return edited
                }
            }
        }
        return record
    }

    fun sessions(conversation: String, account: String, device: String): NativeRatchet3Directory? {
        val id = NativeRatchet3Directory.record(conversation, account, device)
        val bytes = stores.messageState.transaction(setOf(id)) { it.get(id) } ?: return null
        try {
            return NativeRatchet3Directory.decode(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    private data class BundleIndex(
        val id: String,
        val digest: String,
        val keepUntil: Long,
        val count: Int,
    )

    companion object

    class Freshness(
        val digest: String,
        val expires: Long,
        val published: Int,
        val count: Int,
    )

    class Offer(
        signed: ByteArray,
        val oneTime: NativeRatchet3OneTimeOffer?,
    ) {

        /**
         * The signed bytes are copied on the way in and out, so no caller can change the stored
         * array.
         */
        private val bytes: ByteArray = signed.copyOf()

        fun signed(): ByteArray = bytes.copyOf()
    }

    class Plan(
        val conversation: String,
        val targets: List<NativeRatchetParty>,
        val needBundles: List<NativeRatchetParty>,
        val blocked: List<NativeRatchetParty>,
        val membership: NativeVerifiedMembership?,
        internal val directories: Map<String, ByteArray>,
    )

    class Publication(
        val signed: ByteArray,
        val offers: List<NativeRatchet3OneTimeOffer>,
    )

    sealed class Received {

        object Duplicate : Received()

        class Failed(
            val retry: NativeRatchet3Payload.Retry,
            val generation: Int,
        ) : Received()

        class Opened(
            val record: NativeRatchet3Record,
            val payload: NativeRatchet3Payload,
            val completed: Int,
        ) : Received()

        object Refused : Received()

        object Wait : Received()
    }

    private class Reserve(
        val published: Int,
        val leaves: List<ByteArray>,
    )

    class Sent(
        val items: List<NativeRatchet3Item>,
        val unavailable: List<NativeRatchetParty>,
    )
}
