/*
 * Persists a small UTF-8 state string for HardwareMixBudget and runs its reserve under a
 * process-wide monitor plus an OS lock on a sibling .lock file. Any exception along the way,
 * including failed checks, makes reserve return false.
 */
package app.zenberex.shell.security

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile

internal class AndroidHardwareMixBudget(context: Context) {
    private val path = File(context.noBackupFilesDir, "hardware-mix-budget-v1")

    fun reserve(now: Long): Boolean = synchronized(lock) {
        try {
            RandomAccessFile(File("${path.path}.lock"), "rw").use { file ->
                file.channel.lock().use {
                    val atomic = AtomicFile(path)
                    HardwareMixBudget(
                        { read(atomic) },
                        { write(atomic, it) }
                    ).reserve(now)
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun read(file: AtomicFile): String? = try {
        file.openRead().use { input ->
            val bytes = ByteArray(513)
            var size = 0
            while (true) {
                val read = input.read(bytes, size, bytes.size - size)
                if (read == -1) break
                check(read > 0)
                size += read
                check(size <= 512)
            }
            String(bytes, 0, size, Charsets.UTF_8)
        }
    } catch (_: FileNotFoundException) {
        // With no file present, a leftover .new temp file is deleted so the next write starts
        // clean; a surviving .bak throws.
        check(!path.exists() && !File("${path.path}.bak").exists())
        val stale = File("${path.path}.new")
        check(!stale.exists() || stale.delete())
        null
    }

    private fun write(file: AtomicFile, state: String): Boolean = run {
        val bytes = state.toByteArray(Charsets.UTF_8)
        require(bytes.size in 1..512)
        val output = file.startWrite()
        try {
            output.write(bytes)
            output.fd.sync()
            file.finishWrite(output)
            val parent = requireNotNull(path.parentFile)
            val descriptor = Os.open(parent.path, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(descriptor)
            } finally {
                Os.close(descriptor)
            }
        } catch (failure: Exception) {
            file.failWrite(output)
            throw failure
        }
        // Returns whether the re-read matches the written state.
        read(file) == state
    }

    private companion object {
        /**
         * Shared by every instance, so threads in this process reach the file lock one at a time.
         */
        val lock = Any()
    }
}
