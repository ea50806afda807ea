/*
 * Keeps per-scope vault data in a SQLite file under the no-backup directory: one `vaults` row
 * holding a 16-byte revision, plus `records` rows holding iv and body blobs. In normal mode, reads
 * and writes go through a single `SQLiteOpenHelper` and run inside transactions. A write succeeds
 * only if the scope's stored revision equals the caller's expected one, and then it installs a new
 * revision. In `existingOnly` mode, every write entry point fails its `check`. Reads then open the
 * file separately as read-only, after checking its header and that no journal side files are
 * present. The same check runs again after the read, so the file must not change underneath it.
 */
package app.zenberex.shell.security

import android.content.ContentValues
import android.content.Context
import android.database.AbstractWindowedCursor
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.security.SecureRandom
import kotlin.text.Charsets

/**
 * With `existingOnly` set, the constructor never creates the directory, and snapshots come from a
 * separate read-only open instead of the helper.
 */
class AndroidVaultRecords(
    context: Context,
    private val existingOnly: Boolean = false,
) : NativeVaultDurableRecords, NativeVaultBatchRecords, NativeVaultExistingReadOnlyRecords, AutoCloseable {
    /**
     * The path comes from `noBackupFilesDir`, so the database stays out of Android's automatic
     * backups.
     */
    private val directory: File = File(context.noBackupFilesDir, "native-vault-v1")
    private val path: File = File(directory, "records.db")
    /**
     * The helper is built once in `init` and shared by every helper-based read and write, so
     * `close` must not run before those calls finish.
     */
    private val helper: SQLiteOpenHelper

    init {
        // The second `isDirectory` test catches the case where `mkdirs` returns false because the
        // directory appeared between the two calls.
        if (existingOnly) requireExistingCatalog()
        else check(directory.isDirectory || directory.mkdirs() || directory.isDirectory)
        // Android's default handler deletes the database file on corruption; this handler throws
        // instead, so a corrupt file is kept and the open fails.
        val errorHandler = DatabaseErrorHandler {
            throw IllegalStateException("native vault database corrupt; recovery required")
        }
        helper = object : SQLiteOpenHelper(context.applicationContext, path.absolutePath, null, 1, errorHandler) {
            override fun onConfigure(db: SQLiteDatabase) {
                db.disableWriteAheadLogging()
                db.setForeignKeyConstraintsEnabled(true)
                db.execSQL("PRAGMA synchronous=EXTRA")
                db.rawQuery("PRAGMA secure_delete=ON", null).use { it.moveToFirst() }
                db.rawQuery("PRAGMA journal_mode", null).use {
                    // The journal mode must come back as exactly one row reading "delete"; any
                    // other mode, including WAL, rejects the open.
                    if (!it.moveToFirst() || it.getString(0) != "delete" || it.moveToNext()) {
                        throw NativeAccountJournalRejected()
                    }
                }
                db.rawQuery("PRAGMA synchronous", null).use {
                    if (!it.moveToFirst() || it.getInt(0) != 3 || it.moveToNext()) {
                        throw NativeAccountJournalRejected()
                    }
                }
            }

            override fun onCreate(db: SQLiteDatabase) {
                // The CHECK constraints hold revisions at 16 bytes, ivs at 12 bytes and bodies at
                // 16 to 1048592 bytes, even if a caller skips validation.
                db.execSQL("CREATE TABLE vaults (scope TEXT PRIMARY KEY NOT NULL, revision BLOB NOT NULL CHECK(length(revision)=16))")
                db.execSQL("CREATE TABLE records (scope TEXT NOT NULL REFERENCES vaults(scope), name TEXT NOT NULL, iv BLOB NOT NULL CHECK(length(iv)=12), body BLOB NOT NULL CHECK(length(body) BETWEEN 16 AND 1048592), PRIMARY KEY(scope,name))")
            }

            // Only schema version 1 is accepted; opening a file at any other version throws
            // instead of migrating it.
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                throw IllegalStateException("native vault database upgrade unsupported")
            }

            override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                throw IllegalStateException("native vault database downgrade refused")
            }
        }
        // On API 28 and later, the same journal mode, sync level and error handler are also passed
        // as open parameters, so they are in force from the first connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            helper.setOpenParams(SQLiteDatabase.OpenParams.Builder()
                .setJournalMode("DELETE")
                .setSynchronousMode("EXTRA")
                .setErrorHandler(errorHandler)
                .build())
        }
        helper.setWriteAheadLoggingEnabled(false)
    }

    private fun requireExistingCatalog() {
        // Fails if the directory or the database file is missing, or if any rollback or WAL side
        // file is present, since that would mean pending uncommitted state.
        if (!directory.isDirectory || !path.isFile) throw NativeAccountJournalRejected()
        if (listOf("-wal", "-shm", "-journal").any { File(path.path + it).exists() }) {
            throw NativeAccountJournalRejected()
        }
        val header = ByteArray(20)
        try {
            FileInputStream(path).use { input ->
                var offset = 0
                // `read` may return fewer bytes than asked for, so the loop keeps reading until 20
                // bytes arrive; a file shorter than that is rejected.
                while (offset < header.size) {
                    val read = input.read(header, offset, header.size - offset)
                    if (read <= 0) throw NativeAccountJournalRejected()
                    offset += read
                }
            }
            // SQLite header: magic string, then legacy read/write format versions at offsets 18 and 19
            val magic = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)
            // In the SQLite format, a file in WAL mode stores 2 at bytes 18 and 19, so such a file
            // fails this test.
            if (!header.copyOfRange(0, 16).contentEquals(magic) ||
                header[18] != 1.toByte() ||
                header[19] != 1.toByte()
            ) throw NativeAccountJournalRejected()
        } finally {
            // The header buffer is zeroed on every exit, including when a rejection is thrown.
            header.fill(0)
        }
    }

    /**
     * Only two vaults are readable here: "account-authority" with 1 to 8 ids, or "legacy-pin-d1"
     * with exactly its one fixed id.
     */
    override fun existingSnapshot(scope: NativeVaultScope, ids: Set<String>): NativeVaultSnapshot {
        val known = ids.toSet()
        require(
            (scope.vault == "account-authority" && known.size in 1..8) ||
                (scope.vault == "legacy-pin-d1" && known == setOf("legacy-source/pin-v1")),
        )
        NativeVaultTransaction.validate(scope, known)
        requireExistingCatalog()
        // Maps each stored record name back to the caller's id, so a row can be matched to a
        // requested id and rows for other names can be rejected.
        val wanted = known.associateBy(scope::recordStorageId)
        // This opens a fresh read-only connection instead of the helper, so no schema or
        // configuration writes can happen; any reported corruption throws.
        val result = SQLiteDatabase.openDatabase(
            path.absolutePath,
            null,
            SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
        ) { throw NativeAccountJournalRejected() }
        try {
            if (!result.isReadOnly || result.version != 1) throw NativeAccountJournalRejected()
            result.rawQuery("PRAGMA journal_mode", null).use { cursor ->
                if (!cursor.moveToFirst() || cursor.getString(0) != "delete" || cursor.moveToNext()) {
                    throw NativeAccountJournalRejected()
                }
            }
            var expected: NativeVaultRevision? = null
            val records = linkedMapOf<String, NativeVaultBox>()
            var bytes = 0L
            // With the LEFT JOIN, a vault that has no records still returns one row with null
            // record columns, and a missing vault returns no rows. LIMIT 9 is one more than the
            // 8-id maximum, so extra rows show up in `count`.
            result.rawQuery(
                "SELECT v.revision, r.name, r.iv, r.body " +
                    "FROM vaults v LEFT JOIN records r ON r.scope=v.scope " +
                    "WHERE v.scope=? LIMIT 9",
                arrayOf(scope.storageId()),
            ).use { rows ->
                if (rows.count > known.size) throw NativeAccountJournalRejected()
                // The whole result must be held in one cursor window starting at row 0, so every
                // row checked has been read in a single fill.
                val window = (rows as? AbstractWindowedCursor)?.window
                    ?: throw NativeAccountJournalRejected()
                if (window.startPosition != 0 || window.numRows != rows.count) {
                    throw NativeAccountJournalRejected()
                }
                while (rows.moveToNext()) {
                    val current = NativeVaultRevision(rows.getBlob(0))
                    // Every row must carry the same revision as the first one; the lazy message
                    // lambda throws the rejection itself when they differ.
                    expected?.let { require(current.matches(it)) { throw NativeAccountJournalRejected() } }
                        ?: run { expected = current }
                    // A row with a null name is the empty-vault case. It is allowed only if its
                    // other record columns are also null and no records were read before it.
                    if (rows.isNull(1)) {
                        if (!rows.isNull(2) || !rows.isNull(3) || records.isNotEmpty()) {
                            throw NativeAccountJournalRejected()
                        }
                        continue
                    }
                    val name = wanted[rows.getString(1)] ?: throw NativeAccountJournalRejected()
                    val body = rows.getBlob(3)
                    bytes += body.size
                    // Bodies add up across rows: two 100000-byte bodies reach 200000, which is
                    // over 196608, so the snapshot is rejected; a name seen twice is also
                    // rejected.
                    if (bytes > 196608L || records.containsKey(name)) throw NativeAccountJournalRejected()
                    records[name] = NativeVaultBox(rows.getBlob(2), body)
                }
            }
            // The catalog is checked again after reading, so a side file that appears during the
            // read makes the result unusable.
            requireExistingCatalog()
            return NativeVaultSnapshot(expected, records.toMap())
        } finally {
            result.close()
        }
    }

    override fun requireExistingStorage() {
        // Only checks that the database file exists; the header and side files are not examined
        // here.
        if (!path.isFile) throw NativeAccountJournalRejected()
    }

    fun existingPeerTrustRevision(scope: NativeVaultScope): NativeVaultRevision? {
        // Accepts only the scope whose vault is the derived "peer-trust" role.
        require(scope.vault == NativeAccountPermit.DERIVED_ROLES.getValue("peer-trust"))
        scope.recordContext("peer/fanout-revision")
        requireExistingCatalog()
        val result = SQLiteDatabase.openDatabase(
            path.absolutePath,
            null,
            SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
        ) { throw NativeAccountJournalRejected() }
        try {
            if (!result.isReadOnly || result.version != 1) throw NativeAccountJournalRejected()
            result.rawQuery("PRAGMA journal_mode", null).use { journal ->
                if (!journal.moveToFirst() || journal.getString(0) != "delete" || journal.moveToNext()) {
                    throw NativeAccountJournalRejected()
                }
            }
            // LIMIT 2 lets a second row for the same scope be detected and rejected instead of
            // being silently ignored.
            val expected = result.rawQuery(
                "SELECT revision FROM vaults WHERE scope=? LIMIT 2",
                arrayOf(scope.storageId()),
            ).use { rows ->
                if (!rows.moveToFirst()) null else {
                    val current = rows.getBlob(0)
                    try {
                        NativeVaultRevision(current).also {
                            if (rows.moveToNext()) throw NativeAccountJournalRejected()
                        }
                    } finally {
                        // The raw blob read from the cursor is zeroed after the revision is built,
                        // even when the extra-row check throws.
                        current.fill(0)
                    }
                }
            }
            requireExistingCatalog()
            return expected
        } finally {
            result.close()
        }
    }

    private fun requireUsableStorage() {
        // If the database already exists, only its presence is checked. Otherwise the directory
        // must be listable and free of enrollment files and leftover journal files before the
        // helper creates a new database beside them.
        if (path.exists()) return requireExistingStorage()
        val entries = directory.listFiles() ?: throw NativeAccountJournalRejected()
        entries.forEach { entry ->
            if (
                entry.name.endsWith(".enrollment") ||
                entry.name.endsWith(".enrollment.bak") ||
                entry.name.endsWith(".enrollment.new") ||
                entry.name == "records.db-wal" ||
                entry.name == "records.db-shm" ||
                entry.name == "records.db-journal"
            ) {
                throw NativeAccountJournalRejected()
            }
        }
    }

    private fun revision(db: SQLiteDatabase, scope: String): NativeVaultRevision? =
        db.query("vaults", arrayOf("revision"), "scope=?", arrayOf(scope), null, null, null).use {
            // Returns null when the scope has no `vaults` row, which stands for a vault that has
            // never been committed.
            if (!it.moveToFirst()) null else NativeVaultRevision(it.getBlob(0))
        }

    override fun snapshot(scope: NativeVaultScope, ids: Set<String>): NativeVaultSnapshot {
        // In `existingOnly` mode, this delegates to the read-only path, including that path's
        // vault-name and size limits.
        if (existingOnly) return existingSnapshot(scope, ids)
        val known = ids.toSet()
        NativeVaultTransaction.validate(scope, known)
        requireUsableStorage()
        val db = helper.readableDatabase
        // The revision lookup and all the record lookups run in one transaction, so the returned
        // records match the returned revision.
        db.beginTransactionNonExclusive()
        try {
            val result = readSnapshot(db, scope, known)
            db.setTransactionSuccessful()
            return result
        } finally { db.endTransaction() }
    }

    private fun readSnapshot(
        db: SQLiteDatabase,
        scope: NativeVaultScope,
        ids: Set<String>,
    ): NativeVaultSnapshot {
        val storageScope = scope.storageId()
        val expected = revision(db, storageScope)
        val records = linkedMapOf<String, NativeVaultBox>()
        var bytes = 0L
        ids.forEach { id ->
            db.query("records", arrayOf("iv", "body"), "scope=? AND name=?", arrayOf(storageScope, scope.recordStorageId(id)), null, null, null).use {
                // A requested id with no stored row is left out of the result rather than reported
                // as an error.
                if (!it.moveToFirst()) return@forEach
                // A stored record whose scope has no revision row fails here.
                check(expected != null)
                val body = it.getBlob(1)
                bytes += body.size
                // The body total for one snapshot is capped at 16785408 bytes, counted
                // cumulatively as each record is read.
                require(bytes <= 16785408L)
                records[id] = NativeVaultBox(it.getBlob(0), body)
            }
        }
        return NativeVaultSnapshot(expected, records)
    }

    override fun snapshotBatch(
        requests: Map<NativeVaultScope, Set<String>>,
        authorize: () -> Unit,
    ): Map<NativeVaultScope, NativeVaultSnapshot> {
        check(!existingOnly)
        val batch = requests.mapValues { (_, ids) -> ids.toSet() }
        NativeVaultBatchBounds.requests(batch)
        requireUsableStorage()
        val db = helper.readableDatabase
        db.beginTransactionNonExclusive()
        try {
            // `authorize` runs before, between and after the scope reads. If it throws, the
            // transaction ends without success and nothing is returned.
            authorize()
            var bytes = 0L
            val result = linkedMapOf<NativeVaultScope, NativeVaultSnapshot>()
            batch.forEach { (scope, ids) ->
                authorize()
                val snapshot = readSnapshot(db, scope, ids)
                // The byte cap applies to the whole batch, not just to each scope, so several
                // scopes under the limit can still fail together.
                bytes += snapshot.records.values.sumOf { it.body().size.toLong() }
                require(bytes <= 16785408L)
                result[scope] = snapshot
            }
            authorize()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    override fun commitBatch(
        expected: Map<NativeVaultScope, NativeVaultRevision?>,
        changes: Map<NativeVaultScope, Map<String, NativeVaultBox?>>,
        authorize: () -> Unit,
    ) {
        check(!existingOnly)
        val checks = expected.toMap()
        val writes = changes.mapValues { (_, value) -> value.toMap() }
        NativeVaultBatchBounds.changes(checks, writes)
        requireUsableStorage()
        val db = helper.writableDatabase
        db.beginTransactionNonExclusive()
        try {
            authorize()
            // All expected revisions are checked before any write, so a conflict in one scope
            // leaves every scope unchanged.
            checks.forEach { (scope, wantedRevision) ->
                val current = revision(db, scope.storageId())
                if (if (wantedRevision == null) current != null else !wantedRevision.matches(current)) {
                    throw NativeVaultConflict()
                }
            }
            // This starts from the expected revisions, and each written scope's entry is replaced
            // with the new revision that its commit returns.
            val next = checks.toMutableMap()
            writes.forEach { (scope, entries) ->
                next[scope] = commit(scope, checks[scope], entries, authorize)
            }
            authorize()
            // The final pass confirms that scopes that were only checked still hold their original
            // revision and that written scopes now hold the new one.
            next.forEach { (scope, wantedRevision) ->
                val current = revision(db, scope.storageId())
                if (if (wantedRevision == null) current != null else !wantedRevision.matches(current)) {
                    throw NativeVaultConflict()
                }
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    override fun commit(
        scope: NativeVaultScope,
        expected: NativeVaultRevision?,
        changes: Map<String, NativeVaultBox?>,
        authorize: () -> Unit,
    ): NativeVaultRevision {
        check(!existingOnly)
        // A fresh random 16-byte value fits the schema's length constraint on `revision`.
        val random = ByteArray(16)
        SecureRandom().nextBytes(random)
        return commitExact(scope, expected, NativeVaultRevision(random), changes, authorize)
    }

    override fun commitExact(
        scope: NativeVaultScope,
        expected: NativeVaultRevision?,
        next: NativeVaultRevision,
        changes: Map<String, NativeVaultBox?>,
        authorize: () -> Unit,
    ): NativeVaultRevision {
        check(!existingOnly)
        val safeChanges = changes.toMap()
        NativeVaultTransaction.validate(scope, safeChanges.keys)
        // Null boxes count as zero bytes toward the 16785408-byte limit on the total body size.
        require(safeChanges.values.sumOf { it?.body()?.size?.toLong() ?: 0L } <= 16785408L)
        requireUsableStorage()
        val db = helper.writableDatabase
        db.beginTransactionNonExclusive()
        try {
            authorize()
            val storageScope = scope.storageId()
            val current = revision(db, storageScope)
            if (if (expected == null) current != null else !expected.matches(current)) {
                throw NativeVaultConflict()
            }
            // The new revision must differ from the stored one, so every commit visibly changes
            // the scope's revision.
            require(!next.matches(current))
            val values = ContentValues().apply {
                put("scope", storageScope)
                put("revision", next.bytes())
            }
            // The `vaults` row is written before any record, because records reference it and
            // foreign keys are enabled in `onConfigure`.
            if (current == null) db.insertOrThrow("vaults", null, values)
            else check(db.update("vaults", values, "scope=?", arrayOf(storageScope)) == 1)
            safeChanges.forEach { (name, box) ->
                authorize()
                val recordName = scope.recordStorageId(name)
                if (box == null) {
                    // A null box deletes the record; deleting a name that was never stored changes
                    // nothing.
                    db.delete("records", "scope=? AND name=?", arrayOf(storageScope, recordName))
                } else {
                    val record = ContentValues().apply {
                        put("scope", storageScope)
                        put("name", recordName)
                        put("iv", box.iv())
                        put("body", box.body())
                    }
                    // REPLACE on the (scope, name) primary key overwrites an existing record; -1
                    // means the insert failed.
                    check(db.insertWithOnConflict("records", null, record, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
                }
            }
            authorize()
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // When called from `commitBatch`, these writes become durable only when the outer
        // transaction succeeds.
        return next
    }

    fun erase(scopes: Collection<NativeVaultScope>) {
        check(!existingOnly)
        // Erasing when no database file exists is a no-op and does not create one.
        if (!path.exists()) return
        requireExistingStorage()
        val storageScopes = scopes.map(NativeVaultScope::storageId).distinct()
        val db = helper.writableDatabase
        db.beginTransactionNonExclusive()
        try {
            storageScopes.forEach { scope ->
                db.delete("records", "scope=?", arrayOf(scope))
                db.delete("vaults", "scope=?", arrayOf(scope))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Closes the shared helper; the read-only paths open and close their own connections.
     */
    override fun close() = helper.close()
}
