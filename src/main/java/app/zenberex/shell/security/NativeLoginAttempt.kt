/*
 * Runs one client login for a device certificate: begin checks inputs and draws a 32-byte nonce,
 * input builds the opening request, acceptChallenge verifies and stores the server challenge,
 * proof has the recovery object sign it, and acceptGrant checks the grant and hands its token to a
 * new NativeSession. Every step is synchronized and first calls requireActive, which reruns
 * authorize and enforces a 90-second lifetime, closing the attempt on failure. The packet and
 * proved fields enforce that order, and close zeroes each secret held.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.security.SecureRandom

class NativeLoginAttempt private constructor(
    val origin: String,
    val certificate: NativeDeviceCertificate,
    val roster: NativeDeviceRoster,
    private val nonce: ByteArray,
    private val authorize: () -> Unit,
    private val clock: () -> Long,
    private val started: Long,
) : AutoCloseable {
    /**
     * Non-null once acceptChallenge succeeds; that blocks a second input or challenge and lets
     * proof run.
     */
    private var packet: ByteArray? = null
    private var challengeId: String? = null
    private var proved = false
    private var closed = false
    /**
     * Kept only so requireGrant can match the token handed to the session.
     */
    private var granted: ByteArray? = null
    private var grantedExpiry: Long = 0
    val scope: NativeRecoveryScope get() = certificate.scope

    @Synchronized
    fun requireActive() {
        if (closed) throw NativeVaultLocked()
        try {
            authorize()
        } catch (error: Exception) {
            close()
            throw error
        }
        // The attempt expires 90 seconds (in clock nanoseconds) after it began.
        val elapsed = clock() - started
        // A negative elapsed value, from a clock reading earlier than started, also locks the
        // attempt; exactly 90,000,000,000 already counts as expired.
        if (elapsed !in 0L..<90_000_000_000L) {
            close()
            throw NativeVaultLocked()
        }
    }

    @Synchronized
    fun input(): ByteArray {
        requireActive()
        check(packet == null)
        return NativeFlatJson.encode(
            linkedMapOf(
                "account" to scope.account,
                "device" to certificate.device,
                "clientNonce" to NativeWire.encoded(nonce),
            ),
        )
    }

    @Synchronized
    fun acceptChallenge(reply: ByteArray, now: Long): ByteArray {
        requireActive()
        check(packet == null)
        val response = NativeFlatJson.decode(
            reply,
            setOf("challengeId", "challenge"),
        )
        // These bounds match the 210 to 1024 byte range that NativeLoginChallenge.verify requires
        // of the packet.
        val challengePacket = NativeWire.bytes(
            response.getValue("challenge") as String,
            210,
            1024,
        )
        val received = response.getValue("challengeId") as String
        // The challenge id must be the hex digest of the challenge packet.
        val expected = NativeWire.hex(NativeWire.hash(challengePacket))
        require(received == expected)
        NativeLoginChallenge.verify(
            challengePacket,
            origin,
            certificate,
            roster,
            nonce,
            now,
        )
        // Checked again because verify may take long enough for the lifetime or authorization to
        // lapse before any state is stored.
        requireActive()
        // The stored copy is separate from the returned array, so close zeroes it without touching
        // the caller's bytes.
        packet = challengePacket.copyOf()
        challengeId = received
        return challengePacket
    }

    @Synchronized
    fun proof(recovery: NativeAccountRecovery, now: Long): ByteArray {
        requireActive()
        check(!proved)
        val answer = recovery.loginProof(
            origin,
            certificate.authorityId(),
            nonce,
            requireNotNull(packet),
            now,
        )
        try {
            requireActive()
            proved = true
            return NativeFlatJson.encode(
                linkedMapOf(
                    "challengeId" to requireNotNull(challengeId),
                    "signature" to NativeWire.encoded(answer),
                ),
            )
        } finally {
            // The raw signature is wiped whether or not encoding succeeds.
            answer.fill(0)
        }
    }

    @Synchronized
    fun acceptGrant(reply: ByteArray, now: Long): NativeSession {
        requireActive()
        check(packet != null && proved)
        val grant = NativeFlatJson.decode(
            reply,
            setOf(
                "token",
                "expiresAt",
                "account",
                "device",
                "epoch",
                "authorityId",
                "certificateId",
                "rosterId",
                "rosterRevision",
                "challengeId",
            ),
        )
        // Each echoed field must equal this attempt's own value, or require throws
        // IllegalArgumentException.
        require(
            grant["challengeId"] == challengeId &&
                grant["account"] == scope.account &&
                grant["device"] == certificate.device &&
                grant["epoch"] == scope.epoch &&
                grant["authorityId"] == NativeWire.hex(certificate.authorityId()) &&
                grant["certificateId"] == NativeWire.hex(certificate.digest()) &&
                grant["rosterId"] == NativeWire.hex(roster.digest()) &&
                grant["rosterRevision"] == roster.revision,
        )
        val expiresAt = grant["expiresAt"] as Long
        // With now = 1,000 the accepted expiresAt range is 1,001 to 901,000.
        require(
            now > 0 &&
                expiresAt > now &&
                expiresAt - now <= 900_000L,
        )
        val text = grant["token"] as String
        // Validates the token shape; the decoded bytes are not kept.
        NativeWire.bytes(
            text,
            32,
            32,
        ).fill(0)
        requireActive()
        granted = text.toByteArray(Charsets.US_ASCII)
        grantedExpiry = expiresAt
        // The attempt is closed once the session has been handed out or creation failed.
        return try {
            val token = requireNotNull(granted)
            val copy = token.copyOf()
            // The remaining lifetime is scaled by 1,000,000, so 600,000 becomes 600,000,000,000,
            // and the session also gets the current clock reading plus the same authorize and
            // clock callbacks.
            NativeSession.create(
                this,
                copy,
                expiresAt,
                (expiresAt - now) * 1_000_000L,
                clock(),
                authorize,
                clock,
            )
        } finally {
            close()
        }
    }

    @Synchronized
    internal fun requireGrant(token: ByteArray, expiresAt: Long) {
        // Since acceptGrant closes the attempt in its finally block, this passes only while
        // NativeSession.create is running; later calls throw NativeVaultLocked.
        requireActive()
        require(
            grantedExpiry == expiresAt &&
                granted?.let { MessageDigest.isEqual(it, token) } == true,
        )
    }

    @Synchronized
    override fun close() {
        // Repeat calls only zero and clear the fields again; once closed, every method that calls
        // requireActive throws NativeVaultLocked.
        closed = true
        nonce.fill(0)
        packet?.fill(0)
        packet = null
        challengeId = null
        granted?.fill(0)
        granted = null
    }

    internal companion object {
        fun begin(
            origin: String,
            certificate: NativeDeviceCertificate,
            roster: NativeDeviceRoster,
            authorize: () -> Unit,
            clock: () -> Long,
        ): NativeLoginAttempt {
            NativeRealm.requireCanonical(origin)
            require(certificate.scope.realm == origin)
            // The roster's entry for the device must encode byte-for-byte like the certificate, so
            // a mismatched roster fails before any nonce exists.
            require(
                roster.scope == certificate.scope &&
                    MessageDigest.isEqual(
                        requireNotNull(roster.device(certificate.device)).encoded(),
                        certificate.encoded(),
                    ),
            )
            // authorize runs before the nonce is drawn, so a refused caller never gets an attempt.
            authorize()
            val random = ByteArray(32)
            SecureRandom().nextBytes(random)
            return NativeLoginAttempt(
                origin,
                certificate,
                roster,
                random,
                authorize,
                clock,
                clock(),
            )
        }
    }
}
