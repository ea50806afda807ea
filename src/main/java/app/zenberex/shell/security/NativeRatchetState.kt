/*
 * Holds one peer's ratchet session secrets and counters, and converts them to and from a versioned
 * byte record for storage. encodeForNativeStorage and copy both call requireOpen first, so a
 * closed state, or one that breaks its size or range rules, is never encoded or copied.
 * decodeForNativeStorage reads fields in exactly the order the encoder writes them, validates
 * points and the key pair, and checks the built state once more with requireOpen before returning
 * it. close overwrites secret arrays in place, which is why copy hands out deep copies that can be
 * closed independently.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeRatchetState(
    val binding: NativeRatchetBinding,
    val initiator: Boolean,
    internal var root: ByteArray,
    internal var pair: NativeRatchetCrypto.Pair,
    internal var remote: ByteArray?,
    internal var send: ByteArray?,
    internal var receive: ByteArray?,
    internal var ownKem: ByteArray,
    internal var remoteKem: ByteArray,
    internal var sendStep: Long,
    internal var receiveStep: Long,
    internal var ns: Long = 0,
    internal var nr: Long = 0,
    internal var pn: Long = 0,
    internal var turnExtension: ByteArray = ByteArray(0),
    internal var lastTime: Long = 0,
    internal val skipped: MutableList<Skipped> = mutableListOf(),
    internal var sentTotal: Int = 0,
    internal var receivedTotal: Int = 0,
) : AutoCloseable {
    /**
     * Set once by close and never reset, so a closed state stays unusable.
     */
    private var closed = false

    /**
     * Throws NativeVaultLocked after close; otherwise require throws IllegalArgumentException when
     * any rule fails. For example, a skipped list of 257 entries fails against MAX_KEPT of 256.
     */
    internal fun requireOpen() {
        if (closed) throw NativeVaultLocked()
        require(
            root.size == 32 &&
                pair.public.size == 65 &&
                ownKem.size == 3168 &&
                NativeMlKem.publicKeyValid(remoteKem) &&
                listOf(ns, nr, pn, sendStep, receiveStep).all { it in 0..LIMIT } &&
                skipped.size <= MAX_KEPT &&
                lastTime >= 0 &&
                sentTotal in 0..4096 &&
                receivedTotal in 0..4096
        )
    }

    /**
     * Every array is duplicated so that closing either state zero-fills only its own buffers;
     * binding is passed along as the same reference.
     */
    internal fun copy(): NativeRatchetState {
        requireOpen()
        return NativeRatchetState(
            binding,
            initiator,
            root.copyOf(),
            NativeRatchetCrypto.Pair(pair.public.copyOf(), pair.private.copyOf()),
            remote?.copyOf(),
            send?.copyOf(),
            receive?.copyOf(),
            ownKem.copyOf(),
            remoteKem.copyOf(),
            sendStep,
            receiveStep,
            ns,
            nr,
            pn,
            turnExtension.copyOf(),
            lastTime,
            skipped.map { it.copy(point = it.point.copyOf(), key = it.key.copyOf()) }.toMutableList(),
            sentTotal,
            receivedTotal,
        )
    }

    fun encodeForNativeStorage(): ByteArray {
        requireOpen()
        // Each variable-length array is written as an int length followed by its bytes. A null
        // remote, send or receive becomes length 0, which the decoder maps back to null.
        return NativeRatchetCrypto.frame {
            // format magic, then version 2
            writeInt(1347572529)
            writeInt(2)
            write(binding.digest())
            writeBoolean(initiator)
            val publicValue = pair.public
            val privateValue = pair.private
            val remoteValue = remote ?: ByteArray(0)
            val sendValue = send ?: ByteArray(0)
            listOf(
                root,
                publicValue,
                privateValue,
                remoteValue,
                sendValue,
                receive ?: ByteArray(0),
                ownKem,
                remoteKem,
                turnExtension,
            ).forEach {
                writeInt(it.size)
                write(it)
            }
            // These six longs are read back into numbers[0] through numbers[5] in this order, so
            // reordering either side would swap counters in stored states.
            listOf(sendStep, receiveStep, ns, nr, pn, lastTime).forEach(this::writeLong)
            writeInt(sentTotal)
            writeInt(receivedTotal)
            writeInt(skipped.size)
            // Points and keys carry no length prefix because the decoder reads them as fixed
            // 65-byte and 32-byte blocks.
            skipped.forEach {
                writeLong(it.step)
                writeLong(it.n)
                writeLong(it.at)
                write(it.point)
                write(it.key)
            }
        }
    }

    /**
     * A second call returns at once. Arrays are zero-filled in place, so any other holder of the
     * same array references sees the wiped contents.
     */
    override fun close() {
        if (closed) return
        closed = true
        root.fill(0)
        pair.close()
        send?.fill(0)
        receive?.fill(0)
        ownKem.fill(0)
        skipped.forEach { it.key.fill(0) }
        skipped.clear()
    }

    /**
     * A message key kept for an out-of-order message and identified by its step and n. The decoder
     * rejects two entries that share the same pair.
     */
    data class Skipped(
        val step: Long,
        val n: Long,
        val point: ByteArray,
        val key: ByteArray,
        val at: Long,
    )

    companion object {
        /**
         * MAX_AGE_MILLIS equals seven days in milliseconds, and LIMIT bounds every counter checked
         * in requireOpen.
         */
        const val MAX_KEPT = 256
        const val MAX_SKIP = 128
        const val MAX_AGE_MILLIS = 604_800_000L
        const val MAX_ENCODING = 48_000
        const val LIMIT = 4_294_967_295L

        fun decodeForNativeStorage(
            binding: NativeRatchetBinding,
            initiator: Boolean,
            bytes: ByteArray,
        ): NativeRatchetState {
            // Collects every secret array read so that all of them can be zero-filled if any later
            // check fails.
            val buffers = mutableListOf<ByteArray>()
            var value: NativeRatchetState? = null
            var transition: NativeRatchetLegacyDraftRequiresTransition? = null
            try {
                // Records under 128 bytes or over 48,000 bytes are rejected before any parsing.
                require(bytes.size in 128..MAX_ENCODING)
                val input = ByteBuffer.wrap(bytes)
                require(input.int == 1347572529)
                val version = input.int
                // version 1 is the legacy draft format
                if (version == 1) {
                    throw NativeRatchetLegacyDraftRequiresTransition()
                }
                require(version == 2)
                val storedBinding = ByteArray(32)
                input.get(storedBinding)
                require(NativeRatchetCrypto.same(storedBinding, binding.digest()))
                // The encoder's writeBoolean stores the initiator role as 1, so a record saved
                // under the other role fails here.
                val storedRole = input.get().toInt()
                require(storedRole in 0..1 && (storedRole == 1) == initiator)
                // Each array read is registered for wiping. Exact sizes, such as 32 for root and
                // 3168 for ownKem, are enforced later by requireOpen.
                fun item(limit: Int, allowEmpty: Boolean = false) =
                    NativeRatchetCrypto.bytes(input, limit, allowEmpty).also { buffers.add(it) }
                val loadedRoot = item(32)
                val loadedPublic = item(65)
                val loadedPrivate = item(512)
                val loadedRemote = item(65, allowEmpty = true)
                val loadedSend = item(32, allowEmpty = true)
                val loadedReceive = item(32, allowEmpty = true)
                val loadedKem = item(3168)
                val loadedRemoteKem = item(1568)
                val loadedTurn = item(3136, allowEmpty = true)
                val numbers = List(6) { input.getLong() }
                val sent = input.getInt()
                val received = input.getInt()
                require(sent in 0..4096 && received in 0..4096)
                val skippedCount = input.getInt()
                // each skipped entry holds three longs, a 65-byte point and a 32-byte key
                require(skippedCount in 0..MAX_KEPT && skippedCount <= input.remaining() / 121)
                val loadedSkipped = List(skippedCount) {
                    val step = input.getLong()
                    val n = input.getLong()
                    val at = input.getLong()
                    val point = ByteArray(65)
                    input.get(point)
                    val key = ByteArray(32)
                    input.get(key)
                    buffers.add(key)
                    // step must start at 1 while n may be 0, and n must stay strictly below LIMIT.
                    require(step >= 1 && step <= LIMIT && n in 0 until LIMIT && at >= 0)
                    NativeRatchetCrypto.point(point)
                    Skipped(step, n, point, key, at)
                }
                // Any trailing bytes after the last skipped entry reject the record.
                require(!input.hasRemaining())
                // Pairing step with n makes two keys for the same message count as duplicates.
                require(loadedSkipped.map { it.step to it.n }.toSet().size == loadedSkipped.size)
                NativeRatchetCrypto.point(loadedPublic)
                NativeP256.validatePair(loadedPrivate, NativeRatchetCrypto.pointEncoding(loadedPublic))
                if (loadedRemote.isNotEmpty()) NativeRatchetCrypto.point(loadedRemote)
                // These sets also accept length 0, which the encoder writes for null.
                require(
                    loadedSend.size in setOf(0, 32) &&
                        loadedReceive.size in setOf(0, 32) &&
                        loadedTurn.size in setOf(0, 3136)
                )
                value = NativeRatchetState(
                    binding = binding,
                    initiator = initiator,
                    root = loadedRoot,
                    pair = NativeRatchetCrypto.Pair(loadedPublic, loadedPrivate),
                    remote = loadedRemote.takeIf { it.isNotEmpty() },
                    send = loadedSend.takeIf { it.isNotEmpty() },
                    receive = loadedReceive.takeIf { it.isNotEmpty() },
                    ownKem = loadedKem,
                    remoteKem = loadedRemoteKem,
                    sendStep = numbers[0],
                    receiveStep = numbers[1],
                    ns = numbers[2],
                    nr = numbers[3],
                    pn = numbers[4],
                    turnExtension = loadedTurn,
                    lastTime = numbers[5],
                    skipped = loadedSkipped.toMutableList(),
                    sentTotal = sent,
                    receivedTotal = received,
                )
                // Covers the rules the parse does not check itself, such as exact root and ownKem
                // sizes, remoteKem validity, and counters up to LIMIT.
                value.requireOpen()
                // Only the list is cleared, not its arrays, so the returned state keeps its keys;
                // the zero-fill below runs only on failure.
                buffers.clear()
                return value
            } catch (error: NativeRatchetLegacyDraftRequiresTransition) {
                // The legacy signal is kept so it can be rethrown after wiping, letting callers
                // tell a version-1 record apart from a bad one.
                transition = error
                value?.close()
            } catch (error: Exception) {
                // Every other failure, including a failed require, ends in the single
                // NativeRatchetRejected below.
                value?.close()
            }
            buffers.forEach { it.fill(0) }
            if (transition != null) throw transition
            throw NativeRatchetRejected()
        }
    }
}
