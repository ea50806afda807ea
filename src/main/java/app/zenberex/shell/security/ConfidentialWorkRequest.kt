/*
 * Verifies a signed request proof against what the caller expects, and builds a request record
 * only when every check passes. verify first checks the formats of the expected nonce, target and
 * body digest and the nonce window. It then compares the proof's claims with the requirement field
 * by field, verifies the admission against both authorities, and caps the lifetime. Any failed
 * require throws, and the private constructor leaves verify as the only way to create an instance.
 */
package app.zenberex.shell.security

class ConfidentialWorkRequest private constructor(
    val admission: ConfidentialWorkAdmission,
    val validUntil: Long,
    val nonce: String,
    val requestDigest: String
) {
    companion object {
        fun verify(
            proof: String, key: ConfidentialWorkKey, commercial: String, organization: String,
            commercialAuthority: ConfidentialWorkAuthority,
            organizationAuthority: ConfidentialWorkAuthority,
            required: ConfidentialWorkRequestRequirement
        ): ConfidentialWorkRequest {
            val admission = required.admission; val nonce = required.nonce
            ConfidentialWorkRequestWire.nonce(nonce.nonce); ConfidentialWorkRequestWire.target(required.target)
            ConfidentialWorkWire.digest(required.bodyDigest)
            // The request key must differ from both authority keys and match the admission's key
            // digest. The nonce window must start above zero, end no later than 9007199254740991,
            // last at most 60 seconds and contain admission.now.
            require(key.distinct(commercialAuthority.key) && key.distinct(organizationAuthority.key) &&
                key.requestDigest == admission.keyDigest && required.method in ConfidentialWorkRequestWire.methods &&
                nonce.notBefore > 0 && nonce.expiresAt > nonce.notBefore && nonce.expiresAt <= 9007199254740991L &&
                nonce.expiresAt - nonce.notBefore <= 60_000L &&
                admission.now >= nonce.notBefore && admission.now < nonce.expiresAt)
            val claims = ConfidentialWorkRequestClaims.verify(proof, key)
            // The claims may expire before the nonce window ends but never after it. Commercial
            // and organization values are compared as hashes of their UTF-8 bytes.
            require(claims.binding == admission.binding && claims.audience == admission.audience &&
                claims.operation == admission.operation && claims.method == required.method &&
                claims.target == required.target && claims.bodyDigest == required.bodyDigest &&
                claims.nonce == nonce.nonce && claims.notBefore == nonce.notBefore &&
                claims.expiresAt <= nonce.expiresAt && admission.now < claims.expiresAt &&
                claims.commercialDigest == ConfidentialWorkWire.hash(commercial.toByteArray(Charsets.UTF_8)) &&
                claims.organizationDigest == ConfidentialWorkWire.hash(organization.toByteArray(Charsets.UTF_8)))
            val verified = ConfidentialWorkAdmission.verify(commercial, organization, commercialAuthority, organizationAuthority, admission)
            // The claims must not outlive the admission's own validity.
            require(claims.expiresAt <= verified.validUntil)
            // For example, an admission valid until 1000 and claims expiring at 900 give
            // validUntil 900. requestDigest hashes the raw proof text.
            return ConfidentialWorkRequest(verified, minOf(verified.validUntil, claims.expiresAt), nonce.nonce, ConfidentialWorkWire.hash(proof.toByteArray(Charsets.UTF_8)))
        }
    }
}
