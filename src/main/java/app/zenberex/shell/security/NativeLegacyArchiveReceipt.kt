/*
 * Holds the scope, legacy public key, authority id, capsule and inventory digests, key count and
 * encrypted archive of a legacy archive. Instances come only from verified, which copies every
 * array in, and each getter hands out a copy, so the stored bytes cannot be changed from outside.
 */
package app.zenberex.shell.security

class NativeLegacyArchiveReceipt private constructor(
    val scope: NativeRecoveryScope,
    private val publicKey: ByteArray,
    private val pin: ByteArray,
    private val capsule: ByteArray,
    private val inventory: ByteArray,
    val keyCount: Int,
    private val archive: ByteArray,
) {
    fun legacyPublic(): ByteArray = publicKey.copyOf()

    /**
     * Returns a copy of the bytes passed in as pin.
     */
    fun authorityId(): ByteArray = pin.copyOf()

    fun capsuleDigest(): ByteArray = capsule.copyOf()

    fun inventoryDigest(): ByteArray = inventory.copyOf()

    /**
     * The digest is computed again from the stored archive on each call.
     */
    fun archiveDigest(): ByteArray = NativeWire.hash(archive)

    fun encryptedArchive(): ByteArray = archive.copyOf()

    companion object {
        internal fun verified(
            scope: NativeRecoveryScope,
            `public`: ByteArray,
            pin: ByteArray,
            capsule: ByteArray,
            inventory: ByteArray,
            keyCount: Int,
            archive: ByteArray,
        ): NativeLegacyArchiveReceipt = NativeLegacyArchiveReceipt(
            scope = scope,
            publicKey = `public`.copyOf(),
            pin = pin.copyOf(),
            capsule = capsule.copyOf(),
            inventory = inventory.copyOf(),
            keyCount = keyCount,
            archive = archive.copyOf(),
        )
    }
}
