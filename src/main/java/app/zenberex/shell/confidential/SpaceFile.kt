package app.zenberex.shell.confidential

import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * The space's sqlite file, behind the [Records] interface. Opened with `secure_delete`, so
 * erasure overwrites content rather than orphaning it, with a rollback journal and FULL
 * synchronous. Only record keys and bodies are stored.
 */
class SpaceFile(private val dir: File) : Records {
    private val file: File get() = File(dir, "space.db")
    private var db: SQLiteDatabase? = null

    private fun database(): SQLiteDatabase {
        // A held handle is reused only while it is open; a closed one is replaced by a fresh open.
        db?.let { held -> if (held.isOpen) return held }
        // Fails with IllegalStateException if the directory is missing and cannot be created.
        check(dir.isDirectory || dir.mkdirs())
        val opened = SQLiteDatabase.openDatabase(
            file.path, null, SQLiteDatabase.CREATE_IF_NECESSARY
        )
        try {
            // WAL is turned off first, so the rollback journal chosen below is the one in effect.
            opened.disableWriteAheadLogging()
            // PRAGMAs go through rawQuery; moving the cursor runs them.
            for (pragma in listOf("journal_mode=DELETE", "synchronous=FULL", "secure_delete=ON"))
                opened.rawQuery("PRAGMA $pragma", null).use { it.moveToFirst() }
            opened.execSQL(
                "CREATE TABLE IF NOT EXISTS records (" +
                        "id TEXT PRIMARY KEY NOT NULL, body BLOB NOT NULL) WITHOUT ROWID"
            )
        } catch (error: Exception) {
            // A failed setup closes the file and refuses the open.
            opened.close()
            throw error
        }
        // The handle is kept only after every setup step has succeeded, so no half-configured
        // connection is ever reused.
        db = opened
        return opened
    }

    override fun get(id: String): ByteArray? =
        database().rawQuery("SELECT body FROM records WHERE id = ?", arrayOf(id)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getBlob(0) else null
        }

    override fun range(prefix: String): List<Pair<String, ByteArray>> =
        database().rawQuery(
            "SELECT id, body FROM records WHERE id >= ? ORDER BY id", arrayOf(prefix)
        ).use { cursor ->
            val found = ArrayList<Pair<String, ByteArray>>()
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)!!
                // Ids sharing a prefix sort together from the prefix onward, so the first id
                // without it ends the scan. For example, with prefix "s/", the ids "s/a" and "s/b"
                // are taken and "t" stops the scan. An empty prefix returns every record.
                if (!id.startsWith(prefix)) break
                found.add(id to cursor.getBlob(1))
            }
            found
        }

    /** Keys only, without bodies. */
    override fun ids(prefix: String): List<String> =
        database().rawQuery(
            "SELECT id FROM records WHERE id >= ? ORDER BY id", arrayOf(prefix)
        ).use { cursor ->
            val found = ArrayList<String>()
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)!!
                if (!id.startsWith(prefix)) break
                found.add(id)
            }
            found
        }
    override fun commit(put: List<Pair<String, ByteArray>>, remove: List<String>) {
        if (put.isEmpty() && remove.isEmpty()) return       // an empty turn opens no transaction
        val database = database()
        // Puts and removes land together or not at all. An id in both lists ends up removed,
        // because deletes run after inserts.
        database.beginTransaction()
        try {
            database.compileStatement(
                "INSERT OR REPLACE INTO records (id, body) VALUES (?, ?)"
            ).use { statement ->
                for ((id, body) in put) {
                    // Each row rebinds from clear parameters, so no value carries over from the
                    // previous row.
                    statement.clearBindings()
                    statement.bindString(1, id)
                    statement.bindBlob(2, body)
                    statement.executeInsert()
                }
            }
            database.compileStatement("DELETE FROM records WHERE id = ?").use { statement ->
                for (id in remove) {
                    statement.clearBindings()
                    statement.bindString(1, id)
                    statement.executeUpdateDelete()
                }
            }
            database.setTransactionSuccessful()
        } finally {
            // Without setTransactionSuccessful the transaction rolls back.
            database.endTransaction()
        }
    }

    /** Erase, fail-closed: a file that survives is a failed deletion and says so. */
    override fun clear() {
        // The handle is closed first, so no open connection holds the file during deletion.
        close()
        check(!file.exists() || SQLiteDatabase.deleteDatabase(file))
    }

    /**
     * Clearing db makes the next access reopen and rerun setup.
     */
    override fun close() { db?.close(); db = null }
}
