/*
 * Stores one 64-byte root record per vault scope under noBackupFilesDir, with each scope's .root
 * and .lock files named by its storageId. Every access goes through locked, which ensures the
 * directory exists and holds a process file lock for that scope. read accepts only exactly 64
 * bytes, and create writes only when no record exists, syncs it to disk and reads it back to
 * verify.
 */
package app.zenberex.shell.security

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException

/** One synced 64-byte root file per vault scope, written once at enrollment. */
internal class AndroidVaultRoots(context: Context) : NativeVaultRoots {

    private val directory = File(context.noBackupFilesDir, "native-vault-v1")

    private fun <T> locked(scope: NativeVaultScope, run: (AtomicFile) -> T): T {
        // mkdirs can return false when another caller created the directory first, so isDirectory
        // is checked again before giving up.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            throw IllegalStateException("native vault storage unavailable")
        }
        val id = scope.storageId()
        return ProcessFileLock.locked(File(directory, "$id.lock")) {
            run(AtomicFile(File(directory, "$id.root")))
        }
    }

    /**
     * A 63-byte file fails as truncated and a 65-byte file fails as oversized; null is returned
     * only when the file is missing.
     */
    private fun read(file: AtomicFile): ByteArray? {
        val record = try {
            file.openRead().use { stream ->
                val buffer = ByteArray(64)
                var filled = 0
                while (filled < buffer.size) {
                    val count = stream.read(buffer, filled, buffer.size - filled)
                    if (count <= 0) throw IllegalStateException("truncated native vault root")
                    filled += count
                }
                if (stream.read() != -1) throw IllegalStateException("oversized native vault root")
                buffer
            }
        } catch (_: FileNotFoundException) {
            null
        }
        if (record != null) return record
        // A missing read while the base or .bak path still exists counts as damage, not absence,
        // so create cannot overwrite an enrolled root.
        if (file.baseFile.exists() || File("${file.baseFile.path}.bak").exists()) {
            throw IllegalStateException("native vault root unreadable")
        }
        return null
    }

    override fun read(scope: NativeVaultScope): ByteArray? = locked(scope, ::read)

    // AtomicFile makes the visible file all-old/all-new; fsyncing the parent also
    // covers backup rename on filesystems that batch directory metadata.
    override fun create(scope: NativeVaultScope, record: ByteArray) = locked(scope) { file ->
        require(record.size == 64)
        // Enrollment happens once; a second create for the same scope throws.
        if (read(file) != null) throw IllegalStateException("native vault already enrolled")
        val stream = file.startWrite()
        try {
            stream.write(record)
            // The data is synced before finishWrite so the record is on disk before it becomes the
            // visible file.
            stream.fd.sync()
            file.finishWrite(stream)
            val directoryFd = Os.open(directory.path, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(directoryFd)
            } finally {
                Os.close(directoryFd)
            }
        } catch (e: Exception) {
            // failWrite discards the partial write, so a failed create leaves no visible record.
            file.failWrite(stream)
            throw e
        }
        // Reading the file back confirms that exactly the same 64 bytes were committed.
        val visible = read(file) ?: throw IllegalStateException("native vault commit failed")
        if (!visible.contentEquals(record)) throw IllegalStateException("native vault commit failed")
    }
}
