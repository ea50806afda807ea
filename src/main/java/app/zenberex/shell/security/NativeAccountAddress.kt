/*
 * Pairs a canonical origin with an account of 1 to 128 URL-safe characters.
 */
package app.zenberex.shell.security

data class NativeAccountAddress(val origin: String, val account: String) {
    init {
        NativeRealm.requireCanonical(origin)
        require(account.matches(Regex("[A-Za-z0-9_-]{1,128}")))
    }
}
