/*
 * Joins the StrongBox manufacturer and model with one space, skipping blank, "unknown" (any case)
 * and repeated values.
 */
package app.zenberex.shell.security

import android.os.Build

internal object StrongBoxName {
    fun of(): String = listOf(Build.STRONGBOX_MANUFACTURER, Build.STRONGBOX_MODEL)
        .map(String::trim)
        .filter { it.isNotEmpty() && !it.equals("unknown", ignoreCase = true) }
        .distinct()
        .joinToString(" ")
}
