/*
 * Declares the HTTP calls; all may throw IOException, and all but range may throw JSONException.
 * range has the same (offset, length) to bytes shape as the read function the file reader takes.
 */
package app.zenberex.shell.security

import java.io.IOException
import org.json.JSONException

interface NativeRatchet3Http {
    @Throws(IOException::class, JSONException::class)
    fun begin(conversation: String, bytes: Long): String
    @Throws(IOException::class, JSONException::class)
    fun at(upload: String): Long
    @Throws(IOException::class, JSONException::class)
    fun piece(upload: String, at: Long, bytes: ByteArray, length: Int): Long
    @Throws(IOException::class, JSONException::class)
    fun finish(upload: String): Pair<String, Long>
    @Throws(IOException::class)
    fun range(attachment: String, from: Long, length: Int): ByteArray
}
