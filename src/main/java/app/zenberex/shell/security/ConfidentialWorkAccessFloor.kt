package app.zenberex.shell.security

/**
 * A high-water record for confidential-work trust state: root, delegation chain,
 * policy, membership, revocation, and policy-admission facts.
 */
data class ConfidentialWorkAccessFloor(
    val rootEpoch: Long,
    val delegationSequence: Long,
    val policyRevision: Long,
    val membershipEpoch: Long,
    val revocationSequence: Long,
    val admissionRevision: Long,
    val time: Long,
) {
    /**
     * Every floor value must stay below 2^53. All but revocationSequence must also be at least 1,
     * so only revocation may be zero.
     */
    init {
        val unsigned = listOf(
            rootEpoch,
            delegationSequence,
            policyRevision,
            membershipEpoch,
            admissionRevision,
            time,
        )
        require(
            unsigned.all { it in 1L until 9007199254740992L } &&
                revocationSequence in 0L until 9007199254740992L,
        )
    }
}
