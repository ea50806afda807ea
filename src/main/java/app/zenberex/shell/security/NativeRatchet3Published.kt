/*
 * An immutable value record with data-class equality and copy methods.
 */
package app.zenberex.shell.security

data class NativeRatchet3Published(
    val digest: String,
    val oneTime: Int,
    val expires: Long
)
