/*
 * Holds decrypted conversation keys alongside a private copy of an identity, and moves them into
 * and out of a sealed byte envelope. importKeys unwraps keys into a fixed sorted order and
 * computes an inventory digest over that order. seal serializes everything through encoding and
 * encrypts it with AES-GCM under a key that code.withKey derives from a fresh salt, authenticating
 * a 160-byte header. open reverses seal, checking the header, the entry order and the inventory
 * before it builds an instance. Public operations run under the instance monitor and fail once
 * close has zeroed the keys.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class NativeLegacyPlainArchive private constructor(
    val scope: NativeRecoveryScope,
    private val identity: NativeLegacyIdentity,
    private val entries: List<Entry>,
    private val inventory: ByteArray,
) : AutoCloseable {
    /**
     * Guarded by the monitor; each public operation checks it first, so a closed archive throws
     * IllegalStateException.
     */
    private var closed = false
    val keyCount: Int get() = entries.size

    @Synchronized fun publicPoint(): ByteArray = check(!closed).let { identity.publicPoint() }
    @Synchronized fun inventoryDigest(): ByteArray = check(!closed).let { inventory.copyOf() }
    @Synchronized fun agree(point: ByteArray): ByteArray = check(!closed).let { identity.agree(point) }
    @Synchronized fun decryptHistory(conversation: String, epoch: Long, iv: ByteArray, ciphertext: ByteArray): ByteArray {
        check(!closed)
        // A 12-byte IV is required, and at least 16 bytes so the 128-bit tag is present; one
        // message is capped at 1 MiB.
        require(iv.size == 12 && ciphertext.size in 16..1_048_576)
        // An unknown conversation and epoch pair is reported as NativeRecoveryRejected rather than
        // a lookup error.
        val entry = entries.singleOrNull { it.conversation == conversation && it.epoch == epoch }
            ?: throw NativeRecoveryRejected()
        val key = SecretKeySpec(entry.key, "AES")
        return try {
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            }.doFinal(ciphertext)
        } finally { runCatching { key.destroy() } }
    }
    /**
     * Compares the complete serialized contents in constant time; both temporary encodings are
     * zeroed even when the other archive's encoding throws.
     */
    @Synchronized fun matches(other: NativeLegacyPlainArchive): Boolean {
        val left = encoding()
        return try {
            val right = other.encoding()
            try { MessageDigest.isEqual(left, right) } finally { right.fill(0) }
        } finally { left.fill(0) }
    }
    @Synchronized private fun encoding(): ByteArray {
        check(!closed)
        val identityBytes = identity.archiveBytes()
        return try {
            // The field order is identity secret, public point, inventory, then one frame per
            // entry holding name, big-endian epoch, wrapped digest and key; open parses exactly
            // this order.
            NativeWire.frame(listOf(identityBytes, identity.publicPoint(), inventory, NativeWire.frame(entries.map {
                NativeWire.frame(listOf(
                    it.conversation.toByteArray(Charsets.US_ASCII), ByteBuffer.allocate(8).putLong(it.epoch).array(),
                    it.wrappedDigest, it.key,
                ))
            })))
        } finally { identityBytes.fill(0) }
    }

    @Synchronized override fun close() {
        // Keys are zeroed in place and nothing reopens the instance afterwards.
        closed = true; identity.close(); entries.forEach { it.key.fill(0) }
    }
    @Synchronized internal fun requireClosed() { check(closed) }

    internal fun seal(pin: ByteArray, code: NativeRecoveryCode): ByteArray {
        val clear = encoding()
        return try {
            // A fresh salt and IV on every call means resealing identical contents yields
            // different bytes.
            val random = SecureRandom(); val salt = ByteArray(32); random.nextBytes(salt)
            val iv = ByteArray(12); random.nextBytes(iv)
            // The header is authenticated as associated data of the envelope.
            val header = ByteBuffer.allocate(HEADER)
                .putInt(MAGIC).putInt(2).putInt(600_000).putInt(keyCount)
                .put(salt).put(iv).put(pin).put(NativeWire.hash(identity.publicPoint())).put(inventory)
                .putInt(clear.size + 16).array()
            val blob = code.withKey(salt) { key ->
                Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
                    updateAAD(scope.context("pearl/legacy-archive/envelope/draft2", header))
                }.doFinal(clear)
            }
            (header + blob).also { require(it.size in 256..MAX_BLOB) }
        } finally { clear.fill(0) }
    }

    private data class Entry(
        val conversation: String,
        val epoch: Long,
        val wrappedDigest: ByteArray,
        val key: ByteArray,
    )

    companion object {
        const val HEADER = 160
        private const val MAGIC = 1347174705
        private const val MAX_BLOB = 65_536
        private const val MAX_KEYS = 256
        private const val MAX_KEY_WRAP = 256
        private const val MAX_EPOCH = 9_007_199_254_740_991L

        fun importKeys(
            scope: NativeRecoveryScope,
            identity: NativeLegacyIdentity,
            wrapped: List<NativeLegacyConversationKey>,
        ): NativeLegacyPlainArchive {
            require(wrapped.size <= MAX_KEYS)
            // Sorting makes the inventory independent of the caller's list order, and open
            // requires this same ascending order.
            val ordered = wrapped.sortedWith(
                compareBy<NativeLegacyConversationKey> { it.conversation }.thenBy { it.epoch },
            )
            // Duplicate pairs are rejected before any key is unwrapped, since decryptHistory could
            // not choose between them.
            require(ordered.map { it.conversation to it.epoch }.distinct().size == ordered.size)
            val inventory = NativeWire.hash(scope.context(
                "pearl/legacy-archive/inventory/draft2",
                NativeWire.frame(ordered.map { it.inventoryPart() }),
            ))
            val entries = ArrayList<Entry>()
            var owned: NativeLegacyIdentity? = null
            try {
                // The copy gives the archive an identity that close can release independently of
                // the caller's; the exported secret is zeroed right after.
                val copiedIdentity = identity.archiveBytes()
                owned = try {
                    NativeLegacyIdentity.fromArchive(copiedIdentity, identity.publicPoint())
                } finally { copiedIdentity.fill(0) }
                ordered.forEach { entries += Entry(
                    it.conversation, it.epoch, NativeWire.hash(it.wrapped.toByteArray(Charsets.UTF_8)), it.open(identity),
                ) }
                return NativeLegacyPlainArchive(scope, requireNotNull(owned), entries, inventory)
            } catch (error: Exception) {
                // Any failure wipes the partially built state before rethrowing.
                owned?.close(); entries.forEach { it.key.fill(0) }; throw error
            }
        }

        fun open(scope: NativeRecoveryScope, archive: ByteArray, pin: ByteArray, `public`: ByteArray, code: NativeRecoveryCode): NativeLegacyPlainArchive {
            // Reads a length-prefixed field whose length must lie within min..max.
            fun ByteBuffer.part(min: Int, max: Int): ByteArray {
                val size = int
                require(size in min..max && size <= remaining())
                return ByteArray(size).also { get(it) }
            }

            require(pin.size == 32 && archive.size in 256..MAX_BLOB)
            NativeLegacyIdentity.requirePoint(`public`)
            val input = ByteBuffer.wrap(archive)
            // These fixed values must match exactly what seal writes.
            require(input.int == MAGIC && input.int == 2 && input.int == 600_000)
            val keys = input.int
            require(keys in 0..MAX_KEYS)
            val salt = ByteArray(32); input.get(salt); val iv = ByteArray(12); input.get(iv)
            // The pin is compared in constant time before any key derivation or decryption.
            val expectedPin = ByteArray(32); input.get(expectedPin); require(MessageDigest.isEqual(expectedPin, pin))
            val expectedPublic = ByteArray(32); input.get(expectedPublic)
            require(MessageDigest.isEqual(expectedPublic, NativeWire.hash(`public`)))
            val inventory = ByteArray(32); input.get(inventory)
            // Kotlin evaluates the left operand first, so the bytes remaining after the length
            // field, from offset 160, must equal the declared length.
            require(input.int == input.remaining())
            val clear = code.withKey(salt) { key ->
                Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
                    // Authenticating the same 160 header bytes that seal used makes any header
                    // change fail the tag check in doFinal.
                    updateAAD(scope.context("pearl/legacy-archive/envelope/draft2", archive.copyOfRange(0, HEADER)))
                }.doFinal(archive.copyOfRange(HEADER, archive.size))
            }
            val entries = ArrayList<Entry>()
            var identity: NativeLegacyIdentity? = null
            return try {
                val parsed = ByteBuffer.wrap(clear)
                val secret = parsed.part(32, 512)
                try {
                    // The public point inside the envelope must equal the one the caller supplied.
                    require(MessageDigest.isEqual(parsed.part(65, 65), `public`))
                    identity = NativeLegacyIdentity.fromArchive(secret, `public`)
                } finally { secret.fill(0) }
                require(MessageDigest.isEqual(parsed.part(32, 32), inventory))
                // The cleartext must end right after the metadata.
                val metadata = ByteBuffer.wrap(parsed.part(0, 60_000)); require(!parsed.hasRemaining())
                var previous: Pair<String, Long>? = null
                repeat(keys) {
                    val item = ByteBuffer.wrap(metadata.part(80, MAX_KEY_WRAP))
                    val nameBytes = item.part(1, 128); val name = String(nameBytes, Charsets.US_ASCII)
                    require(name.matches(Regex("[A-Za-z0-9_-]{1,128}")) && MessageDigest.isEqual(nameBytes, name.toByteArray(Charsets.US_ASCII)))
                    val epoch = ByteBuffer.wrap(item.part(8, 8)).long
                    require(epoch in 0L..MAX_EPOCH)
                    // Entries must be strictly ascending; after (a, 1), (a, 2) or (b, 0) is
                    // accepted, but (a, 1) again or (a, 0) is rejected, so duplicates are excluded
                    // too.
                    require(previous == null || name > previous!!.first || (name == previous!!.first && epoch > previous!!.second))
                    previous = name to epoch
                    val digest = item.part(32, 32); val key = item.part(32, 32); require(!item.hasRemaining())
                    entries += Entry(name, epoch, digest, key)
                }
                require(!metadata.hasRemaining())
                val digestInput = entries.map {
                    NativeWire.frame(listOf(it.conversation.toByteArray(Charsets.US_ASCII), ByteBuffer.allocate(8).putLong(it.epoch).array(), it.wrappedDigest))
                }
                // Recomputing the inventory from the parsed entries ties the header digest to the
                // metadata actually stored.
                require(MessageDigest.isEqual(
                    NativeWire.hash(scope.context("pearl/legacy-archive/inventory/draft2", NativeWire.frame(digestInput))),
                    inventory,
                ))
                NativeLegacyPlainArchive(scope, requireNotNull(identity), entries, inventory)
            } catch (error: Exception) {
                identity?.close(); entries.forEach { it.key.fill(0) }; throw error
            } finally {
                // The decrypted buffer is zeroed on success and failure alike; the parsed parts
                // are separate copies.
                clear.fill(0)
            }
        }
    }
}
