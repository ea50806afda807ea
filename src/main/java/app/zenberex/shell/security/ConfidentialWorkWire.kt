/*
 * Validates and canonicalizes values for a confidential-work wire format, and rejects anything out
 * of form by throwing from require (IllegalArgumentException) or error (IllegalStateException).
 * origin checks an HTTPS origin string and passes its host to canonicalHost, which rebuilds the
 * compressed text of a bracketed IPv6 host with canonicalHostGroups and requires an exact match.
 * parse runs the private Reader, a recursive-descent cursor whose at and nodes counters are shared
 * across nested value calls. base64 and der check sizes, re-encoding and structure, and pae frames
 * a type and payload with their lengths.
 */
package app.zenberex.shell.security

import java.net.URI
import java.security.MessageDigest
import java.util.Base64

object ConfidentialWorkWire {
    val operations = listOf(
        "acknowledge",
        "attachment:read",
        "attachment:write",
        "call:join",
        "device:enroll",
        "directory:read",
        "mail:read",
        "mail:send",
        "prekeys:publish",
    )

    /**
     * This is 2^53 − 1 = 9007199254740991, the top of the range where every integer is exact in an
     * IEEE double. Reader refuses any number above it.
     */
    const val MAX_INTEGER: Long = (1L shl 53) - 1

    const val DELEGATION_TYPE = "application/vnd.pearl.confidential.organization-delegation.v1+json"

    const val ADMISSION_TYPE = "application/vnd.pearl.confidential.admission.v1+json"

    const val MEMBER_TYPE = "application/vnd.pearl.confidential.member-status.v1+json"

    fun hash(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "".format(it) }
    }

    fun id(value: String): String {
        require(Regex("").matches(value))
        return value
    }

    fun digest(value: String): String {
        require(Regex("").matches(value))
        return value
    }

    /** Canonical HTTPS origin: scheme://host[:port], lowercase host, no userinfo/path/query/fragment. */
    fun origin(value: String): String {
        // Caps the length at 255 and refuses control characters, space and non-ASCII before URI
        // parsing sees the text.
        require(value.length <= 255 && value.none { it < '!' || it.code >= 127 })
        val uri = URI(value)
        val authority = uri.rawAuthority ?: error("confidential origin refused")
        // A bracketed IPv6 host keeps its brackets, and everything after ']' is port text. Any
        // other host ends at the first colon, so "a.b:8443" gives host "a.b" and portText ":8443".
        val host = if (authority.startsWith('[')) authority.substringBefore(']') + "]" else authority.substringBefore(':')
        val portText = authority.removePrefix(host)
        val port = if (portText.isEmpty()) null else portText.also {
            // The regex allows up to five digits, so ":99999" gets past it and is caught by the
            // range check below.
            require(Regex(""":[0-9]{1,5}""").matches(it))
        }.drop(1).toInt()
        // The final equality requires the input to be canonical already. An explicit :443, an
        // uppercase host or a trailing slash (rawPath "/") all fail.
        require(
            uri.scheme == "https" && !host.endsWith('.') && uri.rawUserInfo == null && uri.rawQuery == null &&
                uri.rawFragment == null && uri.rawPath == "" && (port == null || port != 443) &&
                (port == null || port in 0..65535) &&
                value == "https://${host.lowercase()}${port?.let { ":$it" } ?: ""}",
        )
        // Called only for its throws. The caller's string is returned unchanged.
        canonicalHost(host)
        return value
    }

    private fun canonicalHost(host: String) {
        if (host.startsWith('[')) {
            require(host.endsWith(']'))
            // A second "::" produces three parts and is refused.
            val parts = host.substring(1, host.length - 1).split("::")
            require(parts.size <= 2)
            val left = canonicalHostGroups(parts[0])
            val right = if (parts.size == 2) canonicalHostGroups(parts[1]) else emptyList()
            // Without "::", exactly eight groups are needed. With it, the two sides must leave at
            // least one group for the gap.
            require(if (parts.size == 1) left.size == 8 else left.size + right.size < 8)
            // Zeros fill the gap, so "1::2" becomes [1,0,0,0,0,0,0,2].
            val groups = left + List(if (parts.size == 2) 8 - left.size - right.size else 0) { 0 } + right
            var runStart = -1
            var runLength = 0
            var index = 0
            // Finds the first longest run of zero groups. A later run replaces it only if it is
            // strictly longer.
            while (index < 8) {
                if (groups[index] == 0) {
                    val start = index
                    while (index < 8 && groups[index] == 0) index++
                    if (index - start > runLength) {
                        runStart = start
                        runLength = index - start
                    }
                } else {
                    index++
                }
            }
            // toHexString drops leading zeros and prints lowercase, so "0db8" or "DB8" cannot
            // match.
            val hexGroups = groups.map { Integer.toHexString(it) }
            // A lone zero group stays "0". A run of two or more becomes "::", so [1,0,0,0,0,0,0,2]
            // gives "1" + "::" + "2".
            val expected = if (runLength < 2) hexGroups.joinToString(":") {
                it
            } else {
                hexGroups.take(runStart).joinToString(":") + "::" + hexGroups.drop(runStart + runLength).joinToString(":")
            }
            require(host.substring(1, host.length - 1) == expected)
        } else {
            require(host.isNotEmpty() && host.none { it < '!' || it.code >= 127 || it in "" })
            val labels = host.split(*charArrayOf())
            if (!Regex("").matches(labels.last())) return
            // On this path exactly four labels are required. Each must be decimal 0..255, and
            // value.toString() must reproduce the label, so "01" fails.
            require(labels.size == 4)
            labels.forEach { label ->
                require(Regex("[0-9]+").matches(label))
                val value = label.toIntOrNull()
                require(value != null && value in 0..255 && value.toString() == label)
            }
        }
    }

    private fun canonicalHostGroups(text: String): List<Int> {
        // An empty side of "::" (as in "::1") contributes no groups.
        if (text.isEmpty()) return emptyList()
        return text.split(*charArrayOf()).map { group ->
            require(Regex("").matches(group))
            group.toInt(16)
        }
    }

    fun base64(value: String, max: Int): ByteArray {
        // Bounds the text by the padded base64 length of max bytes before decoding. For example,
        // max 32 allows (34/3)*4 = 44 characters.
        require(value.length <= ((max + 2) / 3) * 4)
        val decoded = Base64.getDecoder().decode(value)
        // Re-encoding must reproduce the input exactly, so nonzero padding bits and missing
        // padding are refused.
        require(decoded.size <= max && Base64.getEncoder().encodeToString(decoded) == value)
        return decoded
    }

    // --- Bounded JSON subset: arrays, printable ASCII strings without escapes,
    //     true/false/null and non-negative integers up to MAX_INTEGER. ---
    fun parse(bytes: ByteArray, max: Int = 4096): ConfidentialWorkValue {
        require(bytes.size <= max)
        // Reader works on a copy, so later changes to the caller's array cannot affect parsing.
        val reader = Reader(bytes.copyOf())
        val value = reader.value(0)
        // Any bytes after the first value are refused, including whitespace.
        require(reader.at == bytes.size)
        return value
    }

    /**
     * Prepends the UTF-8 byte length of type, the type itself and the payload byte length,
     * separated by spaces. The length prefixes keep type and payload boundaries unambiguous.
     */
    fun pae(type: String, bytes: ByteArray): ByteArray =
        ("" + "${type.toByteArray().size} $type ${bytes.size} ").toByteArray() + bytes

    /**
     * Checks the DER shape of a SEQUENCE (48) holding two INTEGERs (2), the layout used for ECDSA
     * signatures. Only short-form lengths are accepted, and the total must be 8..72 bytes.
     */
    fun der(bytes: ByteArray) {
        fun byte(value: Int) = bytes[value].toInt() and 255
        require(bytes.size in 8..72 && byte(0) == 48 && byte(1) == bytes.size - 2)
        var at = 2
        repeat(2) {
            require(at + 2 <= bytes.size && byte(at++) == 2)
            val length = byte(at++)
            // Each integer is 1..33 bytes long and non-negative, with the top bit of its first
            // byte clear.
            require(length in 1..33 && at + length <= bytes.size && byte(at) and 128 == 0)
            // A leading zero byte is allowed only when the next byte's top bit is set, which keeps
            // the encoding minimal.
            if (length > 1 && byte(at) == 0) require(byte(at + 1) and 128 != 0)
            // A 33-byte integer must be a 32-byte value plus its zero sign byte.
            if (length == 33) require(byte(at) == 0)
            at += length
        }
        // No bytes may follow the second integer.
        require(at == bytes.size)
    }

    private class Reader(val bytes: ByteArray) {
        var at = 0
        /**
         * Counts every value entered during the whole parse, capped at 256. Nesting depth is
         * separately capped at 8.
         */
        var nodes = 0

        fun value(depth: Int): ConfidentialWorkValue {
            require(depth <= 8 && ++nodes <= 256 && at < bytes.size)
            return when (bytes.getOrNull(at)?.toInt()) {
                '['.code -> {
                    at++
                    val items = mutableListOf<ConfidentialWorkValue>()
                    // An empty array is handled here because the loop below always reads at least
                    // one item.
                    if (bytes.getOrNull(at)?.toInt() == ']'.code) {
                        at++
                        ConfidentialWorkValue.Items(items.toList())
                    } else {
                        while (true) {
                            items += value(depth + 1)
                            val delimiter = bytes.getOrNull(at)?.toInt()
                            // at advances even when input has ended. A null delimiter falls to the
                            // else branch and throws.
                            at++
                            when (delimiter) {
                                ']'.code -> break
                                ','.code -> Unit
                                else -> throw IllegalArgumentException("Failed requirement.")
                            }
                        }
                        ConfidentialWorkValue.Items(items.toList())
                    }
                }
                '"'.code -> {
                    val start = at + 1
                    at = start
                    while (at < bytes.size && bytes[at].toInt() != '"'.code) {
                        val value = bytes[at].toInt()
                        // Strings must be printable ASCII with no backslash, so escapes never need
                        // decoding.
                        require(value in 32..126 && value != '\\'.code)
                        at++
                    }
                    // Refuses an unterminated string.
                    require(at < bytes.size)
                    val text = String(bytes, start, at - start, Charsets.US_ASCII)
                    at++
                    ConfidentialWorkValue.Text(text)
                }
                else -> {
                    listOf(
                        "true" to ConfidentialWorkValue.Flag(true),
                        "false" to ConfidentialWorkValue.Flag(false),
                        "null" to ConfidentialWorkValue.Null,
                    ).firstOrNull {
                        // Each literal is matched byte by byte at the cursor. A partial one such
                        // as "nul" falls through to the number branch and fails there.
                        at + it.first.length <= bytes.size &&
                            it.first.indices.all { index -> bytes[at + index].toInt() == it.first[index].code }
                    }?.let {
                        at += it.first.length
                        it.second
                    } ?: run {
                        val start = at
                        while (at < bytes.size && bytes[at].toInt() in '0'.code..'9'.code) at++
                        val length = at - start
                        // Requires 1 to 16 digits, with no leading zero unless the number is
                        // exactly 0. A '-' or '.' gives length 0, or leaves bytes that the
                        // delimiter or end check rejects.
                        require(
                            length > 0 &&
                                length <= 16 &&
                                (length == 1 || bytes[start].toInt() != '0'.code),
                        )
                        // Sixteen digits stay below Long.MAX_VALUE, so toLong cannot overflow
                        // before the MAX_INTEGER check.
                        val number = String(bytes, start, length, Charsets.US_ASCII).toLong()
                        require(number <= MAX_INTEGER)
                        ConfidentialWorkValue.Number(number)
                    }
                }
            }
        }
    }
}
