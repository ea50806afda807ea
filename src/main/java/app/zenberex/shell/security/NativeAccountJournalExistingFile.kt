/*
 * Runs a caller's block against an account journal that must already exist, holding an in-process
 * ReentrantLock and then an OS file lock on a sibling lock file. requireExisting runs before
 * locking, again once the lock is held, and before and after each read, so a journal that vanishes
 * or gains a .bak or .new sibling is rejected. The handle passed to the block supports only
 * readExisting; its read and write throw NativeAccountJournalRejected.
 */
package app.zenberex.shell.security

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal object NativeAccountJournalExistingFile {
    @Throws(IOException::class)
    fun <T> locked(
        path: File,
        lockPath: File,
        mutex: ReentrantLock,
        run: (NativeAccountJournalFile) -> T,
    ): T {
        requireExisting(path, lockPath)
        // File locks belong to the whole JVM, and a second overlapping lock from the same process
        // throws OverlappingFileLockException, so the mutex keeps this process's threads queued
        // before they reach channel.lock().
        mutex.withLock {
            return FileChannel.open(
                lockPath.toPath(),
                StandardOpenOption.READ,
                StandardOpenOption.WRITE,
            ).use { channel ->
                channel.lock().use {
                    // Checked again because the files may have changed while this call waited for
                    // the lock.
                    requireExisting(path, lockPath)
                    return run(object : NativeAccountJournalFile {
                        override fun read(): ByteArray? {
                            throw NativeAccountJournalRejected()
                        }

                        override fun readExisting(): ByteArray {
                            requireExisting(path, lockPath)
                            return FileInputStream(path).use { input ->
                                val output = ByteArrayOutputStream()
                                val buffer = ByteArray(4_096)
                                try {
                                    while (true) {
                                        val count = input.read(buffer)
                                        if (count == -1) break
                                        // Caps the journal at 196,608 bytes: after 48 full
                                        // 4,096-byte reads the output is exactly at the cap, so
                                        // any further positive count is rejected. A zero count is
                                        // rejected too, which stops the loop from spinning without
                                        // progress.
                                        if (count <= 0 || output.size() + count > 192 * 1_024) {
                                            throw NativeAccountJournalRejected()
                                        }
                                        output.write(buffer, 0, count)
                                    }
                                    // The bytes are returned only if the files still pass the
                                    // checks after the read.
                                    output.toByteArray().also { requireExisting(path, lockPath) }
                                } finally {
                                    // Zeroes the scratch buffer on both success and failure.
                                    buffer.fill(0)
                                }
                            }
                        }

                        override fun write(record: ByteArray) = throw NativeAccountJournalRejected()
                    })
                }
            }
        }
    }

    /**
     * Rejects unless both files share an existing parent directory, both are regular files, and
     * the journal has no .bak or .new sibling. If both parents are null, the first test passes but
     * the directory test then fails.
     */
    fun requireExisting(path: File, lockPath: File) {
        if (
            path.parentFile != lockPath.parentFile ||
            path.parentFile?.isDirectory != true ||
            !path.isFile ||
            !lockPath.isFile ||
            File("${path.path}.bak").exists() ||
            File("${path.path}.new").exists()
        ) {
            throw NativeAccountJournalRejected()
        }
    }
}
