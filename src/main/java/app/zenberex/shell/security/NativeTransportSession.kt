/*
 * Runs a time-limited session whose bearer token and key sign one pending request at a time. The
 * constructor checks that scope, certificate and roster agree and that the lifetime is at most
 * 900,000 ms. `requireActive` runs before and during each operation and closes the session on any
 * failure. `request` signs a context built from copies of the token and body, then publishes the
 * result as pending until `release` or `close` clears it.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Active native transport session.
 *
 * Bearer and session-key bytes are owned privately; each request works on its own copies. Any
 * authority availability failure, expiry, or close closes the session and destroys the bearer bytes.
 */
internal class NativeTransportSession(
    val scope: NativeVaultScope,
    val certificate: NativeDeviceCertificate,
    val roster: NativeDeviceRoster,
    private val token: ByteArray,
    private val key: NativeTransportKey,
    private val createdAt: Long,
    val expiresAt: Long,
    private val started: Long,
    private val current: () -> Unit,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    private val counter = AtomicLong(0L)
    private val pending = AtomicReference<NativeTransportRequest?>(null)
    /**
     * This flag is held for the whole of `request`, so concurrent calls cannot both pass the
     * pending check; the losing call fails before touching the flag.
     */
    private val preparing = AtomicBoolean(false)
    /**
     * The token copy in `request` and the token wipe in `close` share this lock, so a copy never
     * reads half-zeroed bytes.
     */
    private val mutex = Any()

    init {
        require(scope.vault == "account-authority")
        require(
            certificate.scope == NativeRecoveryScope(scope.account, scope.epoch, scope.realm) &&
                certificate.device == scope.device,
        )
        require(roster.scope == certificate.scope)
        // Lifetime is capped at 900,000 ms of wall time, the same span that `requireActive`
        // measures in monotonic nanoseconds.
        require(
            createdAt > 0L &&
                expiresAt > createdAt &&
                expiresAt - createdAt <= 900_000L,
        )
    }

    /** Monotonic deadline in clock nanoseconds. */
    fun monotonicDeadlineNanos(): Long {
        requireActive()
        // For example, createdAt 1,000 and expiresAt 601,000 give 600,000 ms, so the deadline is
        // started + 600,000,000,000 ns; an overflow throws ArithmeticException.
        return Math.addExact(
            started,
            Math.multiplyExact(expiresAt - createdAt, 1_000_000L),
        )
    }

    fun requireActive() {
        if (closed.get()) throw NativeVaultLocked()
        try {
            current()
            val elapsed = clock() - started
            val wallTime = wallClock()
            // Both clocks must agree that the session is live: wall time in [createdAt, expiresAt)
            // and elapsed monotonic nanoseconds in [0, lifetime).
            if (wallTime < createdAt || wallTime >= expiresAt || elapsed < 0 || elapsed >= (expiresAt - createdAt) * 1_000_000L || closed.get()) {
                throw NativeVaultLocked()
            }
            key.requireActive()
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    /** Creates one in-memory request. The previous one must be released before another request can be created. */
    fun request(target: NativeMessageTransportTarget, body: ByteArray): NativeTransportRequest {
        requireActive()
        require(body.size in 2..MAX_BODY_BYTES)
        check(preparing.compareAndSet(false, true))
        var request: NativeTransportRequest? = null
        try {
            check(pending.get() == null)
            val id = counter.incrementAndGet()
            // Counters stay within 1 to 2^53 − 1; passing that range closes the session for good.
            if (id !in 1..(1L shl 53) - 1) {
                close()
                throw NativeVaultLocked()
            }
            val tokenCopy = synchronized(mutex) {
                if (closed.get()) throw NativeVaultLocked()
                token.copyOf()
            }
            val bodyCopy = body.copyOf()
            try {
                var signature: ByteArray? = null
                try {
                    val context = requestContext(
                        scope, certificate, roster, tokenCopy, key.digest(), expiresAt, id,
                        target, bodyCopy,
                    )
                    signature = key.sign(context)
                    val signed = signature
                    request = NativeTransportRequest(
                        session = this,
                        target = target,
                        counter = id,
                        token = tokenCopy,
                        body = bodyCopy,
                        signature = signed,
                    )
                    // If the session closes around the publish, this check fails, and `close` has
                    // already cleared and closed the pending request.
                    requireActive()
                    check(pending.compareAndSet(null, request))
                    requireActive()
                    request.requireActive()
                } finally {
                    // The signature, like the token and body copies below, is zeroed on every
                    // exit, success included, after the request has been built from it.
                    signature?.fill(0)
                }
            } finally {
                tokenCopy.fill(0)
                bodyCopy.fill(0)
            }
        } catch (error: Throwable) {
            // On failure the partial request is closed and `preparing` is reset, so a later call
            // can try again.
            request?.close()
            preparing.set(false)
            throw error
        }
        preparing.set(false)
        return request!!
    }

    internal fun release(request: NativeTransportRequest) {
        // Compare-and-set clears only this exact request, so a stale `release` cannot drop a newer
        // one.
        pending.compareAndSet(request, null)
    }

    override fun close() {
        // `closed` is set before the wipe, so a copy waiting on `mutex` sees it and throws instead
        // of copying zeros.
        closed.set(true)
        key.close()
        synchronized(mutex) { token.fill(0) }
        pending.getAndSet(null)?.close()
    }

    companion object {
        const val CONTENT_TYPE = "application/json"
        const val MAX_BODY_BYTES = 8 * 1024 * 1024

        /** Binds device, revision, bearer, method, path, body, expiry, and counter into one signing context. */
        internal fun requestContext(
            scope: NativeVaultScope,
            certificate: NativeDeviceCertificate,
            roster: NativeDeviceRoster,
            bearer: ByteArray,
            keyDigest: ByteArray,
            expiresAt: Long,
            counter: Long,
            target: NativeMessageTransportTarget,
            body: ByteArray,
        ): ByteArray = certificate.scope.context(
            "pearl/native-session/request/draft3",
            NativeWire.frame(
                listOf(
                    scope.realm.toByteArray(Charsets.US_ASCII),
                    scope.device.toByteArray(Charsets.US_ASCII),
                    NativeWire.hash(bearer),
                    certificate.authorityId(),
                    certificate.digest(),
                    roster.digest(),
                    NativeWire.long(roster.revision),
                    keyDigest,
                    NativeWire.long(expiresAt),
                    NativeWire.long(counter),
                    "POST".toByteArray(Charsets.US_ASCII),
                    target.path.toByteArray(Charsets.US_ASCII),
                    NativeWire.hash(body),
                    CONTENT_TYPE.toByteArray(Charsets.US_ASCII),
                ),
            ),
        )
    }
}
