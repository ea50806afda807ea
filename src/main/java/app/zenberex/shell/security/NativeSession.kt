/*
 * Wraps a granted login token as a session that numbers profile requests. requireActive gates each
 * use: it reruns authorize, then rejects a caller time outside (0, expiresAt) or a clock-measured
 * age outside [0, lifetime), closing the session on any failure. Each request reserves the current
 * counter, which claimRequest accepts once with the matching token copy. Closing zeroes the token.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeSession private constructor(
    val origin: String,
    val certificate: NativeDeviceCertificate,
    val roster: NativeDeviceRoster,
    private val token: ByteArray,
    private val expiresAt: Long,
    private val lifetime: Long,
    private val started: Long,
    private val authorize: () -> Unit,
    private val clock: () -> Long,
) : AutoCloseable {

    private var counter = 0L
    private var reserved = false
    private var closed = false
    val scope: NativeRecoveryScope get() = certificate.scope

    @Synchronized
    fun requireActive(now: Long) {
        if (closed) throw NativeVaultLocked()
        try {
            authorize()
        } catch (error: Exception) {
            close()
            throw error
        }
        // For example, started 1000 and lifetime 500 lock the session once clock reaches 1500, or
        // if clock reads below 1000.
        val elapsed = clock() - started
        if (
            now <= 0 ||
            now >= expiresAt ||
            elapsed < 0 ||
            elapsed >= lifetime
        ) {
            close()
            throw NativeVaultLocked()
        }
    }

    fun profileRequest(
        recovery: NativeAccountRecovery,
        now: Long,
    ): NativeProfileRequest = synchronized(this) {
        requireActive(now)
        // Largest integer exactly representable as a JavaScript number.
        if (counter == 9007199254740991L) {
            close()
            throw NativeVaultLocked()
        }
        counter += 1
        // Only the newest request can be claimed: claimRequest needs reserved set and its number
        // equal to counter, then clears reserved.
        reserved = true
        val request = NativeProfileRequest.create(
            this,
            token.copyOf(),
            counter,
        ) { requireActive(now) }
        try {
            request.attachProof(recovery.profileProof(request))
            requireActive(now)
            return request
        } catch (error: Exception) {
            // A failed proof closes the request, while the counter stays advanced.
            request.close()
            throw error
        }
    }

    @Synchronized
    internal fun claimRequest(candidate: ByteArray, number: Long) {
        check(!closed)
        authorize()
        // MessageDigest.isEqual compares the tokens without stopping at the first mismatching
        // byte.
        require(reserved && number == counter && MessageDigest.isEqual(candidate, token))
        reserved = false
    }

    @Synchronized
    override fun close() {
        closed = true
        token.fill(0)
    }

    companion object {
        internal fun create(
            attempt: NativeLoginAttempt,
            token: ByteArray,
            expiresAt: Long,
            lifetime: Long,
            started: Long,
            authorize: () -> Unit,
            clock: () -> Long,
        ): NativeSession {
            try {
                attempt.requireGrant(token, expiresAt)
                return NativeSession(
                    attempt.origin,
                    attempt.certificate,
                    attempt.roster,
                    token,
                    expiresAt,
                    lifetime,
                    started,
                    authorize,
                    clock,
                )
            } catch (error: Exception) {
                // The caller's token array is zeroed if the grant check or construction throws.
                token.fill(0)
                throw error
            }
        }
    }
}
