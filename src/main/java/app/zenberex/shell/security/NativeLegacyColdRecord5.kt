/*
 * Checks a legacy cold record by hand-parsing a narrow subset of JSON. The bytes are decoded as
 * strict UTF-8, then read as exactly twelve comma-separated values between brackets. No whitespace
 * is allowed, and the only value types are strings, null and non-negative integers. After parsing,
 * each slot is checked for its type and range, and slots 2 and 5 must equal the reference and
 * epoch passed in.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/** Validates a draft-5 legacy cold record: a 12-element JSON array of strings, integers and nulls. */
internal object NativeLegacyColdRecord5 {
    /**
     * These are the only values accepted in slot 4.
     */
    private val kinds = setOf("text", "place", "correction", "post-card", "pair-note", "pair-ping", "event-card", "event-rsvp", "proposal", "proposal-reply", "poll", "poll-vote", "run-card", "run-note", "run-route", "learn-invite", "learn-reply", "pact-offer", "pact-reply", "birthday-card", "nickname-card")
    /**
     * Accepts lowercase hex only, so an uppercase UUID is rejected.
     */
    private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    @Throws(CharacterCodingException::class)
    fun requireRecord(bytes: ByteArray, reference: String, epoch: Long) {
        // The record must be between 1 and 524_288 bytes.
        require(bytes.size in 1..<524_289)
        // Malformed or unmappable input throws CharacterCodingException instead of being replaced.
        val text = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
        var offset = 0
        // Consumes exactly one expected character. This is why whitespace between tokens is
        // rejected.
        fun take(value: Char) { require(offset < text.length && text[offset++] == value) }
        fun string(): String {
            take('"'); val result = StringBuilder()
            while (true) {
                require(offset < text.length); val value = text[offset++]
                if (value == '"') return result.toString()
                // Raw control characters must be escaped. The length check comes before append, so
                // a decoded string holds at most 65_536 characters.
                require(value >= ' ' && result.length < 65_536)
                if (value != '\\') {
                    result.append(value)
                    continue
                }
                require(offset < text.length); val escape = text[offset++]
                result.append(when (escape) {
                    'b' -> '\b'; 'f' -> '\u000c'; 'n' -> '\n'; 'r' -> '\r'; 't' -> '\t'; '"', '\\' -> escape
                    'u' -> {
                        require(offset + 4 <= text.length)
                        val digits = text.substring(offset, offset + 4)
                        require(digits.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' })
                        offset += 4; digits.toInt(16).toChar()
                    }
                    else -> throw NativeRecoveryRejected()
                })
            }
        }
        fun value(): Any? {
            require(offset < text.length)
            if (text[offset] == '"') return string()
            if (text.startsWith("null", offset)) { offset += 4; return null }
            val start = offset
            while (offset < text.length && text[offset] in '0'..'9') offset++
            val digits = text.substring(start, offset)
            // Only bare digits are consumed, so "-1" leaves an empty string and fails. "007" fails
            // because of the leading zero, and more than 16 digits also fails.
            require(digits.matches(Regex("0|[1-9][0-9]{0,15}")))
            return digits.toLong().also { require(it <= 9_007_199_254_740_991L) }
        }
        take('['); val li = arrayOfNulls<Any>(12)
        for (i in li.indices) { if (i > 0) take(','); li[i] = value() }; take(']')
        // Trailing characters after the closing bracket are rejected.
        require(offset == text.length)
        // Slots 0 and 3 must be positive integers, slot 10 must be 0 or 1, slot 8 must be null or
        // a UUID, and slot 11 must be null or an integer.
        require(
            li[0] is Long && li[0] as Long > 0L && li[1] is Long && li[2] == reference && uuid.matches(reference) &&
                li[3] is Long && li[3] as Long > 0L && li[4] is String && (li[4] as String) in kinds && li[5] == epoch &&
                li[6] is String && (li[6] as String).length in 1..65_536 && li[7] is String && (li[7] as String).length in 1..32 &&
                (li[8] == null || (li[8] is String && uuid.matches(li[8] as String))) &&
                li[9] is String && (li[9] as String).length in 1..128 && (li[10] == 0L || li[10] == 1L) && (li[11] == null || li[11] is Long)
        )
    }
}
