/*
 * Pairs a scope with a 64-character lowercase hex authority id, excluding one fixed value, and an
 * epoch below a fixed bound. parse takes an epoch of 1 to 16 digits with no leading zero and a
 * fingerprint of 64 to 128 characters, then strips spaces, hyphens, tabs and line breaks and
 * lowercases the hex before the init check.
 */
package app.zenberex.shell.security

import java.io.IOException

class NativeRecoveryRecord(val scope: NativeRecoveryScope, val authorityId: String) {
    init {
        require(
            scope.epoch < 9007199254740991L &&
                Regex("[a-f0-9]{64}").matches(authorityId) &&
                authorityId != "0".repeat(64),
        )
    }

    /**
     * Each hex pair becomes one byte; for example "ff" gives -1.
     */
    fun pin(): ByteArray =
        ByteArray(32) { index -> authorityId.substring(index * 2, index * 2 + 2).toInt(16).toByte() }

    companion object {
        @Throws(IOException::class)
        fun parse(origin: String, account: String, epoch: String, fingerprint: String): NativeRecoveryRecord {
            require(Regex("[1-9][0-9]{0,15}").matches(epoch) && fingerprint.length in 64..128)
            val normalized = fingerprint.filterNot { it in " -\r\n\t" }
            require(normalized.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' })
            return NativeRecoveryRecord(
                NativeRecoveryScope(account, epoch.toLong(), origin),
                normalized.lowercase(),
            )
        }
    }
}
