/*
 * Schedules run after a delay in nanoseconds and returns an AutoCloseable handle for it.
 */
package app.zenberex.shell.security

fun interface NativeVaultTimers {
    fun after(nanos: Long, run: () -> Unit): AutoCloseable
}
