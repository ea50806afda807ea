/*
 * Lists the pending outgoing messages of one conversation. Each is classified by protocol and by
 * whether a message control can be loaded for it, and comes with an ordered, read-only snapshot of
 * its pending targets.
 */
package app.zenberex.shell.security

import java.util.Collections

internal class NativeProtectedOutbox(
    private val stores: NativeMessagingVaults,
) {
    fun entries(conversation: String): List<NativeProtectedOutboxEntry> {
        require(conversation.matches(Regex("[A-Za-z0-9_:-]{1,128}")))
        // One control instance serves every context in this call.
        val control = NativeProtectedMessageControl(stores)
        return stores.outgoing.pendingContexts()
            .filter { it.conversation == conversation }
            .map { context ->
                val kind = if (context.protocol != "pearl-shared-native-ratchet-draft2") {
                    NativeProtectedOutboxKind.UNSUPPORTED
                } else {
                        val active = control.load(context)
                        if (active == null) {
                            NativeProtectedOutboxKind.TEXT
                        } else {
                            // The loaded control is closed at once, since it is only needed to
                            // decide the kind.
                            active.close()
                            NativeProtectedOutboxKind.CONTROL
                        }
                    }
                NativeProtectedOutboxEntry(
                    context = context,
                    kind = kind,
                    targets = Collections.unmodifiableSet(
                        LinkedHashSet(stores.outgoing.pendingTargets(context)),
                    ),
                )
            }
    }
}
