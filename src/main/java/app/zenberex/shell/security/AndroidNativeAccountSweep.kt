/*
 * Erases an account scope's leftover native data. It locks that scope's tree files under the
 * no-backup folders, then deletes matching AndroidKeyStore entries and vault records and removes
 * the fence files. It then releases the locks and deletes the tree files, fsyncing each folder
 * after each deletion pass. `later` runs `now` on a background thread, and `now` swallows any
 * exception.
 */
package app.zenberex.shell.security

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.Executors

object AndroidNativeAccountSweep {
  /**
   * Sweeps queued through `later` run one after another on this single thread.
   */
  private val worker = Executors.newSingleThreadExecutor()

  fun later(context: Context) {
    // Only the application context is captured, so the queued task keeps no shorter-lived context
    // alive.
    val appContext = context.applicationContext
    if (!enabled()) return
    worker.execute { now(appContext) }
  }

  fun now(context: Context) {
    if (!enabled()) return
    val appContext = context.applicationContext
    try {
      NativeAccountProfiles(AndroidAccountProfiles(appContext))
        .sweep { erase(appContext, it) }
    } catch (_: Exception) {
      // Best-effort cleanup; failures are ignored.
    }
  }

  /**
   * Returns false without deleting anything when a folder can't be listed or any tree file is
   * already locked.
   */
  private fun erase(context: Context, scope: NativeVaultScope): Boolean {
    val bases = NativeAccountLeftovers.folders.map {
      File(context.noBackupFilesDir, it)
    }.filter { it.isDirectory }
    val plans = linkedMapOf<File, Pair<List<String>, List<String>>>()
    bases.forEach { base ->
      val children = base.list() ?: return false
      plans[base] = NativeAccountLeftovers.files(
        scope,
        listOf(*children),
      )
    }
    val guards = mutableListOf<Pair<RandomAccessFile, FileLock>>()
    try {
      plans.forEach { (base, plan) ->
        plan.second.forEach { treeName ->
          val lock = RandomAccessFile(File(base, treeName), "rw")
          try {
            // A null result means another process holds this lock; closing here plus the `finally`
            // block frees every earlier lock.
            val held = lock.channel.tryLock()
              ?: run {
                lock.close()
                return false
              }
            guards += lock to held
          } catch (_: OverlappingFileLockException) {
            lock.close()
            return false
          } catch (exception: Exception) {
            lock.close()
            throw exception
          }
        }
      }
      // Keys and vault records are removed only once every tree lock is held.
      val store = KeyStore.getInstance("AndroidKeyStore")
      store.load(null)
      NativeAccountLeftovers.aliases(
        scope,
        Collections.list(store.aliases()),
      ).forEach(store::deleteEntry)
      AndroidVaultRecords(context, false).use { vault ->
        vault.erase(NativeAccountLeftovers.scopes(scope))
      }
      plans.forEach { (base, plan) ->
        plan.first.forEach { durableFence ->
          val file = File(base, durableFence)
          // A failed delete passes if the file is already gone; otherwise `check` throws, and the
          // tree files stay.
          if (!file.delete()) {
            check(!file.exists())
          }
        }
        sync(base)
      }
    } finally {
      guards.forEach { (lock, held) ->
        try {
          held.release()
        } finally {
          lock.close()
        }
      }
    }
    // Tree files are deleted only after their locks are released.
    plans.forEach { (base, plan) ->
      plan.second.forEach { treeName ->
        val file = File(base, treeName)
        if (!file.delete()) {
          check(!file.exists())
        }
      }
      sync(base)
    }
    return true
  }

  private fun sync(folder: File) {
    // Opening the folder read-only is enough to fsync its directory entries.
    val fd = Os.open(folder.path, OsConstants.O_RDONLY, 0)
    try {
      Os.fsync(fd)
    } finally {
      Os.close(fd)
    }
  }

  // The sweep is currently switched off.
  private fun enabled() = false
}
