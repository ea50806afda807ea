/*
 * Keeps a catalog of hardware enrollment receipts, at most one per vault scope, in a single
 * hash-sealed binary file that is touched only inside the store's locked block. Both current and
 * install decode the whole file and look up the entry for the profile's scope. They require the
 * stored profile to be identical and check the receipt again against the supplied recovery
 * confirmation before returning it. install appends only when the scope is absent, rewrites the
 * entire list, then reads it back and checks it again. The caller's authorize callback runs before
 * the file is read and again before each result is returned, so a throwing callback aborts the
 * call.
 */
package app.zenberex.shell.security

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import kotlin.text.Charsets

class NativeEnrollmentReceiptCatalog(
    private val store: NativeEnrollmentReceiptStore,
) {
    /**
     * Returns the receipt stored for profile.scope, or null when there is no file or no entry for
     * that scope; a stored entry whose profile differs or whose receipt no longer matches the
     * confirmation throws instead.
     */
    fun current(
        profile: NativeAccountProfile,
        confirmation: NativeRecoveryConfirmation,
        authorize: () -> Unit,
    ): NativeHardwareEnrollmentReceipt? = store.locked { file ->
        authorize()
        // decode already rejects duplicate scopes, so singleOrNull yields null here only when the
        // scope is absent.
        val entry = decode(file.read()).singleOrNull { it.profile.scope == profile.scope }
        entry?.let {
            require(it.profile == profile)
            requireMatches(profile, it.receipt, confirmation)
        }
        // This authorize runs after verification, so a callback that throws now still withholds a
        // valid receipt.
        authorize()
        entry?.receipt
    }

    /**
     * Idempotent per scope: an existing entry passes the same checks as in current and is returned
     * without any write; otherwise the receipt is appended and the stored copy is returned.
     */
    fun install(
        profile: NativeAccountProfile,
        receipt: NativeHardwareEnrollmentReceipt,
        confirmation: NativeRecoveryConfirmation,
        authorize: () -> Unit,
    ): NativeHardwareEnrollmentReceipt = store.locked { file ->
        authorize()
        // The new receipt is checked before the file is read, so a mismatched receipt never
        // reaches the write.
        requireMatches(profile, receipt, confirmation)
        val current = decode(file.read())
        val same = current.singleOrNull { it.profile.scope == profile.scope }
        if (same != null) {
            require(same.profile == profile)
            requireMatches(profile, same.receipt, confirmation)
            authorize()
            return@locked same.receipt
        }
        // With 31 entries a new receipt is accepted as the 32nd; with 32 the call throws before
        // anything is written.
        require(current.size < MAX_RECEIPTS)
        authorize()
        // encode rewrites the full list plus its hash, and the result is read straight back, so
        // bytes the file layer altered fail in decode or in the comparison below.
        file.write(encode(current + Entry(profile, receipt)))
        val stored = decode(file.read()).single { it.profile.scope == profile.scope }
        require(stored.profile == profile && equal(stored.receipt, receipt))
        requireMatches(profile, stored.receipt, confirmation)
        authorize()
        stored.receipt
    }

    /**
     * Throws unless the receipt, profile and confirmation name the same account, device, epoch and
     * realm, the roster holds the exact device certificate, the confirmation key is the
     * certificate's authority, and the receipt identifiers are hex digests of the certificate,
     * roster and capsule.
     */
    private fun requireMatches(
        profile: NativeAccountProfile,
        receipt: NativeHardwareEnrollmentReceipt,
        confirmation: NativeRecoveryConfirmation,
    ) {
        val scope = profile.scope
        val certificate = confirmation.deviceCertificate
        val roster = confirmation.deviceRoster
        // The capsule bytes are zeroed in the finally block whether the checks pass or throw.
        val capsule = confirmation.capsule()
        try {
            // Only epoch 1 is accepted, the same rule decode applies to stored entries.
            require(receipt.scope == scope && scope.epoch == 1L && profile.publicId != null)
            require(
                certificate.device == scope.device &&
                    certificate.scope == NativeRecoveryScope(scope.account, scope.epoch, scope.realm) &&
                    confirmation.scope == certificate.scope &&
                    roster.scope == certificate.scope,
            )
            // requireNotNull turns a device missing from the roster into IllegalArgumentException,
            // like the other checks.
            val deviceInRoster = requireNotNull(roster.device(scope.device))
            require(
                MessageDigest.isEqual(deviceInRoster.encoded(), certificate.encoded()) &&
                    MessageDigest.isEqual(confirmation.publicKey(), certificate.authorityPublic()) &&
                    NativeWire.hex(certificate.authorityId()) == profile.publicId,
            )
            // The capsule hash is checked twice: as the hex string in the receipt and as raw bytes
            // in the certificate's recovery digest.
            require(
                receipt.certificateId == NativeWire.hex(certificate.digest()) &&
                    receipt.rosterId == NativeWire.hex(roster.digest()) &&
                    receipt.rosterRevision == roster.revision &&
                    receipt.capsuleDigest == NativeWire.hex(NativeWire.hash(capsule)) &&
                    MessageDigest.isEqual(certificate.recoveryDigest(), NativeWire.hash(capsule)),
            )
            // Every identifier must be 64 lowercase hex characters, the form decodeDigest enforces
            // on read.
            listOf(
                receipt.receiptId,
                receipt.certificateId,
                receipt.rosterId,
                receipt.capsuleDigest,
                receipt.approvalId,
            ).forEach { require(DIGEST.matches(it)) }
            require(receipt.rosterRevision in 1L until REVISION_LIMIT)
        } finally {
            capsule.fill(0)
        }
    }

    private fun equal(a: NativeHardwareEnrollmentReceipt, b: NativeHardwareEnrollmentReceipt): Boolean =
        a.scope == b.scope && a.receiptId == b.receiptId && a.certificateId == b.certificateId &&
            a.rosterId == b.rosterId && a.rosterRevision == b.rosterRevision &&
            a.capsuleDigest == b.capsuleDigest && a.approvalId == b.approvalId

    /**
     * Layout: MAGIC, VERSION and entry count, then per entry four length-prefixed ASCII strings,
     * the epoch as a long, five length-prefixed digests and the roster revision as a long, with
     * the hash of all of it appended.
     */
    private fun encode(entries: List<Entry>): ByteArray {
        require(entries.size in 1..MAX_RECEIPTS)
        // Distinct scopes guarantee that a lookup by scope finds at most one entry.
        require(entries.map { it.profile.scope }.toSet().size == entries.size)
        var body = ByteArrayOutputStream()
        DataOutputStream(body).use { out ->
            out.writeInt(MAGIC)
            out.writeInt(VERSION)
            out.writeInt(entries.size)
            entries.forEach { entry ->
                val profile = entry.profile
                val receipt = entry.receipt
                val publicId = requireNotNull(profile.publicId)
                listOf(profile.origin, profile.scope.account, profile.scope.device, publicId)
                    .forEach { encodeText(out, it) }
                out.writeLong(profile.scope.epoch)
                listOf(
                    receipt.receiptId,
                    receipt.certificateId,
                    receipt.rosterId,
                    receipt.capsuleDigest,
                    receipt.approvalId,
                ).forEach { encodeText(out, it) }
                out.writeLong(receipt.rosterRevision)
            }
        }
        var bytes = body.toByteArray()
        // The body is followed by its hash.
        body = ByteArrayOutputStream()
        DataOutputStream(body).use { out ->
            out.write(bytes)
            out.write(NativeWire.hash(bytes))
        }
        bytes = body.toByteArray()
        // Checked after the hash is appended, matching the bound decode applies to the whole file.
        require(bytes.size <= MAX_BYTES)
        return bytes
    }

    private fun encodeText(out: DataOutputStream, value: String) {
        // With US_ASCII, toByteArray substitutes a replacement byte for each non-ASCII character
        // instead of throwing.
        val bytes = value.toByteArray(Charsets.US_ASCII)
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    /**
     * A null read means nothing is stored and yields an empty list; malformed content throws
     * rather than counting as empty.
     */
    private fun decode(bytes: ByteArray?): List<Entry> {
        if (bytes == null) return emptyList()
        require(bytes.size in MIN_BYTES..MAX_BYTES)
        // A 100-byte file, for example, splits into a 68-byte body and a 32-byte trailer that must
        // equal the body's hash.
        val body = bytes.copyOfRange(0, bytes.size - HASH_BYTES)
        require(
            MessageDigest.isEqual(
                NativeWire.hash(body),
                bytes.copyOfRange(body.size, bytes.size),
            ),
        )
        // Fields are parsed only after the hash has matched.
        DataInputStream(ByteArrayInputStream(body)).use { input ->
            require(input.readInt() == MAGIC && input.readInt() == VERSION)
            val count = input.readInt()
            require(count in 1..MAX_RECEIPTS)
            return List(count) {
                val origin = decodeText(input, 9, 256)
                val account = decodeText(input, 1, 128)
                val device = decodeText(input, 1, 128)
                val publicId = decodeDigest(input)
                val epoch = input.readLong()
                // The realm is not stored, so every decoded scope gets the fixed realm
                // "account-authority".
                val scope = NativeVaultScope(account, device, "account-authority", epoch, origin)
                require(epoch == 1L)
                val profile = NativeAccountProfile(origin, scope, publicId)
                val receiptId = decodeDigest(input)
                val certificateId = decodeDigest(input)
                val rosterId = decodeDigest(input)
                val capsuleDigest = decodeDigest(input)
                val approvalId = decodeDigest(input)
                val rosterRevision = input.readLong()
                require(rosterRevision in 1L until REVISION_LIMIT)
                val receipt = NativeHardwareEnrollmentReceipt(
                    scope = scope,
                    receiptId = receiptId,
                    certificateId = certificateId,
                    rosterId = rosterId,
                    rosterRevision = rosterRevision,
                    capsuleDigest = capsuleDigest,
                    approvalId = approvalId,
                )
                Entry(profile, receipt)
            }.also {
                // Leftover bytes after the last entry are rejected, so the count must describe the
                // body exactly.
                require(input.available() == 0)
                require(it.map { entry -> entry.profile.scope }.toSet().size == it.size)
            }
        }
    }

    private fun decodeText(input: DataInputStream, minimum: Int, maximum: Int): String {
        val size = input.readInt()
        // Checking size against available() before allocating keeps a huge length prefix from
        // forcing a large buffer.
        require(size in minimum..maximum && size <= input.available())
        val bytes = ByteArray(size).also(input::readFully)
        val value = String(bytes, Charsets.US_ASCII)
        // Rejects non-ASCII bytes: 0xC3 decodes to the replacement character, which encodes back
        // as 0x3F, so the arrays differ.
        require(
            MessageDigest.isEqual(
                bytes,
                value.toByteArray(Charsets.US_ASCII),
            ),
        )
        return value
    }

    private fun decodeDigest(input: DataInputStream): String =
        decodeText(input, 64, 64).also { require(DIGEST.matches(it)) }

    /**
     * Pairs a profile with its receipt; lookups match on profile.scope.
     */
    private data class Entry(
        val profile: NativeAccountProfile,
        val receipt: NativeHardwareEnrollmentReceipt,
    )

    companion object {
        /**
         * MAX_RECEIPTS and MAX_BYTES bound the entry count and the sealed file size on both write
         * and read.
         */
        const val MAX_RECEIPTS = 32
        const val MAX_BYTES = 32 * 1024
        private const val MAGIC = 0x5045_5231
        private const val VERSION = 1
        private const val MIN_BYTES = 64
        private const val HASH_BYTES = 32

        // Exclusive upper bound for roster revisions (2^53).
        private const val REVISION_LIMIT = 9_007_199_254_740_992L
        private val DIGEST = Regex("[0-9a-f]{64}")
    }
}
