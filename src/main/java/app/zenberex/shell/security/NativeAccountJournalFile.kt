/*
 * Handle to one journal file; readExisting rejects unless an implementation overrides it.
 */
package app.zenberex.shell.security

interface NativeAccountJournalFile {
    fun read(): ByteArray?

    fun readExisting(): ByteArray = throw NativeAccountJournalRejected()

    fun write(record: ByteArray)
}
