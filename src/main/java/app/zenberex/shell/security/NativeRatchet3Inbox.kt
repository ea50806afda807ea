/*
 * Holds one page of incoming items; closing it wipes each item's buffers.
 */
package app.zenberex.shell.security

class NativeRatchet3Inbox(
    val items: List<NativeRatchet3Incoming>,
    val next: Long,
    val more: Boolean
) : AutoCloseable {
    override fun close() {
        items.forEach(NativeRatchet3Incoming::close)
    }
}
