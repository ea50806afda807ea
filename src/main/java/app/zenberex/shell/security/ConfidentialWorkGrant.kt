/*
 * Parses a versioned grant list into a typed grant. The wire kind decides both the field count and
 * how fields 10 to 12 are read. Commercial grants carry serviceEnd and admissionRevision.
 * Organization grants carry policyRevision, membershipEpoch and revocationSequence. permits()
 * answers whether a given operation was granted.
 */
package app.zenberex.shell.security

class ConfidentialWorkGrant(bytes: ByteArray) {
    val kind: ConfidentialWorkAuthorityKind
    val issuer: String
    val id: String
    val binding: ConfidentialWorkBinding
    val keyDigest: String
    val audience: String
    val notBefore: Long
    val expiresAt: Long
    private val allowed: Set<String>
    val serviceEnd: Long?
    val admissionRevision: Long?
    val policyRevision: Long?
    val membershipEpoch: Long?
    val revocationSequence: Long?

    init {
        val values = ConfidentialWorkWire.parse(bytes).list()
        require(values.size >= 2 && values[0].number() == 1L)
        // A kind that no wire string matches throws IllegalStateException, while the other checks
        // here throw IllegalArgumentException.
        kind = ConfidentialWorkAuthorityKind.entries
            .firstOrNull { it.wire == values[1].text() }
            ?: throw IllegalStateException("confidential grant refused")
        // Every kind that is not commercial must have 13 items.
        require(values.size == if (kind == ConfidentialWorkAuthorityKind.COMMERCIAL) 12 else 13)
        issuer = ConfidentialWorkWire.id(values[2].text())
        id = ConfidentialWorkWire.id(values[3].text())
        binding = ConfidentialWorkBinding.parse(values[4])
        keyDigest = ConfidentialWorkWire.digest(values[5].text())
        audience = ConfidentialWorkWire.origin(values[6].text())
        notBefore = values[7].number()
        expiresAt = values[8].number()
        // For example, with notBefore 1000, an expiresAt of 901000 passes and 901001 fails, and an
        // equal pair fails too.
        require(expiresAt > notBefore && expiresAt - notBefore <= 900_000L)
        val operations = values[9].list().map { it.text() }
        // Requiring the operations to be sorted and distinct leaves a single accepted encoding for
        // each set. An empty list is refused.
        require(
            operations.isNotEmpty() &&
                operations.size <= ConfidentialWorkWire.operations.size &&
                operations.all { it in ConfidentialWorkWire.operations } &&
                operations == operations.sorted() &&
                operations.distinct().size == operations.size,
        )
        allowed = operations.toSet()
        // The same indices 10 and 11 mean different things depending on kind, which is why each
        // field is gated separately.
        serviceEnd = if (kind == ConfidentialWorkAuthorityKind.COMMERCIAL) {
            values[10].number()
        } else {
            null
        }
        admissionRevision = if (kind == ConfidentialWorkAuthorityKind.COMMERCIAL) {
            values[11].number()
        } else {
            null
        }
        policyRevision = if (kind == ConfidentialWorkAuthorityKind.ORGANIZATION) {
            values[10].number()
        } else {
            null
        }
        membershipEpoch = if (kind == ConfidentialWorkAuthorityKind.ORGANIZATION) {
            values[11].number()
        } else {
            null
        }
        revocationSequence = if (kind == ConfidentialWorkAuthorityKind.ORGANIZATION) {
            values[12].number(0)
        } else {
            null
        }
        // A commercial grant may not expire after its service end, and for other kinds the null
        // value skips this check.
        serviceEnd?.let { require(expiresAt <= it) }
    }

    fun permits(operation: String) = operation in allowed
}
