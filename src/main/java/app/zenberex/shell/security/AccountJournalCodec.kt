/*
 * Serializes and parses the account-authority journal state: an optional 64-byte root, a head
 * snapshot and an optional intent snapshot. The bytes are framed with a magic value, version 1 and
 * the scope's 32-byte id, and then sealed with a SHA-256 digest of everything before it. encode
 * checks the shape of the state and writes each snapshot through writeSnapshot, which validates
 * before writing. decode checks the length, digest, header and scope, and reads snapshots through
 * readSnapshot, which validates after reading. It then re-encodes the result and requires byte
 * equality, so only one canonical encoding of any state is accepted.
 */
package app.zenberex.shell.security

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest

/** Codec for the closed list of Account Authority journal records. */
internal object AccountJournalCodec {
    /**
     * List position is the wire slot number written for each record, so reordering or inserting
     * entries changes how stored journals are read.
     */
    val IDS = listOf(
        "account/authority",
        "account/recovery-active", "account/recovery-pending", "account/recovery-handoff",
        "account/recovery-source", "account/device-identity", "account/device-certificate",
        "account/device-roster",
    )
    val ALLOWED = IDS.toSet()
    private const val MAX_BOX_BYTES = 4096
    /**
     * Upper bound for a whole encoded journal, digest included; AndroidAccountJournalStore
     * enforces the same number on reads and writes.
     */
    const val MAX_BYTES = 192 * 1024

    fun applies(scope: NativeVaultScope): Boolean = scope.vault == "account-authority"

    /**
     * Converts the hex storage id two characters at a time, so "0aff" becomes the bytes 0x0A and
     * 0xFF; decode reads 32 bytes back, so the id is expected to be 64 hex digits.
     */
    private fun scopeId(scope: NativeVaultScope): ByteArray =
        scope.storageId().chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * Throws IllegalArgumentException for an unknown id, a body outside 16..boxLimit bytes, or
     * records present with no revision. With a revision, authority plus an active or pending
     * recovery must be present, handoff and source must come together, certificate needs identity
     * and active recovery, and roster needs certificate.
     */
    private fun validate(snapshot: NativeVaultSnapshot) {
        require(snapshot.records.keys.all { it in ALLOWED })
        snapshot.records.forEach { (id, box) ->
            require(box.body().size in 16..boxLimit(id))
        }
        if (snapshot.revision == null) {
            require(snapshot.records.isEmpty())
            return
        }
        require("account/authority" in snapshot.records)
        require("account/recovery-active" in snapshot.records || "account/recovery-pending" in snapshot.records)
        require("account/recovery-handoff" in snapshot.records == "account/recovery-source" in snapshot.records)
        if ("account/device-certificate" in snapshot.records) {
            require("account/device-identity" in snapshot.records && "account/recovery-active" in snapshot.records)
        }
        if ("account/device-roster" in snapshot.records) {
            require("account/device-certificate" in snapshot.records)
        }
    }

    /**
     * Roster and handoff get larger caps, 65552 and 12304 bytes, each a round size plus 16; every
     * other record is capped at 4096.
     */
    private fun boxLimit(id: String): Int = when (id) {
        "account/device-roster" -> 64 * 1024 + 16
        "account/recovery-handoff" -> 12 * 1024 + 16
        else -> MAX_BOX_BYTES
    }

    private fun writeSnapshot(out: DataOutputStream, snapshot: NativeVaultSnapshot) {
        validate(snapshot)
        out.writeBoolean(snapshot.revision != null)
        snapshot.revision?.let { out.write(it.bytes()) }
        out.writeInt(snapshot.records.size)
        // Walking IDS instead of the map emits records in fixed slot order, so equal snapshots
        // give equal bytes; validate has already ensured every key is in IDS, so the count written
        // above matches the records emitted.
        IDS.forEachIndexed { index, id ->
            val box = snapshot.records[id] ?: return@forEachIndexed
            out.writeInt(index)
            // The IV is written with no length prefix, and readSnapshot reads exactly 12 bytes
            // back.
            out.write(box.iv())
            val body = box.body()
            out.writeInt(body.size)
            out.write(body)
        }
    }

    private fun readSnapshot(input: DataInputStream): NativeVaultSnapshot {
        // A present revision is always exactly 16 bytes on the wire.
        val revision = if (input.readBoolean()) NativeVaultRevision(ByteArray(16).also { input.readFully(it) }) else null
        val count = input.readInt(); require(count in 0..IDS.size)
        val records = mutableMapOf<String, NativeVaultBox>()
        repeat(count) {
            // Slots must be known and unrepeated; ascending order is not checked here but is
            // enforced by the re-encode comparison in decode.
            val slot = input.readInt(); require(slot in IDS.indices && IDS[slot] !in records)
            val iv = ByteArray(12).also { input.readFully(it) }
            val size = input.readInt()
            // Checking against available() keeps a forged size from allocating more than the bytes
            // actually left.
            require(size in 16..boxLimit(IDS[slot]) && size <= input.available())
            records[IDS[slot]] = NativeVaultBox(iv, ByteArray(size).also { input.readFully(it) })
        }
        return NativeVaultSnapshot(revision, records.toMap()).also(::validate)
    }

    fun encode(scope: NativeVaultScope, state: JournalState): ByteArray {
        require(applies(scope))
        require(state.root == null || state.root.size == 64)
        // A null root means an empty journal: the head carries no revision and there is no intent.
        require(state.root != null || state.head.revision == null && state.intent == null)
        // An intent must name a revision that differs from the head's.
        state.intent?.let { require(it.revision != null && !it.revision.matches(state.head.revision)) }
        val raw = ByteArrayOutputStream()
        DataOutputStream(raw).use {
            it.writeInt(0x5045_4A31); it.writeInt(1); it.write(scopeId(scope))
            it.writeBoolean(state.root != null); state.root?.let(it::write)
            writeSnapshot(it, state.head)
            it.writeBoolean(state.intent != null); state.intent?.let { value -> writeSnapshot(it, value) }
        }
        val body = raw.toByteArray()
        // The extra 32 bytes are the SHA-256 digest appended below.
        require(body.size + 32 <= MAX_BYTES)
        return body + MessageDigest.getInstance("SHA-256").digest(body)
    }

    // Every negative outcome is reported as the same rejection.
    fun decode(scope: NativeVaultScope, encoded: ByteArray): JournalState = try {
        // The 79-byte floor is the digest (32), the scope id (32) and 15 fixed bytes: magic and
        // version (8), root flag (1), head revision flag (1), record count (4) and intent flag
        // (1).
        require(applies(scope) && encoded.size in (32 + 32 + 15)..MAX_BYTES)
        val body = encoded.copyOfRange(0, encoded.size - 32)
        val digest = MessageDigest.getInstance("SHA-256").digest(body)
        require(MessageDigest.isEqual(digest, encoded.copyOfRange(body.size, encoded.size)))
        val input = DataInputStream(ByteArrayInputStream(body))
        require(input.readInt() == 0x5045_4A31 && input.readInt() == 1)
        val expectedScope = scopeId(scope); val actualScope = ByteArray(32).also(input::readFully)
        require(MessageDigest.isEqual(expectedScope, actualScope))
        val root = if (input.readBoolean()) ByteArray(64).also(input::readFully) else null
        val head = readSnapshot(input); val intent = if (input.readBoolean()) readSnapshot(input) else null
        // Bytes left over after the intent make the input invalid.
        require(input.available() == 0)
        // Re-encoding catches input the reader tolerates but the writer never produces, such as
        // slots out of ascending order; a mismatch gives null, !! throws, and the catch turns that
        // into the rejection.
        JournalState(root, head, intent).takeIf { MessageDigest.isEqual(encode(scope, it), encoded) }!!
    } catch (_: Exception) {
        throw NativeAccountJournalRejected()
    }

    /**
     * A null revision matches only another null; IV and body bytes are compared with
     * MessageDigest.isEqual.
     */
    fun matches(a: NativeVaultSnapshot, b: NativeVaultSnapshot): Boolean =
        (if (a.revision == null) b.revision == null else a.revision.matches(b.revision)) &&
            a.records.keys == b.records.keys &&
            a.records.all { (id, box) ->
                val other = b.records[id]
                other != null &&
                    MessageDigest.isEqual(box.iv(), other.iv()) &&
                    MessageDigest.isEqual(box.body(), other.body())
            }
}
