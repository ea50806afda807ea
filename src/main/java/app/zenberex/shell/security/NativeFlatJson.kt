/*
 * Encodes and decodes a narrow subset of JSON: a single flat object with 1 to 16 keys, whose
 * values are only strings or non-negative integers up to `MAX_INTEGER`, within 131,072 UTF-8
 * bytes. `decode` is a hand-written parser whose local functions share one cursor `index` over the
 * decoded text. It accepts exactly the expected key set, rejecting unknown keys, duplicates,
 * missing keys and trailing data. Both directions pass strings through `validText`, so unpaired
 * UTF-16 surrogates never enter or leave.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

internal object NativeFlatJson {
    /**
     * This byte cap applies both to the output of `encode` and to the input of `decode`.
     */
    private const val MAX_BYTES = 131_072
    /**
     * Equals 2^53 - 1, the largest integer a double-precision number holds exactly.
     */
    const val MAX_INTEGER = 9_007_199_254_740_991L

    fun encode(values: Map<String, Any>): ByteArray {
        require(values.size in 1..16)
        return values.entries.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
            require(Regex("[A-Za-z][A-Za-z0-9-]{0,63}").matches(key))
            val encoded = when (value) {
                is String -> encodeQuoted(value)
                is Long -> {
                    // Only `Long` matches here; an `Int` value falls to the `else` branch and is
                    // rejected, as are negatives.
                    require(value in 0..MAX_INTEGER)
                    value.toString()
                }
                else -> error("unsupported native JSON value")
            }
            "${encodeQuoted(key)}:${encoded}"
        }.toByteArray(Charsets.UTF_8).also { require(it.size <= MAX_BYTES) }
    }

    private fun encodeQuoted(value: String): String {
        // This limit is counted in UTF-16 units before escaping, so escapes can still make the
        // output longer.
        require(value.length <= 87_382)
        validText(value)
        val builder = StringBuilder("\"")
        for (character in value) {
            when {
                character == '"' || character == '\\' -> builder.append('\\').append(character)
                character.code in 0x00..0x1f -> {
                    builder.append("\\u")
                    builder.append(character.code.toString(16).padStart(4, '0'))
                }
                else -> builder.append(character)
            }
        }
        builder.append('"')
        return builder.toString()
    }

    fun decode(bytes: ByteArray, expected: Set<String>): Map<String, Any> {
        require(bytes.size in 2..MAX_BYTES)
        require(expected.size in 1..16)
        // The strict decoder throws on malformed UTF-8 instead of substituting replacement
        // characters.
        val text = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
        var index = 0

        fun whitespace() {
            while (index < text.length && text[index] in " \t\r\n") index += 1
        }

        fun take(expectedCharacter: Char) {
            whitespace()
            // `index` advances even on a mismatch, but the failed `require` aborts the parse.
            require(index < text.length && text[index++] == expectedCharacter)
        }

        fun string(): String {
            take('"')
            val output = StringBuilder()
            while (true) {
                // The length check runs before every character, bounding decoded strings the same
                // way `encodeQuoted` bounds its input.
                require(index < text.length && output.length <= 87_382)
                when (val character = text[index++]) {
                    '"' -> break
                    '\\' -> {
                        require(index < text.length)
                        when (val escaped = text[index++]) {
                            '"', '\\', '/' -> output.append(escaped)
                            'b' -> output.append('\b')
                            'f' -> output.append('\u000C')
                            'n' -> output.append('\n')
                            'r' -> output.append('\r')
                            't' -> output.append('\t')
                            'u' -> {
                                require(index + 4 <= text.length)
                                val code = text.substring(index, index + 4)
                                require(code.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' })
                                output.append(code.toInt(16).toChar())
                                index += 4
                            }
                            else -> error("invalid native JSON escape")
                        }
                    }
                    else -> {
                        // Raw control characters inside strings are rejected; they must be
                        // escaped.
                        require(character.code >= 0x20)
                        output.append(character)
                    }
                }
            }
            return output.toString().also { validText(it) }
        }
        take('{')
        val values = linkedMapOf<String, Any>()
        while (true) {
            val key = string()
            require(key in expected && !values.containsKey(key))
            take(':')
            whitespace()
            require(index < text.length)
            // A value is either a quoted string or a run of digits, so negatives, fractions,
            // `true`, `false` and `null` all fail.
            val value: Any = if (text[index] == '"') string() else {
                val start = index
                while (index < text.length && text[index] in '0'..'9') index += 1
                val digits = text.substring(start, index)
                // Rejects leading zeros such as "01" and more than 16 digits. "9007199254740992"
                // passes this regex but then fails the `MAX_INTEGER` check.
                require(digits.matches(Regex("0|[1-9][0-9]{0,15}")))
                digits.toLong().also { require(it <= MAX_INTEGER) }
            }
            values[key] = value
            whitespace()
            require(index < text.length)
            if (text[index] == '}') {
                index += 1
                break
            }
            take(',')
            // Because duplicates are already refused, this stops the loop from reading more
            // members than the expected set can hold.
            require(values.size < expected.size)
        }
        whitespace()
        // Only trailing whitespace may follow the closing brace, and every expected key must be
        // present.
        require(index == text.length && values.keys == expected)
        return values
    }

    // Rejects unpaired UTF-16 surrogates.
    private fun validText(value: String) {
        var index = 0
        while (index < value.length) {
            val character = value[index++]
            if (character.isHighSurrogate()) {
                // A high surrogate must be immediately followed by a low one, and the pair is
                // consumed together.
                require(index < value.length && value[index++].isLowSurrogate())
            } else {
                require(!character.isLowSurrogate())
            }
        }
    }
}
