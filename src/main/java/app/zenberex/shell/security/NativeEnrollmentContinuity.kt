/*
 * Runs a one-shot enrollment continuity session as a phase machine: begin checks the publication,
 * pin capture and roster, and the constructor derives the binding bytes that later messages must
 * echo. challengeBody builds the outgoing request; acceptChallenge opens the returned packet into
 * a 32-byte nonce and records its expiry; establishDetached and completeProof confirm the hardware
 * identity and sign a context over binding, packet and nonce. acceptReceipt checks the returned
 * receipt against what completeProof recorded, and takePublication hands the publication to the
 * caller. The phase, nonce, packet, expiry, body digest and receipt id are shared across these
 * calls, and most failures close the session, which wipes the held secrets.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicReference

/**
 * Keeps the publication, pin capture, roster and capsule along with the binding bytes derived from
 * them; the constructor is private and is reached only through begin.
 */
class NativeEnrollmentContinuity private constructor(
    private val publication: NativeHardwareEnrollmentPublication,
    private val pins: NativeLegacyTrustedPinCapture,
    private val roster: NativeDeviceRoster,
    private val capsule: ByteArray,
    verifier: NativeLegacyEntryVerifier,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
) : AutoCloseable {
    /**
     * Each forward step is one compareAndSet from the phase before it, so a repeated or
     * out-of-order call fails; close can move any phase to CLOSED.
     */
    private enum class Phase { PREPARED, ACCEPTING, CHALLENGED, DETACHED, PROVING, PROVED, ACCEPTED, TRANSFERRED, CLOSED }

    private val phase = AtomicReference(Phase.PREPARED)
    /**
     * The verifier lives only until acceptChallenge uses it, and establishDetached and
     * requireDetached both demand that it is already null.
     */
    private val verifier = AtomicReference<NativeLegacyEntryVerifier?>(verifier)
    /**
     * Captured once, so that acceptChallenge can check the verifier's point has not changed since
     * the session started.
     */
    private val verifierPoint = verifier.publicPoint()
    /**
     * The session's age is measured from these two readings in requireActive.
     */
    private val started = clock()
    private val created = wallClock()
    /**
     * A fresh random value for each session; it goes into binding and the challenge body, and is
     * wiped on close or transfer.
     */
    private val clientNonce = ByteArray(32).also(SecureRandom()::nextBytes)
    /**
     * Throws if no pin exists for the account; requireActive later requires the pin to stay
     * byte-equal to this value.
     */
    private val legacyPoint = requireNotNull(pins.pointFor(publication.scope.account))
    private val publicationBinding: ByteArray
    private val binding: ByteArray
    /**
     * Set exactly once from the decrypted packet, and wiped after the receipt is accepted or on
     * close.
     */
    private val nonce = AtomicReference<ByteArray?>()
    /**
     * These are written in acceptChallenge; an expiry of 0 means no challenge is held yet, so
     * requireActive skips that bound.
     */
    private var packet: ByteArray? = null
    private var expiry = 0L
    /**
     * Both are set inside completeProof's body callback and checked later by acceptReceipt.
     */
    private val bodyDigest = AtomicReference<ByteArray?>()
    private val receiptId = AtomicReference<String?>()
    val scope get() = publication.scope
    val certificate get() = publication.certificate

    init {
        val recovery = publication.certificate.scope
        // Commits to the device id, authority id, certificate digest, roster digest and revision,
        // and a hash of the capsule.
        publicationBinding = recovery.context(
            "pearl/native-enrollment/publication/draft3",
            NativeWire.frame(listOf(
                publication.scope.device.toByteArray(Charsets.US_ASCII),
                publication.certificate.authorityId(),
                publication.certificate.digest(),
                roster.digest(),
                NativeWire.long(roster.revision),
                NativeWire.hash(capsule),
            )),
        )
        // Extends publicationBinding with the legacy point, verifier point and client nonce; the
        // first header part of the challenge packet must equal it exactly.
        binding = publication.certificate.scope.context(
            "pearl/native-enrollment/continuity-binding/draft4",
            NativeWire.frame(listOf(publicationBinding, legacyPoint, verifierPoint, clientNonce)),
        )
    }

    fun requireActive() {
        // Checked before the clocks are read, so a finished session fails at once.
        if (phase.get() in setOf(Phase.CLOSED, Phase.TRANSFERRED)) throw NativeVaultLocked()
        // Any failed check closes the session before rethrowing, so a lapsed session cannot be
        // resumed.
        try {
            // The bounds show clock counts nanoseconds and wallClock milliseconds: a session
            // created at wall 1_000 locks at wall 91_000, because 90_000 is not under 90_000, and
            // a clock that runs backwards also locks it.
            val monotonic = clock() - started
            val wall = wallClock()
            // The session lives at most 90 s on both clocks and ends once the accepted challenge expires.
            if (!(created > 0L && monotonic in 0..<90L * 1_000_000_000L && wall >= created && wall - created < 90_000L &&
                (expiry == 0L || wall < expiry))) throw NativeVaultLocked()
            publication.requireActive()
            pins.requireActive()
            require(pins.scope == publication.scope)
            require(MessageDigest.isEqual(requireNotNull(pins.pointFor(publication.scope.account)), legacyPoint))
            // Checked again so that a close which ran during the checks above is still seen.
            if (phase.get() in setOf(Phase.CLOSED, Phase.TRANSFERRED)) throw NativeVaultLocked()
        } catch (error: Exception) { close(); throw error }
    }

    fun challengeBody(): ByteArray {
        requireActive()
        // This only reads state, so it may be called again while PREPARED; a wrong phase throws
        // without closing the session.
        if (phase.get() != Phase.PREPARED) throw IllegalStateException("Check failed.")
        // linkedMapOf fixes the field order, and the body carries the roster, capsule, client
        // nonce and both public points that went into binding.
        val body = NativeFlatJson.encode(linkedMapOf(
            "account" to publication.scope.account,
            "device" to publication.scope.device,
            "epoch" to publication.scope.epoch,
            "authorityId" to NativeWire.hex(publication.certificate.authorityId()),
            "roster" to NativeWire.encoded(roster.encoded()),
            "capsule" to NativeWire.encoded(capsule),
            "clientNonce" to NativeWire.encoded(clientNonce),
            "legacyPublic" to NativeWire.encoded(legacyPoint),
            "verifier" to NativeWire.encoded(verifierPoint),
        ))
        // The block passed here runs requireActive again.
        return nativeDeviceProofBody(body) { requireActive() }
    }

    fun acceptChallenge(input: ByteArray) {
        requireActive()
        // Moving out of PREPARED makes this a one-shot call, so a second call fails.
        if (!phase.compareAndSet(Phase.PREPARED, Phase.ACCEPTING)) throw IllegalStateException("Check failed.")
        try {
            val body = NativeFlatJson.decode(input, setOf("challengeId", "challenge"))
            // The challenge must decode to 350..4096 bytes, and challengeId must be the hex of its
            // hash.
            val raw = NativeWire.bytes(body["challenge"] as String, 350, 4096)
            require(body["challengeId"] == NativeWire.hex(NativeWire.hash(raw)))
            // Packet: length-prefixed header and sealed part; the header carries the session binding, expiry, peer point and IV.
            val outer = ByteBuffer.wrap(raw)
            // The smallest valid header is 4+250+4+8+4+65+4+12 = 351 bytes, so the smallest packet
            // is 4+351+4+48 = 407 bytes, and no bytes may trail.
            val header = outer.part(250..2300)
            val sealed = outer.part(48..48)
            require(!outer.hasRemaining())
            val plain = ByteBuffer.wrap(header)
            require(MessageDigest.isEqual(plain.part(250..2048), binding))
            // ByteBuffer reads big-endian, so accepted is an 8-byte wall-clock time in ms; at wall
            // 10_000 only 10_001..70_000 pass the check below.
            val accepted = ByteBuffer.wrap(plain.part(8..8)).long
            val peer = plain.part(65..65)
            NativeLegacyIdentity.requirePoint(peer)
            val iv = plain.part(12..12)
            val wall = wallClock()
            require(!plain.hasRemaining() && accepted > wall && accepted - wall <= 60_000L)
            val entry = requireNotNull(verifier.get())
            require(MessageDigest.isEqual(entry.publicPoint(), verifierPoint))
            // The shared secret is wiped in the finally, whether or not the derivation succeeds.
            val shared = entry.agree(peer)
            val wrapKey = try {
                NativeStorageKey.derive(shared, NativeWire.hash(binding), "pearl/native-enrollment/continuity-key/draft4".toByteArray(Charsets.US_ASCII))
            } finally { shared.fill(0) }
            val accepted32 = try {
                // The whole header is passed in along with the iv and the sealed part, and wrapKey
                // is wiped whether decryption returns or throws.
                NativeLegacyKeyAdapters.decrypt(wrapKey, iv, sealed, header)
            } finally { wrapKey.fill(0) }
            try {
                // The decrypted value must be 32 bytes and not all zero.
                require(accepted32.size == 32 && !accepted32.all { it == 0.toByte() })
                // The verifier is dropped once it has been used; the outer finally does the same
                // on a failed path.
                verifier.getAndSet(null)?.close()
                requireActive()
                // State is written only after the last activity check; the compareAndSet on the
                // nonce keeps it single-assignment.
                packet = raw
                expiry = accepted
                check(nonce.compareAndSet(null, accepted32))
            } catch (failure: Throwable) { accepted32.fill(0); throw failure }
            // If this check fails after the nonce was stored, the outer catch still wipes the
            // stored nonce.
            check(phase.compareAndSet(Phase.ACCEPTING, Phase.CHALLENGED))
            requireActive()
        } catch (error: Exception) { nonce.getAndSet(null)?.fill(0); close(); throw error } finally { verifier.getAndSet(null)?.close() }
    }

    /**
     * Reads a 4-byte big-endian length, then that many bytes. The length must lie in the range and
     * fit in what remains, so a frame of 00 00 00 30 followed by 48 bytes yields the 48-byte sealed
     * part.
     */
    private fun java.nio.ByteBuffer.part(limit: IntRange): ByteArray {
        // Four bytes are needed for the length prefix before it is read.
        require(remaining() >= Int.SIZE_BYTES)
        val count = int
        require(count in limit && count <= remaining())
        return ByteArray(count).also(this::get)
    }

    fun establishDetached() {
        requireActive()
        // Requires the verifier to be gone; unlike most methods, a failure here does not close the
        // session.
        if (verifier.get() != null || !phase.compareAndSet(Phase.CHALLENGED, Phase.DETACHED)) throw IllegalStateException("Check failed.")
    }
    fun requireDetached() { requireActive(); check(verifier.get() == null && phase.get() == Phase.DETACHED) }
    /**
     * Returns the accepted challenge's expiry in wall-clock ms, readable only after detachment.
     */
    fun expiresAt(): Long { requireDetached(); return expiry }
    /**
     * Works on a copy of the nonce, which is wiped in the finally; it throws if no nonce or packet
     * is held yet.
     */
    fun proofContext(): ByteArray {
        requireActive()
        val copy = requireNotNull(nonce.get()).copyOf()
        try {
            return publication.certificate.scope.context(
                "pearl/native-enrollment/continuity-completion/draft3",
                NativeWire.frame(listOf(binding, NativeWire.hash(requireNotNull(packet)), NativeWire.hash(copy))),
            )
        } finally { copy.fill(0) }
    }

    /**
     * The hardware identity is read before and after the enrolled confirmation, so a change
     * between the two reads is rejected; fresh is closed on every path, and the receipt and
     * session are closed on failure.
     */
    fun completeProof(fresh: NativeVaultAccess, receipt: NativeDeviceSignedProof): NativeDeviceProofCompletion<ByteArray> {
        try {
            requireDetached()
            check(phase.compareAndSet(Phase.DETACHED, Phase.PROVING))
            fresh.requireScope(publication.scope)
            val enrolledIdentity = fresh.hardwareIdentityStage()
            // A missing hardware binding rejects with NativeRecoveryRejected.
            val binding = fresh.hardwareBindingLookup() ?: throw NativeRecoveryRejected()
            val enrolled = NativeHardwareAccountRecovery(fresh, publication.scope, binding::existing).enrolledConfirmation()
            val currentIdentity = fresh.hardwareIdentityStage()
            val confirmed = enrolled.capsule()
            try {
                // The hardware identity must be unchanged and match the published certificate, roster and capsule.
                require(enrolledIdentity.revision().matches(currentIdentity.revision()) &&
                    MessageDigest.isEqual(enrolledIdentity.sealedDigest(), currentIdentity.sealedDigest()) &&
                    MessageDigest.isEqual(enrolled.deviceCertificate.encoded(), publication.certificate.encoded()) &&
                    MessageDigest.isEqual(enrolled.deviceRoster.encoded(), roster.encoded()) &&
                    MessageDigest.isEqual(confirmed, capsule))
            } finally { confirmed.fill(0) }
            requireActive()
            // The same context is signed through receipt and then verified against the
            // certificate's signing key.
            val context = proofContext()
            return receipt.consume(publication.scope, NativeDeviceSigningPurpose.ENROLLMENT, context) { signature ->
                val copy = requireNotNull(nonce.get()).copyOf()
                try {
                    requireActive()
                    fresh.requireActive()
                    require(NativeP256.verify(publication.certificate.signingPublic(), context, signature))
                    val body = NativeFlatJson.encode(linkedMapOf(
                        "account" to publication.scope.account,
                        "device" to publication.scope.device,
                        "challengeId" to NativeWire.hex(NativeWire.hash(requireNotNull(packet))),
                        "nonce" to NativeWire.encoded(copy),
                        "signature" to NativeWire.encoded(signature),
                    ))
                    // The callback records the body digest and derives receiptId as the hex hash
                    // of a frame holding the publicationBinding hash, the legacy point hash and a
                    // hash of context plus signature, then moves the phase to PROVED.
                    nativeDeviceProofBody(body) {
                        requireActive()
                        fresh.requireActive()
                        bodyDigest.set(NativeWire.hash(body))
                        val proof = NativeWire.hash(NativeWire.frame(listOf(context, signature)))
                        receiptId.set(NativeWire.hex(NativeWire.hash(NativeWire.frame(listOf(NativeWire.hash(publicationBinding), NativeWire.hash(legacyPoint), proof)))))
                        check(phase.compareAndSet(Phase.PROVING, Phase.PROVED))
                    }
                } finally { copy.fill(0); signature.fill(0) }
            }
        } catch (error: Exception) { receipt.close(); close(); throw error } finally { fresh.close() }
    }

    fun acceptReceipt(input: ByteArray, proof: NativeDeviceProofCompletion<ByteArray>): NativeEnrollmentContinuityReceipt {
        try {
            requireActive()
            proof.requireScope(publication.scope, NativeDeviceSigningPurpose.ENROLLMENT)
            check(phase.get() == Phase.PROVED)
            // The hash of proof.value must equal the body digest recorded in completeProof, which
            // ties this receipt to that exact body.
            require(MessageDigest.isEqual(requireNotNull(bodyDigest.get()), NativeWire.hash(proof.value)))
            val body = NativeFlatJson.decode(input, setOf("version", "status", "receiptId", "challengeId", "account", "device", "epoch", "publicationDigest", "legacyPublicDigest", "expiresAt"))
            val wall = wallClock()
            // If expiresAt does not decode as a Long, the cast throws and the session closes.
            val expiresAt = body["expiresAt"] as Long
            // The receipt must echo receiptId, challengeId, the scope fields and both digests, and
            // its expiry must fall within the next 300_000 ms.
            require(body["version"] == 3L && body["status"] == "continuity-proved-not-eligible" && body["receiptId"] == receiptId.get() &&
                body["challengeId"] == NativeWire.hex(NativeWire.hash(requireNotNull(packet))) &&
                body["account"] == publication.scope.account && body["device"] == publication.scope.device && body["epoch"] == publication.scope.epoch &&
                body["publicationDigest"] == NativeWire.hex(NativeWire.hash(publicationBinding)) &&
                body["legacyPublicDigest"] == NativeWire.hex(NativeWire.hash(legacyPoint)) &&
                expiresAt > wall && expiresAt - wall <= 300_000L)
            // The result is built first but returned only if the session and proof are still
            // active and the phase moves from PROVED to ACCEPTED.
            val result = NativeEnrollmentContinuityReceipt(
                publication.scope,
                requireNotNull(receiptId.get()),
                NativeWire.hex(NativeWire.hash(publicationBinding)),
                NativeWire.hex(NativeWire.hash(legacyPoint)),
                expiresAt,
            )
            requireActive()
            proof.requireActive()
            check(phase.compareAndSet(Phase.PROVED, Phase.ACCEPTED))
            // The nonce is no longer needed after acceptance, so it is wiped.
            nonce.getAndSet(null)?.fill(0)
            return result
        } catch (error: Exception) { close(); throw error } finally { proof.close() }
    }

    /**
     * Closes the pins and wipes the client nonce, but leaves the publication open, because close
     * skips it after TRANSFERRED.
     */
    fun takePublication(): NativeHardwareEnrollmentPublication { requireActive(); check(phase.compareAndSet(Phase.ACCEPTED, Phase.TRANSFERRED)); pins.close(); clientNonce.fill(0); return publication }

    override fun close() {
        // getAndSet makes close run once; a second call returns at once.
        val previous = phase.getAndSet(Phase.CLOSED)
        if (previous == Phase.CLOSED) return
        verifier.getAndSet(null)?.close()
        nonce.getAndSet(null)?.fill(0)
        clientNonce.fill(0)
        pins.close()
        capsule.fill(0)
        // The publication is closed unless it was already handed to the caller.
        if (previous != Phase.TRANSFERRED) publication.close()
    }

    companion object {
        /**
         * Requires an active publication and pins in the same scope, a roster of 100..65_536 bytes
         * verified at revision 1 with one device, a capsule of 156..1_152 bytes, and a pin for the
         * account. A failure before construction closes all three inputs; after it, requireActive
         * has already closed the session, and begin closes the pins and publication before
         * rethrowing.
         */
        fun begin(
            publication: NativeHardwareEnrollmentPublication,
            trustedNativePins: NativeLegacyTrustedPinCapture,
            verifier: NativeLegacyEntryVerifier,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeEnrollmentContinuity {
            val continuity = try {
                publication.requireActive()
                trustedNativePins.requireActive()
                require(publication.scope == trustedNativePins.scope)
                val body = NativeFlatJson.decode(publication.challengeBody(), setOf("account", "device", "epoch", "authorityId", "roster", "capsule", "clientNonce"))
                val roster = NativeDeviceRoster.verify(
                    publication.certificate.scope,
                    publication.certificate.authorityId(),
                    NativeWire.bytes(body["roster"] as String, 100, 65_536),
                )
                val capsule = NativeWire.bytes(body["capsule"] as String, 156, 1_152)
                require(roster.revision == 1L && roster.devices().size == 1)
                requireNotNull(trustedNativePins.pointFor(publication.scope.account))
                NativeEnrollmentContinuity(publication, trustedNativePins, roster, capsule, verifier, clock, wallClock)
            } catch (error: Exception) { verifier.close(); trustedNativePins.close(); publication.close(); throw error }
            try { continuity.requireActive(); return continuity }
            catch (error: Exception) { trustedNativePins.close(); publication.close(); throw error }
        }
    }
}
