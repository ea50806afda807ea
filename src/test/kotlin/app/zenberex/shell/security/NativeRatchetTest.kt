/*
 * Exercises NativeRatchet on two states built directly, without a start handshake. Both states
 * share one 32-byte secret, each holds its own ML-KEM private encoding and the other's public key,
 * and the flag passed to initial marks Alice as initiator. send and open thread the returned state
 * forward, because each encrypt or decrypt yields the next state to use.
 */
package app.zenberex.shell.security

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.fail
import org.junit.Test

class NativeRatchetTest {
    private val context = NativeRatchetMessageContext.direct()

    /**
     * Parties carry fixed 64-character digests and revision 1; only account and device differ.
     */
    private fun party(account: String, device: String) = NativeRatchetParty(
        NativeRecoveryScope(account, 1, "https://example.org"), device, "a".repeat(64), 1, "b".repeat(64),
    )

    private val binding = NativeRatchetBinding("chat", "c".repeat(64), party("alice", "phone"), party("bob", "tablet"))

    /** Both ends as NativeRatchet3Start leaves them: a shared secret, the responder's prekey and both KEM keys. */
    private fun session(secret: ByteArray = ByteArray(32) { 9 }): Pair<NativeRatchetState, NativeRatchetState> {
        val prekey = NativeRatchetCrypto.pair()
        val ephemeral = NativeRatchetCrypto.pair()
        val aliceKem = NativeMlKem.keygen()
        val bobKem = NativeMlKem.keygen()
        // Alice (true) takes the responder prekey's public half. Bob (false) keeps the prekey pair
        // and takes ephemeral.public.
        val alice = NativeRatchet.initial(binding, true, secret, NativeRatchetCrypto.pair(), prekey.public,
            aliceKem.encodingForNativeStorage(), bobKem.publicKey())
        val bob = NativeRatchet.initial(binding, false, secret, prekey, ephemeral.public,
            bobKem.encodingForNativeStorage(), aliceKem.publicKey())
        return alice to bob
    }

    private fun id(n: Int) = "%032x".format(n)

    /**
     * n serves both as the message id and as the timestamp passed to encrypt.
     */
    private fun send(state: NativeRatchetState, n: Int, text: String): Pair<NativeRatchetState, ByteArray> =
        NativeRatchet.encrypt(state, id(n), text.toByteArray(), n.toLong(), context).let { it.state to it.envelope }

    /**
     * Decrypts at time 1, checks the plaintext, and returns the advanced state for the next call.
     */
    private fun open(state: NativeRatchetState, envelope: ByteArray, expected: String): NativeRatchetState =
        NativeRatchet.decrypt(state, envelope, 1, context).let {
            assertArrayEquals(expected.toByteArray(), it.plaintext)
            it.state
        }

    /**
     * fail() throws an AssertionError that the catch also sees; it is rethrown because it is not
     * T, so a missing refusal still fails the test.
     */
    private inline fun <reified T : Throwable> refused(block: () -> Unit) {
        try {
            block()
            fail("expected ${T::class.simpleName}")
        } catch (e: Throwable) {
            if (e !is T) throw e
        }
    }

    @Test
    fun partiesExchangeBothWaysAcrossPostQuantumTurns() {
        var (alice, bob) = session()
        // Twenty alternating turns pass the KEM steps 8, 9, 16 and 17.
        for (turn in 1..20) {
            // Odd turns have Alice send and even turns have Bob send, so the sender alternates
            // every message.
            val (sender, receiver) = if (turn % 2 == 1) alice to bob else bob to alice
            val (next, envelope) = send(sender, turn, "turn $turn")
            val opened = open(receiver, envelope, "turn $turn")
            // Each side keeps the state it produced: the sender its post-encrypt state, the
            // receiver its post-decrypt state.
            if (turn % 2 == 1) { alice = next; bob = opened } else { bob = next; alice = opened }
        }
    }

    @Test
    fun lateMessagesOpenFromKeptKeysOnce() {
        var (alice, bob) = session()
        // Alice sends two messages on one chain, but Bob opens only the second before replying.
        val (a1, first) = send(alice, 1, "one")
        val (a2, second) = send(a1, 2, "two")
        alice = a2
        bob = open(bob, second, "two")
        val (b1, reply) = send(bob, 3, "three")
        alice = open(alice, reply, "three")
        // The first message of the earlier chain still opens, once.
        val late = open(b1, first, "one")
        refused<NativeRatchetRejected> { NativeRatchet.decrypt(late, first, 1, context) }
    }

    @Test
    fun replayedTamperedAndForeignEnvelopesAreRefused() {
        val (alice, bob) = session()
        val (_, envelope) = send(alice, 1, "hello")
        val opened = open(bob, envelope, "hello")
        refused<NativeRatchetRejected> { NativeRatchet.decrypt(opened, envelope, 1, context) }
        // Flips the low bit of the envelope's last byte.
        val tampered = envelope.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        refused<NativeRatchetRejected> { NativeRatchet.decrypt(bob, tampered, 1, context) }
        // A refused envelope leaves the state as it was: the genuine one still opens.
        open(bob, envelope, "hello")
        // A session seeded with a different secret cannot open Alice's envelope.
        val (_, stranger) = session(ByteArray(32) { 4 })
        refused<NativeRatchetRejected> { NativeRatchet.decrypt(stranger, envelope, 1, context) }
        // Dropping the first 4 bytes makes the version check refuse the envelope.
        refused<NativeRatchetRejected> { NativeRatchet.requireEnvelopeVersion(envelope.copyOfRange(4, envelope.size)) }
    }

    @Test
    fun responderWaitsForTheFirstTurn() {
        // Bob was built as the non-initiator, so sending before anything has arrived throws
        // NativeRatchetTurnRequired.
        val (_, bob) = session()
        refused<NativeRatchetTurnRequired> { send(bob, 1, "early") }
    }
}
