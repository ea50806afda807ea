/*
 * Holds short-lived request material tied to a transport session and hands it out only while both
 * the request and the session are active. Each accessor checks before and after copying, and close
 * zeroes the material under the same lock before releasing the request from its session.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

/** 绑定透传会话的短期请求材料；关闭时清零令牌、正文与签名。 */
class NativeTransportRequest internal constructor(
    private val session: NativeTransportSession,
    val target: NativeMessageTransportTarget,
    val counter: Long,
    token: ByteArray,
    body: ByteArray,
    signature: ByteArray,
) : AutoCloseable {
    /**
     * Constructor arrays are copied, so zeroing on close clears only the request's own copies.
     */
    private val token = token.copyOf()
    private val body = body.copyOf()
    private val signature = signature.copyOf()
    private val closed = AtomicBoolean(false)
    private val mutex = Any()

    val origin: String get() = session.scope.realm

    /**
     * Checking closed again after the session check catches a close that happens during that
     * check.
     */
    fun requireActive() {
        if (closed.get()) throw NativeVaultLocked()
        session.requireActive()
        if (closed.get()) throw NativeVaultLocked()
    }

    fun body(): ByteArray {
        requireActive()
        val copy = synchronized(mutex) {
            if (closed.get()) throw NativeVaultLocked()
            body.copyOf()
        }
        try {
            requireActive()
        } catch (error: Exception) {
            // A copy made just before the request closed is wiped before the error is rethrown, so
            // no caller receives material from a closed request.
            copy.fill(0)
            throw error
        }
        return copy
    }

    fun headers(): Map<String, String> {
        requireActive()
        val result = synchronized(mutex) {
            if (closed.get()) throw NativeVaultLocked()
            mapOf(
                "Authorization" to "PearlNative " + String(token, Charsets.US_ASCII),
                "X-Pearl-Native-Counter" to counter.toString(),
                "X-Pearl-Native-Proof" to NativeWire.encoded(signature),
                "Content-Type" to "application/json",
            )
        }
        requireActive()
        return result
    }

    override fun close() {
        // The flag is set before zeroing, so any accessor that enters the lock afterwards throws
        // instead of copying zeroed bytes.
        closed.set(true)
        synchronized(mutex) {
            token.fill(0)
            body.fill(0)
            signature.fill(0)
        }
        session.release(this)
    }
}
