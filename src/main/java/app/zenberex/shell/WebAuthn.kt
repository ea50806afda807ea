/*
 * Builds WebAuthn response bytes. attestation() wraps authenticator data and attested credential
 * data in a none-format CBOR map, assertion() returns bare authenticator data, and signed() joins
 * authenticator data with the client-data hash. Every CBOR length prefix comes from head(), which
 * bytes() and text() share.
 */
package app.zenberex.shell

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey

/**
 * Binary encoders for the WebAuthn ceremony: the deterministic CBOR and authenticator bytes
 * used by the WebView bridge.
 */
object WebAuthn {

    /**
     * Authenticator-data flag bits: user present, user verified, and attested credential data
     * included.
     */
    private const val FLAG_UP = 0x01
    private const val FLAG_UV = 0x04
    private const val FLAG_AT = 0x40

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * Attestation CBOR `{"fmt":"none","attStmt":{},"authData":...}` with attested credential data
     * holding [credentialId] and the public key in COSE_Key form (kty=EC2, alg=ES256, crv=P-256).
     *
     * Keys are written in the CTAP2 deterministic-CBOR canonical order.
     */
    fun attestation(rpId: String, credentialId: ByteArray, key: ECPublicKey): ByteArray {
        val attestedCredentialData = ByteArrayOutputStream().apply {
            write(AAGUID)
            // The credential id length is written as two big-endian bytes ahead of the id itself.
            write(credentialId.size ushr 8)
            write(credentialId.size and 0xff)
            write(credentialId)
            write(cose(key))
        }.toByteArray()
        val authData = authData(rpId, FLAG_UP or FLAG_UV or FLAG_AT, attestedCredentialData)
        return ByteArrayOutputStream().apply {
            // This is a map of three pairs, with keys in canonical length order: fmt (3 bytes),
            // attStmt (7), authData (8); attStmt is an empty map.
            head(this, 5, 3)
            text(this, "fmt"); text(this, "none")
            text(this, "attStmt"); head(this, 5, 0)
            text(this, "authData"); bytes(this, authData)
        }.toByteArray()
    }

    fun assertion(rpId: String): ByteArray = authData(rpId, FLAG_UP or FLAG_UV, null)

    /**
     * The ES256 signature covers authenticator data followed by the SHA-256 of the client data.
     */
    fun signed(authenticatorData: ByteArray, clientData: ByteArray): ByteArray =
        authenticatorData + sha256(clientData)

    /**
     * Authenticator data is the 32-byte rpId hash, one flag byte and a four-byte counter kept at
     * zero, so an assertion is 37 bytes long.
     */
    private fun authData(rpId: String, flags: Int, attested: ByteArray?): ByteArray =
        ByteArrayOutputStream().apply {
            write(sha256(rpId.toByteArray()))
            write(flags)
            write(ByteArray(4)) // signCount
            attested?.let { write(it) }
        }.toByteArray()

    private fun cose(key: ECPublicKey): ByteArray = ByteArrayOutputStream().apply {
        head(this, 5, 5) // five pairs; canonical order: (1 kty) < (3 alg) < (-1 crv) < (-2 x) < (-3 y)
        write(1); write(2)    // 1: kty EC2
        // Negative keys and values are single CBOR major-type-1 bytes, 0x20 or (-1 - n), so -7 is
        // 38 and -1, -2, -3 are 32, 33, 34.
        write(3); write(38)   // 3: alg ES256 (-7)
        write(32); write(1)   // -1: crv P-256
        write(33); bytes(this, coordinate(key.w.affineX)) // -2: x
        write(34); bytes(this, coordinate(key.w.affineY)) // -3: y
    }.toByteArray()

    private fun coordinate(value: java.math.BigInteger): ByteArray {
        // BigInteger adds a leading zero byte when the top bit is set, giving 33 bytes that are
        // trimmed; shorter values are left-padded with zeros to 32 bytes.
        val raw = value.toByteArray()
        return when {
            raw.size == 32 -> raw
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> ByteArray(32 - raw.size) + raw
        }
    }

    private fun head(out: ByteArrayOutputStream, major: Int, length: Int) {
        val type = major shl 5
        when {
            length < 24 -> out.write(type or length)
            // For example, a 32-byte coordinate gets the header 0x58 0x20: major 2 shl 5 is 0x40,
            // or 24, then the length.
            length < 256 -> { out.write(type or 24); out.write(length) }
            else -> { out.write(type or 25); out.write(length ushr 8); out.write(length and 0xff) }
        }
    }

    private fun bytes(out: ByteArrayOutputStream, value: ByteArray) {
        head(out, 2, value.size); out.write(value)
    }

    private fun text(out: ByteArrayOutputStream, value: String) {
        val encoded = value.toByteArray()
        head(out, 3, encoded.size); out.write(encoded)
    }

    private val AAGUID = "0693834f42764d0fa47ab5c220f21291"
        .chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()
}
