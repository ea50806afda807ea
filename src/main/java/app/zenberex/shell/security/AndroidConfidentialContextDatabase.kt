/*
 * Keeps confidential contexts and their per-scope records in one SQLite file under no-backup
 * storage, with the directory and file checked for owner and type and set to owner-only access.
 * Every read and write goes through atomic, which re-checks the file, opens the writable database
 * and runs the work in one transaction. Writes use optimistic concurrency: the caller names the
 * generation and revision it expects, and a successful write raises the revision by one. Throwing
 * from the authorize callback, or any failed check, rolls back the whole transaction.
 */
package app.zenberex.shell.security

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.os.Process
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File

/**
 * Vault of confidential contexts in a single SQLite file. Every mutation calls its authorizer at the start
 * and again at the end of the writer transaction.
 */
internal class AndroidConfidentialContextDatabase(context: Context) : ConfidentialContextRecords, AutoCloseable {
    /**
     * noBackupFilesDir is excluded from Android backups.
     */
    private val directory = File(context.noBackupFilesDir, "confidential-contexts-v1")
    val file = File(directory, "confidential-contexts.db")
    private val helper: SQLiteOpenHelper
    private var closed = false

    init {
        // The OpenParams journal and synchronous setters used below need API 30.
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        // The isDirectory fallback accepts a directory that already exists when mkdir returns
        // false.
        if (!directory.exists()) check(directory.mkdir() || directory.isDirectory)
        protect(directory, directory = true)
        // A file that is already there must be a regular file owned by this uid before SQLite
        // opens it.
        existingFile()
        // Throwing replaces the default handler, which deletes a corrupt file, so corrupt data
        // stays on disk.
        val handler = DatabaseErrorHandler {
            throw IllegalStateException("confidential context database corrupt; recovery required")
        }
        helper = object : SQLiteOpenHelper(context.applicationContext, file.path, null, 1, handler) {
            override fun onConfigure(db: SQLiteDatabase) {
                // Version is 0 before onCreate and 1 after, so any other stored version fails
                // before onUpgrade or onDowngrade runs.
                check(db.version >= 0 && db.version < 2)
                db.disableWriteAheadLogging()
                db.setForeignKeyConstraintsEnabled(true)
                db.execSQL("PRAGMA synchronous=EXTRA")
                db.rawQuery("PRAGMA secure_delete=ON", null).use { it.moveToFirst() }
                db.execSQL("PRAGMA trusted_schema=OFF")
                // Read the pragmas back to make sure the settings took effect.
                listOf("journal_mode" to "delete", "synchronous" to "3", "foreign_keys" to "1", "secure_delete" to "1")
                    .forEach { (pragma, expected) ->
                        db.rawQuery("PRAGMA ${pragma}", null).use { cursor ->
                            check(cursor.moveToFirst() && cursor.getString(0) == expected && !cursor.moveToNext())
                        }
                    }
            }

            override fun onCreate(db: SQLiteDatabase) {
                // 9007199254740991 is 2^53−1. A live row needs a root of 1 to 512 bytes. An erased
                // row keeps its scope with a NULL root.
                db.execSQL("CREATE TABLE contexts(scope TEXT PRIMARY KEY NOT NULL CHECK(length(scope)=64),generation TEXT NOT NULL CHECK(length(generation)=32),revision INTEGER NOT NULL CHECK(revision BETWEEN 1 AND 9007199254740991),root BLOB,erased INTEGER NOT NULL CHECK(erased IN (0,1)),CHECK((erased=0 AND root IS NOT NULL AND length(root) BETWEEN 1 AND 512) OR (erased=1 AND root IS NULL))) WITHOUT ROWID")
                // The foreign key is enforced because onConfigure enables foreign keys, so a
                // record needs its contexts row.
                db.execSQL("CREATE TABLE records(scope TEXT NOT NULL REFERENCES contexts(scope),name TEXT NOT NULL CHECK(length(name)=64),box BLOB NOT NULL CHECK(length(box) BETWEEN 29 AND 1048605),PRIMARY KEY(scope,name)) WITHOUT ROWID")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // Only version 1 is known, so any change of version fails the open.
                error("confidential context migration required")
            }

            override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                error("confidential context downgrade refused")
            }
        }
        helper.setOpenParams(SQLiteDatabase.OpenParams.Builder()
            .setJournalMode("DELETE").setSynchronousMode("EXTRA").setErrorHandler(handler).build())
        helper.setWriteAheadLoggingEnabled(false)
    }

    private fun protect(path: File, directory: Boolean) {
        // lstat does not follow symlinks, so a link fails the type check.
        val stat = Os.lstat(path.path)
        check((if (directory) OsConstants.S_ISDIR(stat.st_mode) else OsConstants.S_ISREG(stat.st_mode)) &&
            stat.st_uid == Process.myUid())
        // Owner-only access: 0700 for the directory, 0600 for the file.
        Os.chmod(path.path, if (directory) 448 else 384)
    }

    private fun existingFile() {
        // ENOENT means the file is not created yet; atomic protects it right after SQLite creates
        // it.
        try { Os.lstat(file.path) } catch (error: ErrnoException) {
            if (error.errno == OsConstants.ENOENT) return
            throw error
        }
        protect(file, directory = false)
    }

    @Synchronized
    private fun <T> atomic(operation: (SQLiteDatabase) -> T): T {
        check(!closed)
        // Checked before opening, then protected again after, because opening may have just
        // created the file.
        existingFile()
        val db = helper.writableDatabase
        protect(file, directory = false)
        db.beginTransactionNonExclusive()
        return try {
            operation(db).also { db.setTransactionSuccessful() }
        } finally { db.endTransaction() }
    }

    private fun identifier(value: String) {
        // The digest is discarded; the call serves only as a check on the value.
        ConfidentialWorkWire.digest(value)
    }

    /**
     * Returns null when the scope has no row. Erased rows are returned with a null root, and
     * records are always empty here.
     */
    private fun header(db: SQLiteDatabase, scope: String): ConfidentialContextHead? =
        db.rawQuery("SELECT generation,revision,erased,length(root),root FROM contexts WHERE scope=?", arrayOf(scope))
            .use { cursor ->
                if (!cursor.moveToFirst()) return null
                val generation = cursor.getString(0)
                val revision = cursor.getLong(1)
                val erased = cursor.getInt(2)
                ConfidentialContextCipher.generation(generation)
                check(revision in 1L..9_007_199_254_740_991L && erased in 0..1)
                val root = if (erased == 1) {
                    check(cursor.isNull(4))
                    null
                } else {
                    // length(root) is read from SQL before the blob is fetched, so an oversize
                    // value fails before it is loaded.
                    val length = cursor.getInt(3)
                    check(length in 1..512)
                    cursor.getBlob(4)
                }
                check(!cursor.moveToNext())
                ConfidentialContextHead(generation, revision, root, erased == 1, emptyMap())
            }

    /**
     * Missing ids are left out of the map. An erased context returns its head with no records.
     */
    override fun head(scope: String, ids: Set<String>): ConfidentialContextHead? {
        identifier(scope)
        // Copies the caller's set, so the set that was checked is the one iterated.
        val wanted = ids.toSet()
        require(wanted.size <= 64)
        wanted.forEach(::identifier)
        return atomic { db ->
            val base = header(db, scope) ?: return@atomic null
            val records = linkedMapOf<String, ByteArray>()
            if (!base.erased) {
                var total = 0L
                wanted.forEach { id ->
                    db.rawQuery("SELECT length(box),box FROM records WHERE scope=? AND name=?", arrayOf(scope, id))
                        .use { cursor ->
                            if (cursor.moveToFirst()) {
                                val length = cursor.getLong(0)
                                check(length in 29L..1_048_605L)
                                total += length
                                // The running total caps what one call loads; going over throws
                                // and aborts the whole read.
                                require(total <= 4_196_160L)
                                records[id] = cursor.getBlob(1)
                                check(!cursor.moveToNext())
                            }
                        }
                }
            }
            base.copy(records = records.toMap())
        }
    }

    /**
     * A null value is a deletion and adds 0 to the total. Four 1,048,605-byte boxes total
     * 4,194,420 and pass; five total 5,243,025 and fail the 4,196,160 cap.
     */
    private fun validate(changes: Map<String, ByteArray?>) {
        require(changes.size <= 64)
        var total = 0L
        changes.forEach { (id, value) ->
            identifier(id)
            if (value != null) {
                require(value.size in 29..1_048_605)
                total += value.size
            }
        }
        require(total <= 4_196_160L)
    }

    private fun apply(db: SQLiteDatabase, scope: String, changes: Map<String, ByteArray?>) {
        // A deletion of a missing name changes nothing. An existing name has its box replaced.
        changes.forEach { (id, value) ->
            if (value == null) db.execSQL("DELETE FROM records WHERE scope=? AND name=?", arrayOf(scope, id))
            else db.execSQL("INSERT INTO records(scope,name,box) VALUES(?,?,?) ON CONFLICT(scope,name) DO UPDATE SET box=excluded.box",
                arrayOf(scope, id, value))
        }
    }

    override fun create(
        scope: String,
        generation: String,
        root: ByteArray,
        records: Map<String, ByteArray>,
        authorize: () -> Unit,
    ) {
        identifier(scope)
        ConfidentialContextCipher.generation(generation)
        require(root.size in 1..512)
        validate(records)
        // Copies are taken after validation, so later changes to the caller's arrays can't alter
        // what is written.
        val copy = records.mapValues { (_, value) -> value.copyOf() }
        val rootCopy = root.copyOf()
        atomic { db ->
            authorize()
            // header also returns erased rows, so an erased scope can never be created again.
            if (header(db, scope) != null) throw ConfidentialContextVaultConflict()
            db.execSQL("INSERT INTO contexts(scope,generation,revision,root,erased) VALUES(?,?,1,?,0)",
                arrayOf(scope, generation, rootCopy))
            apply(db, scope, copy)
            // The second call runs after the writes; if it throws, every insert rolls back.
            authorize()
        }
    }


    private fun expect(db: SQLiteDatabase, scope: String, generation: String, revision: Long) {
        val context = header(db, scope)
        // Stored revision 4 against expected 3 is a conflict. The 2^53−1 limit stops the increment
        // from breaking the revision CHECK.
        if (context == null || context.erased || context.generation != generation ||
            context.revision != revision || revision >= 9_007_199_254_740_991L) {
            throw ConfidentialContextVaultConflict()
        }
    }

    override fun commit(
        scope: String,
        generation: String,
        revision: Long,
        changes: Map<String, ByteArray?>,
        authorize: () -> Unit,
    ) {
        identifier(scope)
        ConfidentialContextCipher.generation(generation)
        validate(changes)
        val copy = changes.mapValues { (_, value) -> value?.copyOf() }
        atomic { db ->
            authorize()
            expect(db, scope, generation, revision)
            // An empty change set writes nothing and leaves the revision as it is, but still calls
            // authorize twice.
            if (copy.isNotEmpty()) {
                apply(db, scope, copy)
                // The WHERE repeats values that expect just confirmed inside this transaction.
                db.execSQL("UPDATE contexts SET revision=revision+1 WHERE scope=? AND generation=? AND revision=? AND erased=0",
                    arrayOf(scope, generation, revision))
            }
            authorize()
        }
    }

    override fun erase(scope: String, generation: String, revision: Long, authorize: () -> Unit) {
        identifier(scope)
        ConfidentialContextCipher.generation(generation)
        atomic { db ->
            authorize()
            expect(db, scope, generation, revision)
            // Records go first; the contexts row stays, so their scope still matches a row.
            db.execSQL("DELETE FROM records WHERE scope=?", arrayOf(scope))
            // A NULL root together with erased=1 meets the table CHECK.
            db.execSQL("UPDATE contexts SET root=NULL,erased=1,revision=revision+1 WHERE scope=? AND generation=? AND revision=? AND erased=0",
                arrayOf(scope, generation, revision))
            authorize()
        }
    }


    @Synchronized override fun close() {
        // Waits for a running transaction through @Synchronized. Later calls fail check(!closed)
        // in atomic.
        closed = true
        helper.close()
    }
}
