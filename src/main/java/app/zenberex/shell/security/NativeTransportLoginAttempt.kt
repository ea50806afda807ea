/*
 * Runs one device-login handshake and hands the resulting transport session off through a keyed
 * handoff. Progress is an atomic phase, and each step advances it with compareAndSet: input builds
 * the request, acceptChallenge verifies the challenge, establishDetached and completeProof produce
 * a signed proof, and acceptGrant verifies the grant and stages the session. The steps must run in
 * that order, and each step that advances the phase can succeed only once. Most steps close the
 * attempt on failure; CLOSED is final. requireActive runs around most steps and enforces a 90 s
 * lifetime and the transport key's liveness.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicReference

/**
 * Instances come only from begin; started is a monotonic reading in nanos and createdAt a wall
 * reading in millis, both taken at creation.
 */
internal class NativeTransportLoginAttempt private constructor(
    val scope: NativeVaultScope,
    val certificate: NativeDeviceCertificate,
    val roster: NativeDeviceRoster,
    private val key: NativeTransportKey,
    private val nonce: ByteArray,
    private val current: () -> Unit,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
    private val started: Long,
    private val createdAt: Long,
) : AutoCloseable {
    /**
     * The ACCEPTING, PROVING and GRANTING phases are held while a step runs, so a second
     * concurrent call to the same step fails its compareAndSet.
     */
    private enum class Phase { READY, ACCEPTING, CHALLENGED, DETACHED, PROVING, PROVED, GRANTING, CLOSED }
    private val phase = AtomicReference(Phase.READY)
    private val challenge = AtomicReference<NativeTransportLoginChallenge?>()
    /**
     * Holds the hash of the encoded proof so acceptGrant accepts only the completion this attempt
     * built.
     */
    private val proofDigest = AtomicReference<ByteArray?>()
    private val handoff = NativeTransportHandoff<NativeTransportSession>(key)

    /**
     * addExact throws on overflow instead of wrapping to an earlier deadline.
     */
    fun monotonicDeadlineNanos(): Long { requireActive(); return Math.addExact(started, 90_000_000_000L) }

    // The attempt stays usable for 90 s on both the monotonic clock (nanos) and the wall clock (millis).
    fun requireActive() {
        if (phase.get() == Phase.CLOSED) throw NativeVaultLocked()
        try {
            current(); val elapsed = clock() - started; val now = wallClock()
            // A negative elapsed means the monotonic clock went backward; for example, with
            // started 1_000 and a clock reading of 90_000_001_000, elapsed is exactly 90e9 and the
            // attempt locks. The phase is read again because close may have run during these
            // calls.
            if (elapsed < 0L || elapsed >= 90_000_000_000L || now < createdAt || now - createdAt >= 90_000L || phase.get() == Phase.CLOSED) throw NativeVaultLocked()
            key.requireActive()
        } catch (error: Exception) { close(); throw error }
    }

    /**
     * The phase is not advanced, so the request can be rebuilt any number of times before
     * acceptChallenge.
     */
    fun input(): ByteArray { requireActive(); check(phase.get() == Phase.READY); return NativeFlatJson.encode(linkedMapOf("account" to scope.account, "device" to scope.device, "clientNonce" to NativeWire.encoded(nonce), "requestPublic" to NativeWire.encoded(key.publicKey()))).also { requireActive() } }

    fun acceptChallenge(reply: ByteArray): NativeTransportLoginChallenge {
        requireActive(); check(phase.compareAndSet(Phase.READY, Phase.ACCEPTING))
        return try {
            val decoded = NativeFlatJson.decode(reply, setOf("challengeId", "challenge"))
            // The challenge is bound to this certificate, roster, client nonce and transport
            // public key, and checked at the current wall time.
            val accepted = NativeTransportLoginChallenge.verify(NativeWire.bytes(decoded.getValue("challenge") as String, 337, 1152), certificate, roster, nonce, key.publicKey(), wallClock())
            require(decoded["challengeId"] == accepted.id())
            // The challenge is stored before the phase moves to CHALLENGED, so verifiedChallenge
            // never sees CHALLENGED with a null challenge; a concurrent close makes the
            // compareAndSet fail.
            requireActive(); challenge.set(accepted); if (!phase.compareAndSet(Phase.ACCEPTING, Phase.CHALLENGED)) throw NativeVaultLocked(); requireActive(); accepted
        } catch (error: Exception) { close(); throw error }
    }

    internal fun verifiedChallenge(): NativeTransportLoginChallenge { requireActive(); check(phase.get() == Phase.CHALLENGED); return requireNotNull(challenge.get()) }

    // Detaching is only allowed while the vault access is locked.
    internal fun establishDetached(access: NativeVaultAccess) { try { access.requireActive(); throw NativeRecoveryRejected() } catch (locked: NativeVaultLocked) {
        requireActive(); if (!phase.compareAndSet(Phase.CHALLENGED, Phase.DETACHED)) throw NativeVaultLocked() } }

    /**
     * Besides the 90 s lifetime, this enforces the challenge's own expiresAt.
     */
    fun requireDetached() { requireActive(); if (phase.get() != Phase.DETACHED) throw NativeVaultLocked(); if (wallClock() >= requireNotNull(challenge.get()).expiresAt) { close(); throw NativeVaultLocked() } }

    fun completeProof(receipt: NativeDeviceSignedProof, recovery: NativeAccountRecovery): NativeDeviceProofCompletion<ByteArray> = try {
        requireDetached(); check(phase.compareAndSet(Phase.DETACHED, Phase.PROVING)); val selected = requireNotNull(challenge.get())
        receipt.consume(scope, NativeDeviceSigningPurpose.LOGIN, selected.proofContext()) { tpmSignature ->
            requireActive()
            // The recovery must hold byte-identical certificate and roster, and the device
            // signature must verify under the certificate's signing key.
            require(recovery.scope == certificate.scope && MessageDigest.isEqual(recovery.currentDeviceCertificate().encoded(), certificate.encoded()) && MessageDigest.isEqual(recovery.currentDeviceRoster().encoded(), roster.encoded()) && NativeP256.verify(certificate.signingPublic(), selected.proofContext(), tpmSignature))
            val bindingSignature = key.sign(selected.possessionContext())
            // The completion callback records the proof digest and moves to PROVED only if the
            // challenge has not expired meanwhile.
            try { val proof = NativeFlatJson.encode(linkedMapOf("challengeId" to selected.id(), "signature" to NativeWire.encoded(tpmSignature), "transportProof" to NativeWire.encoded(bindingSignature))); nativeDeviceProofBody(proof) { requireActive(); require(wallClock() < selected.expiresAt); proofDigest.set(NativeWire.hash(proof)); if (!phase.compareAndSet(Phase.PROVING, Phase.PROVED)) throw NativeVaultLocked() } } finally { bindingSignature.fill(0) }
        }
    } catch (error: Exception) { receipt.close(); close(); throw error }

    /**
     * On success and on failure, the token bytes are wiped, the proof completion is closed and the
     * attempt is closed; on failure, a staged session is also closed.
     */
    fun acceptGrant(proof: NativeDeviceProofCompletion<ByteArray>, reply: ByteArray): NativeTransportSession { var tokenBytes: ByteArray? = null; var pending: NativeTransportSession? = null
        return try {
            proof.requireScope(scope, NativeDeviceSigningPurpose.LOGIN); require(MessageDigest.isEqual(requireNotNull(proofDigest.get()), NativeWire.hash(proof.value)))
            requireActive(); check(phase.compareAndSet(Phase.PROVED, Phase.GRANTING))
            val selected = requireNotNull(challenge.get()); val now = wallClock(); val grant = verifyGrant(reply, selected, scope, certificate, roster, key.digest(), now)
            tokenBytes = grant.first.toByteArray(Charsets.US_ASCII)
            proof.requireActive(); requireActive()
            // The session gets its own copy of the token, so the local bytes can be wiped.
            pending = NativeTransportSession(scope, certificate, roster, tokenBytes.copyOf(), key, now, grant.second, clock(), current, clock, wallClock)
            // The admit predicate reports whether the attempt is still in GRANTING.
            handoff.stage(pending); requireActive(); proof.requireActive(); pending.requireActive(); handoff.admit { phase.get() == Phase.GRANTING }
        } catch (error: Throwable) { tokenBytes?.fill(0); pending?.close(); proof.close(); close(); throw error }.also { tokenBytes?.fill(0); proof.close(); close() }
    }

    override fun close() { phase.set(Phase.CLOSED); handoff.close() }

    companion object {
        fun begin(scope: NativeVaultScope, certificate: NativeDeviceCertificate, roster: NativeDeviceRoster, current: () -> Unit, clock: () -> Long, wallClock: () -> Long): NativeTransportLoginAttempt {
            // The certificate must belong to this account, epoch, realm and device, and the roster
            // must list this device with a byte-identical certificate.
            require(scope.vault == "account-authority" && certificate.scope == NativeRecoveryScope(scope.account, scope.epoch, scope.realm) && certificate.device == scope.device && roster.scope == certificate.scope && MessageDigest.isEqual(requireNotNull(roster.device(scope.device)).encoded(), certificate.encoded()))
            current(); val now = wallClock(); require(now > 0L); val key = NativeTransportKey.generate(scope)
            // If anything fails after the key is generated, the key is closed.
            return try { val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
                NativeTransportLoginAttempt(scope, certificate, roster, key, nonce, current, clock, wallClock, clock(), now).also { it.requireActive() } } catch (error: Exception) { key.close(); throw error }
        }

        internal fun verifyGrant(reply: ByteArray, challenge: NativeTransportLoginChallenge, scope: NativeVaultScope, certificate: NativeDeviceCertificate, roster: NativeDeviceRoster, keyDigest: ByteArray, now: Long): Pair<String, Long> {
            val decoded = NativeFlatJson.decode(reply, setOf("version", "token", "expiresAt", "account", "device", "epoch", "authorityId", "certificateId", "rosterId", "rosterRevision", "transportKeyDigest", "challengeId"))
            // The grant must echo the challenge, the scope fields, the roster revision and hex
            // digests of the authority, certificate, roster and transport key.
            require(decoded["version"] == 3L && decoded["challengeId"] == challenge.id() && decoded["account"] == scope.account && decoded["device"] == scope.device && decoded["epoch"] == scope.epoch && decoded["authorityId"] == NativeWire.hex(certificate.authorityId()) && decoded["certificateId"] == NativeWire.hex(certificate.digest()) && decoded["rosterId"] == NativeWire.hex(roster.digest()) && decoded["rosterRevision"] == roster.revision && decoded["transportKeyDigest"] == NativeWire.hex(keyDigest))
            // The expiry must be later than now and at most 900_000 ms ahead; with now 1_000_000,
            // 1_900_000 passes and 1_900_001 fails.
            val expiresAt = decoded["expiresAt"] as Long; require(now > 0L && expiresAt > now && expiresAt - now <= 900_000L)
            // Decoding validates that the token is exactly 32 bytes; the decoded copy is wiped right away.
            val token = decoded["token"] as String; NativeWire.bytes(token, 32, 32).fill(0)
            return token to expiresAt
        }
    }
}
