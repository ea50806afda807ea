/*
 * Holds one snapshot of confidential-work access state and converts it to and from UTF-8 bytes of
 * an 18-item ConfidentialWorkValue list. bytes() writes a marker 1 and then the fields in
 * declaration order. parse reads the list back by position, checks the marker, validates the
 * generation and digest texts, and rebuilds the state. Both methods must keep the same item order,
 * or a round trip would put values in the wrong fields.
 */
package app.zenberex.shell.security

internal data class ConfidentialWorkAccessState(
    val binding: ConfidentialWorkBinding,
    val generation: String,
    val rootEpoch: Long,
    val rootDigest: String,
    val sequence: Long,
    val delegation: String,
    val policy: Long,
    val policyDigest: String,
    val membership: Long,
    val revocation: Long,
    val memberStart: Long,
    val member: String,
    val enabled: Boolean,
    val admission: Long,
    val time: Long,
    val request: String,
    val message: String,
) {
    /**
     * Item 0 is the constant 1 that parse requires, the binding is nested as its own tuple, and
     * enabled is stored as a flag rather than a number.
     */
    fun bytes(): ByteArray = ConfidentialWorkValue.Items(listOf(
        ConfidentialWorkValue.Number(1),
        binding.tuple(),
        ConfidentialWorkValue.Text(generation),
        ConfidentialWorkValue.Number(rootEpoch),
        ConfidentialWorkValue.Text(rootDigest),
        ConfidentialWorkValue.Number(sequence),
        ConfidentialWorkValue.Text(delegation),
        ConfidentialWorkValue.Number(policy),
        ConfidentialWorkValue.Text(policyDigest),
        ConfidentialWorkValue.Number(membership),
        ConfidentialWorkValue.Number(revocation),
        ConfidentialWorkValue.Number(memberStart),
        ConfidentialWorkValue.Text(member),
        ConfidentialWorkValue.Flag(enabled),
        ConfidentialWorkValue.Number(admission),
        ConfidentialWorkValue.Number(time),
        ConfidentialWorkValue.Text(request),
        ConfidentialWorkValue.Text(message),
    )).encoded().toByteArray(Charsets.UTF_8)

    companion object {
        fun parse(bytes: ByteArray): ConfidentialWorkAccessState {
            // Indexes 0 to 17 below follow the order that bytes() writes.
            val values = ConfidentialWorkWire.parse(bytes).list(18)
            // Any marker other than 1 makes require throw IllegalArgumentException, so parse
            // rejects the input.
            require(values[0].number() == 1L)
            // The result is discarded, so this call matters only for any check or failure it
            // raises before the state is built.
            ConfidentialContextCipher.generation(values[2].text())
            // Only revocation is read with number(0); ConfidentialWorkAccessFloor likewise lets
            // revocationSequence be 0 while its other counters start at 1.
            return ConfidentialWorkAccessState(
                binding = ConfidentialWorkBinding.parse(values[1]),
                generation = values[2].text(),
                rootEpoch = values[3].number(),
                rootDigest = ConfidentialWorkWire.digest(values[4].text()),
                sequence = values[5].number(),
                delegation = ConfidentialWorkWire.digest(values[6].text()),
                policy = values[7].number(),
                policyDigest = ConfidentialWorkWire.digest(values[8].text()),
                membership = values[9].number(),
                revocation = values[10].number(0),
                memberStart = values[11].number(),
                member = ConfidentialWorkWire.digest(values[12].text()),
                enabled = values[13].flag(),
                admission = values[14].number(),
                time = values[15].number(),
                request = ConfidentialWorkWire.digest(values[16].text()),
                message = ConfidentialWorkWire.digest(values[17].text()),
            )
        }
    }
}
