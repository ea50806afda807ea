/*
 * Runs a one-shot device enrollment through fixed phases: prepare confirms a single-device roster
 * at epoch 1, challengeBody and acceptChallenge exchange a server challenge bound to this device,
 * and completeProof signs a completion context and records the receipt id it expects.
 * acceptReceipt then checks the server's receipt against that expectation and the enrolled
 * certificate, roster and capsule. The phase reference, the time window and the original vault
 * access must all stay valid, and every public step calls requireActive first. Any failure closes
 * the instance, which zeroes the client nonce and makes every later call throw NativeVaultLocked.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicReference

/** Enrollment publication for a single-device roster at epoch 1, carried through challenge, detached proof and receipt. */
class NativeHardwareEnrollmentPublication private constructor(
    val scope: NativeVaultScope,
    val certificate: NativeDeviceCertificate,
    private val roster: NativeDeviceRoster,
    private val capsule: ByteArray,
    private val stage: NativeHardwareDeviceIdentityStage,
    private val access: NativeVaultAccess,
    private val existing: (NativeVaultScope) -> NativeDeviceSigningBinding,
    private val current: NativeHardwareDeviceIdentityCurrent,
    private val clock: () -> Long,
    private val wallClock: () -> Long
) : AutoCloseable {
    /**
     * Phases only advance through compareAndSet from the one expected predecessor, so a repeated
     * or out-of-order call fails its check; CLOSED can be set from any phase.
     */
    private enum class Phase { PREPARED, ACCEPTING, CHALLENGED, DETACHED, PROVING, PROVED, ACCEPTED, CLOSED }

    private val phase = AtomicReference(Phase.PREPARED)
    /**
     * Monotonic and wall-clock start points; requireActive bounds the age measured by each clock
     * separately.
     */
    private val started = clock()
    private val created = wallClock()
    /**
     * Random nonce echoed by the server in the challenge packet; an all-zero result is refused so
     * the echo check is meaningful.
     */
    private val clientNonce = ByteArray(32).also {
        SecureRandom().nextBytes(it)
        require(!it.all { value -> value == 0.toByte() })
    }
    /**
     * Context over the device name, authority id, certificate and roster digests, roster revision
     * as 8 big-endian bytes, and capsule hash; the challenge must carry it byte for byte, and its
     * hash seeds the expected receipt id.
     */
    private val binding = certificate.scope.context(
        "pearl/native-enrollment/publication/draft3",
        NativeWire.frame(
            listOf(
                scope.device.toByteArray(Charsets.US_ASCII),
                certificate.authorityId(),
                certificate.digest(),
                roster.digest(),
                ByteBuffer.allocate(8).putLong(roster.revision).array(),
                NativeWire.hash(capsule)
            )
        )
    )
    /**
     * Raw challenge packet, approval hex and deadline, set together only after acceptChallenge has
     * validated the whole packet.
     */
    private var challengeId: ByteArray? = null
    private var approvalId: String? = null
    private var expiry = 0L
    /**
     * Written inside the proof-body callback and read by acceptReceipt to tie the receipt to the
     * exact body that was built.
     */
    private val proofBodyDigest = AtomicReference<ByteArray>()
    private val expectedReceipt = AtomicReference<String>()

    fun requireActive() {
        // Both ACCEPTED and CLOSED end the flow, so nothing may proceed past either.
        if (phase.get() in setOf(Phase.CLOSED, Phase.ACCEPTED)) throw NativeVaultLocked()
        try {
            val elapsed = clock() - started
            val wall = wallClock()
            // Example: with created at 1_000 and wall at 91_000, wall - created equals 90_000,
            // which is not below the limit, so the publication locks; a deadline set by
            // acceptChallenge further shortens the window.
            if (!(created > 0 && elapsed >= 0 && elapsed < 90_000_000_000 &&
                    wall >= created && wall - created < 90_000 &&
                    (expiry == 0L || wall < expiry))
            ) throw NativeVaultLocked()
            // The original access must already be closed: if its requireActive returns normally,
            // NativeRecoveryRejected is thrown, and the identity checks run when it reports
            // NativeVaultLocked.
            try {
                access.requireActive()
                throw NativeRecoveryRejected()
            } catch (locked: NativeVaultLocked) {
                current.requireCurrent(stage)
                NativeHardwareDeviceIdentity.requireBinding(scope, certificate.signingPublic(), existing)
                // Phase is read again because the identity checks above may overlap a concurrent
                // close.
                if (phase.get() in setOf(Phase.CLOSED, Phase.ACCEPTED)) throw NativeVaultLocked()
            }
        } catch (failure: Exception) {
            close()
            throw failure
        }
    }

    fun challengeBody(): ByteArray {
        requireActive()
        check(phase.get() == Phase.PREPARED)
        // The body is built only while still PREPARED, and the callback repeats requireActive for
        // whenever nativeDeviceProofBody invokes it.
        return nativeDeviceProofBody(
            NativeFlatJson.encode(
                linkedMapOf(
                    "account" to scope.account,
                    "device" to scope.device,
                    "epoch" to scope.epoch,
                    "authorityId" to NativeWire.hex(certificate.authorityId()),
                    "roster" to NativeWire.encoded(roster.encoded()),
                    "capsule" to NativeWire.encoded(capsule),
                    "clientNonce" to NativeWire.encoded(clientNonce)
                )
            )
        ) { requireActive() }
    }

    fun acceptChallenge(input: ByteArray) {
        requireActive()
        // ACCEPTING blocks a second acceptChallenge while this packet is parsed.
        check(phase.compareAndSet(Phase.PREPARED, Phase.ACCEPTING))
        try {
            val object_ = NativeFlatJson.decode(input, setOf("challengeId", "challenge"))
            val packet = NativeWire.bytes(object_["challenge"] as String, 250, 2048)
            val reader = ByteBuffer.wrap(packet)
            // Each field is a 4-byte big-endian length followed by that many bytes, and the length
            // must fit its range and the bytes left.
            fun part(min: Int, max: Int): ByteArray {
                val size = reader.getInt()
                require(min <= size && size <= max && size <= reader.remaining())
                return ByteArray(size).also { reader.get(it) }
            }
            // Field order is binding, server nonce, echoed client nonce, 32-byte approval id,
            // 8-byte deadline; the smallest valid layout is 125 bytes.
            require(MessageDigest.isEqual(part(1, 1536), binding))
            val nonce = part(32, 32)
            require(nonce.any { it != 0.toByte() })
            require(MessageDigest.isEqual(part(32, 32), clientNonce))
            val approval = NativeWire.hex(part(32, 32))
            val deadline = ByteBuffer.wrap(part(8, 8)).long
            val wall = wallClock()
            // No trailing bytes are allowed, and the deadline must lie within 60_000 after now: at
            // wall 1_000_000, 1_060_000 passes but 1_060_001 fails.
            require(!reader.hasRemaining() && deadline > wall && deadline - wall <= 60_000)
            // The server's challengeId must be the hex hash of the exact packet bytes.
            require(object_["challengeId"] == NativeWire.hex(NativeWire.hash(packet)))
            challengeId = packet
            approvalId = approval
            expiry = deadline
            check(phase.compareAndSet(Phase.ACCEPTING, Phase.CHALLENGED))
            // Checked again because expiry is now set and may already constrain the window.
            requireActive()
        } catch (failure: Exception) {
            close()
            throw failure
        }
    }

    fun establishDetached() {
        requireActive()
        // Only a CHALLENGED publication can become DETACHED, and only once.
        check(phase.compareAndSet(Phase.CHALLENGED, Phase.DETACHED))
    }

    fun requireDetached() {
        requireActive()
        check(phase.get() == Phase.DETACHED)
    }

    fun expiresAt(): Long {
        requireDetached()
        return expiry
    }

    fun proofContext(): ByteArray {
        requireActive()
        // Fails with requireNotNull if no challenge has been accepted yet.
        return certificate.scope.context("pearl/native-enrollment/completion/draft3", requireNotNull(challengeId))
    }

    fun completeProof(
        fresh: NativeVaultAccess,
        receipt: NativeDeviceSignedProof
    ): NativeDeviceProofCompletion<ByteArray> {
        try {
            requireDetached()
            check(phase.compareAndSet(Phase.DETACHED, Phase.PROVING))
            // A fresh access re-derives the enrolled identity so the signature is made only if
            // nothing changed since prepare.
            fresh.requireScope(scope)
            val firstStage = fresh.hardwareIdentityStage()
            val confirmation = NativeHardwareAccountRecovery(
                fresh, scope, existing
            ).enrolledConfirmation()
            val secondStage = fresh.hardwareIdentityStage()
            var freshCapsule = confirmation.capsule()
            try {
                // Certificate, roster and capsule must match those captured at prepare, and the
                // hardware stage read before and after confirmation must be unchanged and equal to
                // the stage held from prepare.
                require(
                    MessageDigest.isEqual(confirmation.deviceCertificate.encoded(), certificate.encoded()) &&
                        MessageDigest.isEqual(confirmation.deviceRoster.encoded(), roster.encoded()) &&
                        MessageDigest.isEqual(freshCapsule, capsule) &&
                        firstStage.revision().matches(secondStage.revision()) &&
                        MessageDigest.isEqual(firstStage.sealedDigest(), secondStage.sealedDigest()) &&
                        secondStage.revision().matches(stage.revision()) &&
                        MessageDigest.isEqual(secondStage.sealedDigest(), stage.sealedDigest())
                )
            } finally {
                // The re-read capsule copy is zeroed even when the comparison fails.
                freshCapsule.fill(0)
            }
            val context = proofContext()
            return receipt.consume(
                scope, NativeDeviceSigningPurpose.ENROLLMENT, context
            ) { proof ->
                try {
                    requireActive()
                    fresh.requireActive()
                    // The proof must verify under the certificate's signing key over the
                    // completion context before any body is built.
                    require(NativeP256.verify(certificate.signingPublic(), context, proof))
                    var body = NativeFlatJson.encode(
                        linkedMapOf(
                            "challengeId" to NativeWire.hex(NativeWire.hash(requireNotNull(challengeId))),
                            "signature" to NativeWire.encoded(proof)
                        )
                    )
                    nativeDeviceProofBody(body) {
                        requireActive()
                        fresh.requireActive()
                        // PROVED is reached only inside this callback, so acceptReceipt's PROVED
                        // check requires nativeDeviceProofBody to have invoked it.
                        proofBodyDigest.set(NativeWire.hash(body))
                        // Converts the stored hex approval id back to its 32 bytes, two hex digits
                        // per byte.
                        val approvalBytes = requireNotNull(approvalId).chunked(2)
                            .map { it.toInt(16).toByte() }.toByteArray()
                        // Expected receipt id is the hex hash of the frame of the binding hash,
                        // the approval bytes and the hash of the challenge packet framed with the
                        // signature.
                        expectedReceipt.set(
                            NativeWire.hex(
                                NativeWire.hash(
                                    NativeWire.frame(
                                        listOf(
                                            NativeWire.hash(binding),
                                            approvalBytes,
                                            NativeWire.hash(
                                                NativeWire.frame(listOf(requireNotNull(challengeId), proof))
                                            )
                                        )
                                    )
                                )
                            )
                        )
                        check(phase.compareAndSet(Phase.PROVING, Phase.PROVED))
                    }
                } finally {
                    // The signature bytes are zeroed once body and receipt id are derived, or on
                    // failure.
                    proof.fill(0)
                }
            }
        } catch (failure: Exception) {
            // On failure both the signed receipt and this publication are closed; the fresh access
            // is closed on every path.
            receipt.close()
            close()
            throw failure
        } finally {
            fresh.close()
        }
    }

    fun acceptReceipt(input: ByteArray, proof: NativeDeviceProofCompletion<ByteArray>): NativeHardwareEnrollmentReceipt {
        try {
            requireActive()
            proof.requireScope(scope, NativeDeviceSigningPurpose.ENROLLMENT)
            check(phase.get() == Phase.PROVED)
            // The proof value must hash to the body recorded during completeProof.
            require(MessageDigest.isEqual(requireNotNull(proofBodyDigest.get()), NativeWire.hash(proof.value)))
            val object_ = NativeFlatJson.decode(
                input,
                setOf(
                    "version", "status", "receiptId", "challengeId", "account", "device", "epoch",
                    "authorityId", "certificateId", "rosterId", "rosterRevision", "capsuleDigest", "approvalId"
                )
            )
            val receiptId = object_["receiptId"] as String
            // Each field must equal what this publication holds locally; version and
            // rosterRevision are compared as Long values.
            require(
                receiptId == expectedReceipt.get() && object_["version"] == 3L &&
                    object_["status"] == "development-eligible-not-retired" &&
                    object_["challengeId"] == NativeWire.hex(NativeWire.hash(requireNotNull(challengeId))) &&
                    object_["account"] == scope.account && object_["device"] == scope.device &&
                    object_["epoch"] == scope.epoch &&
                    object_["authorityId"] == NativeWire.hex(certificate.authorityId()) &&
                    object_["certificateId"] == NativeWire.hex(certificate.digest()) &&
                    object_["rosterId"] == NativeWire.hex(roster.digest()) &&
                    object_["rosterRevision"] == roster.revision &&
                    object_["capsuleDigest"] == NativeWire.hex(NativeWire.hash(capsule)) &&
                    object_["approvalId"] == approvalId
            )
            val bound = NativeHardwareEnrollmentReceipt(
                scope,
                receiptId,
                NativeWire.hex(certificate.digest()),
                NativeWire.hex(roster.digest()),
                roster.revision,
                NativeWire.hex(NativeWire.hash(capsule)),
                requireNotNull(approvalId)
            )
            // Liveness of the publication and of the proof is re-checked after parsing, just
            // before ACCEPTED is set.
            requireActive()
            proof.requireActive()
            check(phase.compareAndSet(Phase.PROVED, Phase.ACCEPTED))
            return bound
        } catch (failure: Exception) {
            close()
            throw failure
        } finally {
            // The proof completion is closed whether or not the receipt is accepted.
            proof.close()
        }
    }

    override fun close() {
        phase.set(Phase.CLOSED)
        // Zeroing the nonce also makes any later echo comparison fail.
        clientNonce.fill(0)
    }

    companion object {
        fun prepare(
            access: NativeVaultAccess,
            scope: NativeVaultScope,
            existing: (NativeVaultScope) -> NativeDeviceSigningBinding,
            current: NativeHardwareDeviceIdentityCurrent,
            clock: () -> Long,
            wallClock: () -> Long
        ): NativeHardwareEnrollmentPublication {
            try {
                access.requireScope(scope)
                // The hardware stage is read before and after confirmation; a difference means the
                // identity changed mid-read.
                val firstStage = access.hardwareIdentityStage()
                val confirmation = NativeHardwareAccountRecovery(
                    access, scope, existing
                ).enrolledConfirmation()
                val secondStage = access.hardwareIdentityStage()
                require(
                    firstStage.revision().matches(secondStage.revision()) &&
                        MessageDigest.isEqual(firstStage.sealedDigest(), secondStage.sealedDigest())
                )
                current.requireCurrent(secondStage)
                // Only a first enrollment is published: epoch 1, roster revision 1, exactly one
                // device.
                require(
                    scope.epoch == 1L &&
                        confirmation.deviceRoster.revision == 1L &&
                        confirmation.deviceRoster.devices().size == 1
                )
                access.requireActive()
                // The access is closed before the instance exists, because requireActive on the
                // new instance requires the original access to report locked.
                access.close()
                return NativeHardwareEnrollmentPublication(
                    scope,
                    confirmation.deviceCertificate,
                    confirmation.deviceRoster,
                    confirmation.capsule(),
                    secondStage,
                    access,
                    existing,
                    current,
                    clock,
                    wallClock
                ).also(NativeHardwareEnrollmentPublication::requireActive)
            } finally {
                // Also closes the access when any check above throws.
                access.close()
            }
        }
    }
}
