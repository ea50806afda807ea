package app.zenberex.shell

import android.content.Context
import android.os.Build

/**
 * Which way updates reach this install. A build a store installed takes its updates from that
 * store, so the verified self-update stays out of its way.
 */
object UpdateRoute {
    private val STORES = setOf(
        "com.android.vending",
        "com.sec.android.app.samsungapps",
        "com.huawei.appmarket",
        "com.amazon.venezia",
    )

    /** True when this install must take updates from its store. */
    fun blocked(context: Context): Boolean = installer(context) in STORES

    private fun installer(context: Context): String? = try {
        val manager = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            manager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            manager.getInstallerPackageName(context.packageName)
        }
    } catch (_: Exception) {
        // An install the system cannot name has no store behind it.
        null
    }
}
