/*
 * A closed set of JSON-like values that encode themselves as JSON-style text and unwrap back into
 * Kotlin types. Unwrapping throws when the variant, list size or number range doesn't match.
 */
package app.zenberex.shell.security

sealed class ConfidentialWorkValue {
    data class Text(val value: String) : ConfidentialWorkValue()
    data class Number(val value: Long) : ConfidentialWorkValue()
    data class Flag(val value: Boolean) : ConfidentialWorkValue()
    data class Items(val value: List<ConfidentialWorkValue>) : ConfidentialWorkValue()
    data object Null : ConfidentialWorkValue()

    fun encoded(): String = when (this) {
        // Backslashes are escaped before quotes so the added escapes are not doubled.
        is Text -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        is Number -> value.toString()
        is Flag -> value.toString()
        is Items -> value.joinToString(prefix = "[", postfix = "]", separator = ",") { it.encoded() }
        Null -> "null"
    }

    fun list(count: Int? = null): List<ConfidentialWorkValue> {
        val items = (this as? Items)?.value ?: error("confidential tuple refused")
        // Passing count makes a list of any other length throw IllegalArgumentException, while
        // null skips the length check.
        require(count == null || items.size == count)
        return items
    }

    fun text(): String = (this as? Text)?.value ?: error("confidential text refused")

    /**
     * The default minimum of 1 refuses zero and negatives, e.g. Number(0).number() throws but
     * number(0) accepts it.
     */
    fun number(minimum: Long = 1): Long {
        val number = (this as? Number)?.value ?: error("confidential integer refused")
        // upper bound is 2^53, the largest range a double holds exactly
        require(minimum <= number && number < 9_007_199_254_740_992)
        return number
    }

    fun flag(): Boolean = (this as? Flag)?.value ?: error("confidential flag refused")
}
