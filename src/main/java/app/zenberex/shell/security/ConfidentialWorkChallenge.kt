/*
 * Turns a key-verified challenge envelope into typed fields. verify() first has the key check the
 * envelope against the challenge media type, and then parses the returned bytes. The constructor
 * is private, so verify() is the only way to get an instance. Parsing rejects any version other
 * than 1, rejects a key digest that differs from key.requestDigest, and rejects an unknown
 * operation.
 */
package app.zenberex.shell.security

internal class ConfidentialWorkChallenge private constructor(
    bytes: ByteArray,
    key: ConfidentialWorkKey,
) {
    val binding: ConfidentialWorkBinding
    val keyDigest: String
    val audience: String
    val operation: String
    val requestId: String
    val commercialDigest: String
    val organizationDigest: String

    init {
        val values = ConfidentialWorkWire.parse(bytes).list(8)
        require(values[0].number() == 1L)
        binding = ConfidentialWorkBinding.parse(values[1])
        keyDigest = ConfidentialWorkWire.digest(values[2].text())
        audience = ConfidentialWorkWire.origin(values[3].text())
        operation = values[4].text()
        requestId = ConfidentialWorkRequestWire.nonce(values[5].text())
        commercialDigest = ConfidentialWorkWire.digest(values[6].text())
        organizationDigest = ConfidentialWorkWire.digest(values[7].text())
        // This check runs after every field is parsed, so a malformed field fails before a key or
        // operation mismatch is reported.
        require(keyDigest == key.requestDigest && operation in ConfidentialWorkWire.operations)
    }

    companion object {
        fun verify(envelope: String, key: ConfidentialWorkKey) =
            ConfidentialWorkChallenge(
                key.verify(envelope, "application/vnd.pearl.confidential.challenge.v1+json"),
                key,
            )
    }
}
