/*
 * Builds, encodes and checks a signed roster of device certificates and revocations for one
 * account scope, where each revision links to the one before it by that roster's digest. issue
 * assembles a body from the authority keys, the new certificate list and the revocations so far,
 * and has the caller's callbacks sign it. It then re-parses the result through verify and checks
 * it against the previous roster with requireSuccessor. verify reads the length-prefixed outer
 * frame, matches the keys against a pinned authority id and checks the signatures and
 * certificates. It also requires the body to equal what canonicalBody rebuilds from the parsed
 * values, so each content has exactly one accepted encoding.
 */
package app.zenberex.shell.security

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * The constructor is private and issue builds its result through verify, so instances come only
 * from bytes that passed verify.
 */
class NativeDeviceRoster private constructor(
    val scope: NativeRecoveryScope,
    val revision: Long,
    private val parent: ByteArray,
    private val authority: ByteArray,
    private val authorityPq: ByteArray?,
    private val certificates: List<NativeDeviceCertificate>,
    private val revoked: List<NativeDeviceRevocation>,
    private val body: ByteArray,
    private val signature: ByteArray,
    private val signaturePq: ByteArray?,
) {
    /**
     * Returns a copy of the list, so callers cannot change the roster's device list through it.
     */
    fun devices(): List<NativeDeviceCertificate> = certificates.toList()
    fun revokedDevices(): Set<String> = revoked.map { it.device }.toSet()

    fun device(id: String): NativeDeviceCertificate? = certificates.firstOrNull { it.device == id }
    fun authorityPublic(): ByteArray = authority.copyOf()
    fun authorityPq(): ByteArray? = authorityPq?.copyOf()
    /**
     * Rebuilds the id from the stored keys, hashing the PQ key first, the same way verify compared
     * it with the pinned id.
     */
    fun authorityId(): ByteArray = NativeAccountAuthority.id(scope, authority, authorityPq?.let(::hash))
    /**
     * This digest is what the next revision must carry as its parent, as issue and
     * requireSuccessor require.
     */
    fun digest(): ByteArray = hash(scope.context("pearl/device-roster/id/draft2", body))

    /**
     * Rebuilds the same frame layout that verify parses, from the stored body and signatures.
     */
    fun encoded(): ByteArray = outer(body, signature, signaturePq)

    /**
     * Throws unless this roster is the direct next step after previous: same scope and authority,
     * and a revision exactly one higher. For example, previous revision 4 needs this revision to
     * be 5 with parent equal to previous.digest().
     */
    fun requireSuccessor(previous: NativeDeviceRoster) {
        require(
            scope == previous.scope &&
                MessageDigest.isEqual(authority, previous.authority) &&
                MessageDigest.isEqual(authorityId(), previous.authorityId()),
        )
        require(previous.revision < MAX_REVISION && revision == previous.revision + 1 && MessageDigest.isEqual(parent, previous.digest()))
        // Keyed by device id, which canonicalBody keeps unique within a roster.
        val old = previous.certificates.associateBy { it.device }
        val next = certificates.associateBy { it.device }
        val oldRevoked = previous.revoked.associateBy { it.device }
        val nextRevoked = revoked.associateBy { it.device }
        // Earlier revocations must be carried over unchanged.
        require(nextRevoked.keys.containsAll(oldRevoked.keys) && oldRevoked.all { (id, revocation) -> MessageDigest.isEqual(revocation.encoded(), requireNotNull(nextRevoked[id]).encoded()) })
        // A device may only leave the roster by being revoked; kept devices stay unchanged.
        for ((id, certificate) in old) {
            val current = next[id]
            // A dropped device must have a revocation matching its old certificate; requireNotNull
            // throws when there is none.
            if (current == null) require(requireNotNull(nextRevoked[id]).matches(certificate))
            else require(MessageDigest.isEqual(certificate.encoded(), current.encoded()))
        }
        // The newly revoked ids must be exactly the dropped ids. For example, old {a, b} and next
        // {a} means the new revocations must be exactly {b}.
        require((nextRevoked.keys - oldRevoked.keys) == (old.keys - next.keys))
    }

    companion object {
        const val MAX_ENCODING = 65536
        const val MAX_DEVICES = 32
        const val MAX_CHAIN = 16
        const val MAX_REVISION = 9007199254740991L
        const val MAX_REVOKED = 128

        /**
         * certificates is the full new device list, not a change set, and remove names devices of
         * previous to revoke. A null previous starts at revision 1. signPq is called only when the
         * authority has a PQ key.
         */
        fun issue(
            authority: NativeAccountAuthority,
            previous: NativeDeviceRoster?,
            certificates: List<NativeDeviceCertificate>,
            remove: Set<String>,
            sign: (ByteArray) -> ByteArray,
            signPq: (ByteArray) -> ByteArray,
        ): NativeDeviceRoster {
            val scope = authority.scope
            val authorityPq = authority.publicKeyPq()
            val revoked = if (previous == null) {
                require(remove.isEmpty())
                emptyList()
            } else {
                require(previous.scope == scope && MessageDigest.isEqual(previous.authority, authority.publicKey()) && MessageDigest.isEqual(previous.authorityId(), authority.publicId()))
                require(previous.revision < MAX_REVISION)
                // Each id to remove must still be an active device in previous.
                remove.forEach { id -> require(previous.device(id) != null) }
                // Carries over all earlier revocations and appends one per removed device.
                previous.revoked + remove.map { id -> NativeDeviceRevocation.from(requireNotNull(previous.device(id))) }
            }
            val revision = (previous?.revision ?: 0L) + 1
            val parent = previous?.digest() ?: ByteArray(32)
            val body = canonicalBody(scope, revision, parent, authority.publicKey(), authorityPq, certificates, revoked)
            val signed = scope.context("pearl/device-roster/authority/draft2", body)
            val encoded = outer(body, sign(signed), if (authorityPq == null) null else signPq(signed))
            // Sending the result through verify puts the new roster through the same signature and
            // structure checks as one received from elsewhere.
            val roster = verify(scope, authority.publicId(), encoded)
            // A certificate list that drops a device not named in remove fails here through the
            // rule that new revocations equal dropped devices.
            previous?.let { roster.requireSuccessor(it) }
            return roster
        }

        /**
         * Any exception while parsing or checking, including reading past the end of a buffer, is
         * turned into NativeRecoveryRejected.
         */
        fun verify(scope: NativeRecoveryScope, pinnedAuthorityId: ByteArray, encoded: ByteArray): NativeDeviceRoster {
            try {
                require(pinnedAuthorityId.size == 32 && encoded.size in 100..MAX_ENCODING)
                val buffer = ByteBuffer.wrap(encoded)
                val bodyLength = buffer.int
                // The bound on the body length keeps at least 4 bytes for the signature length
                // prefix.
                require(bodyLength in 80 until MAX_ENCODING - 15 && bodyLength <= buffer.remaining() - 4)
                val body = ByteArray(bodyLength).also(buffer::get)
                val signatureLength = buffer.int
                require(signatureLength in 8..144 && signatureLength <= buffer.remaining())
                val signature = ByteArray(signatureLength).also(buffer::get)
                // The PQ signature is present only if bytes remain after the first signature.
                // Those bytes must then be a length of exactly 3309 followed by exactly that many
                // bytes.
                val signaturePq = if (!buffer.hasRemaining()) null else {
                    require(buffer.int == 3309 && buffer.remaining() == 3309)
                    ByteArray(3309).also(buffer::get)
                }
                val inner = ByteBuffer.wrap(body)
                // The second field must be 3 when a PQ signature is present and 2 otherwise,
                // matching what canonicalBody writes.
                require(inner.int == 1346654769 && inner.int == if (signaturePq == null) 2 else 3)
                // The fields are read in the same order that canonicalBody writes them.
                NativeRealm.requireBytes(scope.realm, inner.part(9, 256))
                require(inner.part(1, 128).readId() == scope.account)
                require(inner.long == scope.epoch)
                val revision = inner.long
                require(revision in 1..MAX_REVISION)
                require(inner.int == 2)
                val parent = ByteArray(32).also(inner::get)
                val authority = inner.part(32, 256)
                // The body holds a PQ key only when the frame carried a PQ signature.
                val authorityPq = signaturePq?.let { inner.part(1952, 1952) }
                // The keys must reproduce the pinned id before any signature is checked with them.
                require(MessageDigest.isEqual(NativeAccountAuthority.id(scope, authority, authorityPq?.let(::hash)), pinnedAuthorityId))
                val signed = scope.context("pearl/device-roster/authority/draft2", body)
                require(NativeP256.verify(authority, signed, signature))
                authorityPq?.let {
                    require(signaturePq != null && NativeAccountAuthority.verifyPq(it, signed, signaturePq, NativeAccountAuthority.ROSTER_PQ_CONTEXT))
                }
                val certificateCount = inner.int
                require(certificateCount in 0..MAX_DEVICES)
                val certificates = (0 until certificateCount).map {
                    // Each certificate is checked against the scope and the pinned id, using the
                    // device id read just before it.
                    NativeDeviceCertificate.verify(scope, inner.part(1, 128).readId(), pinnedAuthorityId, inner.part(84, 2048))
                }
                val revokedCount = inner.int
                require(revokedCount in 0..MAX_REVOKED)
                val revoked = (0 until revokedCount).map { NativeDeviceRevocation.read(inner) }
                // The body must be used up exactly and must match a fresh canonical encoding byte
                // for byte. This makes received data obey canonicalBody's rules on sorting, unique
                // ids and unique keys.
                require(!inner.hasRemaining() && MessageDigest.isEqual(body, canonicalBody(scope, revision, parent, authority, authorityPq, certificates, revoked)))
                return NativeDeviceRoster(scope, revision, parent, authority, authorityPq, certificates, revoked, body, signature, signaturePq)
            } catch (e: Exception) {
                throw NativeRecoveryRejected()
            }
        }

        /**
         * Checks the roster rules and serializes the body, so issue and verify share one
         * definition of a valid body.
         */
        private fun canonicalBody(
            scope: NativeRecoveryScope,
            revision: Long,
            parent: ByteArray,
            authority: ByteArray,
            authorityPq: ByteArray?,
            certificates: List<NativeDeviceCertificate>,
            revoked: List<NativeDeviceRevocation>,
        ): ByteArray {
            require(revision in 1..MAX_REVISION)
            require(parent.size == 32)
            // The first revision has an all-zero parent and no revocations; later ones must link to a real parent.
            if (revision == 1L) require(parent.all { it == 0.toByte() } && revoked.isEmpty()) else require(parent.any { it != 0.toByte() })
            require(certificates.size <= MAX_DEVICES && revoked.size <= MAX_REVOKED)
            NativeP256.publicKey(authority)
            require(authorityPq == null || authorityPq.size == 1952)
            val expectedAuthorityId = NativeAccountAuthority.id(scope, authority, authorityPq?.let(::hash))
            val devices = mutableSetOf<String>()
            // No public key may appear twice across the authority, devices and revocations.
            val publicKeys = mutableSetOf(hex(hash(authority)))
            certificates.forEach { certificate ->
                require(certificate.scope == scope && devices.add(certificate.device) &&
                    MessageDigest.isEqual(authority, certificate.authorityPublic()) &&
                    MessageDigest.isEqual(expectedAuthorityId, certificate.authorityId()) &&
                    publicKeys.add(hex(hash(certificate.signingPublic())))
                )
                // The agreement key must also be unique across the whole roster.
                require(publicKeys.add(hex(hash(certificate.agreementPublic()))))
            }
            revoked.forEach {
                // A revoked id may not match an active device or an earlier revocation, and its
                // key ids join the same uniqueness set as the active key hashes.
                require(devices.add(it.device) && publicKeys.add(hex(it.signingId())) && publicKeys.add(hex(it.agreementId())))
            }
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).use { out ->
                out.writeInt(1346654769)
                out.writeInt(if (authorityPq == null) 2 else 3)
                out.writePart(NativeRealm.bytes(scope.realm))
                out.writePart(scope.account.toByteArray(Charsets.US_ASCII))
                out.writeLong(scope.epoch)
                out.writeLong(revision)
                out.writeInt(2)
                out.write(parent)
                out.writePart(authority)
                authorityPq?.let { out.writePart(it) }
                out.writeInt(certificates.size)
                // Sorting by device id makes the bytes independent of input order, so verify's
                // byte comparison rejects unsorted encodings.
                certificates.sortedBy { it.device }.forEach { certificate ->
                    out.writePart(certificate.device.toByteArray(Charsets.US_ASCII))
                    out.writePart(certificate.encoded())
                }
                out.writeInt(revoked.size)
                revoked.sortedBy { it.device }.forEach { out.write(it.encoded()) }
            }
            // 65384 is 65536 minus 152, where 152 is two 4-byte length prefixes plus the 144-byte
            // largest signature. 3313 is the PQ signature's 4-byte prefix plus its 3309 bytes.
            val result = bytes.toByteArray()
            // Leaves room for the outer length prefixes and signatures.
            require(result.size <= 65384 - (if (authorityPq == null) 0 else 3313))
            return result
        }

        private fun DataOutputStream.writePart(bytes: ByteArray) {
            writeInt(bytes.size)
            write(bytes)
        }

        /**
         * Reads a 4-byte length and then that many bytes, rejecting lengths outside min..max or
         * longer than what remains.
         */
        private fun ByteBuffer.part(min: Int, max: Int): ByteArray {
            val length = int
            require(length in min..max && length <= remaining())
            return ByteArray(length).also(::get)
        }

        private fun ByteArray.readId(): String {
            val id = String(this, Charsets.US_ASCII)
            // The regex allows only a limited ASCII set, and the re-encoding check confirms that
            // decoding the bytes lost nothing.
            require(id.matches(Regex("[A-Za-z0-9_-]{1,128}")) && id.toByteArray(Charsets.US_ASCII).contentEquals(this))
            return id
        }

        private fun hash(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
        /**
         * Lowercase hex strings serve as comparable set keys for the key-uniqueness checks.
         */
        private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

        /**
         * Frames each part with a 4-byte big-endian length. For example, a 200-byte body and a
         * 64-byte signature give 4+200+4+64 = 272 bytes.
         */
        private fun outer(body: ByteArray, signature: ByteArray, signaturePq: ByteArray?): ByteArray {
            val parts = listOfNotNull(body, signature, signaturePq)
            val total = parts.sumOf { it.size + 4 }
            val buffer = ByteBuffer.allocate(total)
            parts.forEach {
                buffer.putInt(it.size)
                buffer.put(it)
            }
            return buffer.array()
        }

        /**
         * Accepts from 1 to MAX_CHAIN entries, each at most MAX_ENCODING bytes, and returns copies
         * of the arrays.
         */
        internal fun copyChain(chain: List<ByteArray>): List<ByteArray> {
            require(chain.all { it.size <= MAX_ENCODING } && chain.isNotEmpty())
            require(chain.count() <= MAX_CHAIN)
            return chain.map(ByteArray::copyOf)
        }
    }
}
