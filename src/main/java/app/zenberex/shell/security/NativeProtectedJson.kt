/*
 * Encodes and decodes a bounded JSON subset: null, booleans, non-negative integers up to 2^53−1,
 * strings, lists and maps. Encoding walks the value recursively into one string and then checks
 * its UTF-8 size. Decoding is a recursive-descent parser whose nested local functions share a read
 * index and a value counter. Both directions cap nesting at depth 6, lists at 128 items, maps at
 * 16 entries and the document at MAX_BYTES. Most violations fail a require; unsupported types,
 * escapes and non-map field input throw NativeRatchetRejected.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

object NativeProtectedJson {
    /**
     * 4 MiB, applied both to the encoded output and to the decoder's input.
     */
    const val MAX_BYTES = 4_194_304

    fun encode(value: Any?): ByteArray {
        fun write(value: Any?, depth: Int): String {
            // Depth starts at 0 for the top value, so seven nested empty lists encode but an
            // eighth level is rejected.
            require(depth <= 6)
            return when (value) {
                null -> "null"
                is Boolean -> value.toString()
                is Long -> {
                    // Only Long matches here; an Int or Double reaches the else branch and throws
                    // NativeRatchetRejected.
                    require(value in 0..9_007_199_254_740_991L)
                    value.toString()
                }
                is String -> {
                    // Length counts UTF-16 units, matching the limit the decoder enforces.
                    require(value.length <= 87_382)
                    // Rejects strings that are not valid UTF-16 (e.g. lone surrogates)
                    Charsets.UTF_8.newEncoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .encode(CharBuffer.wrap(value))
                    buildString {
                        append('"')
                        for (ch in value) when {
                            ch == '"' || ch == '\\' -> append('\\').append(ch)
                            ch.code < 32 -> append("\\u")
                                .append(ch.code.toString(16).padStart(4, '0'))
                            else -> append(ch)
                        }
                        append('"')
                    }
                }
                is List<*> -> {
                    require(value.size <= 128)
                    value.joinToString(",", "[", "]") { write(it, depth + 1) }
                }
                is Map<*, *> -> {
                    // Keys must start with a letter and be at most 64 characters; they appear in
                    // the map's own iteration order.
                    require(value.size <= 16 && value.keys.all {
                        it is String && it.matches(Regex("[A-Za-z][A-Za-z0-9]{0,63}"))
                    })
                    value.entries.joinToString(",", "{", "}") {
                        write(it.key, depth + 1) + ":" + write(it.value, depth + 1)
                    }
                }
                else -> throw NativeRatchetRejected()
            }
        }
        return write(value, 0).toByteArray(Charsets.UTF_8).also {
            // The whole string is built before this size check, so oversized input is rejected
            // only after full encoding.
            require(it.size <= MAX_BYTES)
        }
    }

    fun decode(bytes: ByteArray): Any? {
        // The smallest accepted documents are two bytes, such as [] or 10; a single-digit document
        // like 7 fails here.
        require(bytes.size in 2..MAX_BYTES)
        // Malformed UTF-8 throws instead of being replaced.
        val text = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
        // Every local function advances this shared index past exactly what it consumed.
        var index = 0
        // Number of values parsed across the whole document
        var nodes = 0

        fun whitespace() {
            while (index < text.length && text[index] in " \t\r\n") index++
        }

        // Skips leading whitespace, then requires and consumes the exact character.
        fun take(c: Char) {
            whitespace()
            require(index < text.length && text[index++] == c)
        }

        fun string(): String {
            // Also used for map keys, so keys get the same escape and length rules.
            take('"')
            val out = StringBuilder()
            // The loop exits once the buffer passes 87,382 chars, so an 87,383-char string, like
            // an unterminated one, ends at the throw below.
            while (index < text.length && out.length <= 87_382) {
                val ch = text[index++]
                when {
                    ch == '"' -> {
                        return out.toString().also {
                            Charsets.UTF_8.newEncoder()
                                .onMalformedInput(CodingErrorAction.REPORT)
                                .encode(CharBuffer.wrap(it))
                        }
                    }
                    // Raw control characters must appear escaped inside strings.
                    ch < ' ' -> throw IllegalArgumentException("Failed requirement.")
                    ch != '\\' -> out.append(ch)
                    else -> {
                        require(index < text.length)
                        when (val escaped = text[index++]) {
                            '"', '\\', '/' -> out.append(escaped)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000c')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                require(index + 4 <= text.length)
                                val hex = text.substring(index, index + 4)
                                require(hex.all { it in "0123456789abcdefABCDEF" })
                                out.append(hex.toInt(16).toChar())
                                index += 4
                            }
                            else -> throw NativeRatchetRejected()
                        }
                    }
                }
            }
            throw IllegalArgumentException("Failed requirement.")
        }

        fun parse(depth: Int): Any? {
            require(depth <= 6)
            // Counts every value, list items and map values included; keys go through string() and
            // are not counted.
            require(++nodes <= 4096)
            whitespace()
            require(index < text.length)
            return when (text[index]) {
                '"' -> string()
                '[' -> {
                    take('[')
                    val values = mutableListOf<Any?>()
                    whitespace()
                    // An empty list returns at once; a trailing comma such as [1,] fails because
                    // parse then meets ']' and takes the number branch with no digits.
                    if (index < text.length && text[index] == ']') { index++; values }
                    else {
                        // After the 128th item, anything but ']' leads to take(',') and then the
                        // throw, so a 129th item is rejected.
                        while (values.size < 128) {
                            values += parse(depth + 1)
                            whitespace()
                            require(index < text.length)
                            if (text[index] == ']') { index++; return values }
                            take(',')
                        }
                        throw IllegalArgumentException("Failed requirement.")
                    }
                }
                '{' -> {
                    take('{')
                    val map = linkedMapOf<String, Any?>()
                    whitespace()
                    if (index < text.length && text[index] == '}') { index++; map }
                    else {
                        while (map.size < 16) {
                            val key = string()
                            // Duplicate keys are rejected rather than overwritten.
                            require(key !in map)
                            take(':')
                            map[key] = parse(depth + 1)
                            whitespace()
                            require(index < text.length)
                            if (text[index] == '}') { index++; return map }
                            take(',')
                        }
                        throw IllegalArgumentException("Failed requirement.")
                    }
                }
                't', 'f', 'n' -> {
                    // The first character picks the literal, which must then match in full; nul or
                    // tru fails.
                    val word = when (text[index]) {
                        'n' -> "null"
                        't' -> "true"
                        else -> "false"
                    }
                    require(text.startsWith(word, index))
                    index += word.length
                    when (word) {
                        "null" -> null
                        "true" -> true
                        else -> false
                    }
                }
                else -> {
                    val start = index
                    while (index < text.length && text[index] in '0'..'9') index++
                    val digits = text.substring(start, index)
                    // Only digits are consumed, so signs, fractions and exponents fail. Leading
                    // zeros like 007 fail, as do numbers over 16 digits; 9007199254740992 passes
                    // this pattern but fails the range check.
                    require(digits.matches(Regex("0|[1-9][0-9]{0,15}")))
                    digits.toLong().also { require(it in 0..9_007_199_254_740_991L) }
                }
            }
        }
        return parse(0).also {
            whitespace()
            // Anything but whitespace after the top value rejects the document.
            require(index == text.length)
        }
    }

    /**
     * Requires a map whose key set equals expected exactly, ignoring order; a non-map throws
     * NativeRatchetRejected.
     */
    fun fields(value: Any?, expected: Set<String>): Map<*, *> =
        (value as? Map<*, *> ?: throw NativeRatchetRejected()).also {
            require(it.keys == expected)
        }
}
