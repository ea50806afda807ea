/*
 * Pulls an agreement secret out of a stored identity record and uses it with NativeP256 against a
 * peer point. agreementPart checks the record against the vault scope and certificate, then
 * repacks only the secret scalar and public value. agreeWith unpacks that part, checks it against
 * the certificate again and runs the agreement. Any failure becomes NativeRecoveryRejected, and
 * scalar copies are zeroed in finally blocks.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

import kotlin.text.Charsets

object NativeRatchet3Identity {
    private const val PART_MAGIC = 0x50414731
    fun agree(stored: ByteArray, scope: NativeVaultScope, certificate: NativeDeviceCertificate, point: ByteArray): ByteArray {
        val part = agreementPart(stored, scope, certificate)
        // The repacked part holds the secret, so it is wiped even if the agreement throws.
        return try { agreeWith(part, certificate, point) } finally { part.fill(0) }
    }
    fun agreeWith(part: ByteArray, certificate: NativeDeviceCertificate, point: ByteArray): ByteArray {
        var secretScalar: ByteArray? = null
        return try {
            val input = ByteBuffer.wrap(part)
            require(input.int == PART_MAGIC)
            secretScalar = NativeRatchetCrypto.bytes(input, 512)
            val publicValue = NativeRatchetCrypto.bytes(input, 256)
            // There must be no trailing bytes, and the public value must equal the certificate's,
            // so a part only works with the certificate it was built from.
            require(!input.hasRemaining() && NativeRatchetCrypto.same(publicValue, certificate.agreementPublic()))
            NativeP256.agree(requireNotNull(secretScalar), point)
        } catch (_: Exception) { throw NativeRecoveryRejected() } finally { secretScalar?.fill(0) }
    }
    fun agreementPart(stored: ByteArray, scope: NativeVaultScope, certificate: NativeDeviceCertificate): ByteArray {
        var secretScalar: ByteArray? = null
        return try {
            require(certificate.device == scope.device && certificate.scope == NativeRecoveryScope(scope.account, scope.epoch, scope.realm))
            require(stored.size in 40..<2049)
            val input = ByteBuffer.wrap(stored)
            require(input.int == 0x50444931)
            val version = input.int
            // Version 3 carries one extra int that must be 1; because of short-circuiting, version
            // 2 reads none.
            require(version == 2 || (version == 3 && input.int == 1))
            NativeRealm.requireBytes(scope.realm, NativeRatchetCrypto.bytes(input, 256))
            require(NativeRatchetCrypto.same(NativeRatchetCrypto.bytes(input, 128), scope.account.toByteArray(Charsets.US_ASCII)) &&
                input.long == scope.epoch &&
                NativeRatchetCrypto.same(NativeRatchetCrypto.bytes(input, 128), scope.device.toByteArray(Charsets.US_ASCII)))
            if (version == 2) {
                // Version 2 stores an earlier key pair first; its scalar is wiped while skipping it.
                NativeRatchetCrypto.bytes(input, 512).fill(0)
                NativeRatchetCrypto.bytes(input, 256)
            } else NativeRatchetCrypto.bytes(input, 91)
            secretScalar = NativeRatchetCrypto.bytes(input, 512)
            val publicValue = NativeRatchetCrypto.bytes(input, 256)
            require(!input.hasRemaining() && NativeRatchetCrypto.same(publicValue, certificate.agreementPublic()))
            // Twelve covers the magic and two size ints, so a 32-byte scalar and a 65-byte public
            // value give 109 bytes. The scalar is wiped in finally after the copy, which leaves
            // the caller owning the only copy.
            ByteBuffer.allocate(12 + requireNotNull(secretScalar).size + publicValue.size)
                .putInt(PART_MAGIC)
                .putInt(requireNotNull(secretScalar).size).put(secretScalar)
                .putInt(publicValue.size).put(publicValue)
                .array()
        } catch (_: Exception) { throw NativeRecoveryRejected() } finally { secretScalar?.fill(0) }
    }
}
