package app.zenberex.shell.security

/**
 * One deadline per pending unlock, cancelled when it ends or delivers.
 */
internal interface ConfidentialWorkAccessAlarm {
    fun arm(deadline: Long, fire: () -> Unit)
    fun cancel()
}
