/*
 * Pairs a received item with parent, parent digest and publication identifiers. Construction fails
 * unless these are lowercase hex of 32, 64 and 64 characters. Closing this closes the wrapped
 * item.
 */
package app.zenberex.shell.security

class NativeProtectedIncomingControl(
    val incoming: NativeProtectedIncoming,
    val parent: String,
    val parentDigest: String,
    val publication: String
) : AutoCloseable {
    init {
        require(parent.matches(Regex("[0-9a-f]{32}"))
            && parentDigest.matches(Regex("[0-9a-f]{64}"))
            && publication.matches(Regex("[0-9a-f]{64}")))
    }

    override fun close() = incoming.close()
}
