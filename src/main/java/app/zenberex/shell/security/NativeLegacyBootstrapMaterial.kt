/*
 * Checks a server's proof that the caller holds the legacy key for an account-authority
 * publication, and wraps a passing request as short-lived bootstrap material. verify decodes the
 * request and rebuilds the possession transcript from the publication digest, the three points,
 * the nonce and the challenge expiry. It then derives the "native" tag from the verifier's key
 * agreement and compares it in constant time. Every accessor on the resulting object first calls
 * requireActive, which checks a two-minute monotonic window, the wall-clock expiry and the
 * publication, and closes the object on any failure. The verifier can be taken only once, and
 * closing wipes the ticket and closes a verifier that was not taken.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Account-scoped legacy-only bootstrap material, proved by possession of the legacy key. */
class NativeLegacyBootstrapMaterial private constructor(
    val scope: NativeVaultScope,
    private val point: ByteArray,
    private val ticket: ByteArray,
    val expiresAt: Long,
    val provedPin: NativeLegacyTrustedPin,
    verifier: NativeLegacyEntryVerifier,
    private val publication: NativeHardwareEnrollmentPublication,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
    private val created: Long,
    private val started: Long,
) : AutoCloseable {
    /**
     * Once set by close it stays set, so every later requireActive throws.
     */
    private val closed = AtomicBoolean(false)
    /**
     * takeVerifier and close both swap in null, so only one of them ends up with the verifier.
     */
    private val verifier = AtomicReference(verifier)

    fun requireActive() {
        try {
            // Monotonic clock is in nanoseconds, wall clock in milliseconds.
            val elapsed = clock() - started
            val now = wallClock()
            // 120_000_000_000 ns is two minutes after construction. A negative elapsed value, or a
            // wall clock that now reads before creation, also locks the material.
            if (closed.get() || elapsed < 0L || elapsed >= 120_000_000_000L ||
                now < created || now >= expiresAt
            ) throw NativeVaultLocked()
            publication.requireActive()
        } catch (failure: Exception) {
            // Closing here covers failures from publication.requireActive too, so after one
            // failure every later call throws because closed is set.
            close(); throw failure
        }
    }

    fun publicPoint(): ByteArray {
        // The copy keeps callers from changing the stored bytes. close wipes the ticket but not
        // the point.
        requireActive(); return point.copyOf()
    }

    fun bootstrapTicket(): ByteArray {
        requireActive(); return ticket.copyOf()
    }

    fun takeVerifier(): NativeLegacyEntryVerifier {
        requireActive()
        // A second call finds null and throws, even while the material is still active.
        return verifier.getAndSet(null) ?: throw NativeVaultLocked()
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            ticket.fill(0); verifier.getAndSet(null)?.close()
        }
    }

    companion object {
        private const val POSSESSION = "pearl/native-enrollment/legacy-possession/draft4"

        fun publicationDigest(
            publication: NativeHardwareEnrollmentPublication,
        ): ByteArray {
            // The roster is checked against the certificate's scope and authority before its
            // digest and revision go into the hash.
            val fields = NativeFlatJson.decode(publication.challengeBody(), PUBLICATION_KEYS)
            val roster = NativeDeviceRoster.verify(
                publication.certificate.scope, publication.certificate.authorityId(),
                NativeWire.bytes(fields["roster"] as String, 100, 65536),
            )
            // The digest binds the device name, the authority id, the certificate digest, the
            // roster digest and revision, and a hash of the capsule bytes, which must be 156 to
            // 1152 bytes long.
            return NativeWire.hash(publication.certificate.scope.context(
                "pearl/native-enrollment/publication/draft3",
                NativeWire.frame(listOf(
                    publication.scope.device.toByteArray(Charsets.US_ASCII),
                    publication.certificate.authorityId(),
                    publication.certificate.digest(),
                    roster.digest(),
                    NativeWire.long(roster.revision),
                    NativeWire.hash(NativeWire.bytes(
                        fields["capsule"] as String, 156, 1152,
                    )),
                )),
            ))
        }

        fun pageRequest(
            publication: NativeHardwareEnrollmentPublication,
            verifierPoint: ByteArray,
        ): Map<String, Any> {
            val fields = NativeFlatJson.decode(publication.challengeBody(), PUBLICATION_KEYS)
            NativeLegacyIdentity.requirePoint(verifierPoint)
            return linkedMapOf(
                "account" to fields["account"] as String,
                "device" to fields["device"] as String,
                "authorityId" to fields["authorityId"] as String,
                "roster" to fields["roster"] as String,
                "capsule" to fields["capsule"] as String,
                "publicationDigest" to NativeWire.hex(publicationDigest(publication)),
                "verifier" to NativeWire.encoded(verifierPoint),
            )
        }

        fun transcript(
            scope: NativeRecoveryScope, publicationDigest: ByteArray,
            legacy: ByteArray, verifier: ByteArray, server: ByteArray,
            nonce: ByteArray, expiresAt: Long,
        ): ByteArray {
            // expiresAt must be positive and below 2^53, and the nonce must not be all zero bytes.
            require(publicationDigest.size == 32 && nonce.size == 32 && !nonce.all { it == 0.toByte() } && expiresAt in 1..<(1L shl 53))
            listOf(legacy, verifier, server).forEach(NativeLegacyIdentity::requirePoint)
            return scope.context(POSSESSION, NativeWire.frame(listOf(
                publicationDigest, legacy, verifier, server, nonce, NativeWire.long(expiresAt),
            )))
        }

        fun tag(shared: ByteArray, transcript: ByteArray, side: String): ByteArray {
            require(shared.size == 32 && side in setOf("server", "native"))
            // Deriving the key with a side label means the server and native tags differ for the
            // same transcript. The key is zeroed after use.
            val key = NativeStorageKey.derive(shared, NativeWire.hash(transcript),
                "pearl/native-enrollment/legacy-possession-$side/draft4".toByteArray(Charsets.US_ASCII))
            return try {
                Mac.getInstance("HmacSHA256").run {
                    init(SecretKeySpec(key, "HmacSHA256"))
                    doFinal(transcript)
                }
            } finally { key.fill(0) }
        }

        fun verify(
            input: ByteArray,
            publication: NativeHardwareEnrollmentPublication,
            verifier: NativeLegacyEntryVerifier,
            clock: () -> Long,
            wallClock: () -> Long,
        ): NativeLegacyBootstrapMaterial {
            // Holds the decoded ticket only until the material owns it, so the catch wipes it only
            // when construction itself fails.
            var ticket: ByteArray? = null
            val created = try {
                publication.requireActive()
                require(publication.scope.vault == "account-authority")
                val fields = NativeFlatJson.decode(input, REQUEST_KEYS)
                val legacy = NativeWire.bytes(
                    fields["legacyPublic"] as String, 65, 65,
                ).also(NativeLegacyIdentity::requirePoint)
                val certificateDigest = publicationDigest(publication)
                val now = wallClock()
                val expiresAt = fields["expiresAt"] as Long
                val challengeExpiresAt = fields["challengeExpiresAt"] as Long
                // Example: with now = 1_000_000 ms, expiresAt must lie in (1_000_000, 1_120_000]
                // and challengeExpiresAt in (880_000, expiresAt].
                require(
                    fields["account"] == publication.scope.account &&
                        fields["publicationDigest"] == NativeWire.hex(certificateDigest) &&
                        now > 0L && expiresAt > now && expiresAt - now <= 120_000L &&
                        challengeExpiresAt <= expiresAt &&
                        challengeExpiresAt > now - 120_000L,
                )
                val serverPublic = NativeWire.bytes(
                    fields["serverPublic"] as String, 65, 65,
                )
                val nonce = NativeWire.bytes(fields["nonce"] as String, 32, 32)
                val proof = NativeWire.bytes(fields["proof"] as String, 32, 32)
                // The transcript is built with challengeExpiresAt, not the request's expiresAt.
                val value = transcript(
                    publication.certificate.scope, certificateDigest, legacy,
                    verifier.publicPoint(), serverPublic, nonce, challengeExpiresAt,
                )
                val shared = verifier.agree(legacy)
                val expected = try { tag(shared, value, "native") } finally { shared.fill(0) }
                // The constant-time comparison does not leak how many leading bytes match. Both
                // tags are wiped afterwards, whatever the outcome.
                val matched = try { MessageDigest.isEqual(expected, proof) } finally {
                    expected.fill(0)
                    proof.fill(0)
                }
                require(matched)
                val bootstrap = NativeLegacyTrustedPin.possessionProved(
                    publication.scope.realm, publication.scope.account, legacy,
                )
                val bootstrapTicket = NativeWire.bytes(fields["bootstrapTicket"] as String, 32, 32)
                ticket = bootstrapTicket
                // created is the wall-clock time in milliseconds, and started is the monotonic
                // clock read at construction. requireActive measures its two limits from these two
                // values.
                val material = NativeLegacyBootstrapMaterial(
                    publication.scope, legacy, bootstrapTicket, expiresAt, bootstrap, verifier,
                    publication, clock, wallClock, now, clock(),
                )
                ticket = null
                material
            } catch (failure: Throwable) {
                // The verifier is owned by this call, so any failure closes it before rethrowing.
                ticket?.fill(0); verifier.close(); throw failure
            }
            // A failing check here closes the material, and with it the verifier.
            return created.also { it.requireActive() }
        }

        /**
         * Keys accepted when decoding the possession request.
         */
        private val REQUEST_KEYS = setOf("account", "publicationDigest", "legacyPublic", "bootstrapTicket", "expiresAt", "serverPublic", "nonce", "challengeExpiresAt", "proof")
        /**
         * Keys accepted when decoding the publication's challenge body.
         */
        private val PUBLICATION_KEYS = setOf("account", "device", "epoch", "authorityId", "roster", "capsule", "clientNonce")
    }
}
