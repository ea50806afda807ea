/*
 * Hardened messaging is supported only on API level 28 and above.
 */
package app.zenberex.shell.security

object NativeHardenedMessagingPolicy {
    const val MIN_API = 28
    fun supported(api: Int): Boolean = api >= MIN_API
}
