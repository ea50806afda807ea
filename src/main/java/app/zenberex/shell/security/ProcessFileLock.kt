/*
 * Serializes work on a file across threads, through one ReentrantLock per absolute path, and
 * across processes, through an exclusive channel lock.
 */
package app.zenberex.shell.security

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

internal object ProcessFileLock {
    private val mutexes = ConcurrentHashMap<String, ReentrantLock>()

    fun <T> locked(file: File, run: () -> T): T {
        val mutex = mutexes.computeIfAbsent(file.absolutePath) { ReentrantLock() }
        mutex.lock()
        return try {
            // Nested calls on the same thread skip the channel lock, because a second overlapping
            // lock from the same JVM throws OverlappingFileLockException.
            if (mutex.holdCount > 1) {
                run()
            } else {
                RandomAccessFile(file, "rw").use { handle ->
                    handle.channel.lock().use { run() }
                }
            }
        } finally {
            mutex.unlock()
        }
    }
}
