package app.zenberex.shell.security

/** Legacy key descriptors and their bytes for one recovery scope. */
interface NativeLegacyChunkSource : AutoCloseable {
    val scope: NativeRecoveryScope

    /**
     * These return Unit, so a failed check can only be reported by throwing.
     */
    fun requireCurrent()

    fun requireClosed()

    val incompleteSurfaces: Long

    fun descriptors(): Iterator<NativeLegacyKeyDescriptor>

    fun open(descriptor: NativeLegacyKeyDescriptor): ByteArray
}
