/*
 * Holds the values that ConfidentialWorkAdmission.verify requires both grants to match, plus the
 * verification time.
 */
package app.zenberex.shell.security

data class ConfidentialWorkAdmissionRequirement(
    val binding: ConfidentialWorkBinding,
    val keyDigest: String,
    val audience: String,
    val operation: String,
    val admissionRevision: Long,
    val policyRevision: Long,
    val membershipEpoch: Long,
    val revocationSequence: Long,
    val now: Long,
)
