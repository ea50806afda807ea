/*
 * Pairs a pending outgoing context with its classified kind and pending targets.
 */
package app.zenberex.shell.security

internal data class NativeProtectedOutboxEntry(
    val context: NativeOutgoingContext,
    val kind: NativeProtectedOutboxKind,
    val targets: Set<NativeOutgoingTarget>,
)
