/*
 * Sends a JSON payload through OkHttp as a one-shot body, copying it in 16 KiB slices and running
 * the liveness check before, between and after slices; close marks the body closed and zeroes its
 * bytes.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** One-shot JSON request body that wipes its bytes on close and checks liveness before every write. */
class NativeTransportHttpBody(
    owned: ByteArray,
    private val current: () -> Unit
) : RequestBody(), AutoCloseable {
    private val body = owned
    private val closed = AtomicBoolean(false)
    private val mutex = Any()

    init {
        // Bodies must be 2 bytes to 8 MiB.
        require(body.size in 2..8 * 1024 * 1024)
    }

    override fun contentType(): MediaType? = "application/json".toMediaType()
    override fun contentLength(): Long = body.size.toLong()
    override fun isOneShot(): Boolean = true

    override fun writeTo(sink: BufferedSink) {
        current()
        var offset = 0
        while (offset < body.size) {
            current()
            val slice = synchronized(mutex) {
                if (closed.get()) throw NativeVaultLocked()
                // The slice end is capped at the body size: a 40000-byte body is written as 16384,
                // 16384, then 7232 bytes.
                body.copyOfRange(offset, min(offset + 16 * 1024, body.size))
            }
            try {
                if (closed.get()) throw NativeVaultLocked()
                sink.write(slice)
                offset += slice.size
            } finally {
                // Each copied slice is zeroed whether or not the write succeeded.
                slice.fill(0)
            }
        }
        current()
        if (closed.get()) throw NativeVaultLocked()
    }

    override fun close() {
        closed.set(true)
        // Zeroing under the same lock as copying keeps a slice from being taken from a half-wiped
        // array.
        synchronized(mutex) { body.fill(0) }
    }
}
