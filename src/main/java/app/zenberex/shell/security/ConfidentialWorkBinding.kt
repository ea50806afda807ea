/*
 * Binds a work context to a realm, a device and an epoch, and checks all three when the object is
 * built. tuple() gives the nested value form, and parse() reads that form back. parse() only
 * accepts a five-item organization context, so a binding whose context is personal can be written
 * with tuple() but not parsed back. domain() builds purpose-scoped bytes, and storageId() hashes
 * them.
 */
package app.zenberex.shell.security

data class ConfidentialWorkBinding(
    val context: ConfidentialWorkContext,
    val realm: String,
    val device: String,
    val epoch: Long,
) {
    init {
        // These two calls are made only for their checks on realm and device, and their results
        // are discarded.
        ConfidentialWorkWire.origin(realm)
        ConfidentialWorkWire.id(device)
        // The epoch must be at least 1, so zero and negative epochs are rejected.
        require(epoch in 1..9_007_199_254_740_991L)
    }

    fun tuple() = ConfidentialWorkValue.Items(
        listOf(
        context.tuple(),
        ConfidentialWorkValue.Text(realm),
        ConfidentialWorkValue.Text(device),
        ConfidentialWorkValue.Number(epoch),
    ))

    fun domain(purpose: String): ByteArray {
        // Any label outside these five throws IllegalArgumentException before any encoding is
        // done.
        require(purpose in setOf("request", "message", "roster", "store", "grant"))
        // The context's namespace() is used here instead of its tuple(), so the bytes differ from
        // tuple() output for the same binding.
        return ConfidentialWorkValue.Items(
            listOf(
            ConfidentialWorkValue.Text("PearlConfidentialBinding/1"),
            ConfidentialWorkValue.Text(purpose),
            ConfidentialWorkValue.Text(realm),
            context.namespace(),
            ConfidentialWorkValue.Text(device),
            ConfidentialWorkValue.Number(epoch),
        )).encoded().toByteArray(Charsets.UTF_8)
    }

    /**
     * The same binding always gives the same id, and that id is separate from the request,
     * message, roster and grant domains.
     */
    fun storageId() = ConfidentialWorkWire.hash(domain("store"))

    companion object {
        fun parse(value: ConfidentialWorkValue): ConfidentialWorkBinding {
            val values = value.list(4)
            val context = values[0].list(5)
            require(context[0].number() == 1L && context[1].text() == "organization")
            return ConfidentialWorkBinding(
                ConfidentialWorkContext(
                    context[2].text(),
                    context[3].text(),
                    context[4].text(),
                ),
                values[1].text(),
                values[2].text(),
                values[3].number(),
            )
        }
    }
}
