/*
 * Prepares a one-shot device-certificate enrollment for a hardware-backed identity, then accepts
 * the signed proof that finishes it. prepare checks the vault scope, the pinned authority id, the
 * staged revision and the stored recovery records inside one vault transaction. It hashes the
 * recovery envelope and asks the authority for a certificate request over the identity's public
 * keys and that digest. The returned object holds the pending enrollment and its signing plan.
 * complete may run once, revalidates state before and after finishing, and closes the object
 * whatever the outcome.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

class NativeHardwareDeviceIdentityEnrollment
private constructor(
    internal val plan: NativeDeviceSigningPlan,
    private val pending: NativeDeviceEnrollment,
    private val stage: NativeHardwareDeviceIdentityStage,
    private val signing: ByteArray,
    private val agreement: ByteArray,
    private val pin: ByteArray,
    private val recovery: ByteArray,
    private val access: NativeVaultAccess,
    private val existing: (NativeVaultScope) -> NativeDeviceSigningBinding,
    private val current: NativeHardwareDeviceIdentityCurrent,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
    private val started: Long,
    private val createdAt: Long,
) : AutoCloseable {
    // Set by close; once true, requireCurrent throws NativeVaultLocked, so no completion can
    // follow a close.
    private val closed = AtomicBoolean(false)
    // Lets a proof be processed at most once; a second call fails the check but still wipes its
    // proof and closes.
    private val completed = AtomicBoolean(false)

    fun stage(): NativeHardwareDeviceIdentityStage = stage

    // Unwraps a signed receipt bound to this stage's scope, the ENROLLMENT purpose and the pending
    // enrollment's proof context, and hands the raw proof to complete(ByteArray).
    fun complete(receipt: NativeDeviceSignedProof): NativeDeviceProofCompletion<NativeDeviceCertificate> =
        receipt.consume(stage.scope, NativeDeviceSigningPurpose.ENROLLMENT, pending.proofContext(), ::complete)

    fun complete(proof: ByteArray): NativeDeviceCertificate =
        try {
            check(completed.compareAndSet(false, true))
            requireCurrent()
            val certificate = pending.complete(proof)
            // The certificate must name the same account, epoch and realm, the same device and the
            // pinned authority id, carry both public keys captured at prepare, and hold the
            // recovery envelope digest.
            require(
                certificate.scope ==
                    NativeRecoveryScope(stage.scope.account, stage.scope.epoch, stage.scope.realm) &&
                    certificate.device == stage.scope.device &&
                    MessageDigest.isEqual(certificate.authorityId(), pin) &&
                    MessageDigest.isEqual(certificate.signingPublic(), signing) &&
                    MessageDigest.isEqual(certificate.agreementPublic(), agreement) &&
                    MessageDigest.isEqual(certificate.recoveryDigest(), recovery),
            )
            // Rechecked after pending.complete, so a stage change, a binding change or a timeout
            // during completion still rejects the result.
            requireCurrent()
            certificate
        } finally {
            // The proof is wiped and the enrollment closed on success and failure alike, so each
            // instance finishes at most one attempt.
            proof.fill(0)
            close()
        }

    private fun requireCurrent() {
        if (closed.get()) throw NativeVaultLocked()
        // Both readings must fall in a window after prepare: with started = 1_000, a clock reading
        // of 60_000_000_999 gives elapsed 59_999_999_999 and passes, one unit more fails; a
        // negative elapsed or a wall clock before createdAt also fails.
        val elapsed = clock() - started
        val now = wallClock()
        if (elapsed < 0 || elapsed >= 60_000_000_000L || now < createdAt || now - createdAt >= 60_000L) throw NativeVaultLocked()
        // Only proceeds while the vault access is not active.
        try {
            access.requireActive()
            throw NativeRecoveryRejected()
        } catch (_: NativeVaultLocked) {
        }
        // Last, confirms the journal still holds this stage and that the signing key is still the
        // one bound for the scope.
        current.requireCurrent(stage)
        NativeHardwareDeviceIdentity.requireBinding(stage.scope, signing, existing)
    }

    override fun close() {
        // The flag is set before the plan is released, so a concurrent requireCurrent already sees
        // the object as closed.
        closed.set(true)
        plan.close()
    }

    companion object {
        fun prepare(
            access: NativeVaultAccess,
            identity: NativeHardwareDeviceIdentity,
            authority: NativeAccountAuthority,
            pinnedAuthorityId: ByteArray,
            envelope: NativeRecoveryEnvelope,
            stage: NativeHardwareDeviceIdentityStage,
            existing: (NativeVaultScope) -> NativeDeviceSigningBinding,
            current: NativeHardwareDeviceIdentityCurrent,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeHardwareDeviceIdentityEnrollment {
            val scope = identity.scope
            var plan: NativeDeviceSigningPlan? = null
            try {
                val started = clock()
                val now = wallClock()
                // Needs a positive wall-clock reading at least 60_000 below Long.MAX_VALUE, a
                // stage for the identity's own scope and a 32-byte pinned authority id.
                require(now > 0 && now <= Long.MAX_VALUE - 60_000L && scope == stage.scope && pinnedAuthorityId.size == 32)
                access.requireScope(scope)
                // The supplied authority and the recovery envelope must both carry the pinned id,
                // and the authority must belong to the vault scope's account, epoch and realm.
                require(authority.scope == NativeRecoveryScope(scope.account, scope.epoch, scope.realm) && MessageDigest.isEqual(authority.publicId(), pinnedAuthorityId) && MessageDigest.isEqual(envelope.publicId(), pinnedAuthorityId))
                identity.requireBinding(existing)
                current.requireCurrent(stage)

                val encoded = envelope.encoded()
                val digest =
                    try {
                        // All six account records are read in one transaction, so authority,
                        // identity and recovery state are checked against a single revision that
                        // must match the stage.
                        access.transaction(
                            setOf("account/authority", "account/device-identity", "account/recovery-active", "account/recovery-pending", "account/device-certificate", "account/device-roster"),
                        ) { transaction ->
                            require(stage.revision().matches(transaction.revision))
                            identity.requireStaged(transaction)
                            val authorityValue = transaction.get("account/authority") ?: throw NativeRecoveryRejected()
                            try {
                                NativeAccountAuthority.decode(authority.scope, authorityValue).use { listed ->
                                    require(MessageDigest.isEqual(listed.publicId(), pinnedAuthorityId))
                                }
                            } finally {
                                authorityValue.fill(0)
                            }
                            val active = transaction.get("account/recovery-active")
                            val pending = transaction.get("account/recovery-pending")
                            val certificate = transaction.get("account/device-certificate")
                            val roster = transaction.get("account/device-roster")
                            try {
                                // Exactly one of active or pending recovery must exist, and it
                                // must equal the supplied envelope; any stored certificate or
                                // roster is rejected.
                                require((active == null) != (pending == null))
                                val envelopeValue = requireNotNull(active ?: pending)
                                require(MessageDigest.isEqual(envelopeValue, encoded) && certificate == null && roster == null)
                            } finally {
                                active?.fill(0)
                                pending?.fill(0)
                                certificate?.fill(0)
                                roster?.fill(0)
                            }
                            // This SHA-256 of the envelope encoding goes into the certificate
                            // request and is later compared with recoveryDigest on completion.
                            MessageDigest.getInstance("SHA-256").digest(encoded)
                        }
                    } finally {
                        encoded.fill(0)
                    }
                val signing = identity.signingPublic()
                val agreement = identity.agreementPublic()
                val enrollment = authority.prepareDeviceCertificate(scope, signing, agreement, digest)
                // Rechecks stage currency and signing-key binding, and is passed to the signing
                // plan.
                val own = { current.requireCurrent(stage); NativeHardwareDeviceIdentity.requireBinding(scope, signing, existing) }
                authority.close()
                identity.close()
                plan = NativeDeviceSigningPlan.enrollment(access, enrollment, own, clock, wallClock)
                // The pinned id is copied so later changes to the caller's array cannot alter
                // completion checks; started and now anchor the window in requireCurrent.
                val result = NativeHardwareDeviceIdentityEnrollment(plan, enrollment, stage, signing, agreement, pinnedAuthorityId.copyOf(), digest, access, existing, current, clock, wallClock, started, now)
                result.requireCurrent()
                return result
            } catch (failure: Exception) {
                // Only the plan is closed here; authority, identity and access are closed in the
                // finally block on every path.
                plan?.close()
                throw failure
            } finally {
                authority.close()
                identity.close()
                access.close()
            }
        }
    }
}
