/*
 * Creates, stores, reloads and uses a device's two P-256 key pairs, one for signing and one for
 * agreement, tied to a NativeVaultScope whose vault must be "account-authority". The constructor
 * is private, so generate and decode are the ways to obtain an instance; both check each pair with
 * NativeP256.validatePair and reject equal public keys. The signing key makes the enrollment,
 * login and profile proofs, each only after the request's scope, device and certificate are
 * checked against this identity. Instance methods synchronize on the object, and after close
 * zeroes the private keys every method that checks the closed flag throws.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec

class NativeDeviceIdentity private constructor(
    val scope: NativeVaultScope,
    private val signingPrivate: ByteArray,
    private val signingPublic: ByteArray,
    private val agreementPrivate: ByteArray,
    private val agreementPublic: ByteArray,
) : AutoCloseable {
    /**
     * Set by close; guarded by the object's monitor like every other instance method.
     */
    private var closed = false

    /**
     * Copies are returned so callers cannot change the stored keys.
     */
    @Synchronized fun signingPublic(): ByteArray { check(!closed); return signingPublic.copyOf() }
    @Synchronized fun agreementPublic(): ByteArray { check(!closed); return agreementPublic.copyOf() }

    /**
     * requireBody first ties the body to this identity's two public keys; the signature returned
     * is what NativeDeviceEnrollment.complete takes as its proof.
     */
    @Synchronized
    fun enrollmentProof(body: ByteArray): ByteArray {
        check(!closed)
        NativeDeviceCertificate.requireBody(scope, signingPublic, agreementPublic, body)
        return NativeP256.sign(
            signingPrivate,
            NativeRecoveryScope(scope.account, scope.epoch, scope.realm)
                .context("pearl/device-enrollment/possession/draft2", body),
        )
    }

    /**
     * Signs only when the challenge targets this identity's account, epoch, realm and device,
     * accepts the certificate, and the certificate carries exactly this identity's two public
     * keys.
     */
    @Synchronized
    fun loginProof(
        challenge: NativeLoginChallenge,
        certificate: NativeDeviceCertificate,
    ): ByteArray {
        check(!closed)
        require(
            challenge.scope ==
                NativeRecoveryScope(scope.account, scope.epoch, scope.realm) &&
                challenge.device == scope.device
        )
        challenge.requireCertificate(certificate)
        // MessageDigest.isEqual compares without stopping at the first differing byte.
        require(
            MessageDigest.isEqual(signingPublic, certificate.signingPublic()) &&
                MessageDigest.isEqual(agreementPublic, certificate.agreementPublic())
        )
        return NativeP256.sign(signingPrivate, challenge.proofContext())
    }

    /**
     * Like loginProof, but the request must still be active and must name this certificate by its
     * digest.
     */
    @Synchronized
    fun profileProof(
        request: NativeProfileRequest,
        certificate: NativeDeviceCertificate,
    ): ByteArray {
        check(!closed)
        request.requireActive()
        require(
            request.scope ==
                NativeRecoveryScope(scope.account, scope.epoch, scope.realm) &&
                request.device == scope.device
        )
        require(
            MessageDigest.isEqual(request.certificateId(), certificate.digest()) &&
                MessageDigest.isEqual(signingPublic, certificate.signingPublic()) &&
                MessageDigest.isEqual(
                    agreementPublic,
                    certificate.agreementPublic(),
                )
        )
        return NativeP256.sign(signingPrivate, request.proofContext())
    }

    /**
     * Writes the layout decode reads back: magic, version, realm, account, epoch, device, then the
     * four key parts, each variable field length-prefixed.
     */
    @Synchronized
    fun store(transaction: NativeVaultTransaction, id: String) {
        check(!closed)
        val accountBytes = scope.account.toByteArray(Charsets.UTF_8)
        val realmBytes = NativeRealm.bytes(scope.realm)
        val deviceBytes = scope.device.toByteArray(Charsets.UTF_8)
        // Order matters: decode expects signing private, signing public, agreement private,
        // agreement public.
        val parts =
            listOf(signingPrivate, signingPublic, agreementPrivate, agreementPublic)
        // For example a 9-byte realm, 5-byte account, 6-byte device and four 32-byte keys give 44
        // + 9 + 5 + 6 + 128 = 192 bytes.
        val encoded =
            ByteBuffer
                .allocate(
                    // magic, version, epoch and the seven length prefixes
                    44 + realmBytes.size + accountBytes.size +
                        deviceBytes.size + parts.sumOf { it.size },
                )
                .apply {
                    // Fixed magic and version 2; decode rejects anything else.
                    putInt(1346652465)
                    putInt(2)
                    putInt(realmBytes.size)
                    put(realmBytes)
                    putInt(accountBytes.size)
                    put(accountBytes)
                    putLong(scope.epoch)
                    putInt(deviceBytes.size)
                    put(deviceBytes)
                    for (part in parts) {
                        putInt(part.size)
                        put(part)
                    }
                }.array()
        // The buffer holds private key bytes, so it is zeroed even when put throws.
        try {
            transaction.put(id, encoded)
        } finally {
            encoded.fill(0)
        }
    }

    /**
     * Only the private arrays are zeroed; calling close again is harmless.
     */
    @Synchronized
    override fun close() {
        closed = true
        signingPrivate.fill(0)
        agreementPrivate.fill(0)
    }

    companion object {
        /**
         * Largest encoding decode accepts.
         */
        const val MAX_ENCODING = 2048
        fun generate(scope: NativeVaultScope): NativeDeviceIdentity {
            require(scope.vault == "account-authority")
            NativeRecoveryScope(scope.account, scope.epoch, scope.realm)
            val signingGenerator = KeyPairGenerator.getInstance("EC")
            signingGenerator.initialize(ECGenParameterSpec("secp256r1"))
            val signingPair = signingGenerator.generateKeyPair()
            // Both pairs come from the same secp256r1 generator; if the second fails, the first
            // private key is destroyed before rethrowing.
            val agreementPair = try {
                signingGenerator.generateKeyPair()
            } catch (error: Exception) {
                try {
                    signingPair.private.destroy()
                } catch (_: Exception) {
                }
                throw error
            }
            // The encoded private keys are copied into the instance, then these arrays are zeroed
            // in finally whether or not validation passes.
            val signingPrivate = signingPair.private.encoded
            val agreementPrivate = agreementPair.private.encoded
            try {
                NativeP256.validatePair(signingPrivate, signingPair.public.encoded)
                NativeP256.validatePair(agreementPrivate, agreementPair.public.encoded)
                // Signing and agreement keys must differ.
                require(!MessageDigest.isEqual(signingPair.public.encoded, agreementPair.public.encoded))
                return NativeDeviceIdentity(
                    scope,
                    signingPrivate.copyOf(),
                    signingPair.public.encoded,
                    agreementPrivate.copyOf(),
                    agreementPair.public.encoded,
                )
            } finally {
                signingPrivate.fill(0)
                agreementPrivate.fill(0)
                // Destroyable's default destroy throws, so failures are swallowed to keep the
                // result or original error.
                try {
                    signingPair.private.destroy()
                } catch (_: Exception) {
                }
                try {
                    agreementPair.private.destroy()
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Any failure, whether a bad size, wrong magic, mismatched scope, trailing bytes or
         * invalid key pair, surfaces only as NativeRecoveryRejected.
         */
        fun decode(scope: NativeVaultScope, encoded: ByteArray): NativeDeviceIdentity {
            val secrets = mutableListOf<ByteArray>()
            return try {
                require(
                    scope.vault == "account-authority" &&
                        encoded.size in 40..MAX_ENCODING
                )
                NativeRecoveryScope(scope.account, scope.epoch, scope.realm)
                val buffer = ByteBuffer.wrap(encoded)
                require(
                    buffer.int == 1346652465 &&
                        buffer.int == 2
                )
                // Reads a 4-byte length, checks it against min..max and the bytes left, then reads
                // that many bytes.
                fun part(min: Int, max: Int): ByteArray {
                    val length = buffer.int
                    require(length in min..max && length <= buffer.remaining())
                    val value = ByteArray(length)
                    buffer.get(value)
                    return value
                }
                // Realm, account, epoch and device must match the scope exactly, so an encoding
                // cannot be loaded under another scope.
                NativeRealm.requireBytes(scope.realm, part(9, 256))
                require(
                    MessageDigest.isEqual(
                        part(1, 128),
                        scope.account.toByteArray(Charsets.UTF_8),
                    ) &&
                        buffer.long == scope.epoch
                )
                require(
                    MessageDigest.isEqual(
                        part(1, 128),
                        scope.device.toByteArray(Charsets.UTF_8),
                    )
                )
                // Private parts are listed in secrets so finally zeroes these temporaries; the
                // instance gets copies.
                val signingPrivate = part(32, 512).also { secrets.add(it) }
                val signingPublic = part(32, 256)
                val agreementPrivate =
                    part(32, 512).also { secrets.add(it) }
                val agreementPublic = part(32, 256)
                // Trailing bytes are rejected and the two public keys must differ.
                require(
                    !buffer.hasRemaining() &&
                        !MessageDigest.isEqual(signingPublic, agreementPublic)
                )
                NativeP256.validatePair(signingPrivate, signingPublic)
                NativeP256.validatePair(
                    agreementPrivate,
                    agreementPublic,
                )
                NativeDeviceIdentity(
                    scope,
                    signingPrivate.copyOf(),
                    signingPublic,
                    agreementPrivate.copyOf(),
                    agreementPublic,
                )
            } catch (_: Exception) {
                throw NativeRecoveryRejected()
            } finally {
                secrets.forEach { it.fill(0) }
            }
        }
    }
}
