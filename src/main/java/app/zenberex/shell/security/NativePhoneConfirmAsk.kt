/*
 * Holds one ask and refuses to exist unless every field is well formed. The id, subject and fact
 * count are checked first, then each fact's characters and the time window, and last the fact
 * formats for the ask's kind.
 */
package app.zenberex.shell.security

class NativePhoneConfirmAsk(
    val id: String,
    val kind: NativePhoneConfirmKind,
    val subject: String,
    facts: List<String>,
    val createdAt: Long,
    val expiresAt: Long,
) {
    /**
     * Copied so later changes to the caller's list cannot alter a checked ask.
     */
    val facts = facts.toList()

    init {
        require(ID.matches(id) && SUBJECT.matches(subject) && this.facts.size == kind.facts)
        require(this.facts.all(::plain))
        // For example, createdAt 1000 with expiresAt 601000 passes, but 601001 exceeds TTL.
        require(1 <= createdAt && createdAt < 1L shl 53 && createdAt < expiresAt &&
            expiresAt - createdAt <= NativePhoneConfirm.TTL)
        // Indexing facts is safe because the size was already matched to kind.facts.
        when (kind) {
            NativePhoneConfirmKind.REQUEST_MINE,
            NativePhoneConfirmKind.CASE_MINE,
            -> require(MILLIS.matches(this.facts[0]) && DEVICE.matches(this.facts[1]))
            NativePhoneConfirmKind.REQUEST_RELEASE -> require(this.facts[0].isNotEmpty() &&
                this.facts[1].isNotEmpty() && MILLIS.matches(this.facts[2]))
            NativePhoneConfirmKind.CASE_ACCEPT -> require(this.facts[0].isNotEmpty() &&
                PROOFS.matches(this.facts[1]) && DAYS.matches(this.facts[2]))
            NativePhoneConfirmKind.LINK_DEVICE -> require(MILLIS.matches(this.facts[0]) &&
                DEVICE.matches(this.facts[1]) && this.facts[2] in setOf("0", "1"))
        }
    }

    private companion object {
        val ID = Regex("[0-9a-f]{64}")
        val SUBJECT = Regex("[A-Za-z0-9_-]{8,64}")
        /**
         * Up to 16 digits with no leading zero.
         */
        val MILLIS = Regex("[1-9][0-9]{0,15}")
        /**
         * Whole numbers from 1 to 99.
         */
        val DAYS = Regex("[1-9][0-9]?")
        /**
         * Either empty, or three dot-joined lowercase parts where the first may be "-".
         */
        val DEVICE = Regex("|(?:-|[a-z]{1,16})\\.[a-z]{1,16}\\.[a-z]{1,16}")
        /**
         * One to four comma-separated proof names, such as "sms,id".
         */
        val PROOFS = Regex("(?:sms|passport|id|vouch)(?:,(?:sms|passport|id|vouch)){0,3}")

        // A fact is at most 256 chars and holds no control or bidi override characters.
        fun plain(fact: String): Boolean =
            fact.length <= 256 && fact.none {
                Character.isISOControl(it) || it.code in 0x2066..0x2069 || it.code in 0x202a..0x202e
            }
    }
}
