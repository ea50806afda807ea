/*
 * Downloads an update from one HTTPS origin into the given stream, following at most three
 * redirects that stay within that origin. continuing() is polled before each request and around
 * every read, so cancellation makes copy throw. Any unexpected status, encoding or size also
 * throws IllegalStateException, possibly after some bytes were already written.
 */
package app.zenberex.shell.security

import app.zenberex.shell.WebOrigin
import java.io.IOException
import java.io.OutputStream
import java.net.URL

class UpdateTransfer(
    base: String,
    private val continuing: () -> Boolean,
    private val open: (URL) -> UpdateReply,
    private val maxBytes: Long = MAX_BYTES,
) {
    private val origin = WebOrigin(base)

    init {
        require(maxBytes in 1..MAX_BYTES)
    }

    fun allowed(url: URL): Boolean =
        url.protocol == "https" && url.userInfo == null && url.ref == null &&
                origin.contains(url.toString())

    @Throws(IOException::class)
    fun copy(start: URL, output: OutputStream): Long {
        var current = start
        var redirects = 0
        // Each pass handles one response. A redirect only updates current and loops again, so a
        // redirect that leaves the origin ends the loop and reaches the final error.
        while (continuing() && allowed(current)) {
            open(current).use { reply ->
                if (reply.status in listOf(301, 302, 303, 307, 308)) {
                    redirects += 1
                    check(redirects <= 3)
                    val location = reply.location ?: error("redirect")
                    check(location.length <= 8192)
                    current = URL(current, location)
                    return@use
                }
                check(reply.status == 200)
                if (reply.encoding != null) check(reply.encoding.equals("identity", true))
                val length = reply.length
                // A declared length must fall in 1..maxBytes; -1 means the length is unknown and
                // is checked only after reading.
                check(length == -1L || length in 1..maxBytes)
                var total = 0L
                reply.body().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        check(continuing())
                        val count = input.read(buffer)
                        check(continuing())
                        if (count < 0) break
                        total += count
                        check(total <= maxBytes)
                        output.write(buffer, 0, count)
                    }
                }
                // An empty body, or one whose size differs from the declared length, fails here.
                check(total > 0 && (length == -1L || total == length))
                return total
            }
        }
        error("Check failed.")
    }

    companion object {
        const val MAX_BYTES = 256L * 1024 * 1024
    }
}
