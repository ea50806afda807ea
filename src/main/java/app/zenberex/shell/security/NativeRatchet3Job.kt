/*
 * Tracks per-device delivery progress for one ratchet message and stores it in a fixed binary
 * layout. A job is built from created targets, updated immutably by swapping in one target by its
 * key, and counts as finished once every target is done. encoded and decode mirror each other:
 * magic and version, message id, conversation, creation time, then per target its account, device,
 * 32-byte binding and digest, done flag and retry count. Any malformed input to decode surfaces as
 * NativeRatchet3Rejected.
 */
package app.zenberex.shell.security

import java.io.DataOutputStream
import java.nio.ByteBuffer

class NativeRatchet3Job(
    val messageId: String,
    val conversation: String,
    val created: Long,
    val targets: List<Target>
) {
    init {
        // Message ids must be exactly 32 lowercase hex characters, and duplicate account/device
        // keys are refused so that replace changes at most one entry.
        require(
            Regex("[0-9a-f]{32}").matches(messageId) &&
                targets.size in 1..4096 &&
                targets.map { it.key }.distinct().size == targets.size
        )
    }

    val finished: Boolean get() = targets.all { it.done }
    /**
     * Returns a new job; if no target has a matching key, the list is copied unchanged.
     */
    fun replace(target: Target): NativeRatchet3Job =
        NativeRatchet3Job(messageId, conversation, created, targets.map { if (it.key == target.key) target else it })

    class Target(
        val account: String,
        val device: String,
        val binding: String,
        val digest: String,
        val done: Boolean,
        val retries: Int
    ) {
        val key: String get() = NativeRatchet3Policy.key(account, device)
        fun with(done: Boolean = this.done, binding: String = this.binding, digest: String = this.digest, retries: Int = this.retries): Target =
            Target(account, device, binding, digest, done, retries)
    }

    fun encoded(): ByteArray = NativeRatchetCrypto.frame { out: DataOutputStream ->
        out.writeInt(PAYLOAD_MAGIC)
        // Layout version 1; decode accepts no other value here.
        out.writeInt(1)
        NativeRatchetCrypto.text(out, messageId)
        NativeRatchetCrypto.text(out, conversation)
        out.writeLong(created)
        out.writeInt(targets.size)
        targets.forEach { target ->
            NativeRatchetCrypto.text(out, target.account)
            NativeRatchetCrypto.text(out, target.device)
            // Binding and digest are written as raw bytes, 32 each, which decode reads back and
            // turns into hex again.
            out.write(NativeRatchet3.unhex(target.binding, 32))
            out.write(NativeRatchet3.unhex(target.digest, 32))
            out.writeBoolean(target.done)
            out.writeInt(target.retries)
        }
    }

    companion object {
        // "PRJ1"
        private const val PAYLOAD_MAGIC = 0x50524A31
        fun id(messageId: String): String = "ratchet3/job/$messageId"
        /**
         * A job for the given created targets. A target counts as done unless it is still ACTIVE; the
         * digest stays zero, as no item is stored for it.
         */
        fun create(
            conversation: String,
            account: String,
            device: String,
            messageId: String,
            features: Set<NativeRatchet3Dialect>,
            targets: List<NativeRatchet3Target>,
            created: Long,
            table: Map<String, ByteArray>? = null,
        ): NativeRatchet3Job {
            require(NativeRatchet3Dialect.ORDERED_DOUBLE_RATCHET_V1 in features)
            return NativeRatchet3Job(messageId, conversation, created, targets.map {
                // Only the hash of the raw binding is kept, in hex, and retries start at zero.
                Target(it.account, it.device, NativeRatchet3.hex(NativeRatchetCrypto.hash(it.binding)), "0".repeat(64), it.status != NativeRatchet3Status.ACTIVE, 0)
            })
        }
        fun item(messageId: String, account: String, device: String): String =
            "ratchet3/item/$messageId/${NativeRatchet3.hex(NativeRatchetCrypto.hash(NativePolicyKey.bytes(account, device)))}"

        fun decode(bytes: ByteArray): NativeRatchet3Job =
            try {
                val buffer = ByteBuffer.wrap(bytes)
                // Both reads must match, so a wrong magic value or any version other than 1
                // rejects the bytes.
                require(buffer.int == PAYLOAD_MAGIC && buffer.int == 1)
                val id = NativeRatchet3.ascii(buffer, 32)
                val conversation = NativeRatchet3.ascii(buffer, 128)
                val created = buffer.long
                val count = buffer.int
                // Same bounds as the constructor, checked before allocating the target list.
                require(count in 1..4096)
                NativeRatchet3Job(
                    id,
                    conversation,
                    created,
                    List(count) {
                        val account = NativeRatchet3.ascii(buffer, 128)
                        val device = NativeRatchet3.ascii(buffer, 128)
                        val binding = NativeRatchet3.hex(ByteArray(32).also(buffer::get))
                        val digest = NativeRatchet3.hex(ByteArray(32).also(buffer::get))
                        // Only 0 or 1 is accepted as the done flag; any other byte rejects the
                        // job.
                        val done = buffer.get().let { flag -> require(flag in 0..1); flag == 1.toByte() }
                        val retries = buffer.int
                        // Retries outside 0..2 are refused on decode, although the constructor
                        // itself does not bound them.
                        require(retries in 0..2)
                        Target(account, device, binding, digest, done, retries)
                    }
                ).also { require(!buffer.hasRemaining()) }
            } catch (e: Exception) {
                // Underflow, failed requires and constructor checks all collapse into this one
                // rejection, and the original cause is dropped.
                throw NativeRatchet3Rejected()
            }
    }
}
