/*
 * Checks a commercial grant and an organization grant against one requirement and produces a
 * combined admission. verify first range-checks the requirement and confirms that the two
 * authorities have the right kinds and distinct keys. Each authority then checks its own envelope,
 * and both grants must match the binding, key digest, audience and operation. The result keeps the
 * earliest expiry and only the operations that both grants permit.
 */
package app.zenberex.shell.security

class ConfidentialWorkAdmission private constructor(
    val commercialGrant: String,
    val organizationGrant: String,
    val validUntil: Long,
    operations: Set<String>,
) {
    /**
     * toSet snapshots the operations, so later changes to the caller's set do not alter what
     * permits allows.
     */
    private val allowed = operations.toSet()

    fun permits(operation: String): Boolean = operation in allowed

    companion object {
        fun verify(
            commercial: String,
            organization: String,
            commercialAuthority: ConfidentialWorkAuthority,
            organizationAuthority: ConfidentialWorkAuthority,
            required: ConfidentialWorkAdmissionRequirement,
        ): ConfidentialWorkAdmission {
            // Any failing check throws IllegalArgumentException before either envelope is
            // examined.
            require(commercialAuthority.kind == ConfidentialWorkAuthorityKind.COMMERCIAL &&
                organizationAuthority.kind == ConfidentialWorkAuthorityKind.ORGANIZATION &&
                commercialAuthority.key.distinct(organizationAuthority.key) &&
                required.binding.context.organization != null &&
                required.operation in ConfidentialWorkWire.operations &&
                required.now in 1L until 9_007_199_254_740_992L &&
                listOf(required.admissionRevision, required.policyRevision, required.membershipEpoch).all { it in 1L until 9_007_199_254_740_992L } &&
                required.revocationSequence in 0L until 9_007_199_254_740_992L)
            // These two calls are made only for their checks, and their results are not kept.
            ConfidentialWorkWire.digest(required.keyDigest)
            ConfidentialWorkWire.origin(required.audience)
            val admission = commercialAuthority.verify(commercial, required.now)
            val organizationGrant = organizationAuthority.verify(organization, required.now)
            // The same expectations apply to both grants, so one grant cannot cover a binding, key
            // or audience that the other grant lacks.
            require(listOf(admission, organizationGrant).all {
                it.binding == required.binding && it.keyDigest == required.keyDigest &&
                    it.audience == required.audience && it.permits(required.operation)
            })
            // Revisions and epoch must match exactly, but the organization grant's revocation
            // sequence may be newer than required; the !! throws if the grant carries no sequence.
            require(admission.admissionRevision == required.admissionRevision &&
                organizationGrant.policyRevision == required.policyRevision &&
                organizationGrant.membershipEpoch == required.membershipEpoch &&
                organizationGrant.revocationSequence!! >= required.revocationSequence)
            // Valid until the earliest of both grant expiries and the commercial service end,
            // for the operations both grants allow.
            return ConfidentialWorkAdmission(
                admission.id,
                organizationGrant.id,
                minOf(admission.expiresAt, organizationGrant.expiresAt, admission.serviceEnd!!),
                ConfidentialWorkWire.operations.filterTo(LinkedHashSet()) {
                    admission.permits(it) && organizationGrant.permits(it)
                },
            )
        }
    }
}
