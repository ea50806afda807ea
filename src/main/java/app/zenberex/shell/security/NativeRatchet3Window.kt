/*
 * Serves byte ranges of a remote upload by copying fixed-size windows into a local file sized to
 * the whole upload, fetching each window only on first need; a bit set marks the windows already
 * on disk, and close deletes the copy.
 */
package app.zenberex.shell.security

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.BitSet

class NativeRatchet3Window(private val http: NativeRatchet3Http, private val upload: String, private val size: Long, private val file: File, private val window: Int = WINDOW) : AutoCloseable {
    private val held = BitSet()
    private val blob = RandomAccessFile(file, "rw").also { it.setLength(size) }
    init { NativeRatchet3Segments.plainSize(size); require(window > 0) }
    @Synchronized fun read(at: Long, length: Int): ByteArray {
        require(at >= 0 && length >= 0 && at + length <= size)
        if (length == 0) return ByteArray(0)
        // With a 1 MiB window, at 1048000 and length 1000 touch windows 0 and 1, because the last
        // byte is 1048999.
        val start = (at / this.window).toInt(); val end = ((at + length - 1L) / this.window).toInt()
        for (n in start..end) if (!held[n]) fetch(n)
        return ByteArray(length).also { blob.seek(at); blob.readFully(it) }
    }
    /**
     * The last window can be shorter than the rest; a short reply throws before its bit is set, so
     * a later read fetches it again.
     */
    private fun fetch(n: Int) { val begin = n.toLong() * window; val count = minOf(window.toLong(), size - begin).toInt(); val bytes = http.range(upload, begin, count); if (bytes.size != count) throw IOException("short range"); blob.seek(begin); blob.write(bytes); held[n] = true }
    @Synchronized override fun close() { runCatching { blob.close() }; file.delete() }
    companion object { const val WINDOW = 1024 * 1024 }
}
