/*
 * Looks up an account's point, or null if there is none.
 */
package app.zenberex.shell.security

interface NativeLegacyPublicPins {
    fun pointFor(account: String): ByteArray?
    fun requireActive()
}
