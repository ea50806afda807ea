/*
 * Hands out the next value of a counter kept per vault scope in a file under the no-backup
 * directory, rewritten through AtomicFile under one process-wide lock.
 */
package app.zenberex.shell.security

class AndroidOrdinaryCounter(context: android.content.Context, scope: NativeVaultScope) {
    private companion object { val lock = Any() }
    private val file = android.util.AtomicFile(java.io.File(java.io.File(context.noBackupFilesDir, "native-ordinary-v1").apply { mkdirs() }, scope.copy(vault = "ordinary-d1").storageId() + ".counter"))
    /**
     * A missing file starts at 0, so the first value is 1. The new value is written before it is
     * returned, so a failed write hands out nothing.
     */
    fun next(): Long = synchronized(lock) { val current = try { file.readFully().takeIf { it.size == Long.SIZE_BYTES }?.let { java.nio.ByteBuffer.wrap(it).long } ?: 0L } catch (_: java.io.FileNotFoundException) { 0L }; check(current in 0 until 9_007_199_254_740_991L); val next = current + 1; val output = file.startWrite(); try { output.write(java.nio.ByteBuffer.allocate(Long.SIZE_BYTES).putLong(next).array()); file.finishWrite(output) } catch (error: Exception) { file.failWrite(output); throw error }; next }
}
