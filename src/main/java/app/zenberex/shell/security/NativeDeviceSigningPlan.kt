/*
 * Builds short-lived signing plans for a device key and enforces their use. Each companion factory
 * validates its source object, checks that the wall clock leaves room for a 60-second lifetime,
 * and builds a signing binding for the scope and key. It then runs a freshness callback and
 * constructs a plan whose expiry is usually the earlier of a source deadline and wall + 60 s. A
 * plan only moves forward: ACTIVE, then DELIVERY, then CLOSED. Each check re-tests the phase,
 * monotonic age, wall window and, optionally, the freshness callback, and closes the plan on any
 * failure. Callers claim it, read its context, consume it for delivery, then turn a signature into
 * a proof receipt.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Attempt-scoped device signing plan. Each plan binds a scope, purpose,
 * signing public key and proof context, and stops admitting use once its
 * wall-clock expiry or its monotonic lifetime has passed.
 */
internal class NativeDeviceSigningPlan private constructor(
    val scope: NativeVaultScope,
    val purpose: NativeDeviceSigningPurpose,
    publicKey: ByteArray,
    context: ByteArray,
    private val expiresAt: Long,
    private val current: () -> Unit,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
    private val started: Long,
    private val createdAt: Long,
) : AutoCloseable {
    /**
     * The key and context are copied at construction, so later changes to the caller's arrays do
     * not reach the plan.
     */
    private val publicKeyCopy = publicKey.copyOf()
    private val context = context.copyOf()
    /**
     * Set at most once by claim(). A second claim fails and the flag is never reset.
     */
    private val claimed = AtomicBoolean(false)
    /**
     * The only transitions are the compareAndSet from ACTIVE to DELIVERY in consumeForDelivery and
     * close(), which sets CLOSED from any phase. No path returns to ACTIVE.
     */
    private val phase = AtomicReference(Phase.ACTIVE)

    /**
     * Returns a fresh copy on every call without any phase or clock check, so it still answers
     * after close().
     */
    fun signingPublic(): ByteArray = publicKeyCopy.copyOf()

    /**
     * Runs the full active check, including the freshness callback supplied by the factory.
     */
    fun requireActive() {
        requirePhase(Phase.ACTIVE, checkCurrent = true)
    }

    /**
     * Same as requireActive but skips the freshness callback, so only the phase and both clocks
     * are tested.
     */
    internal fun requirePromptAdmission() {
        requirePhase(Phase.ACTIVE, checkCurrent = false)
    }

    /**
     * The first phase mismatch throws outside the try, so it does not close the plan. Inside,
     * monotonic age must lie in [0, 60 s) and wall time in [createdAt, expiresAt). For example,
     * with createdAt=1_000_000 and expiresAt=1_060_000, a wall time of 1_059_999 passes but
     * 1_060_000 or 999_999 fails. The phase is read again last because close() may run
     * concurrently while the callback executes.
     */
    private fun requirePhase(expected: Phase, checkCurrent: Boolean) {
        if (phase.get() != expected) throw NativeVaultLocked()
        try {
            if (checkCurrent) current()
            val monotonic = clock() - started
            val wall = wallClock()
            // A negative monotonic age, meaning the clock reads below started, is rejected just
            // like an exhausted one. For example, started=1_000 and clock()=60_000_001_000 give
            // exactly 60_000_000_000, which is rejected.
            if (monotonic < 0 || monotonic >= MONOTONIC_LIFETIME_NANOS ||
                wall < createdAt || wall >= expiresAt || phase.get() != expected
            ) throw NativeVaultLocked()
        } catch (error: Exception) {
            // Any failure here, including one thrown by the freshness callback, closes the plan
            // permanently before the error propagates.
            close()
            throw error
        }
    }

    /**
     * Moves the plan from the active phase to delivery; fails if the plan
     * has already left the active phase.
     */
    internal fun consumeForDelivery() {
        // Checking first means an expired or stale plan is closed instead of being moved into
        // delivery.
        requireActive()
        // Only one caller can win the move to DELIVERY. A losing concurrent caller gets
        // NativeVaultLocked, but this failure does not close the plan.
        if (!phase.compareAndSet(Phase.ACTIVE, Phase.DELIVERY)) throw NativeVaultLocked()
        // Re-verifies freshness in the new phase, so a plan that went stale during the swap is
        // closed.
        requireDeliveryCurrent()
    }

    /**
     * Delivery-phase counterpart of requireActive, including the freshness callback.
     */
    internal fun requireDeliveryCurrent() {
        requirePhase(Phase.DELIVERY, checkCurrent = true)
    }

    /**
     * Delivery-phase counterpart of requirePromptAdmission, testing only the phase and clocks.
     */
    internal fun requireDeliveryAdmission() {
        requirePhase(Phase.DELIVERY, checkCurrent = false)
    }

    /**
     * Allowed only after consumeForDelivery. The deadline receives the same expiry, creation time,
     * monotonic start and clock functions, so it can apply the plan's window to the signed proof.
     */
    internal fun proofReceipt(signature: ByteArray): NativeDeviceSignedProof {
        requireDeliveryAdmission()
        return NativeDeviceSignedProof(
            scope,
            purpose,
            context,
            signature,
            NativeDeviceProofDeadline(
                scope,
                purpose,
                expiresAt,
                createdAt,
                started,
                clock,
                wallClock
            ),
        )
    }

    /**
     * The active check runs before the flag, so an expired plan closes rather than being marked
     * claimed. A repeat call throws IllegalStateException from check.
     */
    internal fun claim() {
        requireActive()
        check(claimed.compareAndSet(false, true))
    }

    /**
     * requireActive returns Unit, and let only sequences the check before returning a copy of the
     * context.
     */
    internal fun context(): ByteArray = requireActive().let { context.copyOf() }

    /**
     * Unconditional and repeatable. Because requirePhase is only ever asked for ACTIVE or
     * DELIVERY, every later check throws NativeVaultLocked.
     */
    override fun close() {
        phase.set(Phase.CLOSED)
    }

    private enum class Phase { ACTIVE, DELIVERY, CLOSED }

    /**
     * Every factory follows the same order: validate the source, bound the wall clock, build the
     * binding, run freshness once, then construct the plan and call requireActive on it.
     */
    companion object {
        /**
         * Any exception, including one from the new plan's own requireActive, closes the
         * continuity before it is rethrown.
         */
        fun enrollmentContinuity(
            continuity: NativeEnrollmentContinuity,
            current: () -> Unit,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeDeviceSigningPlan = try {
            continuity.establishDetached()
            val wall = wallClock()
            // The value must be positive and small enough that wall + 60_000 cannot overflow. For
            // example, Long.MAX_VALUE - 59_999 is rejected.
            require(wall > 0 && wall <= Long.MAX_VALUE - PLAN_LIFETIME_MILLIS)
            val scope = continuity.scope
            val publicKey = continuity.certificate.signingPublic()
            // The binding object is discarded, so only whether its construction throws affects
            // this path.
            NativeDeviceSigningBinding(scope, publicKey)
            // Becomes the plan's freshness callback, so every full check requires the continuity
            // to still be detached before the caller's check runs.
            val continuityCurrent = {
                continuity.requireDetached()
                current()
            }
            // Running the callback once before construction means a stale continuity fails before
            // any plan exists.
            continuityCurrent()
            // Expiry is the earlier of the two deadlines. If the continuity ends at wall + 20_000,
            // the plan ends there; if it ends at wall + 90_000, the plan ends at wall + 60_000.
            // started and createdAt are sampled here.
            NativeDeviceSigningPlan(
                scope,
                NativeDeviceSigningPurpose.ENROLLMENT,
                publicKey,
                continuity.proofContext(),
                minOf(continuity.expiresAt(), wall + PLAN_LIFETIME_MILLIS),
                continuityCurrent,
                clock,
                wallClock,
                clock(),
                wall,
            ).apply { requireActive() }
        } catch (error: Exception) {
            continuity.close()
            throw error
        }

        /**
         * Mirrors enrollmentContinuity for a hardware publication, which is also closed if any
         * step fails.
         */
        fun publication3(
            publication: NativeHardwareEnrollmentPublication,
            current: () -> Unit,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeDeviceSigningPlan = try {
            publication.establishDetached()
            val wall = wallClock()
            require(wall > 0 && wall <= Long.MAX_VALUE - PLAN_LIFETIME_MILLIS)
            val scope = publication.scope
            val publicKey = publication.certificate.signingPublic()
            NativeDeviceSigningBinding(scope, publicKey)
            val publicationCurrent = {
                publication.requireDetached()
                current()
            }
            publicationCurrent()
            NativeDeviceSigningPlan(
                scope,
                NativeDeviceSigningPurpose.ENROLLMENT,
                publicKey,
                publication.proofContext(),
                minOf(publication.expiresAt(), wall + PLAN_LIFETIME_MILLIS),
                publicationCurrent,
                clock,
                wallClock,
                clock(),
                wall,
            ).apply { requireActive() }
        } catch (error: Exception) {
            publication.close()
            throw error
        }

        /**
         * The access is checked against the attempt's scope and then closed before the attempt is
         * detached with it. The finally block closes it again on every path.
         */
        fun login3(
            access: NativeVaultAccess,
            attempt: NativeTransportLoginAttempt,
            current: () -> Unit,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeDeviceSigningPlan = try {
            access.requireScope(attempt.scope)
            // The challenge is fetched before the clock check, and its expiresAt later caps the
            // plan's expiry.
            val challenge = attempt.verifiedChallenge()
            val wall = wallClock()
            require(wall > 0 && wall <= Long.MAX_VALUE - PLAN_LIFETIME_MILLIS)
            current()
            access.requireActive()
            // Closing here happens only after access.requireActive has passed, and it happens
            // before establishDetached receives the access.
            access.close()
            attempt.establishDetached(access)
            val attemptCurrent = {
                attempt.requireDetached()
                current()
            }
            NativeDeviceSigningPlan(
                attempt.scope,
                NativeDeviceSigningPurpose.LOGIN,
                attempt.certificate.signingPublic(),
                challenge.proofContext(),
                minOf(challenge.expiresAt, wall + PLAN_LIFETIME_MILLIS),
                attemptCurrent,
                clock,
                wallClock,
                clock(),
                wall,
            ).apply { requireActive() }
        } catch (error: Exception) {
            // Only the attempt is closed on failure here; the access is handled by finally.
            attempt.close()
            throw error
        } finally {
            access.close()
        }

        /**
         * This path has no try/catch, so the receipt is not closed on failure. Expiry is a flat
         * wall + 60 s with no receipt deadline.
         */
        fun archive(
            receipt: NativeLegacyArchive4Receipt,
            current: () -> Unit,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeDeviceSigningPlan {
            receipt.requireDetached()
            val wall = wallClock()
            require(wall > 0 && wall <= Long.MAX_VALUE - PLAN_LIFETIME_MILLIS)
            // The scope takes account, epoch and realm from the manifest and the device from the
            // certificate, with a fixed vault name.
            val scope = NativeVaultScope(
                receipt.manifest.scope.account,
                receipt.certificate.device,
                "account-authority",
                receipt.manifest.scope.epoch,
                receipt.manifest.scope.realm,
            )
            val publicKey = receipt.certificate.signingPublic()
            NativeDeviceSigningBinding(scope, publicKey)
            val receiptCurrent = {
                receipt.requireDetached()
                current()
            }
            receiptCurrent()
            return NativeDeviceSigningPlan(
                scope,
                NativeDeviceSigningPurpose.ARCHIVE,
                publicKey,
                receipt.proofContext(),
                wall + PLAN_LIFETIME_MILLIS,
                receiptCurrent,
                clock,
                wallClock,
                clock(),
                wall,
            ).apply { requireActive() }
        }

        /**
         * Identical to the other archive overload but takes a chunk receipt.
         */
        fun archive(
            receipt: NativeLegacyChunkReceipt,
            current: () -> Unit,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeDeviceSigningPlan {
            receipt.requireDetached()
            val wall = wallClock()
            require(wall > 0 && wall <= Long.MAX_VALUE - PLAN_LIFETIME_MILLIS)
            val scope = NativeVaultScope(
                receipt.manifest.scope.account,
                receipt.certificate.device,
                "account-authority",
                receipt.manifest.scope.epoch,
                receipt.manifest.scope.realm,
            )
            val publicKey = receipt.certificate.signingPublic()
            NativeDeviceSigningBinding(scope, publicKey)
            val receiptCurrent = {
                receipt.requireDetached()
                current()
            }
            receiptCurrent()
            return NativeDeviceSigningPlan(
                scope,
                NativeDeviceSigningPurpose.ARCHIVE,
                publicKey,
                receipt.proofContext(),
                wall + PLAN_LIFETIME_MILLIS,
                receiptCurrent,
                clock,
                wallClock,
                clock(),
                wall,
            ).apply { requireActive() }
        }

        /**
         * The proof is checked against the creation wall time here. Its freshness callback
         * re-reads wallClock on every plan check, so the proof's own window is enforced
         * continuously.
         */
        fun groupMembership(
            proof: NativeGroupMembershipProofPlan,
            current: () -> Unit,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeDeviceSigningPlan {
            proof.requireDetached()
            val wall = wallClock()
            require(wall > 0 && wall <= Long.MAX_VALUE - PLAN_LIFETIME_MILLIS)
            proof.requireAt(wall)
            val scope = proof.scope
            val publicKey = proof.signingPublic()
            NativeDeviceSigningBinding(scope, publicKey)
            val proofCurrent = {
                proof.requireAt(wallClock())
                current()
            }
            proofCurrent()
            return NativeDeviceSigningPlan(
                scope,
                NativeDeviceSigningPurpose.GROUP_MEMBERSHIP,
                publicKey,
                proof.proofContext(),
                minOf(proof.expiresAt, wall + PLAN_LIFETIME_MILLIS),
                proofCurrent,
                clock,
                wallClock,
                clock(),
                wall,
            ).apply { requireActive() }
        }

        /**
         * The caller's callback is used directly with no wrapper. All conditions must hold
         * together, or the require throws IllegalArgumentException.
         */
        fun ratchet3Delegation(
            scope: NativeVaultScope,
            certificate: NativeDeviceCertificate,
            delegation: NativeRatchet3Delegation,
            current: () -> Unit,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeDeviceSigningPlan {
            val wall = wallClock()
            require(wall > 0 && wall <= Long.MAX_VALUE - PLAN_LIFETIME_MILLIS)
            // The delegation window is half-open. With issued=1_000 and notAfter=5_000, a wall
            // time of 4_999 passes and 5_000 fails. The delegate key must differ from the
            // certificate's signing key, and the certificate digest in hex must match the
            // delegation.
            require(
                scope.vault == "account-authority" &&
                    certificate.scope == NativeRecoveryScope(scope.account, scope.epoch, scope.realm) &&
                    certificate.device == scope.device &&
                    delegation.scope == certificate.scope &&
                    delegation.device == scope.device &&
                    delegation.certificate == NativeWire.hex(certificate.digest()) &&
                    wall in delegation.issued until delegation.notAfter &&
                    !MessageDigest.isEqual(delegation.delegate(), certificate.signingPublic()),
            )
            val publicKey = certificate.signingPublic()
            NativeDeviceSigningBinding(scope, publicKey)
            current()
            return NativeDeviceSigningPlan(
                scope,
                NativeDeviceSigningPurpose.RATCHET3_BUNDLE,
                publicKey,
                delegation.context(),
                minOf(delegation.notAfter, wall + PLAN_LIFETIME_MILLIS),
                current,
                clock,
                wallClock,
                clock(),
                wall,
            ).apply { requireActive() }
        }

        /**
         * Expiry is a flat wall + 60 s. The caller's context must be 32 to 4096 bytes inclusive,
         * so 31 or 4097 bytes are rejected.
         */
        fun ratchet3Group(
            scope: NativeVaultScope,
            certificate: NativeDeviceCertificate,
            context: ByteArray,
            current: () -> Unit,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeDeviceSigningPlan {
            val wall = wallClock()
            require(wall > 0 && wall <= Long.MAX_VALUE - PLAN_LIFETIME_MILLIS)
            require(context.size in 32..4096)
            require(
                scope.vault == "account-authority" &&
                    certificate.scope == NativeRecoveryScope(scope.account, scope.epoch, scope.realm) &&
                    certificate.device == scope.device,
            )
            val publicKey = certificate.signingPublic()
            NativeDeviceSigningBinding(scope, publicKey)
            current()
            return NativeDeviceSigningPlan(
                scope,
                NativeDeviceSigningPurpose.GROUP_MEMBERSHIP,
                publicKey,
                context,
                wall + PLAN_LIFETIME_MILLIS,
                current,
                clock,
                wallClock,
                clock(),
                wall,
            ).apply { requireActive() }
        }

        /**
         * The signed context is a statement derived from the certificate scope, device and ask,
         * rather than a value supplied by the caller.
         */
        fun phoneConfirm(
            scope: NativeVaultScope,
            certificate: NativeDeviceCertificate,
            ask: NativePhoneConfirmAsk,
            current: () -> Unit,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeDeviceSigningPlan {
            val wall = wallClock()
            require(wall > 0 && wall <= Long.MAX_VALUE - PLAN_LIFETIME_MILLIS)
            require(
                scope.vault == "account-authority" &&
                    certificate.scope == NativeRecoveryScope(scope.account, scope.epoch, scope.realm) &&
                    certificate.device == scope.device,
            )
            val publicKey = certificate.signingPublic()
            NativeDeviceSigningBinding(scope, publicKey)
            val statement = NativePhoneConfirm.statement(
                certificate.scope,
                scope.device,
                ask,
            )
            current()
            return NativeDeviceSigningPlan(
                scope,
                NativeDeviceSigningPurpose.PHONE_CONFIRM,
                publicKey,
                statement,
                wall + PLAN_LIFETIME_MILLIS,
                current,
                clock,
                wallClock,
                clock(),
                wall,
            ).apply { requireActive() }
        }

        /**
         * Both the proof context and the freshness callback pass the monotonic clock to the proof
         * rather than the wall clock.
         */
        fun migration(
            proof: NativeLegacyMigrationProof,
            current: () -> Unit,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeDeviceSigningPlan {
            proof.requireDetached()
            val wall = wallClock()
            require(wall > 0 && wall <= Long.MAX_VALUE - PLAN_LIFETIME_MILLIS)
            val scope = NativeVaultScope(
                proof.scope.account,
                proof.certificate.device,
                "account-authority",
                proof.scope.epoch,
                proof.scope.realm,
            )
            val publicKey = proof.certificate.signingPublic()
            NativeDeviceSigningBinding(scope, publicKey)
            val context = proof.proofContext(clock())
            val proofCurrent = {
                proof.requireActive(clock())
                current()
            }
            proofCurrent()
            return NativeDeviceSigningPlan(
                scope,
                NativeDeviceSigningPurpose.MIGRATION,
                publicKey,
                context,
                wall + PLAN_LIFETIME_MILLIS,
                proofCurrent,
                clock,
                wallClock,
                clock(),
                wall,
            ).apply { requireActive() }
        }

        /**
         * Requires the account-authority vault and checks the proof at creation wall time, then
         * again on every plan check through the callback.
         */
        fun handshake(
            proof: NativeRatchetHandshakeProofPlan,
            current: () -> Unit,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeDeviceSigningPlan {
            proof.requireDetached()
            val wall = wallClock()
            require(wall > 0 && wall <= Long.MAX_VALUE - PLAN_LIFETIME_MILLIS)
            proof.requireAt(wall)
            val scope = proof.scope
            require(scope.vault == "account-authority")
            // Built only for the constructor's own checks; the value is not kept.
            NativeRecoveryScope(scope.account, scope.epoch, scope.realm)
            val publicKey = proof.signingPublic()
            NativeDeviceSigningBinding(scope, publicKey)
            val context = proof.proofContext()
            val proofCurrent = {
                proof.requireAt(wallClock())
                current()
            }
            proofCurrent()
            return NativeDeviceSigningPlan(
                scope,
                NativeDeviceSigningPurpose.HANDSHAKE,
                publicKey,
                context,
                minOf(proof.expiresAt, wall + PLAN_LIFETIME_MILLIS),
                proofCurrent,
                clock,
                wallClock,
                clock(),
                wall,
            ).apply { requireActive() }
        }

        /**
         * The key and context are read before the clock and access checks. Access is closed on
         * success and again in finally; the pending enrollment is never closed here.
         */
        fun enrollment(
            access: NativeVaultAccess,
            pending: app.zenberex.shell.security.NativeDeviceEnrollment,
            current: () -> Unit,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeDeviceSigningPlan = try {
            access.requireScope(pending.scope)
            val publicKey = pending.signingPublic()
            val context = pending.proofContext()
            val wall = wallClock()
            require(wall > 0 && wall <= Long.MAX_VALUE - PLAN_LIFETIME_MILLIS)
            current()
            access.requireActive()
            access.close()
            NativeDeviceSigningPlan(
                pending.scope,
                NativeDeviceSigningPurpose.ENROLLMENT,
                publicKey,
                context,
                wall + PLAN_LIFETIME_MILLIS,
                current,
                clock,
                wallClock,
                clock(),
                wall,
            ).apply { requireActive() }
        } finally {
            access.close()
        }

        /**
         * The profile, certificate and origin must all agree. The wall time is not range-checked
         * here, and expiry comes solely from the verified challenge, so only the 60 s monotonic
         * limit bounds the plan's age.
         */
        fun login(
            access: NativeVaultAccess,
            profile: NativeAccountProfile,
            certificate: NativeDeviceCertificate,
            roster: NativeDeviceRoster,
            clientNonce: ByteArray,
            packet: ByteArray,
            current: () -> Unit,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeDeviceSigningPlan = try {
            access.requireScope(profile.scope)
            require(
                profile.scope.vault == "account-authority" &&
                    profile.origin == certificate.scope.realm &&
                    certificate.scope == NativeRecoveryScope(profile.scope.account, profile.scope.epoch, profile.scope.realm) &&
                    certificate.device == profile.scope.device &&
                    profile.publicId == NativeWire.hex(certificate.authorityId()),
            )
            // The plan is created only after the challenge has verified
            // against this certificate, roster, client nonce and wall clock.
            val wall = wallClock()
            // Copies of the packet and nonce are passed, so the verifier cannot change the
            // caller's arrays.
            val proof = NativeLoginChallenge.verify(
                packet.copyOf(),
                profile.origin,
                certificate,
                roster,
                clientNonce.copyOf(),
                wall,
            )
            val context = proof.proofContext()
            current()
            access.requireActive()
            access.close()
            NativeDeviceSigningPlan(
                profile.scope,
                NativeDeviceSigningPurpose.LOGIN,
                certificate.signingPublic(),
                context,
                proof.expiresAt,
                current,
                clock,
                wallClock,
                clock(),
                wall,
            ).apply { requireActive() }
        } finally {
            access.close()
        }

        /**
         * 60_000 ms, which is one minute of wall time and the usual expiry cap.
         */
        private const val PLAN_LIFETIME_MILLIS: Long = 60_000

        /**
         * 60_000_000_000 ns, also one minute, measured on the monotonic clock from started.
         */
        private const val MONOTONIC_LIFETIME_NANOS: Long = 60_000_000_000
    }
}
