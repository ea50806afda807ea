/*
 * Decodes a signed request envelope into thirteen typed fields. verify has the key check the
 * envelope against the request media type and passes the resulting bytes to the private
 * constructor. The constructor parses a fixed 13-element list and requires version 1 in the first
 * slot. It validates each field's format, then ties the key digest to the verifying key and checks
 * the operation and method allowlists and a window of at most 60 seconds.
 */
package app.zenberex.shell.security

class ConfidentialWorkRequestClaims private constructor(bytes: ByteArray, key: ConfidentialWorkKey) {
    val binding: ConfidentialWorkBinding; val keyDigest: String; val audience: String
    val operation: String; val method: String; val target: String; val bodyDigest: String
    val nonce: String; val notBefore: Long; val expiresAt: Long
    val commercialDigest: String; val organizationDigest: String
    init {
        val value = ConfidentialWorkWire.parse(bytes).list(13)
        require(value[0].number() == 1L); binding = ConfidentialWorkBinding.parse(value[1])
        keyDigest = ConfidentialWorkWire.digest(value[2].text()); audience = ConfidentialWorkWire.origin(value[3].text())
        operation = value[4].text(); method = value[5].text(); target = ConfidentialWorkRequestWire.target(value[6].text())
        bodyDigest = ConfidentialWorkWire.digest(value[7].text()); nonce = ConfidentialWorkRequestWire.nonce(value[8].text())
        notBefore = value[9].number(); expiresAt = value[10].number(); commercialDigest = ConfidentialWorkWire.digest(value[11].text())
        organizationDigest = ConfidentialWorkWire.digest(value[12].text())
        // These checks cover only the claims' internal consistency. Binding, audience, target,
        // body digest, nonce and identities are matched against expected values by
        // ConfidentialWorkRequest.verify.
        require(keyDigest == key.requestDigest && operation in ConfidentialWorkWire.operations &&
            method in ConfidentialWorkRequestWire.methods && expiresAt > notBefore && expiresAt - notBefore <= 60_000L)
    }
    companion object { fun verify(envelope: String, key: ConfidentialWorkKey) =
        ConfidentialWorkRequestClaims(key.verify(envelope, ConfidentialWorkRequestWire.REQUEST_TYPE), key) }
}
