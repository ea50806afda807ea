package app.zenberex.shell.security

/**
 * The legacy archive the exchange fetches, read through its source transport: descriptor pages
 * checked against the signed head, key records opened with the legacy identity, and artifact
 * bytes read from the blob their original digest names. Closing it closes the pages and the
 * identity.
 */
internal class AndroidNativeLegacyArchive4Source(
    private val head: NativeLegacyInventoryHead4,
    private val pages: NativeLegacySourcePages4,
    private val identity: NativeLegacyIdentity,
) : NativeLegacyArchive4Source {
    override val scope: NativeRecoveryScope
        get() = head.scope
    override val incompleteSurfaces: Long
        get() = head.incompleteSurfaces

    override fun requireCurrent() = pages.requireCurrent(head.sourceId())

    override fun requireClosed() = pages.requireClosed()

    // Pages are fetched from descriptor offset 0 on; the head's inventory is checked once the
    // last descriptor has been taken.
    private fun <T> paged(
        total: Long,
        page: (Long) -> ByteArray,
        decode: (ByteArray) -> T,
        done: () -> Unit,
    ): Iterator<T> = iterator {
        var offset = 0L
        while (offset < total) {
            val input = page(offset)
            val items = try {
                NativeLegacyInventoryPages4.page(head, input, offset, total)
            } finally {
                input.fill(0)
            }
            items.forEach { yield(decode(it)) }
            offset += items.size
        }
        done()
    }

    override fun descriptors(): Iterator<NativeLegacyKeyDescriptor> {
        val state = NativeLegacyInventoryState(head.scope)
        return paged(head.keyCount, pages::keyPage, { NativeLegacyKeyDescriptor.decode(it).also(state::add) }) {
            head.requireKeys(state)
        }
    }

    override fun artifacts(): Iterator<NativeLegacyArtifactDescriptor> {
        val state = NativeLegacyArtifactInventory(head.scope, head.keyInventoryDigest())
        return paged(head.artifactCount, pages::artifactPage, { NativeLegacyArtifactDescriptor.decode(it).also(state::add) }) {
            head.requireArtifacts(state)
        }
    }

    override fun open(descriptor: NativeLegacyKeyDescriptor): ByteArray {
        val encoded = requireNotNull(pages.keyRecord(descriptor.encoded()))
        val record = try {
            NativeLegacyKeyRecord4.decode(encoded)
        } finally {
            encoded.fill(0)
        }
        require(record.descriptor.matches(descriptor))
        return when (descriptor.surface) {
            NativeLegacyKeySurface.IDENTITY -> identity.archiveBytes()
            NativeLegacyKeySurface.BOOK -> NativeLegacyKeyAdapters.openBook(identity, record.wrapped, head.scope.account)
            // The record of a signing identity carries no key, and nothing else holds it.
            NativeLegacyKeySurface.SIGNING_IDENTITY -> throw NativeRecoveryRejected()
            else -> NativeLegacyKeyAdapters.openEnvelope(
                identity,
                record.wrapped,
                record.sealer,
                record.sealerPublic,
                descriptor.surface,
                descriptor.reference,
                descriptor.epoch,
            )
        }
    }

    override fun readArtifact(
        descriptor: NativeLegacyArtifactDescriptor,
        offset: Long,
        maximum: Int,
    ): ByteArray = pages.readCiphertext(descriptor.originalDigest(), offset, maximum)

    override fun close() {
        try {
            pages.close()
        } finally {
            identity.close()
        }
    }
}
