/*
 * Single failure raised whenever account journal state fails a consistency check.
 */
package app.zenberex.shell.security

internal class NativeAccountJournalRejected : IllegalStateException("native account state requires verified recovery")
