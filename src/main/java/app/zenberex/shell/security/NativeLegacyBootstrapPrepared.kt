/*
 * Guards verified legacy bootstrap material through one forward-only pass, after which the
 * publication is handed to the caller. The caller must call beginContinuity first, then use
 * authenticatedChallengeBody or requireContinuity with the returned continuity, and finish with
 * continuePublication. Any failure in the begin or publish steps closes the whole object,
 * releasing material, pins, publication and continuity and invoking cancelled.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference

// Holds verified legacy bootstrap material until a continuity is begun and the publication is handed over.
class NativeLegacyBootstrapPrepared internal constructor(
    val scope: NativeVaultScope,
    private val publication: NativeHardwareEnrollmentPublication,
    private val pins: NativeLegacyTrustedPinCapture,
    private val material: NativeLegacyBootstrapMaterial,
    private val current: () -> Unit,
    private val cancelled: () -> Unit,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
) : AutoCloseable {
    /**
     * Phases only move forward, and CLOSED is terminal.
     */
    private enum class Phase { PREPARED, STARTING, CONTINUITY, PUBLISHING, CLOSED }
    private val phase = AtomicReference(Phase.PREPARED)
    private val continuity = AtomicReference<NativeEnrollmentContinuity?>()
    init {
        // All four inputs must belong to the same scope, or construction fails.
        require(scope == publication.scope && scope == pins.scope &&
            scope == material.scope)
        val publicPoint = material.publicPoint()
        // Constant-time comparison. requireNotNull throws when the pins hold no point for the
        // account.
        require(MessageDigest.isEqual(publicPoint, requireNotNull(pins.pointFor(scope.account))) &&
            MessageDigest.isEqual(material.provedPin.encoded(), pins.trustedPin().encoded()))
    }

    /**
     * The closed check runs both before and after the callbacks, so a close that happens during
     * them is still caught.
     */
    private fun requireActive() {
        if (phase.get() == Phase.CLOSED) throw NativeVaultLocked()
        current(); material.requireActive(); pins.requireActive()
        if (phase.get() == Phase.CLOSED) throw NativeVaultLocked()
    }

    fun beginContinuity(): NativeEnrollmentContinuity {
        var fresh: NativeEnrollmentContinuity? = null
        try {
            // The compareAndSet lets only the first call proceed. A second call fails the check
            // and closes everything.
            requireActive(); check(phase.compareAndSet(Phase.PREPARED, Phase.STARTING))
            fresh = NativeEnrollmentContinuity.begin(
                publication,
                pins,
                material.takeVerifier(),
                clock,
                wallClock,
            )
            // The continuity slot must still be empty, so only one continuity is ever stored.
            if (!continuity.compareAndSet(null, fresh)) throw NativeVaultLocked()
            requireActive(); check(phase.compareAndSet(Phase.STARTING, Phase.CONTINUITY))
            return fresh
        } catch (error: Throwable) {
            // The new continuity is closed before this object, and any close errors are attached
            // to the original error.
            fresh?.closeQuietly(error); closeQuietly(error); throw error
        }
    }

    fun authenticatedChallengeBody(
        expected: NativeEnrollmentContinuity,
    ): ByteArray {
        requireContinuity(expected)
        val body = expected.challengeBody()
        val ticket = material.bootstrapTicket()
        try {
            // Decoding is limited to these keys, and bootstrapTicket is then added as an extra
            // field.
            val fields = NativeFlatJson.decode(
                body,
                setOf(
                    "account",
                    "device",
                    "epoch",
                    "authorityId",
                    "roster",
                    "capsule",
                    "clientNonce",
                    "legacyPublic",
                    "verifier",
                ),
            )
            // The proof callback checks again that both this object and the continuity are still
            // live.
            return nativeDeviceProofBody(
                NativeFlatJson.encode(fields + ("bootstrapTicket" to NativeWire.encoded(ticket)))
            ) { requireActive(); expected.requireActive() }
        } finally {
            // Both sensitive buffers are zeroed even when decoding or encoding throws.
            body.fill(0); ticket.fill(0)
        }
    }

    fun requireContinuity(expected: NativeEnrollmentContinuity) {
        requireActive()
        check(phase.get() == Phase.CONTINUITY && continuity.get() === expected)
        expected.requireActive()
    }

    fun continuePublication(
        expected: NativeEnrollmentContinuity,
    ): NativeHardwareEnrollmentPublication {
        try {
            requireContinuity(expected)
            val taken = expected.takePublication()
            // The continuity must return the same publication instance that was given at
            // construction.
            check(taken === publication && phase.compareAndSet(Phase.CONTINUITY, Phase.PUBLISHING))
            // The bootstrap material is no longer needed once the publication is handed over.
            material.close(); current(); taken.requireActive(); return taken
        } catch (error: Throwable) {
            close(); throw error
        }
    }

    override fun close() {
        // Only the first close does the cleanup and calls cancelled.
        if (phase.getAndSet(Phase.CLOSED) == Phase.CLOSED) return
        continuity.getAndSet(null)?.closeQuietly()
        material.closeQuietly(); pins.closeQuietly(); publication.closeQuietly(); cancelled()
    }

    private fun AutoCloseable.closeQuietly(error: Throwable? = null) {
        try { close() } catch (closeError: Throwable) {
            // addSuppressed rejects self-suppression, so an error equal to the original is
            // skipped.
            if (error != null && closeError !== error) error.addSuppressed(closeError)
        }
    }
}
