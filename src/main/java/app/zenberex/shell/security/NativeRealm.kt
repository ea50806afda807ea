/*
 * Accepts an origin only in canonical form: https, a lowercase host, and no port, path, query,
 * fragment or user info. Both bytes and requireBytes go through requireCanonical, so a
 * non-canonical origin fails with IllegalArgumentException before any bytes are compared.
 */
package app.zenberex.shell.security

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

object NativeRealm {
    fun requireCanonical(origin: String): String {
        require(
            origin.length in 9..256 &&
                origin.all { it.code in 33..126 }
        )
        val parsed =
            URI(origin)
        require(
            parsed.scheme == "https" &&
                parsed.host != null &&
                parsed.port == -1 &&
                origin ==
                    "https://${parsed.host.lowercase(Locale.ROOT)}" &&
                parsed.rawUserInfo == null &&
                parsed.rawQuery == null &&
                parsed.rawFragment == null &&
                parsed.rawPath.isEmpty()
        )
        return origin
    }

    fun bytes(origin: String): ByteArray =
        requireCanonical(origin).toByteArray(Charsets.US_ASCII)

    fun requireBytes(
        origin: String,
        bytes: ByteArray
    ) {
        require(
            MessageDigest.isEqual(
                this.bytes(origin),
                bytes
            )
        )
    }
}
