/*
 * Builds, parses and verifies a binary device certificate that binds a recovery scope and device
 * name to a recovery digest and three P-256 public keys (authority, signing and agreement);
 * version 3 also carries a 32-byte digest of a PQ authority key. prepare encodes the body,
 * re-parses it with fields, gets an authority signature from the supplied callback and checks that
 * signature before returning a NativeDeviceEnrollment, and issue then completes it with the
 * identity's possession proof. verify splits the length-prefixed encoding and runs the body
 * through the same fields parser. It then checks scope, device, the pinned authority id and both
 * signatures, and turns any failure into NativeRecoveryRejected. requireBody and requireEnrollment
 * run the same parser on a bare body.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest

/** An authority-signed, public origin fact for a device and child-recovery key. */
class NativeDeviceCertificate private constructor(
    val scope: NativeRecoveryScope,
    val device: String,
    private val body: ByteArray,
    private val authority: ByteArray,
    private val authorityPqDigest: ByteArray?,
    private val signing: ByteArray,
    private val agreement: ByteArray,
    private val recovery: ByteArray,
    private val authoritySignature: ByteArray,
    private val possessionSignature: ByteArray,
) {
    /**
     * The accessors hand out copies, so callers cannot change the stored key bytes.
     */
    fun signingPublic(): ByteArray = signing.copyOf()
    fun agreementPublic(): ByteArray = agreement.copyOf()
    fun recoveryDigest(): ByteArray = recovery.copyOf()
    fun authorityPublic(): ByteArray = authority.copyOf()
    fun authorityPqDigest(): ByteArray? = authorityPqDigest?.copyOf()
    fun authorityId(): ByteArray = NativeAccountAuthority.id(scope, authority, authorityPqDigest)
    /**
     * Only the scope-bound body is hashed, so the id does not depend on either signature.
     */
    fun digest(): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(scope.context(ID_CONTEXT, body))
    /**
     * The layout is three 4-byte length prefixes (the 12), each followed by the body, the
     * authority signature and the possession signature; verify reads them back in that order. For
     * example, a 300-byte body with 72- and 70-byte signatures encodes to 454 bytes.
     */
    fun encoded(): ByteArray {
        val out = ByteBuffer.allocate(
            body.size + 12 + authoritySignature.size + possessionSignature.size,
        )
        listOf(body, authoritySignature, possessionSignature).forEach {
            out.putInt(it.size)
            out.put(it)
        }
        return out.array()
    }

    /**
     * This is the parsed view of a body, without signatures.
     */
    private data class Fields(
        val scope: NativeRecoveryScope,
        val device: String,
        val authority: ByteArray,
        val authorityPqDigest: ByteArray?,
        val signing: ByteArray,
        val agreement: ByteArray,
        val recovery: ByteArray,
    ) {
        fun authorityId(): ByteArray =
            NativeAccountAuthority.id(scope, authority, authorityPqDigest)
    }

    companion object {
        const val PROTOCOL_FLOOR = 2
        private const val ID_CONTEXT = "pearl/device-certificate/id/draft2"
        private const val AUTHORITY_CONTEXT = "pearl/device-certificate/authority/draft2"
        private const val POSSESSION_CONTEXT = "pearl/device-enrollment/possession/draft2"
        private const val MAGIC = 0x50444331
        private const val V2 = 2
        const val MAX_ENCODING = 2048

        /**
         * This is a strict parser for the order magic, version, realm, account, epoch, device, tag
         * 2 with the recovery digest, authority key, the PQ digest (version 3 only), signing key
         * and agreement key. A failed require throws IllegalArgumentException, and a short read
         * throws a buffer underflow.
         */
        private fun fields(body: ByteArray): Fields {
            require(body.size in 60..1024)
            val input = ByteBuffer.wrap(body)
            require(input.int == MAGIC)
            val version = input.int
            // Only version 3 carries the PQ authority digest.
            require(version == V2 || version == 3)
            val realmBytes = input.part(9, 256)
            val realm = realmBytes.toString(Charsets.US_ASCII)
            NativeRealm.requireBytes(realm, realmBytes)
            val accountBytes = input.part(1, 128)
            val epoch = input.long
            val deviceBytes = input.part(1, 128)
            val scope = NativeRecoveryScope(accountBytes.toString(Charsets.US_ASCII), epoch, realm)
            val device = deviceBytes.toString(Charsets.US_ASCII)
            // Names must round-trip through ASCII, and the recovery block is tagged 2
            require(
                MessageDigest.isEqual(accountBytes, scope.account.toByteArray(Charsets.US_ASCII)) &&
                    device.matches(Regex("[A-Za-z0-9_-]{1,128}")) &&
                    MessageDigest.isEqual(deviceBytes, device.toByteArray(Charsets.US_ASCII)) &&
                    input.int == 2,
            )
            val recovery = ByteArray(32).also { input.get(it) }
            // An all-zero recovery digest is refused.
            require(recovery.any { it != 0.toByte() })
            val authority = input.part(32, 256)
            // The PQ digest is a fixed 32 bytes with no length prefix, which matches how prepare
            // writes it.
            val authorityPqDigest = if (version == 3) {
                ByteArray(32).also {
                    input.get(it)
                    require(it.any { byte -> byte != 0.toByte() })
                }
            } else {
                null
            }
            val signing = input.part(32, 256)
            val agreement = input.part(32, 256)
            // Trailing bytes are refused, so each accepted body has exactly one parse.
            require(!input.hasRemaining())
            // The parsed keys are discarded; the call is made only for what NativeP256.publicKey
            // throws on bytes it rejects.
            listOf(authority, signing, agreement).forEach { NativeP256.publicKey(it) }
            // The three keys must be pairwise distinct, so one key cannot fill two roles.
            require(
                !MessageDigest.isEqual(authority, signing) &&
                    !MessageDigest.isEqual(authority, agreement) &&
                    !MessageDigest.isEqual(signing, agreement),
            )
            return Fields(scope, device, authority, authorityPqDigest, signing, agreement, recovery)
        }

        /**
         * This reads a big-endian 4-byte length and then that many bytes. The length is checked
         * against remaining() before allocating, so a prefix of 40 with 30 bytes left fails
         * without reading.
         */
        private fun ByteBuffer.part(min: Int, max: Int): ByteArray {
            val size = int
            require(size in min..max && size <= remaining())
            return ByteArray(size).also { get(it) }
        }

        /**
         * The vault scope is reduced to a recovery scope before comparing, and the signing and
         * agreement keys must match the body byte for byte.
         */
        fun requireBody(expected: NativeVaultScope, signing: ByteArray, agreement: ByteArray, body: ByteArray) {
            val fields = fields(body)
            require(
                fields.scope == NativeRecoveryScope(expected.account, expected.epoch, expected.realm) &&
                    fields.device == expected.device &&
                    MessageDigest.isEqual(signing, fields.signing) &&
                    MessageDigest.isEqual(agreement, fields.agreement),
            )
        }

        fun requireEnrollment(
            expected: NativeVaultScope,
            pin: ByteArray,
            signing: ByteArray,
            agreement: ByteArray,
            body: ByteArray,
            signature: ByteArray,
        ) {
            // Only the account-authority vault is accepted here, as in prepare.
            require(expected.vault == "account-authority")
            requireBody(expected, signing, agreement, body)
            val fields = fields(body)
            // The pin must be a 32-byte authority id computed from the body's authority key and PQ
            // digest.
            require(
                pin.size == 32 &&
                    MessageDigest.isEqual(pin, fields.authorityId()),
            )
            // The authority signature covers the scope-bound body under the authority context.
            require(
                NativeP256.verify(
                    fields.authority,
                    fields.scope.context(AUTHORITY_CONTEXT, body),
                    signature,
                ),
            )
        }

        /**
         * Enroll and return the accepted certificate.
         */
        fun issue(
            authority: NativeAccountAuthority,
            identity: NativeDeviceIdentity,
            recoveryDigest: ByteArray,
            sign: (ByteArray) -> ByteArray,
        ): NativeDeviceCertificate {
            val enrollment = prepare(
                authority,
                identity.scope,
                identity.signingPublic(),
                identity.agreementPublic(),
                recoveryDigest,
                sign,
            )
            // The possession proof is made over exactly the prepared body bytes.
            return enrollment.complete(identity.enrollmentProof(enrollment.body()))
        }

        /**
         * Build and authority-sign the exact candidate. The output is not trusted until
         * [NativeDeviceEnrollment.complete] receives possession evidence from the staged signing key.
         */
        fun prepare(
            authority: NativeAccountAuthority,
            identityScope: NativeVaultScope,
            signing: ByteArray,
            agreement: ByteArray,
            recoveryDigest: ByteArray,
            sign: (ByteArray) -> ByteArray,
        ): NativeDeviceEnrollment {
            val scope = authority.scope
            // The identity must be the account-authority vault of the same scope, and the recovery
            // digest must be 32 bytes.
            require(
                identityScope.vault == "account-authority" &&
                    scope == NativeRecoveryScope(identityScope.account, identityScope.epoch, identityScope.realm) &&
                    recoveryDigest.size == 32,
            )
            val accountBytes = scope.account.toByteArray(Charsets.US_ASCII)
            val realmBytes = NativeRealm.bytes(scope.realm)
            val deviceBytes = identityScope.device.toByteArray(Charsets.US_ASCII)
            val authorityKey = authority.publicKey()
            val authorityPq = authority.publicKeyPq()
            val authorityPqDigest = authorityPq?.let(NativeAccountAuthority::sha256)
            val values = listOf(authorityKey, signing, agreement)
            // The 76 fixed bytes are magic 4, version 4, three name length prefixes 12, epoch 8,
            // recovery tag 4, recovery digest 32 and three key length prefixes 12.
            val out = ByteBuffer.allocate(
                76 + realmBytes.size + accountBytes.size + deviceBytes.size + values.sumOf { it.size } +
                    (authorityPqDigest?.size ?: 0),
            )
            // The version is 3 only when the authority has a PQ key, which tells fields to expect
            // the extra digest.
            out.putInt(MAGIC).putInt(if (authorityPqDigest == null) V2 else 3)
            out.putInt(realmBytes.size).put(realmBytes)
            out.putInt(accountBytes.size).put(accountBytes)
            out.putLong(scope.epoch)
            out.putInt(deviceBytes.size).put(deviceBytes)
            out.putInt(2).put(recoveryDigest)
            out.putInt(authorityKey.size).put(authorityKey)
            // The PQ digest goes between the authority key and the signing key; fields rejects it
            // unless it is 32 bytes.
            authorityPqDigest?.let(out::put)
            // The authority key is already written, so only the signing and agreement keys follow,
            // in that order.
            values.drop(1).forEach {
                out.putInt(it.size).put(it)
            }
            val body = out.array()
            // The output is parsed with the verifier's own rules, so a body that verify would
            // refuse (bad names, key sizes or repeated keys) fails before anything is signed.
            fields(body)
            val authoritySignature = sign(scope.context(AUTHORITY_CONTEXT, body))
            // The callback's signature must check against the authority key before the enrollment
            // is returned.
            require(NativeP256.verify(authorityKey, scope.context(AUTHORITY_CONTEXT, body), authoritySignature))
            return NativeDeviceEnrollment(
                identityScope,
                authority.publicId(),
                signing,
                agreement,
                body,
                authoritySignature,
            )
        }

        fun verify(
            scope: NativeRecoveryScope,
            device: String,
            pinnedAuthorityId: ByteArray,
            encoded: ByteArray,
        ): NativeDeviceCertificate {
            return try {
                // The minimum of 84 and the maximum of 2048 bound the whole encoding before any
                // length prefix is read.
                require(pinnedAuthorityId.size == 32 && encoded.size in 84..2048)
                val input = ByteBuffer.wrap(encoded)
                val body = input.part(8, 1024)
                // Each signature must be 8 to 144 bytes.
                val authoritySignature = input.part(8, 144)
                val possessionSignature = input.part(8, 144)
                require(!input.hasRemaining())
                val fields = fields(body)
                // Every binding has to hold, and both signatures are checked over the same body
                // under different contexts.
                require(
                    fields.scope == scope &&
                        fields.device == device &&
                        MessageDigest.isEqual(fields.authorityId(), pinnedAuthorityId) &&
                        NativeP256.verify(fields.authority, scope.context(AUTHORITY_CONTEXT, body), authoritySignature) &&
                        NativeP256.verify(fields.signing, scope.context(POSSESSION_CONTEXT, body), possessionSignature),
                )
                NativeDeviceCertificate(
                    scope,
                    device,
                    body,
                    fields.authority,
                    fields.authorityPqDigest,
                    fields.signing,
                    fields.agreement,
                    fields.recovery,
                    authoritySignature,
                    possessionSignature,
                )
            } catch (_: Exception) {
                // Every exception becomes the same rejection, so callers cannot tell which check
                // failed.
                throw NativeRecoveryRejected()
            }
        }
    }
}
