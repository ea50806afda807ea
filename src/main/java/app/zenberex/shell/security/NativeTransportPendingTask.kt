/*
 * Holds one pending task's target, claim and owned resources; its owner changes these fields under
 * its lock.
 */
package app.zenberex.shell.security

internal class NativeTransportPendingTask<Q : AutoCloseable, R : AutoCloseable, C : AutoCloseable>(
    val target: NativeMessageTransportTarget,
    internal val claim: NativeTransportRequestClaim?,
    internal var input: Q?,
) {
    internal var request: R? = null
    internal var call: C? = null
    internal var working = true
}
