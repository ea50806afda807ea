/*
 * Describes a work context as an account that is either personal or owned by an organization with
 * a deployment. tuple() leads with version 1 and a kind label, and namespace() swaps that leading
 * 1 for a text label.
 */
package app.zenberex.shell.security

data class ConfidentialWorkContext(
    val account: String,
    val organization: String? = null,
    val deployment: String? = null,
) {
    init {
        ConfidentialWorkWire.id(account)
        // Organization and deployment must be set together or left out together, and this is what
        // makes the checkNotNull below hold.
        require((organization == null) == (deployment == null))
        organization?.let(ConfidentialWorkWire::id)
        deployment?.let(ConfidentialWorkWire::id)
    }

    fun tuple() = ConfidentialWorkValue.Items(
        listOf(
            ConfidentialWorkValue.Number(1),
            ConfidentialWorkValue.Text(if (organization == null) "personal" else "organization"),
            ConfidentialWorkValue.Text(account),
        ) + if (organization == null) emptyList() else listOf(
            ConfidentialWorkValue.Text(organization),
            ConfidentialWorkValue.Text(checkNotNull(deployment)),
        )
    )

    /**
     * For example, a personal account "a" gives the tuple [1, "personal", "a"] and the namespace
     * ["PearlConfidentialContext/1", "personal", "a"].
     */
    fun namespace() = ConfidentialWorkValue.Items(
        listOf(ConfidentialWorkValue.Text("PearlConfidentialContext/1")) + tuple().value.drop(1)
    )
}
