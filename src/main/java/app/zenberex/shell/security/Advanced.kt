/*
 * Reports and follows the device's Android Advanced Protection state, answering false or no
 * watcher when the query permission is not granted, the manager is unavailable or a call throws.
 */
package app.zenberex.shell.security

import android.content.Context
import android.content.pm.PackageManager
import android.security.advancedprotection.AdvancedProtectionManager

internal object Advanced {
    private const val PERMISSION = "android.permission.QUERY_ADVANCED_PROTECTION_MODE"

    fun enabled(context: Context): Boolean =
        try {
            permitted(context) &&
                context.getSystemService(AdvancedProtectionManager::class.java)
                    ?.isAdvancedProtectionEnabled() == true
        } catch (_: Exception) {
            false
        }

    /**
     * Returns the registered callback as an opaque handle for unwatch, or null if nothing was
     * registered; changes arrive on the main executor.
     */
    fun watch(context: Context, changed: (Boolean) -> Unit): Any? =
        try {
            val manager = if (permitted(context)) {
                context.getSystemService(AdvancedProtectionManager::class.java)
            } else {
                null
            }
            manager?.let {
                AdvancedProtectionManager.Callback { enabled -> changed(enabled) }.also { callback ->
                    it.registerAdvancedProtectionCallback(context.mainExecutor, callback)
                }
            }
        } catch (_: Exception) {
            null
        }

    fun unwatch(context: Context, watcher: Any?) {
        // A handle that is not a callback, including the null from a failed watch, is ignored.
        val callback = watcher as? AdvancedProtectionManager.Callback ?: return
        try {
            context.getSystemService(AdvancedProtectionManager::class.java)?.let {
                it.unregisterAdvancedProtectionCallback(callback)
            }
        } catch (_: Exception) {
            // Unregistering is best effort.
        }
    }

    /**
     * All manager calls are gated on this runtime permission check.
     */
    private fun permitted(context: Context): Boolean =
        context.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED
}
