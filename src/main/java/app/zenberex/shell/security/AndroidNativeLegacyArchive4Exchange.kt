/*
 * Sends caller-owned request bodies to legacy archive targets over a native transport session. The
 * completion target is kept for complete(), which needs an authorization and runs under a
 * deadline. Every send goes through postOwned, which re-checks liveness at each step and allows
 * one send at a time. It keeps the request pending until a valid response arrives, so a retry must
 * resend the same target and bytes. The atomic fields are shared with close(), which may run from
 * another thread or the deadline callback. Any failed liveness check closes the exchange for good.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class AndroidNativeLegacyArchive4Exchange(
    private val session: NativeTransportSession,
    private val current: () -> Unit,
) : NativeLegacyArchive4Exchange {

    private val client = AndroidNativeTransportClient(session.scope.realm)
    private val closed = AtomicBoolean(false)
    private val sending = AtomicBoolean(false)
    private val pending = AtomicReference<NativeTransportRequest?>()
    private val call = AtomicReference<NativeTransportHttpCall?>()

    override val scope: NativeVaultScope
        get() = session.scope
    override val certificate: NativeDeviceCertificate
        get() = session.certificate
    override val roster: NativeDeviceRoster
        get() = session.roster

    /**
     * Checks current() and then the session, and reads closed again afterwards in case close() ran
     * meanwhile. Any exception closes the whole exchange before it is rethrown.
     */
    override fun requireActive() {
        if (closed.get()) throw NativeVaultLocked()
        try {
            current()
            session.requireActive()
            if (closed.get()) throw NativeVaultLocked()
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    override fun post(target: NativeLegacyArchive4Target, ownedBody: ByteArray): ByteArray {
        // COMPLETE is reachable only through complete(), which supplies an authorization. The body
        // is zeroed before rejecting because the caller handed over ownership.
        if (target == NativeLegacyArchive4Target.COMPLETE) {
            ownedBody.fill(0)
            throw NativeRecoveryRejected()
        }
        return postOwned(target, ownedBody, authorization = null)
    }

    override fun complete(
        authorization: NativeLegacyArchive4CompletionAuthorization,
        clock: () -> Long,
        schedule: (Long, () -> Unit) -> AutoCloseable,
    ): ByteArray {
        try {
            authorization.requireActive(scope)
            requireActive()
        } catch (error: Exception) {
            try {
                close()
            } finally {
                authorization.close()
            }
            throw error
        }
        // If the monotonic deadline passes, the resource closes this exchange, which aborts the
        // in-flight call, and then the authorization. deadline.close() in the finally stops the
        // timer whether the post returns or throws.
        val deadline = NativeTransportDeadlineOwner.startUntil(
            resource = {
                try {
                    close()
                } finally {
                    authorization.close()
                }
            },
            deadlineNanos = authorization.monotonicDeadlineNanos(),
            clock = clock,
            schedule = schedule,
        )
        try {
            return postOwned(
                NativeLegacyArchive4Target.COMPLETE,
                authorization.body(),
                authorization,
            )
        } finally {
            deadline.close()
        }
    }

    private fun postOwned(
        target: NativeLegacyArchive4Target,
        ownedBody: ByteArray,
        authorization: NativeLegacyArchive4CompletionAuthorization?,
    ): ByteArray {
        var created: NativeTransportRequest? = null
        var acquired = false
        try {
            authorization?.requireActive(scope)
            requireActive()
            // A concurrent second send fails here. acquired makes sure only the thread that set
            // the flag clears it in the finally.
            check(sending.compareAndSet(false, true))
            acquired = true
            // A body of size 1 or 90,001 is rejected, and the finally still zeroes it.
            require(ownedBody.size in 2..90_000)
            // Rejects a target whose path matches no transport target, or more than one.
            val transportTarget = NativeMessageTransportTarget.values()
                .singleOrNull { it.path == target.path }
                ?: throw NativeRecoveryRejected()
            val request: NativeTransportRequest
            val previous = pending.get()
            if (previous != null) {
                // A request left pending by an earlier attempt may only be resent unchanged.
                val old = previous.body()
                try {
                    require(previous.target == transportTarget && MessageDigest.isEqual(old, ownedBody))
                } finally {
                    old.fill(0)
                }
                request = previous
            } else {
                // created holds the new request until pending takes ownership, so a failure before
                // that closes it in the finally.
                request = session.request(transportTarget, ownedBody)
                created = request
                requireActive()
                check(pending.compareAndSet(null, request))
                created = null
            }
            request.requireActive()
            requireActive()
            // The authorize callback lets the client re-check the authorization while the message
            // is sent.
            val activeCall = client.message(
                request,
                authorize = { authorization?.requireActive(scope) },
            )
            try {
                // Publishing the call lets close() abort it from another thread.
                check(call.compareAndSet(null, activeCall))
                requireActive()
                activeCall.requireActive()
                val response = client.read(activeCall)
                try {
                    authorization?.requireActive(scope)
                    requireActive()
                    // If this check or any check above it throws, the response is zeroed and the
                    // request stays pending for an identical retry.
                    require(response.size in 2..131_072)
                    check(pending.compareAndSet(request, null))
                    request.close()
                    return response
                } catch (error: Exception) {
                    response.fill(0)
                    throw error
                }
            } finally {
                // compareAndSet leaves the slot alone if close() already took the call. The call
                // is closed either way.
                call.compareAndSet(activeCall, null)
                activeCall.close()
            }
        } finally {
            created?.close()
            ownedBody.fill(0)
            if (acquired) sending.set(false)
        }
    }

    override fun close() {
        // Only the first call does the teardown. The nested finally blocks close the session even
        // if closing the call or the pending request throws.
        if (!closed.compareAndSet(false, true)) return
        try {
            call.getAndSet(null)?.close()
        } finally {
            try {
                pending.getAndSet(null)?.close()
            } finally {
                session.close()
            }
        }
    }

    /**
     * Passes only when closed and both slots are empty, and the session throws NativeVaultLocked.
     * If the session returns normally, check(false) fails. Any other exception propagates.
     */
    override fun requireClosed() {
        check(closed.get() && pending.get() == null && call.get() == null)
        try {
            session.requireActive()
            check(false)
        } catch (locked: NativeVaultLocked) {
            return
        }
    }
}
