/*
 * Delegates publication preparation to the outgoing store, passing the context and approved
 * bindings through unchanged.
 */
package app.zenberex.shell.security

internal class NativeProtectedPublicationArchive(
    private val stores: NativeMessagingVaults,
) {
    fun prepare(
        context: NativeOutgoingContext,
        approved: NativeProtectedBindings,
    ): NativeProtectedPublicationSnapshot =
        stores.outgoing.prepareProtectedPublication(context, approved)
}
