/*
 * Owns an input byte array of 2 bytes up to 8 MiB, gives out copies until it is closed, and zeroes
 * the array on close.
 */
package app.zenberex.shell.security

internal class NativeTransportQueuedInput(private val owned: ByteArray) : AutoCloseable {
    private val mutex = Any()
    private var closed = false

    init {
        require(owned.size in 2..8 * 1024 * 1024)
    }

    fun copyForRequest(): ByteArray = synchronized(mutex) {
        if (closed) throw NativeVaultLocked()
        owned.copyOf()
    }

    override fun close() = synchronized(mutex) {
        closed = true
        owned.fill(0)
    }
}
