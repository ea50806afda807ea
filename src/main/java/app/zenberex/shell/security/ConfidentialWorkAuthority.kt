/*
 * Holds one grant signer of a given kind, with its validity period and key. verify accepts an
 * envelope only while the authority itself is valid, then checks the signature under the admission
 * media type and requires the grant to fall inside this authority's kind, issuer, period and
 * organization.
 */
package app.zenberex.shell.security

class ConfidentialWorkAuthority(
    val kind: ConfidentialWorkAuthorityKind,
    val issuer: String,
    val organization: String?,
    val notBefore: Long,
    val expiresAt: Long,
    val key: ConfidentialWorkKey,
) {
    init {
        // Only organization authorities are scoped to an organization.
        require((organization == null) == (kind == ConfidentialWorkAuthorityKind.COMMERCIAL) &&
            notBefore > 0 && expiresAt > notBefore && expiresAt <= 9_007_199_254_740_991L)
        ConfidentialWorkWire.id(issuer)
        organization?.let(ConfidentialWorkWire::id)
    }

    fun verify(envelope: String, now: Long): ConfidentialWorkGrant {
        require(now >= notBefore && now < expiresAt)
        val grant = ConfidentialWorkGrant(key.verify(envelope, "application/vnd.pearl.confidential.admission.v1+json"))
        // A grant may not start earlier or end later than its authority, and it must be valid at
        // now.
        require(grant.kind == kind && grant.issuer == issuer && grant.notBefore >= notBefore &&
            grant.expiresAt <= expiresAt && now >= grant.notBefore && now < grant.expiresAt &&
            (organization == null || grant.binding.context.organization == organization))
        return grant
    }
}
