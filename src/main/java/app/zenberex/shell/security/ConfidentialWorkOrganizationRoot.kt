/*
 * Verifies a chain of two signed envelopes below one organization root. verify checks a delegation
 * envelope with the root's key, matches its fields against this root's organization, realm, epoch
 * and time window, and returns a Delegation that carries a new organization authority.
 * Delegation.verifyMember then checks a member-status envelope with that authority's key and
 * returns a Member. Delegation and Member require private proof objects, so they can only be
 * obtained from these two methods.
 */
package app.zenberex.shell.security

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException

/** Signing root of one organization epoch; it verifies delegations to an organization authority. */
class ConfidentialWorkOrganizationRoot(
    val organization: String,
    val realm: String,
    val epoch: Long,
    val notBefore: Long,
    val expiresAt: Long,
    private val key: ConfidentialWorkKey,
) {
    /**
     * Depends only on the two key ids, so roots with the same key share this digest whatever their
     * organization or epoch.
     */
    val identityDigest: String = ConfidentialWorkWire.hash(ConfidentialWorkValue.Items(listOf(
        ConfidentialWorkValue.Text("PearlConfidentialRootIdentity/1"),
        ConfidentialWorkValue.Text(key.classicalId),
        ConfidentialWorkValue.Text(key.quantumId),
    )).encoded().toByteArray(Charsets.UTF_8))
    /**
     * Identity token compared with ===, so only this instance can construct its Delegation
     * objects.
     */
    private val verified = Any()
    init {
        // Called so that their format checks apply to the constructor arguments.
        ConfidentialWorkWire.id(organization); ConfidentialWorkWire.origin(realm)
        // 9_007_199_254_740_991 equals 2^53 − 1, which caps epoch and expiresAt; the window must
        // be non-empty.
        require(epoch in 1L..9_007_199_254_740_991L && notBefore > 0 &&
            expiresAt > notBefore && expiresAt <= 9_007_199_254_740_991L)
    }

    fun distinct(other: ConfidentialWorkKey): Boolean = key.distinct(other)

    /** Delegation signed by this root; only this root can construct it. */
    inner class Delegation(
        proof: Any,
        val organization: String,
        val realm: String,
        val rootEpoch: Long,
        val sequence: Long,
        val deployment: String,
        val endpoint: String,
        val policyRevision: Long,
        val policyDigest: String,
        val authority: ConfidentialWorkAuthority,
        val digest: String,
    ) {
        init { require(proof === verified) }
        // A separate token for each delegation, so a Member is tied to the delegation that
        // verified it.
        private val verifiedMember = Any()

        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
        fun verifyMember(envelope: String, now: Long): Member {
            // The authority window is checked before any signature work is done.
            require(now >= authority.notBefore && now < authority.expiresAt)
            val payload = authority.key.verify(envelope,
                "application/vnd.pearl.confidential.member-status.v1+json")
            // The fields are read by position: version, issuer, binding, two digests, epoch,
            // policy revision, revocation sequence, enabled flag, assignment end, window, sponsor
            // and approver.
            val value = ConfidentialWorkWire.parse(payload).list(14)
            require(value[0].number() == 1L && value[1].text() == authority.issuer)
            val binding = ConfidentialWorkBinding.parse(value[2])
            val requestKeyDigest = ConfidentialWorkWire.digest(value[3].text())
            val messageIdentityDigest = ConfidentialWorkWire.digest(value[4].text())
            val membershipEpoch = value[5].number(); val policyRevision = value[6].number()
            val revocationSequence = value[7].number(0L); val enabled = value[8].flag()
            val assignmentEnd = value[9].number(); val notBefore = value[10].number()
            val expiresAt = value[11].number(); val sponsor = ConfidentialWorkWire.id(value[12].text())
            val approver = ConfidentialWorkWire.id(value[13].text())
            // A disabled member skips the assignment and sponsor/approver rules. Example:
            // notBefore 1_000 and expiresAt 901_000 give a span of 900_000, exactly the limit,
            // which is accepted; expiresAt 901_001 is refused.
            require(binding.realm == realm && binding.context.organization == organization &&
                binding.context.deployment == deployment && policyRevision == this.policyRevision &&
                notBefore >= authority.notBefore && expiresAt <= authority.expiresAt && expiresAt > notBefore &&
                expiresAt - notBefore <= 15 * 60 * 1_000L && now >= notBefore && now < expiresAt &&
                (!enabled || (expiresAt <= assignmentEnd &&
                    sponsor != approver && approver != binding.context.account)))
            // digest hashes the raw payload bytes, not the parsed fields.
            return Member(verifiedMember, binding, requestKeyDigest, messageIdentityDigest,
                membershipEpoch, policyRevision, revocationSequence, enabled, assignmentEnd,
                notBefore, expiresAt, sponsor, approver,
                ConfidentialWorkWire.hash(payload))
        }

        inner class Member(
            proof: Any,
            val binding: ConfidentialWorkBinding, val requestKeyDigest: String,
            val messageIdentityDigest: String,
            val membershipEpoch: Long, val policyRevision: Long, val revocationSequence: Long,
            val enabled: Boolean, val assignmentEnd: Long, val notBefore: Long, val expiresAt: Long,
            val sponsor: String, val approver: String, val digest: String,
        ) { init { require(proof === this@Delegation.verifiedMember) } }
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun verify(
        envelope: String,
        now: Long,
        minimumSequence: Long,
    ): Delegation {
        // now must lie in [notBefore, expiresAt); minimumSequence is limited to 0 through 2^53 −
        // 1.
        require(now in notBefore until expiresAt && minimumSequence in 0L until 9_007_199_254_740_992L)
        val value = key.verify(envelope,
            "application/vnd.pearl.confidential.organization-delegation.v1+json")
        // The fields are read by position: version, organization, realm, epoch, sequence,
        // deployment, endpoint, policy revision and digest, issuer, authority key, and window.
        val delegation = ConfidentialWorkWire.parse(value).list(13)
        require(delegation[0].number() == 1L &&
            delegation[1].text() == organization && delegation[2].text() == realm &&
            delegation[3].number() == epoch)
        val sequence = delegation[4].number(); val deployment = ConfidentialWorkWire.id(delegation[5].text())
        val endpoint = ConfidentialWorkWire.origin(delegation[6].text())
        val policyRevision = delegation[7].number(); val policyDigest = ConfidentialWorkWire.digest(delegation[8].text())
        val issuer = ConfidentialWorkWire.id(delegation[9].text()); val authorityKey = ConfidentialWorkKey.parse(delegation[10])
        val notBefore = delegation[11].number(); val expiresAt = delegation[12].number()
        // The sequence may not fall below the caller's minimum, and the window must sit inside the
        // root's window and last at most 2_592_000_000 (30 days in milliseconds). The authority
        // key may share neither id with the root key.
        require(sequence >= minimumSequence && notBefore >= this.notBefore &&
            expiresAt <= this.expiresAt && expiresAt > notBefore &&
            expiresAt - notBefore <= 30L * 24 * 60 * 60 * 1_000 && now >= notBefore &&
            now < expiresAt && key.distinct(authorityKey))
        val authority = ConfidentialWorkAuthority(ConfidentialWorkAuthorityKind.ORGANIZATION, issuer,
            organization, notBefore, expiresAt, authorityKey)
        // The digest is taken over the signed payload bytes and is returned with the delegation.
        return Delegation(verified, organization, realm, epoch, sequence, deployment, endpoint,
            policyRevision, policyDigest, authority, ConfidentialWorkWire.hash(value))
    }
}
