/*
 * Each call returns a new state, in Sent, Opened or directly, which replaces the old one for later
 * calls. An envelope is a header (magic, version, message id, step, index, previous chain length,
 * the sender's ratchet point and the turn extension) followed by the sealed body, and the header
 * is also bound into the authenticated data. HMAC over a chain key with byte 1 gives a message key
 * and with byte 2 the next chain key. Keys for skipped indices are kept for late messages, limited
 * in count and age.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

/**
 * The double ratchet over [NativeRatchetState]. Each turn takes a P-256 step; at the binding's
 * post-quantum steps the turn also carries an ML-KEM ciphertext to the peer's current key and the
 * sender's next KEM key, and the KEM secret joins the root. Steps are counted across both sides:
 * the initiator sends on odd steps, the responder on even ones. Every call works on a copy, so the
 * caller's state is unchanged when a call fails.
 */
object NativeRatchet {
    /**
     * Both constants open every envelope and are checked before any other parsing.
     */
    private const val MAGIC = 1347571269
    private const val VERSION = 2
    /**
     * This upper bound on a whole envelope is enforced when sealing and when opening.
     */
    private const val MAX_ENVELOPE = 36_120
    /**
     * A turn extension is either empty or exactly one ML-KEM ciphertext followed by one ML-KEM
     * public key.
     */
    private const val EXTENSION = NativeMlKem.CIPHERTEXT_BYTES + NativeMlKem.PUBLIC_KEY_BYTES

    class Sent(val state: NativeRatchetState, val envelope: ByteArray)

    /**
     * Closing also closes the carried state, so a caller that keeps using that state must not
     * close this.
     */
    class Opened(val messageId: String, val state: NativeRatchetState, val plaintext: ByteArray) : AutoCloseable {
        override fun close() {
            state.close()
            plaintext.fill(0)
        }
    }

    fun initial(
        binding: NativeRatchetBinding,
        localInitiator: Boolean,
        sharedSecret: ByteArray,
        localRatchetPair: NativeRatchetCrypto.Pair,
        peerRatchetPublic: ByteArray,
        localKemPrivate: ByteArray,
        peerKemPublic: ByteArray,
    ): NativeRatchetState {
        // The shared secret must be 32 bytes, and the peer's ratchet key must pass
        // NativeRatchetCrypto.point before any state exists.
        require(sharedSecret.size == 32)
        NativeRatchetCrypto.point(peerRatchetPublic)
        val state = NativeRatchetState(
            binding,
            localInitiator,
            sharedSecret.copyOf(),
            localRatchetPair,
            peerRatchetPublic.copyOf(),
            null,
            null,
            localKemPrivate.copyOf(),
            peerKemPublic.copyOf(),
            0,
            0,
        )
        try {
            // The initiator's first chain is step 1, against the peer's published ratchet key.
            if (localInitiator) {
                // Only the initiator derives a sending chain here; the responder gets one when
                // step 1 arrives in decrypt.
                root(state, NativeP256.agree(state.pair.private, peerRatchetPublic), null, sending = true)
                state.sendStep = 1
            }
            state.requireOpen()
            return state
        } catch (e: Exception) {
            state.close()
            throw e
        }
    }

    fun requireEnvelopeVersion(envelope: ByteArray) {
        val input = ByteBuffer.wrap(envelope)
        // The size test runs first, so the two int reads never run past a buffer shorter than 8
        // bytes.
        if (envelope.size !in 8..MAX_ENVELOPE || input.int != MAGIC || input.int != VERSION) throw NativeRatchetRejected()
    }

    fun encrypt(
        state: NativeRatchetState,
        messageId: String,
        plaintext: ByteArray,
        now: Long,
        context: NativeRatchetMessageContext,
    ): Sent {
        require(messageId.matches(Regex("[0-9a-f]{32}")))
        context.requireBinding(state.binding)
        val next = state.copy()
        try {
            // The responder has no sending chain until the initiator's first turn arrives.
            val chain = next.send ?: throw NativeRatchetTurnRequired()
            // Sending is capped at 4096 messages over the session's life and at LIMIT messages per
            // sending chain.
            if (next.sentTotal >= 4096 || next.ns >= NativeRatchetState.LIMIT) throw NativeRatchetSessionExhausted()
            val header = NativeRatchetCrypto.frame {
                writeInt(MAGIC)
                writeInt(VERSION)
                NativeRatchetCrypto.text(this, messageId)
                writeLong(next.sendStep)
                writeLong(next.ns)
                writeLong(next.pn)
                write(next.pair.public)
                // The same extension repeats in every message of a chain, so whichever message
                // arrives first can complete the peer's turn.
                writeInt(next.turnExtension.size)
                write(next.turnExtension)
            }
            // The old chain key is wiped, so this message's key cannot be derived again from the
            // returned state.
            val key = NativeRatchetCrypto.hmac(chain, byteArrayOf(1))
            next.send = NativeRatchetCrypto.hmac(chain, byteArrayOf(2))
            chain.fill(0)
            val sealed = try {
                NativeRatchetCrypto.seal(key, aad(next.binding, context, header), plaintext)
            } finally {
                key.fill(0)
            }
            next.ns += 1
            next.sentTotal += 1
            next.lastTime = maxOf(next.lastTime, now)
            val envelope = header + sealed
            require(envelope.size <= MAX_ENVELOPE)
            return Sent(next, envelope)
        } catch (e: Exception) {
            next.close()
            throw e
        }
    }

    fun decrypt(
        state: NativeRatchetState,
        envelope: ByteArray,
        now: Long,
        context: NativeRatchetMessageContext,
    ): Opened {
        requireEnvelopeVersion(envelope)
        context.requireBinding(state.binding)
        val input = ByteBuffer.wrap(envelope, 8, envelope.size - 8)
        val messageId: String
        val step: Long
        val n: Long
        val pn: Long
        val point = ByteArray(65)
        val extension: ByteArray
        try {
            messageId = String(NativeRatchetCrypto.bytes(input, 32), Charsets.US_ASCII)
            step = input.long
            n = input.long
            pn = input.long
            input.get(point)
            extension = NativeRatchetCrypto.bytes(input, EXTENSION, allowEmpty = true)
            // For example, an index equal to LIMIT is refused, though step and pn may equal it,
            // and every parse failure becomes NativeRatchetRejected.
            require(messageId.matches(Regex("[0-9a-f]{32}")) && step in 1..NativeRatchetState.LIMIT &&
                n in 0 until NativeRatchetState.LIMIT && pn in 0..NativeRatchetState.LIMIT &&
                extension.size in setOf(0, EXTENSION))
            NativeRatchetCrypto.point(point)
        } catch (_: Exception) {
            throw NativeRatchetRejected()
        }
        // The header runs from the magic to the end of the extension, and the rest is the sealed
        // body.
        val header = envelope.copyOfRange(0, input.position())
        val sealed = envelope.copyOfRange(input.position(), envelope.size)
        val next = state.copy()
        try {
            if (next.receivedTotal >= 4096) throw NativeRatchetSessionExhausted()
            // Expired kept keys are wiped first, so a message older than MAX_AGE_MILLIS cannot be
            // opened.
            next.skipped.removeAll { (it.at + NativeRatchetState.MAX_AGE_MILLIS < now).also { old -> if (old) it.key.fill(0) } }
            // A kept key matches on step, index and the sender's point, and is removed so it
            // serves once.
            val kept = next.skipped.firstOrNull { it.step == step && it.n == n && it.point.contentEquals(point) }
            val key = if (kept != null) {
                next.skipped.remove(kept)
                kept.key
            } else {
                // The peer's steps are the other parity: its new chain answers the local one.
                val peerStep = (step % 2 == 1L) != next.initiator
                if (!peerStep) throw NativeRatchetRejected()
                // A step one past the local send step starts a new peer chain; otherwise the
                // message must be on the current receiving chain with the same sender point.
                if (step == next.sendStep + 1) {
                    // Before switching, the rest of the old receiving chain up to the peer's pn is
                    // kept.
                    next.receive?.let { skip(next, pn, now) }
                    turn(next, step, point, extension, now)
                } else if (step != next.receiveStep || next.receive == null || !point.contentEquals(next.remote)) {
                    throw NativeRatchetRejected()
                }
                // An index already used on the current chain has no key left: a replay.
                if (n < next.nr) throw NativeRatchetRejected()
                // Keys for indices between nr and n are kept for messages that arrive out of
                // order: nr 2 and n 5 keeps 2, 3 and 4.
                skip(next, n, now)
                val chain = requireNotNull(next.receive)
                next.receive = NativeRatchetCrypto.hmac(chain, byteArrayOf(2))
                next.nr += 1
                NativeRatchetCrypto.hmac(chain, byteArrayOf(1)).also { chain.fill(0) }
            }
            // A wrong key, or a tampered body or header, becomes NativeRatchetRejected; the key is
            // wiped either way.
            val plaintext = try {
                NativeRatchetCrypto.open(key, aad(next.binding, context, header), sealed)
            } catch (_: Exception) {
                throw NativeRatchetRejected()
            } finally {
                key.fill(0)
            }
            next.receivedTotal += 1
            next.lastTime = maxOf(next.lastTime, now)
            next.requireOpen()
            return Opened(messageId, next, plaintext)
        } catch (e: Exception) {
            next.close()
            throw e
        }
    }

    /**
     * Binding the session digest and message context to the header makes an envelope fail under
     * any other session or context.
     */
    private fun aad(binding: NativeRatchetBinding, context: NativeRatchetMessageContext, header: ByteArray): ByteArray =
        NativeRatchetCrypto.frame {
            write(binding.digest())
            write(context.encoded())
            write(header)
        }

    /** Keeps the keys of the current receiving chain up to index [until], for messages still on their way. */
    private fun skip(state: NativeRatchetState, until: Long, now: Long) {
        // More than MAX_SKIP missing keys is rejected before any is derived.
        if (until - state.nr > NativeRatchetState.MAX_SKIP) throw NativeRatchetRejected()
        val remote = state.remote ?: return
        while (state.nr < until) {
            val chain = requireNotNull(state.receive)
            state.skipped += NativeRatchetState.Skipped(
                state.receiveStep,
                state.nr,
                remote.copyOf(),
                NativeRatchetCrypto.hmac(chain, byteArrayOf(1)),
                now,
            )
            state.receive = NativeRatchetCrypto.hmac(chain, byteArrayOf(2))
            chain.fill(0)
            state.nr += 1
        }
        // The oldest kept keys give way first.
        while (state.skipped.size > NativeRatchetState.MAX_KEPT) state.skipped.removeAt(0).key.fill(0)
    }

    /** Takes the peer's turn at [step] and the local turn after it. */
    private fun turn(state: NativeRatchetState, step: Long, point: ByteArray, extension: ByteArray, now: Long) {
        // An extension must be present exactly at the binding's post-quantum steps.
        if (state.binding.pqStep(step) != extension.isNotEmpty()) throw NativeRatchetRejected()
        val received = if (extension.isEmpty()) null else {
            // The ciphertext part is opened with the local KEM private key, and the peer's next
            // KEM public key is stored for the reply turn.
            NativeMlKem.decapsulate(extension.copyOfRange(0, NativeMlKem.CIPHERTEXT_BYTES), state.ownKem).also {
                state.remoteKem = extension.copyOfRange(NativeMlKem.CIPHERTEXT_BYTES, EXTENSION)
            }
        }
        // The receiving chain comes from the old local pair with the peer's new point.
        root(state, NativeP256.agree(state.pair.private, point), received, sending = false)
        state.remote = point.copyOf()
        state.receiveStep = step
        state.nr = 0
        // pn records the length of the chain being left, so the peer can keep its trailing keys.
        state.pn = state.ns
        state.ns = 0
        state.pair.close()
        // A fresh pair starts the local turn at step + 1, the next step of this side's parity.
        state.pair = NativeRatchetCrypto.pair()
        state.sendStep = step + 1
        state.turnExtension.fill(0)
        var sent: ByteArray? = null
        // At a post-quantum step, this encapsulates to the peer's stored KEM key and replaces the
        // local KEM key; the ciphertext and the new public key form the extension for the new
        // chain.
        state.turnExtension = if (!state.binding.pqStep(state.sendStep)) ByteArray(0) else {
            NativeMlKem.encapsulate(state.remoteKem).use { packet ->
                NativeMlKem.keygen().use { keys ->
                    sent = packet.sharedSecret()
                    state.ownKem.fill(0)
                    state.ownKem = keys.encodingForNativeStorage()
                    packet.ciphertext() + keys.publicKey()
                }
            }
        }
        // The sending chain comes from the new pair with the same peer point, with the
        // encapsulated secret mixed in.
        root(state, NativeP256.agree(state.pair.private, point), sent, sending = true)
    }

    /** Mixes a P-256 secret, and a KEM secret when given, into the root; sets the new chain. */
    private fun root(state: NativeRatchetState, agreed: ByteArray, kem: ByteArray?, sending: Boolean) {
        // derive yields 64 bytes: the first 32 become the root and the last 32 the new chain key.
        // All inputs are wiped even when derive throws.
        val input = agreed + (kem ?: ByteArray(0))
        val output = try {
            NativeRatchetCrypto.derive(input, state.root, "pearl/native-ratchet/root/2", 64)
        } finally {
            input.fill(0)
            agreed.fill(0)
            kem?.fill(0)
        }
        state.root.fill(0)
        state.root = output.copyOfRange(0, 32)
        if (sending) {
            state.send?.fill(0)
            state.send = output.copyOfRange(32, 64)
        } else {
            state.receive?.fill(0)
            state.receive = output.copyOfRange(32, 64)
        }
        output.fill(0)
    }
}
