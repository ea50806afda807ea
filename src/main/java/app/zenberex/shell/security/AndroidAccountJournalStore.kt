/*
 * Keeps one account-authority journal per scope under the no-backup directory and grants read and
 * write access only while two locks are held: an in-process lock and an OS file lock. locked
 * creates the directory if needed, takes a striped ReentrantLock and then an exclusive lock on a
 * sibling .lock file. It then hands run a view whose read and write go through an AtomicFile. Each
 * write is synced, the directory is fsynced, and the stored bytes are read back and compared.
 */
package app.zenberex.shell.security

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock

class AndroidAccountJournalStore(context: Context) : NativeAccountJournalStore {
    private val directory = File(context.noBackupFilesDir, "native-vault-v1")

    override fun <T> locked(
        scope: NativeVaultScope,
        run: (NativeAccountJournalFile) -> T,
    ): T {
        require(scope.vault == "account-authority")
        // The second isDirectory covers another thread or process creating the directory between
        // the first check and mkdirs.
        check(directory.isDirectory || directory.mkdirs() || directory.isDirectory)
        val id = scope.storageId()
        val base = File(directory, "$id.enrollment")
        // Masking the sign bit keeps the index non-negative, so a hash of -5 becomes a large
        // positive value before the modulo 64; scopes that share a stripe are simply serialized.
        val lock = locks[(base.absolutePath.hashCode() and Int.MAX_VALUE) % locks.size]
        lock.lock()
        try {
            // FileChannel locks are held per process, and a second thread locking the same file in
            // this process would get OverlappingFileLockException, so the ReentrantLock serializes
            // threads first.
            RandomAccessFile(File(directory, "$id.enrollment.lock"), "rw").use { file ->
                file.channel.lock().use {
                    val atomic = AtomicFile(base)
                    return run(
                        object : NativeAccountJournalFile {
                            override fun read(): ByteArray? = this@AndroidAccountJournalStore.read(atomic)
                            override fun write(record: ByteArray) = this@AndroidAccountJournalStore.write(atomic, record)
                        },
                    )
                }
            }
        } finally {
            lock.unlock()
        }
    }

    @Throws(IOException::class)
    override fun <T> existingLocked(
        scope: NativeVaultScope,
        run: (NativeAccountJournalFile) -> T,
    ): T {
        require(scope.vault == "account-authority")
        val base = File(directory, "${scope.storageId()}.enrollment")
        val lockFile = File(directory, "${scope.storageId()}.enrollment.lock")
        // Picks the same stripe as locked so both paths exclude each other within this process;
        // unlike locked, this path does not create the directory.
        val lock = locks[(base.absolutePath.hashCode() and Int.MAX_VALUE) % locks.size]
        return NativeAccountJournalExistingFile.locked(base, lockFile, lock, run)
    }

    private fun read(file: AtomicFile): ByteArray? {
        try {
            return file.openRead().use { stream ->
                val output = ByteArrayOutputStream()
                val bytes = ByteArray(4096)
                while (true) {
                    val read = stream.read(bytes)
                    if (read == -1) break
                    // Caps the read at the journal size limit, so an oversized file fails instead
                    // of growing memory.
                    check(read > 0 && output.size() + read <= MAX_BYTES)
                    output.write(bytes, 0, read)
                }
                output.toByteArray()
            }
        } catch (_: FileNotFoundException) {
            // A missing file counts as an empty journal only when neither the base file nor the
            // AtomicFile .bak backup exists; otherwise the check fails.
            check(!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists())
            return null
        }
    }

    private fun write(file: AtomicFile, record: ByteArray) {
        // These are the same 79..MAX_BYTES bounds that AccountJournalCodec.decode accepts.
        require(record.size in 32 + 32 + 15..MAX_BYTES)
        val stream = file.startWrite()
        try {
            stream.write(record)
            stream.fd.sync()
            file.finishWrite(stream)
            // Fsyncing the directory also flushes the directory entry that finishWrite changed
            // when it renamed the file.
            val descriptor = Os.open(directory.path, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(descriptor)
            } finally {
                Os.close(descriptor)
            }
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
        // The write succeeds only when the bytes read back equal the record exactly.
        check(MessageDigest.isEqual(record, read(file)))
    }

    private companion object {
        const val MAX_BYTES = 192 * 1024
        val locks = Array(64) { ReentrantLock() }
    }
}
