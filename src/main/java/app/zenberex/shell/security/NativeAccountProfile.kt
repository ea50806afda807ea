/*
 * Ties a profile to a canonical origin and that origin's account-authority scope; a publicId, when
 * present, must be 64 lowercase hex characters and not all zeros.
 */
package app.zenberex.shell.security

data class NativeAccountProfile(
    val origin: String,
    val scope: NativeVaultScope,
    val publicId: String? = null,
) {
    init {
        NativeRealm.requireCanonical(origin)
        require(scope.realm == origin && scope.vault == "account-authority")
        require(
            publicId == null ||
                (publicId.matches(Regex("[a-f0-9]{64}")) && publicId != "0".repeat(64))
        )
    }
}
