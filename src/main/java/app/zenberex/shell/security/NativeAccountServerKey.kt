/*
 * Requires an epoch from 1 to 2^53−1 and a nonzero, 64-character lowercase hex authority id.
 */
package app.zenberex.shell.security

data class NativeAccountServerKey(
    val epoch: Long,
    val authorityId: String,
) {
    init {
        require(
            epoch in 1..0x1f_ffff_ffff_ffff &&
                authorityId.matches(Regex("[a-f0-9]{64}")) &&
                authorityId != "0".repeat(64)
        )
    }
}
