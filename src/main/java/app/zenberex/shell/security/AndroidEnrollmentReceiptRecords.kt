/*
 * Keeps one enrollment receipt blob in no-backup storage and exposes it only inside locked, while
 * both a process-wide ReentrantLock and an OS lock on receipts.lock are held. The view passed to
 * the caller writes through AtomicFile, syncs the data, then re-reads it to confirm. Reads are
 * capped at 32768 bytes.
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

internal class AndroidEnrollmentReceiptRecords(
    context: Context
) : NativeEnrollmentReceiptStore {
    private val directory = File(context.noBackupFilesDir, "native-enrollment-receipts-v1")
    /**
     * After the receipts folder is first created, this directory is fsynced so the new entry
     * survives a crash.
     */
    private val parent = context.noBackupFilesDir

    override fun <T> locked(run: (NativeEnrollmentReceiptFile) -> T): T = mutex.withLock {
        if (!directory.isDirectory) {
            // mkdirs can return false when another process created the folder first, so existence
            // is checked again.
            check(directory.mkdirs() || directory.isDirectory)
            val descriptor = Os.open(parent.path, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(descriptor)
            } finally {
                Os.close(descriptor)
            }
        }
        // The channel lock serialises processes; the companion mutex is taken first because a
        // second overlapping lock from this process would throw rather than wait.
        RandomAccessFile(File(directory, "receipts.lock"), "rw").use { lock ->
            lock.channel.lock().use {
                val file = AtomicFile(File(directory, "receipts"))
                return run(
                    object : NativeEnrollmentReceiptFile {
                        override fun read(): ByteArray? = read(file)

                        override fun write(bytes: ByteArray) {
                            // The 32768 upper bound matches the read cap, so anything written can
                            // be read back.
                            require(bytes.size in 64..32768)
                            val output = file.startWrite()
                            try {
                                output.write(bytes)
                                output.fd.sync()
                                file.finishWrite(output)
                                val descriptor = Os.open(directory.path, OsConstants.O_RDONLY, 0)
                                try {
                                    Os.fsync(descriptor)
                                } finally {
                                    Os.close(descriptor)
                                }
                            } catch (failure: Exception) {
                                file.failWrite(output)
                                throw failure
                            }
                            // Re-reading after the commit turns a corrupted or truncated write
                            // into an IllegalStateException.
                            check(MessageDigest.isEqual(bytes, read(file)))
                        }
                    }
                )
            }
        }
    }

    private fun read(file: AtomicFile): ByteArray? = try {
        file.openRead().use { input ->
            val bytes = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                // The total must stay within 32768 bytes: once 32 full 1024-byte reads have been
                // taken, any further data fails this check.
                check(read > 0 && read <= 32768 - bytes.size())
                bytes.write(buffer, 0, read)
            }
            bytes.toByteArray()
        }
    } catch (_: FileNotFoundException) {
        // A missing file yields null only when neither the base file nor its .bak backup exists;
        // otherwise check throws.
        check(!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists())
        null
    }

    private companion object {
        val mutex = ReentrantLock()
    }
}
