/*
 * Holds a P-256 agreement key pair for the "account-authority" vault of a scope, next to the
 * public key of that scope's device signing binding. generate creates a fresh pair, and decode
 * rebuilds one from stored bytes that must still match the binding returned by the lookup.
 * encoding() writes the scope and keys in a fixed layout that decode reads back field by field.
 * storeNew writes this layout once under "account/device-identity" in a transaction, and
 * requireStaged compares the staged bytes in constant time. After close every accessor fails and
 * the private agreement key is zeroed.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec

class NativeHardwareDeviceIdentity private constructor(
    val scope: NativeVaultScope,
    private val signingPublic: ByteArray,
    private val agreementPrivate: ByteArray,
    private val agreementPublic: ByteArray,
) : AutoCloseable {
    private var closed = false

    /**
     * Returns copies, so caller changes never reach the held keys.
     */
    @Synchronized fun signingPublic(): ByteArray { check(!closed); return signingPublic.copyOf() }
    @Synchronized fun agreementPublic(): ByteArray { check(!closed); return agreementPublic.copyOf() }
    @Synchronized fun agree(peer: ByteArray): ByteArray { check(!closed); return NativeP256.agree(agreementPrivate, peer) }

    /**
     * Fails with IllegalArgumentException unless the lookup still returns a binding for this scope
     * with the same signing public key.
     */
    @Synchronized fun requireBinding(existing: (NativeVaultScope) -> NativeDeviceSigningBinding) { check(!closed); Companion.requireBinding(scope, signingPublic, existing) }

    @Synchronized private fun encoding(): ByteArray {
        check(!closed)
        val realm = NativeRealm.bytes(scope.realm)
        val account = scope.account.toByteArray(Charsets.US_ASCII)
        val device = scope.device.toByteArray(Charsets.US_ASCII)
        val components = listOf(signingPublic, agreementPrivate, agreementPublic)
        // 44 covers the fixed fields: three header ints (12), six length prefixes (24) and the
        // epoch long (8). For example, a 10-byte realm, 8-byte account, 8-byte device and keys of
        // 91, P and 91 bytes give 44 + 26 + 182 + P.
        val size = 44 + realm.size + account.size + device.size + components.sumOf { it.size }
        val buffer = ByteBuffer.allocate(size)
        buffer.putInt(MAGIC)
        buffer.putInt(VERSION)
        buffer.putInt(SIGNING_REFERENCE)
        buffer.putInt(realm.size); buffer.put(realm)
        buffer.putInt(account.size); buffer.put(account)
        // The epoch sits between account and device, and decode reads it in the same place.
        buffer.putLong(scope.epoch)
        buffer.putInt(device.size); buffer.put(device)
        components.forEach { buffer.putInt(it.size); buffer.put(it) }
        // The returned array contains the private key, so the caller must zero it, as storeNew
        // does.
        return buffer.array()
    }

    fun storeNew(transaction: NativeVaultTransaction) {
        synchronized(transaction) {
            // An existing entry rejects the store. The fetched copy is zeroed before the throw,
            // and encoding() then takes this object's lock inside the transaction's lock.
            transaction.get("account/device-identity")?.let { it.fill(0); throw NativeRecoveryRejected() }
            val encoding = encoding()
            try { transaction.put("account/device-identity", encoding) } finally { encoding.fill(0) }
        }
    }

    internal fun requireStaged(transaction: NativeVaultTransaction) {
        val stored = transaction.get("account/device-identity") ?: throw NativeRecoveryRejected()
        var expected: ByteArray? = null
        // A mismatch throws IllegalArgumentException rather than NativeRecoveryRejected; both
        // arrays are wiped either way.
        try { expected = encoding(); require(MessageDigest.isEqual(stored, expected)) }
        finally { stored.fill(0); expected?.fill(0) }
    }

    /**
     * Only the private agreement key is zeroed; the public arrays are left as they are.
     */
    @Synchronized override fun close() { closed = true; agreementPrivate.fill(0) }

    companion object {
        const val MAX_ENCODING = 1536
        /**
         * Reads only the magic and the version. Any failure, including input too short to read
         * them, becomes NativeRecoveryRejected, and the size range here is wider than decode's.
         */
        fun storageFormat(encoded: ByteArray): NativeDeviceIdentityStorageFormat = try {
            require(encoded.size in 40..2048)
            val buffer = ByteBuffer.wrap(encoded)
            require(buffer.int == MAGIC)
            when (buffer.int) { 2 -> NativeDeviceIdentityStorageFormat.LEGACY_SOFTWARE_V2; 3 -> NativeDeviceIdentityStorageFormat.HARDWARE_P256_V3; else -> throw NativeRecoveryRejected() }
        } catch (failure: Exception) { throw NativeRecoveryRejected() }

        internal fun requireBinding(
            scope: NativeVaultScope,
            signing: ByteArray,
            existing: (NativeVaultScope) -> NativeDeviceSigningBinding,
        ) {
            // Exceptions from the lookup propagate, and a mismatch throws
            // IllegalArgumentException.
            val binding = existing(scope)
            require(binding.scope == scope && MessageDigest.isEqual(binding.publicKey(), signing))
        }

        fun generate(scope: NativeVaultScope, binding: NativeDeviceSigningBinding): NativeHardwareDeviceIdentity {
            require(scope.vault == "account-authority" && binding.scope == scope)
            // The result is discarded, so this call matters only for what the constructor does,
            // such as throwing on values it rejects.
            NativeRecoveryScope(scope.account, scope.epoch, scope.realm)
            val bindingPublic = binding.publicKey()
            // With the standard provider, the encoded private key is PKCS#8 and the public key is
            // X.509, and an uncompressed P-256 public key in X.509 form is 91 bytes.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            var privateCopy: ByteArray? = null
            try {
                val private = pair.private.encoded
                privateCopy = private
                val public = pair.public.encoded
                // The new agreement key must differ from the signing binding's key.
                require(public.size == 91 && !MessageDigest.isEqual(bindingPublic, public))
                NativeP256.validatePair(private, public)
                return NativeHardwareDeviceIdentity(scope, bindingPublic, private.copyOf(), public.copyOf())
            } finally {
                privateCopy?.fill(0)
                // Default key implementations throw DestroyFailedException from destroy, so that
                // failure is swallowed.
                try { pair.private.destroy() } catch (ignored: Exception) {}
            }
        }

        fun decode(
            scope: NativeVaultScope,
            encoded: ByteArray,
            existing: (NativeVaultScope) -> NativeDeviceSigningBinding,
        ): NativeHardwareDeviceIdentity {
            var privateForFailure: ByteArray? = null
            try {
                // 44 is the smallest size encoding() can produce, with every variable field empty.
                require(scope.vault == "account-authority" && encoded.size in 44..MAX_ENCODING)
                NativeRecoveryScope(scope.account, scope.epoch, scope.realm)
                val buffer = ByteBuffer.wrap(encoded)
                // The && short-circuits, so a wrong magic stops the read before the later ints.
                require(buffer.int == MAGIC && buffer.int == VERSION && buffer.int == SIGNING_REFERENCE)
                NativeRealm.requireBytes(scope.realm, decodePart(buffer, 9, 256))
                val account = decodePart(buffer, 1, 128)
                require(MessageDigest.isEqual(account, scope.account.toByteArray(Charsets.US_ASCII)) && buffer.long == scope.epoch)
                val device = decodePart(buffer, 1, 128)
                require(MessageDigest.isEqual(device, scope.device.toByteArray(Charsets.US_ASCII)))
                // The signing and agreement public keys must each be exactly 91 bytes, and the
                // private key 32 to 512 bytes.
                val signing = decodePart(buffer, 91, 91)
                val private = decodePart(buffer, 32, 512).also { privateForFailure = it }
                val public = decodePart(buffer, 91, 91)
                require(!buffer.hasRemaining() && !MessageDigest.isEqual(signing, public))
                // The result is discarded, so this serves only to throw if the signing bytes do
                // not parse as a key.
                NativeP256.publicKey(signing)
                NativeP256.validatePair(private, public)
                requireBinding(scope, signing, existing)
                // public is used as is because decodePart allocated it; only the private bytes are
                // copied and then wiped.
                return NativeHardwareDeviceIdentity(scope, signing, private.copyOf(), public).also { private.fill(0) }
            } catch (failure: Exception) {
                // Any malformed or mismatched encoding is reported as a rejected recovery.
                throw NativeRecoveryRejected()
            } finally {
                // Wipes the decoded private bytes on every path, including failures after they
                // were read.
                privateForFailure?.fill(0)
            }
        }

        // Reads an int length prefix bounded by [min, max] and the bytes that follow it.
        private fun decodePart(buffer: ByteBuffer, min: Int, max: Int): ByteArray {
            val size = buffer.int
            // Checking the size against remaining() stops get from underflowing. For example, a
            // prefix of 91 with 50 bytes left fails here.
            require(size in min..max && size <= buffer.remaining())
            val bytes = ByteArray(size)
            buffer.get(bytes)
            return bytes
        }

        /**
         * encoding() writes these three header ints and decode requires each of them exactly;
         * storageFormat also accepts version 2 under the same magic.
         */
        private const val MAGIC = 0x5044_4931
        private const val VERSION = 3
        private const val SIGNING_REFERENCE = 1
    }
}
