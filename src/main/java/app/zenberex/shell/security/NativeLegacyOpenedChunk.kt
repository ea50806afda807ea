package app.zenberex.shell.security

/** Holds opened key materials; each use gets a copy that is wiped afterwards. */
class NativeLegacyOpenedChunk internal constructor(
    val descriptors: List<NativeLegacyKeyDescriptor>,
    private val materials: List<ByteArray>,
) : AutoCloseable {
    private var closed = false

    @Synchronized
    fun <T> useKey(index: Int, use: (ByteArray) -> T): T {
        // Every key use fails once the chunk is closed.
        if (closed) throw NativeVaultLocked()
        val copy = materials[index].copyOf()
        try {
            return use(copy)
        } finally {
            // The copy is wiped even if use throws.
            copy.fill(0)
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        materials.forEach { it.fill(0) }
    }
}
