/*
 * Forwards one pending credential request at a time to the registered events sink and delivers the
 * reply to its callback. ask tags the request with a random hex id, answers any displaced earlier
 * request with null, and dispatches it as JSON; answer and the closer claim the slot with
 * compareAndSet, so each callback fires once.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicReference

object AndroidNativeEntryPage {
    @Volatile
    var events: ((String, String) -> Unit)? = null

    private class Waiting(
        val id: String,
        val answered: (ByteArray?) -> Unit,
    )

    private val waiting = AtomicReference<Waiting?>()

    fun ask(
        request: Map<String, Any>,
        answered: (ByteArray?) -> Unit,
    ): AutoCloseable? {
        /**
         * Without a sink nothing is dispatched and null is returned.
         */
        val dispatch = events ?: return null
        val bytes = ByteArray(16).also(SecureRandom()::nextBytes)
        val id = NativeWire.hex(bytes)
        val current = Waiting(id, answered)
        waiting.getAndSet(current)?.answered(null)
        val event =
            linkedMapOf<String, Any>("request" to id).apply { putAll(request) }
        dispatch("pearl:native-entry", NativeFlatJson.encode(event).decodeToString())
        return AutoCloseable {
            if (waiting.compareAndSet(current, null)) answered(null)
        }
    }

    fun answer(id: String, value: String): Boolean {
        val current = waiting.get() ?: return false
        // Ids are compared in constant time; a wrong or stale id leaves the pending request in
        // place.
        if (!MessageDigest.isEqual(current.id.toByteArray(Charsets.US_ASCII), id.toByteArray(Charsets.US_ASCII)) ||
            !waiting.compareAndSet(current, null)
        ) return false
        val credential =
            (value.takeIf { it.isNotEmpty() && it.length <= 4_096 })?.toByteArray(Charsets.UTF_8)
        current.answered(credential)
        return true
    }
}
