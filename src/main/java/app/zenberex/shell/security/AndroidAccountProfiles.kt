/*
 * Keeps one profile blob in the app's no-backup directory and guards it with two locks: a
 * process-wide ReentrantLock for threads, and a channel lock on a separate lock file for other
 * processes. locked() takes both locks, then passes the callback a handle whose read and write act
 * on an AtomicFile. Only calls made inside the callback run under the locks. A write is synced,
 * committed, followed by a directory fsync, and then read back and compared. A read is capped at
 * 65536 bytes and returns null only when neither the file nor its backup exists.
 */
package app.zenberex.shell.security

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AndroidAccountProfiles(context: Context) : NativeAccountProfileStore {
    private val directory = File(context.noBackupFilesDir, "native-account-profiles-v1")

    override fun <T> locked(run: (NativeAccountProfileFile) -> T): T = mutex.withLock {
        // mkdirs returns false when the directory already exists or another creator got there
        // first, so isDirectory is checked again after it.
        check(directory.isDirectory || directory.mkdirs() || directory.isDirectory)
        // The lock lives in its own file because AtomicFile replaces "profiles" by rename, and a
        // lock on the data file would not survive that.
        RandomAccessFile(File(directory, "profiles.lock"), "rw").use { lock ->
            lock.channel.lock().use {
                val file = AtomicFile(File(directory, "profiles"))
                return run(object : NativeAccountProfileFile {
                    override fun read(): ByteArray? =
                        this@AndroidAccountProfiles.read(file)

                    override fun write(bytes: ByteArray) {
                        // The 65536 upper bound matches the cap in read, so anything accepted here
                        // can be read back.
                        require(bytes.size in 48..65536)
                        val output = file.startWrite()
                        try {
                            output.write(bytes)
                            output.fd.sync()
                            file.finishWrite(output)
                            // Sync the directory so the completed rename is durable.
                            val directFd = Os.open(
                                directory.path,
                                OsConstants.O_RDONLY,
                                0,
                            )
                            try { Os.fsync(directFd) } finally {
                                Os.close(directFd)
                            }
                        } catch (failure: Exception) {
                            // failWrite discards the partial new file and leaves the previous
                            // contents in place before the exception is rethrown.
                            file.failWrite(output)
                            throw failure
                        }
                        // Reads the committed file back and fails if its bytes differ from what
                        // was written.
                        check(MessageDigest.isEqual(bytes, this@AndroidAccountProfiles.read(file)))
                    }
                })
            }
        }
    }

    private fun read(file: AtomicFile): ByteArray? {
        return try {
            file.openRead().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count == -1) break
                    // A read into a non-empty buffer returns either -1 or at least one byte, so
                    // zero is treated as a broken stream.
                    check(count > 0)
                    check(output.size() + count <= 65536)
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
        } catch (_: FileNotFoundException) {
            // A missing file is reported as null only when neither the base file nor its backup
            // exists; otherwise the open failure is an error.
            if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists()) {
                throw IllegalStateException("Check failed.")
            }
            null
        }
    }

    private companion object {
        /**
         * This lock is held in the companion so every instance shares it. A channel lock does not
         * exclude other threads in the same process.
         */
        val mutex = ReentrantLock()
    }
}
