/*
 * Uploads a file in pieces of at most 524288 bytes, resuming from whatever offset the server
 * reports. send opens an upload with the file size, then reads and posts the piece at the current
 * offset. The offset returned by the server becomes the next start, so a piece can be sent again.
 * An IOException is retried up to five times with a growing pause, and finish must report the same
 * size.
 */
package app.zenberex.shell.security

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import org.json.JSONException

object NativeRatchet3Upload {
    const val PIECE = 524288

    private const val TRIES = 5

    @Throws(IOException::class, JSONException::class)
    fun send(
        http: NativeRatchet3Http,
        conversation: String,
        file: File,
        pause: (Int) -> Unit = { tries -> Thread.sleep(tries * 1000L) },
        progress: (Long, Long) -> Unit = { _, _ -> },
    ): String {
        val size = file.length()
        NativeRatchet3Segments.plainSize(size)

        val id = http.begin(conversation, size)
        val piece = ByteArray(PIECE)

        var done = 0L
        var tries = 0
        RandomAccessFile(file, "r").use { input ->
            while (done < size) {
                // For a 1,200,000-byte file the pieces are 524288, 524288 and 151424 bytes.
                val length = minOf(PIECE.toLong(), size - done).toInt()
                input.seek(done)
                input.readFully(piece, 0, length)

                var moved: Boolean
                val next =
                    try {
                        val value = http.piece(id, done, piece, length)
                        moved = false
                        value
                    } catch (error: IOException) {
                        tries += 1
                        if (tries > TRIES) throw error
                        pause(tries)
                        moved = true
                        // After a failure the server is asked for its offset, and if that query
                        // also fails the upload resumes at done.
                        runCatching { http.at(id) }.getOrDefault(done)
                    }

                if (next !in 0..size) throw IOException("upload offset")
                // A successful send that did not advance the offset counts as a stalled try.
                if (next > done) {
                    tries = 0
                } else if (!moved && ++tries > TRIES) {
                    throw IOException("upload stalled")
                }
                done = next
                progress(done, size)
            }
        }

        val (blob, recorded) = http.finish(id)
        if (recorded != size) throw IOException("upload size")
        return blob
    }
}
