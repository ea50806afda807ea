/*
 * Defines the typed message payloads of a ratchet session and their binary encoding and decoding.
 * Each subclass validates its fields in its own constructor, so a payload that exists has already
 * passed those checks whether it was built locally or parsed. `encoded` writes a shared header and
 * then calls the subclass's `fields`, and `decode` reads the same layout back. Because `decode`
 * builds payloads through the same constructors, bad input fails the same way on both sides.
 * Callers should `close` payloads so subclasses that hold sensitive byte arrays can zero them.
 */
package app.zenberex.shell.security

import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Collections

sealed class NativeRatchet3Payload private constructor(
    val kind: Int,
    val sentAt: Long
) : AutoCloseable {
    init {
        // The timestamp must be non-negative and below 2^53, so the field holding it is never
        // negative.
        require(sentAt in 0 until (1L shl 53))
    }

    /**
     * Header layout: 4-byte magic, 4-byte version 1, 1-byte kind and 8-byte timestamp, which is 17
     * bytes before any subclass fields.
     */
    fun encoded(): ByteArray {
        val data = NativeRatchetCrypto.frame {
            it.writeInt(MAGIC)
            it.writeInt(1)
            it.writeByte(kind)
            it.writeLong(sentAt)
            fields(it)
        }
        // The size check runs after framing, so an oversized payload is built in full and then
        // rejected with IllegalArgumentException.
        require(data.size <= 32768)
        return data
    }

    protected abstract fun fields(out: DataOutputStream)
    override fun close() = Unit

    class Body(
        sentAt: Long,
        body: ByteArray,
        attachments: List<NativeRatchet3Attachment> = emptyList(),
        val target: String? = null
    ) : NativeRatchet3Payload(if (target == null) BODY else EDIT, sentAt) {
        /**
         * Copies the caller's array so that later changes to it, or zeroing it, do not affect this
         * payload; `body()` hands out copies for the same reason.
         */
        private val json = body.copyOf()
        val attachments: List<NativeRatchet3Attachment> = Collections.unmodifiableList(ArrayList(attachments))

        init {
            require(json.isJson(MAX_BODY))
            require(this.attachments.size <= MAX_ATTACHMENTS)
            // An edit target must be exactly 32 lowercase hex characters.
            target?.let { require(id.matches(it)) }
        }

        fun body() = json.copyOf()

        override fun fields(out: DataOutputStream) {
            // Only edits write a target, so BODY and EDIT frames differ only by this id placed
            // before the body length.
            target?.let { out.write(NativeProtectedMessageId.bytes(it)) }
            out.writeInt(json.size)
            out.write(json)
            out.writeInt(attachments.size)
            attachments.forEach { it.write(out) }
        }

        /**
         * Zeroes the body copy and closes each attachment; the attachments list itself stays
         * readable.
         */
        override fun close() {
            json.fill(0)
            attachments.forEach { it.close() }
        }
    }

    class Delete(
        sentAt: Long,
        val target: String
    ) : NativeRatchet3Payload(DELETE, sentAt) {
        init {
            require(id.matches(target))
        }

        override fun fields(out: DataOutputStream) {
            out.write(NativeProtectedMessageId.bytes(target))
        }
    }

    class Reaction(
        sentAt: Long,
        val target: String,
        val on: Boolean,
        emoji: ByteArray
    ) : NativeRatchet3Payload(REACTION, sentAt) {
        private val value = emoji.copyOf()

        init {
            require(id.matches(target) && value.isText(1, 64))
        }

        fun emoji() = value.copyOf()

        override fun fields(out: DataOutputStream) {
            out.write(NativeProtectedMessageId.bytes(target))
            out.writeBoolean(on)
            out.writeInt(value.size)
            out.write(value)
        }
    }

    class Receipt(
        sentAt: Long,
        val type: Int,
        ids: List<String>
    ) : NativeRatchet3Payload(RECEIPT, sentAt) {
        val ids: List<String> = Collections.unmodifiableList(ArrayList(ids))

        init {
            // Type must be 1 or 2, with 1 to 64 ids and no duplicates; for example two equal ids
            // fail the distinct check.
            require(type in 1..2 && this.ids.size in 1..64)
            require(this.ids.distinct().size == this.ids.size && this.ids.all { id.matches(it) })
        }

        override fun fields(out: DataOutputStream) {
            out.writeByte(type)
            out.writeInt(ids.size)
            ids.forEach { out.write(NativeProtectedMessageId.bytes(it)) }
        }
    }

    class Call(
        sentAt: Long,
        signal: ByteArray
    ) : NativeRatchet3Payload(CALL, sentAt) {
        private val value = signal.copyOf()

        init {
            require(value.isJson(8192))
        }

        fun signal() = value.copyOf()

        override fun fields(out: DataOutputStream) {
            out.writeInt(value.size)
            out.write(value)
        }

        override fun close() = value.fill(0)
    }

    class Draft(
        sentAt: Long,
        text: ByteArray
    ) : NativeRatchet3Payload(DRAFT, sentAt) {
        private val value = text.copyOf()

        init {
            require(value.isText(max = 16_384))
        }

        fun text() = value.copyOf()

        override fun fields(out: DataOutputStream) {
            out.writeInt(value.size)
            out.write(value)
        }

        override fun close() = value.fill(0)
    }

    class Retry(
        sentAt: Long,
        binding: ByteArray,
        ids: List<String>
    ) : NativeRatchet3Payload(RETRY, sentAt) {
        private val failed = binding.copyOf()
        val ids: List<String> = Collections.unmodifiableList(ArrayList(ids))
        init {
            // The binding must be exactly 32 bytes, because `decode` reads a fixed 32 bytes with
            // no length prefix.
            require(failed.size == 32 && this.ids.size in 1..64)
            require(this.ids.distinct().size == this.ids.size && this.ids.all { id.matches(it) })
        }
        fun binding() = failed.copyOf()
        override fun fields(out: DataOutputStream) {
            out.write(failed)
            out.writeInt(ids.size)
            ids.forEach { out.write(NativeProtectedMessageId.bytes(it)) }
        }
    }

    companion object {
        const val MAGIC = 0x50504F31
        const val BODY = 1
        const val EDIT = 2
        const val DELETE = 3
        const val REACTION = 4
        const val RECEIPT = 5
        const val CALL = 6
        const val DRAFT = 7
        const val RETRY = 8
        const val MAX_BODY = 24 * 1024
        const val MAX_ATTACHMENTS = 16
        /**
         * Message ids are 32 lowercase hex characters, sent on the wire as 16 raw bytes.
         */
        private val id = "[0-9a-f]{32}".toRegex()

        // Strict UTF-8: malformed or unmappable input fails instead of being replaced.
        private fun ByteArray.isText(min: Int = 0, max: Int): Boolean =
            size in min..max &&
                runCatching {
                    Charsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(this@isText))
                }.isSuccess

        // Ignoring surrounding whitespace, the text must start with '{' and end with '}'.
        private fun ByteArray.isJson(max: Int): Boolean {
            if (!isText(2, max)) return false
            // Whitespace is found by byte, so multi-byte UTF-8 characters are never treated as
            // whitespace.
            val first = indexOfFirst { it.toInt().toChar() !in " \t\r\n" }
            val last = indexOfLast { it.toInt().toChar() !in " \t\r\n" }
            // `first >= 0` guards a text made only of whitespace; for example, `" {}\n"` passes
            // and `"  "` fails.
            return first >= 0 && this[first] == '{'.code.toByte() && this[last] == '}'.code.toByte()
        }

        fun decode(bytes: ByteArray): NativeRatchet3Payload = try {
            // 17 is the header size alone, and 32768 matches the limit in `encoded`.
            require(bytes.size in 17..32768)
            val buffer = ByteBuffer.wrap(bytes)
            // Both ints are read in order, and a failed check throws before the kind byte is read.
            require(buffer.int == MAGIC && buffer.int == 1)
            val kind = buffer.get().toInt()
            val sent = buffer.long
            fun text(max: Int, empty: Boolean = false) =
                NativeRatchetCrypto.bytes(buffer, max, empty)
            // Reads 16 raw bytes and turns them into the string form the constructors check
            // against the id pattern.
            fun id(): String = ByteArray(16)
                .also(buffer::get)
                .let(NativeRatchet3::hex)
            val payload = when (kind) {
                BODY, EDIT -> {
                    val target = if (kind == EDIT) id() else null
                    val body = text(MAX_BODY)
                    try {
                        val count = buffer.int
                        require(count in 0..MAX_ATTACHMENTS)
                        val attachments = List(count) {
                            NativeRatchet3Attachment.read(buffer)
                        }
                        Body(sent, body, attachments, target)
                    } finally {
                        // `Body` keeps its own copy, so the decoded buffer is zeroed here whether
                        // construction succeeds or throws.
                        body.fill(0)
                    }
                }
                DELETE -> Delete(sent, id())
                REACTION -> Reaction(
                    sent,
                    id(),
                    when (buffer.get().toInt()) {
                        0 -> false
                        1 -> true
                        else -> throw IllegalArgumentException()
                    },
                    text(64)
                )
                RECEIPT -> {
                    val type = buffer.get().toInt()
                    val count = buffer.int
                    // The count must match the remaining bytes exactly, so 3 ids need exactly 48
                    // bytes after the count. The type byte is checked later by the `Receipt`
                    // constructor.
                    require(count in 1..64 && buffer.remaining() == count * 16)
                    Receipt(sent, type, List(count) { id() })
                }
                CALL -> Call(sent, text(8192))
                // Draft is the only kind that passes `true` for `empty`, and its constructor's
                // check has a minimum length of zero.
                DRAFT -> Draft(sent, text(16_384, true))
                RETRY -> {
                    // If fewer than 32 bytes remain, the read throws and the catch below turns it
                    // into a rejection.
                    val binding = ByteArray(32).also(buffer::get)
                    val count = buffer.int
                    require(count in 1..64 && buffer.remaining() == count * 16)
                    Retry(sent, binding, List(count) { id() })
                }
                else -> throw NativeRatchet3Rejected()
            }
            // Trailing bytes reject the whole frame, and the payload is closed first so its copied
            // bytes are zeroed.
            if (buffer.hasRemaining()) {
                payload.close()
                throw NativeRatchet3Rejected()
            }
            payload
        } catch (rejected: NativeRatchet3Rejected) {
            // A rejection is rethrown unchanged so it is not wrapped again by the general catch.
            throw rejected
        } catch (e: Exception) {
            // Any other failure becomes a plain rejection, so callers only ever see
            // `NativeRatchet3Rejected`. This covers buffer underflow, a failed `require` and
            // errors from the attachment reader.
            throw NativeRatchet3Rejected()
        }
    }
}
