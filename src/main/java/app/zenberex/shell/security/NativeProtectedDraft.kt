/*
 * A single-use holder for 1 byte to 16 KiB of draft data. withBytes lends one copy to action, then
 * zeroes the copy and the original and closes, whether action returns or throws.
 */
package app.zenberex.shell.security

class NativeProtectedDraft(private val owned: ByteArray) : AutoCloseable {
    private val mutex = Any()

    private var closed = false

    private var scratch: ByteArray? = null

    init {
        require(owned.size in 1..16 * 1024)
    }

    fun <T> withBytes(action: (ByteArray) -> T): T {
        val candidate = synchronized(mutex) {
            // A non-null scratch means a withBytes call is in progress, so a second call throws
            // instead of getting another copy.
            if (closed || scratch != null) throw NativeVaultLocked()
            owned.copyOf().also { scratch = it }
        }
        try {
            return action(candidate)
        } finally {
            synchronized(mutex) {
                candidate.fill(0)
                scratch = null
                owned.fill(0)
                closed = true
            }
        }
    }

    override fun close() {
        synchronized(mutex) {
            closed = true
            owned.fill(0)
            // A close during an active withBytes also zeroes the copy on loan.
            scratch?.fill(0)
        }
    }
}
