/*
 * Contract for scheduling a callback at a deadline and for cancelling it.
 */
package app.zenberex.shell.security

interface ConfidentialWorkAccessAlarm {
    fun arm(deadline: Long, fire: () -> Unit)
    fun cancel()
}
