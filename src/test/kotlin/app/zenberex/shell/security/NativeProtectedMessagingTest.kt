package app.zenberex.shell.security

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.Executor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Protected messaging, the handshake relay and the control channel. The messaging
 * coordinator opens only through the vault owner, which holds no vault for its account, the relay
 * coordinator's begin returns false, and their transport, AndroidNativeTransportConnection,
 * needs a hardware-bound sign-in; so these tests drive the coordinators to their refusal, run a prekey
 * handshake between two enrolled accounts through the adapter, the relay wire and the inbox (the relay
 * is the wire's own body and answer, in memory), exchange messages and their receipts both ways through
 * the steps the coordinator's send, receive and retry join, and run the fan-out planner and the control
 * transport's outbox on a software-key vault.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class])
class NativeProtectedMessagingTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val origin = "https://pearl.example"
    private val scope = NativeVaultScope("alice", "phone1", "account-authority", 1, origin)
    private val direct = Executor { it.run() }

    private fun stores(): NativeMessagingVaults {
        val access = softVault(context).access(scope, true)
        requireNotNull(NativeAccountRecovery(access, scope).resumeEnrollment()).let { it.confirm(it.forNativeDisplay()) }
        return NativeMessagingVaults.open(access, scope, NativeAccountJournalRecords(AndroidAccountJournalStore(context), AndroidVaultRecords(context)), AndroidVaultRoots(context))
    }

    private fun party(account: String, device: String, byte: Int) =
        NativeRatchetParty(NativeRecoveryScope(account, 1, origin), device, "%02x".format(byte).repeat(32), 1, "%02x".format(byte + 1).repeat(32))

    private val binding = NativeRatchetBinding("c1", "5a".repeat(32), party("alice", "phone1", 1), party("bob", "tablet", 3))

    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        .also { shadowOf(it.application).grantPermissions("android.permission.HIDE_OVERLAY_WINDOWS") }

    private fun idle(until: () -> Boolean) = repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        Thread.sleep(20)
    }

    // On the Android side: the coordinators decline to start (the vault owner is not
    // resumed), and the control transport lists an empty outbox from the vault but reports a
    // control pull that cannot reach the server (no signed-in session) as failed.
    @Test fun coordinatorsDeclineAndTheControlTransportNeedsASession() {
        val activity = activity()
        val owner = AndroidNativeVaultOwner(activity, null) {}
        val connection = AndroidNativeTransportConnection(activity, owner, origin)
        val profile = NativeAccountProfile(origin, scope, "ab".repeat(32))
        val messaging = AndroidNativeProtectedMessagingCoordinator(activity, owner, connection)
        assertFalse(messaging.open(profile, NativeRecoveryScope("bob", 1, origin), listOf(binding)))
        val relay = AndroidNativeHandshakeRelayCoordinator(activity, owner, connection)
        val relayed = mutableListOf<NativeRatchetBinding?>()
        assertFalse(relay.offerPrekey(profile, binding) { relayed += it })
        assertFalse(relay.receiveOne(profile, listOf(binding)) { relayed += it })
        assertTrue(relayed.isEmpty())

        val control = AndroidNativeProtectedControlTransport(activity, owner, stores(), connection)
        val listed = mutableListOf<List<NativeProtectedOutboxEntry>?>()
        assertTrue(control.outbox("c1") { listed += it })
        idle { listed.isNotEmpty() }
        assertEquals(listOf(emptyList<NativeProtectedOutboxEntry>()), listed)
        assertFalse(control.receiveControls(emptyList()) {})
        val pulled = mutableListOf<Boolean>()
        assertTrue(control.receiveControls(listOf(binding)) { pulled += it })
        idle { pulled.isNotEmpty() }
        assertEquals(listOf(false), pulled)
        listOf(control, relay, messaging, connection, owner).forEach { it.close() }
    }

    // Open starts one vault request and holds the coordinator until a screen is shown, so a
    // second open declines. No vault was enrolled for the scope through the owner, so the unlock
    // ends locked (NativeVaultCustody.unlock) with no screen, and send, retry and receive decline;
    // send still zeroes the bytes it was handed.
    @Test fun coordinatorOpensOnceAndDeclinesWithoutAScreen() {
        val activity = activity()
        shadowOf(activity.getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceSecure(true)
        val owner = AndroidNativeVaultOwner(activity, null) {}.also { it.resume() }
        val connection = AndroidNativeTransportConnection(activity, owner, origin)
        val profile = NativeAccountProfile(origin, scope, "ab".repeat(32))
        val messaging = AndroidNativeProtectedMessagingCoordinator(activity, owner, connection)
        val bob = NativeRecoveryScope("bob", 1, origin)
        assertTrue(messaging.open(profile, bob, listOf(binding)))
        assertFalse(messaging.open(profile, bob, listOf(binding)))
        idle { false }
        val draft = "hello".toByteArray()
        assertFalse(messaging.send(draft))
        assertArrayEquals(ByteArray(5), draft)
        assertFalse(messaging.retry())
        assertFalse(messaging.receive())
        listOf(messaging, connection, owner).forEach { it.close() }
    }

    // The relay's offer body and its answer. Offers must rise in sequence, be unexpired and
    // unacknowledged, carry the digest of their proof, and a prekey exactly when they answer one.
    @Test fun relayWireAdmitsOnlyOrderedFreshOffersForTheirProof() {
        val proof = ByteArray(300).also(SecureRandom()::nextBytes)
        assertThrows(IllegalArgumentException::class.java) { NativeProtectedHandshakeRelayWire.offer(binding, proof.copyOf(200)) }
        val now = System.currentTimeMillis()
        fun offer(sequence: Long, kind: String = "prekey", digest: String = NativeWire.hex(NativeWire.hash(proof)),
                  expires: Long = now + 60_000, prekey: ByteArray? = null) = linkedMapOf(
            "sequence" to sequence, "digest" to digest, "expiresAt" to expires, "acknowledged" to false, "kind" to kind,
            "binding" to NativeWire.encoded(binding.encoded()), "proof" to NativeWire.encoded(proof),
            "prekey" to prekey?.let(NativeWire::encoded), "membershipHeader" to null)
        fun answer(vararg offers: Map<String, Any?>, next: Long = (offers.lastOrNull()?.get("sequence") as Long?) ?: 0L) =
            NativeProtectedJson.encode(linkedMapOf("offers" to offers.toList(), "next" to next))

        val received = NativeProtectedHandshakeRelayWire.received(answer(offer(3), offer(4, "initiator", prekey = proof)), 2, now, limit = 2)
        assertEquals(listOf(3L, 4L), received.map { it.sequence })
        assertEquals(binding, received.first().binding)
        assertArrayEquals(proof, received.first().proof())
        assertEquals("""{"items":[{"sequence":3,"digest":"${NativeWire.hex(NativeWire.hash(proof))}"}]}""",
            String(NativeProtectedHandshakeRelayWire.acknowledge(received.first())))
        listOf(
            answer(offer(2)),                                     // not after the cursor
            answer(offer(3, digest = "0".repeat(64))),           // digest of another proof
            answer(offer(3, expires = now)),                     // expired
            answer(offer(3, "initiator")),                       // initiator without the prekey it answers
            answer(offer(3, prekey = proof)),                    // prekey offer carrying a prekey
            answer(offer(3), next = 4),                          // cursor past the offers
        ).forEach { body ->
            assertThrows(IllegalArgumentException::class.java) { NativeProtectedHandshakeRelayWire.received(body, 2, now) }
        }
    }

    /**
     * An account enrolled as NativeRatchet3DeskTest enrolls it: software wrapping key, and a
     * software P-256 device key bound through NativeHardwareAccountRecovery's binding lookup
     * (the controller's hardwareBinding seam).
     */
    private inner class Party(account: String, device: String) {
        val scope = NativeVaultScope(account, device, "account-authority", 1, origin)
        val recovery = NativeRecoveryScope(account, 1, origin)
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        private val wrapping = SoftKeys()
        private val binding = NativeDeviceSigningBinding(scope, key.public.encoded)
        private val journal = NativeAccountJournalRecords(AndroidAccountJournalStore(context), AndroidVaultRecords(context))

        fun access(enroll: Boolean = false): NativeVaultAccess = softVault(context, wrapping) { binding }.access(scope, enroll)

        fun stores(access: NativeVaultAccess = access()) = NativeMessagingVaults.open(access, scope, journal, AndroidVaultRoots(context))

        fun enroll() { enrollHardware(::access, scope, binding, key) }

        /** What this account publishes: its authority id and its signed roster. */
        fun published(): Pair<ByteArray, ByteArray> {
            val access = access()
            val id = NativeAccountRecovery(access, scope).publicId()
            return stores(access).use { id to it.localDeviceRoster().encoded() }
        }

        /** Trusts [other]'s published roster by typing back the checkpoint, as the verification screen does. */
        fun trust(other: Party) {
            val (id, roster) = other.published()
            val stores = stores()
            val presenter = NativePeerVerificationPresenter(stores.peers.prepareVerification(
                NativeRecoveryScope(other.scope.account, 1, origin), id, roster), { stores.requireActive() }, direct, direct, {})
            var shown = CharArray(0)
            presenter.drawCode { shown = it.copyOf() }
            presenter.beginComparison()
            shown.forEach(presenter::append)
            presenter.submit()
            requireNotNull(presenter.confirmation())
            stores.close()
        }

        /** The device key signs a detached handshake plan, as AndroidNativeVaultOwner.signDetached does. */
        fun sign(plan: NativeRatchetHandshakeProofPlan): NativeDeviceSignedProof {
            val operation = NativeDeviceSigningOperation(
                NativeDeviceSigningPlan.handshake(plan, {}, System::nanoTime, System::currentTimeMillis),
                NativeVaultAuthenticationMode.CREDENTIAL_WINDOW,
            ) { Signature.getInstance("SHA256withECDSA").apply { initSign(key.private) } }
            var proof: NativeDeviceSignedProof? = null
            NativeDetachedSigningGate(direct, direct, {}, { operation.requireDeliveryCurrent() },
                { deliver -> operation.requireDeliveryAdmission(); deliver() }, { operation.close() }, {}) { signed ->
                proof = signed?.let(operation::proofReceipt)
            }.result(true) { operation.finish(operation.signature) }
            return requireNotNull(proof)
        }
    }

    private fun rosterParty(roster: NativeDeviceRoster, device: String) = NativeRatchetParty(roster.scope, device,
        NativeWire.hex(requireNotNull(roster.device(device)).digest()), roster.revision, NativeWire.hex(roster.digest()))

    // Bob (responder) prepares a prekey proof for his binding with Alice, his device key
    // signs it, and the relay's offer of it is retained by Alice's inbox; an offer whose proof was
    // altered is refused. The relay round trip is the relay wire's own body and answer (the
    // coordinator's transport needs a hardware-bound session).
    @Test fun prekeyOfferedByOneIsAdmittedByTheOther() {
        val alice = Party("alice", "phone1").also { it.enroll() }
        val bob = Party("bob", "tablet").also { it.enroll() }
        alice.trust(bob)
        bob.trust(alice)
        val bobStores = bob.stores()
        val binding = NativeRatchetBinding("c1", "5a".repeat(32),
            rosterParty(bobStores.peers.current("alice"), "phone1"), rosterParty(bobStores.localDeviceRoster(), "tablet"))
        val now = System.currentTimeMillis()
        val plan = NativeProtectedMessagingAdapter(bobStores).preparePrekey(binding, now)
        bobStores.endSession()
        val signed = bob.sign(plan)
        val proof = NativeProtectedMessagingAdapter(bob.stores()).attachHandshake(plan, signed, now).value
        val tampered = proof.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        val aliceStores = alice.stores()
        val forged = relayedOffer(binding, tampered, "prekey", now + 1)
        assertThrows(Exception::class.java) { NativeProtectedHandshakeInbox(aliceStores).retain(forged, now + 1) }
        val offer = relayedOffer(binding, proof, "prekey", now + 1)
        assertTrue(NativeProtectedHandshakeInbox(aliceStores).retain(offer, now + 1))
    }

    private val zero = "0".repeat(64)
    private fun json(vararg fields: Pair<String, Any?>) = NativeProtectedJson.encode(linkedMapOf(*fields))

    /** The relay's answer to a handshake pull, carrying [proof] as its one offer. */
    private fun relayedOffer(binding: NativeRatchetBinding, proof: ByteArray, kind: String, now: Long, prekey: ByteArray? = null): NativeProtectedHandshakeOffer {
        val body = NativeProtectedJson.decode(NativeProtectedHandshakeRelayWire.offer(binding, proof, prekey)) as Map<*, *>
        // The relay answers with the expiry the signed packet carries (after its length prefix,
        // header, binding digest, nonce and creation time).
        val expires = java.nio.ByteBuffer.wrap(proof).getLong(4 + 13 + 32 + 32 + 8)
        return NativeProtectedHandshakeRelayWire.received(json("offers" to listOf(linkedMapOf("sequence" to 1L,
            "digest" to NativeWire.hex(NativeWire.hash(proof)), "expiresAt" to expires, "acknowledged" to false, "kind" to kind,
            "binding" to body["binding"], "proof" to body["proof"], "prekey" to body["prekey"], "membershipHeader" to null)),
            "next" to 1L), 0, now).single()
    }

    /** The relay's answer to a control pull, carrying the receipt Bob sent as [body]. */
    private fun pulledControl(body: Map<*, *>, parentDigest: Any? = body["parentDigest"]) = json("controls" to listOf(linkedMapOf(
        "sequence" to 7L, "message" to body["message"], "parent" to body["parent"], "parentDigest" to parentDigest,
        "digest" to NativeWire.hex(NativeWire.hash(NativeWire.bytes(body["envelope"] as String, 216, 36_120))),
        "publication" to "ab".repeat(32), "accepted" to true, "sender" to "bob", "device" to "tablet", "binding" to body["binding"],
        "envelope" to body["envelope"], "membershipHeader" to null, "membership" to zero, "epoch" to 0L)), "next" to 7L)

    /** Alice and Bob enrolled, trusting each other, their one binding approved on both sides and its handshake done. */
    private inner class Conversation {
        val alice = Party("alice", "phone1").also { it.enroll() }
        val bob = Party("bob", "tablet").also { it.enroll() }
        val binding: NativeRatchetBinding
        val approved: Map<Party, NativeProtectedBindings>
        val now = System.currentTimeMillis()

        init {
            alice.trust(bob)
            bob.trust(alice)
            binding = alice.stores().use { NativeRatchetBinding("c1", "5a".repeat(32),
                rosterParty(it.localDeviceRoster(), "phone1"), rosterParty(it.peers.current("bob"), "tablet")) }
            approved = mapOf(alice to bob, bob to alice).mapValues { (party, peer) ->
                party.stores().use { NativeProtectedBindingCatalog(it).prepare(peer.recovery, "c1", listOf(binding))
                    .let { it.confirmReviewedNativeManifest(it.forNativeDisplay()) } }
            }
            // Bob's prekey reaches Alice, whose initiator proof answering it reaches Bob.
            val prekeyPlan = bob.stores().use { NativeProtectedMessagingAdapter(it).preparePrekey(binding, now) }
            val prekey = bob.stores().use { NativeProtectedMessagingAdapter(it).attachHandshake(prekeyPlan, bob.sign(prekeyPlan), now).value }
            val initiator = alice.stores().use {
                assertTrue(NativeProtectedHandshakeInbox(it).retain(relayedOffer(binding, prekey, "prekey", now + 1), now + 1))
                NativeProtectedHandshakeInbox(it).prepareInitiator(binding, now + 1)
            }.let { plan -> alice.stores().use { NativeProtectedMessagingAdapter(it).attachHandshake(plan, alice.sign(plan), now + 1).value } }
            bob.stores().use { assertTrue(NativeProtectedHandshakeInbox(it).retain(relayedOffer(binding, initiator, "initiator", now + 2, prekey), now + 2)) }
        }

        /**
         * [from] stages [text] for its peer and uploads it as the coordinator's upload does (begin,
         * one chunk per binding, publish) to an in-memory relay, whose answer to the peer's pull
         * carries the chunk's entry; returns that answer.
         */
        fun send(from: Party, text: String): ByteArray = from.stores().use { stores ->
            val adapter = NativeProtectedMessagingAdapter(stores)
            val context = NativeOutgoingContext(NativeOutgoingContext.newId(), "c1", "pearl-shared-native-ratchet-draft2")
            val peer = if (from == alice) bob else alice
            adapter.stageDirect(context, peer.recovery, listOf(binding), text.toByteArray(), now + 3)
            assertEquals(setOf(NativeOutgoingTarget(peer.recovery, peer.scope.device)),
                NativeProtectedOutbox(stores).entries("c1").single { it.kind == NativeProtectedOutboxKind.TEXT }.targets)
            val prepared = NativeProtectedPublicationArchive(stores).prepare(context, approved.getValue(from))
            val manifest = prepared.manifest
            fun status(published: Boolean) = json("message" to context.id, "published" to published,
                "publication" to (NativeProtectedJson.decode(manifest.publish()) as Map<*, *>)["publication"].takeIf { published },
                "membership" to zero, "epoch" to 0L)
            assertEquals(1L, (NativeProtectedJson.decode(manifest.begin()) as Map<*, *>)["chunks"])
            assertFalse(manifest.requireBeginStatus(status(false)))
            prepared.requireUnpublishedCiphertexts()
            val envelope = adapter.delivery(context, manifest.target(0)).use { it.envelope() }
            val entry = ((NativeProtectedJson.decode(manifest.chunk(0, envelope)) as Map<*, *>)["entries"] as List<*>).single() as Map<*, *>
            manifest.requireChunkStatus(0, json("message" to context.id, "index" to 0L,
                "digest" to NativeWire.hex(NativeProtectedMessagingWire.chunkDigest(binding, envelope))))
            manifest.requirePublished(status(true))
            json("messages" to listOf(linkedMapOf("sequence" to 1L, "sender" to from.scope.account, "device" to from.scope.device,
                "message" to context.id, "binding" to entry["binding"], "envelope" to entry["envelope"],
                "digest" to NativeWire.hex(NativeWire.hash(envelope)), "membershipHeader" to null, "membership" to zero, "epoch" to 0L)),
                "next" to 1L)
        }

        /** [to] reads the relay's [answer] as the coordinator's receive does: admit, then read the text. */
        fun receive(to: Party, answer: ByteArray, now: Long = this.now + 4): String = to.stores().use { stores ->
            NativeProtectedMessagingWire.received(answer, 0).single().use { incoming ->
                val admission = NativeProtectedMessageAdmission(stores)
                assertTrue(admission.receive(incoming, now))
                admission.readText(incoming).use { String(it.forNativeDisplay()) }
            }
        }
    }

    // Alice stages a message for Bob (fan-out over their one approved binding, held in her
    // outbox), uploads it to the relay and Bob admits and reads it; Bob answers the same way. The
    // coordinator's open() declines as written, so this runs the steps its send and receive join,
    // one layer below it.
    @Test fun protectedMessageCrossesBothWaysThroughOutboxAndRelay() {
        val talk = Conversation()
        val hello = "Hello Bob, this is Alice on the protected channel."
        assertEquals(hello, talk.receive(talk.bob, talk.send(talk.alice, hello)))
        val answer = "Hi Alice, Bob here, answering on the same binding."
        assertEquals(answer, talk.receive(talk.alice, talk.send(talk.bob, answer)))
    }

    // Bob acknowledges Alice's message through the control transport, which prepares the
    // receipt into his outbox and, with no signed-in session to send it, reports failure; the
    // receipt then goes as the coordinator's retry sends it (body, relay, accepted), and Alice
    // takes it as receiveControls does, which completes her message: both outboxes end empty.
    @Test fun receiptCompletesTheMessageThroughTheControlChannel() {
        val talk = Conversation()
        val answer = talk.send(talk.alice, "Hello Bob, this is Alice on the protected channel.")
        talk.receive(talk.bob, answer)
        val activity = activity()
        val owner = AndroidNativeVaultOwner(activity, null) {}
        val connection = AndroidNativeTransportConnection(activity, owner, origin)
        val bobStores = talk.bob.stores()
        val transport = AndroidNativeProtectedControlTransport(activity, owner, bobStores, connection)
        val acknowledged = mutableListOf<Boolean>()
        NativeProtectedMessagingWire.received(answer, 0).single().use { assertTrue(transport.acknowledgeText(it) { acknowledged += it }) }
        idle { acknowledged.isNotEmpty() }
        assertEquals(listOf(false), acknowledged)
        listOf(transport, connection, owner).forEach { it.close() }

        val controls = NativeProtectedMessageControl(bobStores)
        val receipt = NativeProtectedOutbox(bobStores).entries("c1").single()
        assertEquals(NativeProtectedOutboxKind.CONTROL, receipt.kind)
        val body = requireNotNull(controls.load(receipt.context)).use { handle ->
            val fence = controls.requireCurrent(handle)
            val body = NativeProtectedJson.decode(controls.body(handle)) as Map<*, *>
            val digest = NativeWire.hex(NativeWire.hash(NativeWire.bytes(body["envelope"] as String, 216, 36_120)))
            assertTrue(controls.accepted(handle, json("sequence" to 7L, "message" to body["message"], "digest" to digest,
                "parent" to body["parent"], "parentDigest" to body["parentDigest"], "publication" to "ab".repeat(32),
                "accepted" to true), expectedPeerRevision = fence))
            body
        }
        assertEquals(emptyList<NativeProtectedOutboxEntry>(), NativeProtectedOutbox(bobStores).entries("c1"))
        bobStores.close()

        talk.alice.stores().use { aliceStores ->
            assertEquals(1, NativeProtectedOutbox(aliceStores).entries("c1").size)
            NativeProtectedMessageControlWire.received(pulledControl(body), 0).single().use { control ->
                assertTrue(NativeProtectedMessageControl(aliceStores).receive(control, talk.now + 5))
                NativeProtectedMessageControlWire.requireAcknowledged(control, json("acknowledged" to listOf(7L)))
            }
            assertEquals(emptyList<NativeProtectedOutboxEntry>(), NativeProtectedOutbox(aliceStores).entries("c1"))
        }
    }

    // Message and receipt faults: a message the relay altered (digest recomputed) is refused before the
    // genuine one arrives; the genuine one replayed is handled without arrival; the same message on
    // a binding naming another of Bob's devices is refused; and a receipt naming another parent
    // digest is refused, leaving Alice's message in her outbox.
    @Test fun alteredReplayedMisaddressedMessagesAndForeignReceiptsAreRefused() {
        val talk = Conversation()
        val answer = talk.send(talk.alice, "Hello Bob, this is Alice on the protected channel.")
        val sent = (NativeProtectedJson.decode(answer) as Map<*, *>)["messages"].let { (it as List<*>).single() as Map<*, *> }
        fun relayed(envelope: ByteArray = NativeWire.bytes(sent["envelope"] as String, 216, 36_120), binding: Any? = sent["binding"]) =
            json("messages" to listOf(sent + mapOf("envelope" to NativeWire.encoded(envelope), "binding" to binding,
                "digest" to NativeWire.hex(NativeWire.hash(envelope)))), "next" to 1L)
        val altered = NativeWire.bytes(sent["envelope"] as String, 216, 36_120).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(NativeRatchetRejected::class.java) { talk.receive(talk.bob, relayed(altered)) }
        val laptop = talk.binding.copy(responder = talk.binding.responder.copy(device = "laptop"))
        assertThrows(IllegalArgumentException::class.java) { talk.receive(talk.bob, relayed(binding = NativeWire.encoded(laptop.encoded()))) }
        talk.receive(talk.bob, answer)
        talk.bob.stores().use { stores ->
            NativeProtectedMessagingWire.received(answer, 0).single().use { assertFalse(NativeProtectedMessageAdmission(stores).receive(it, talk.now + 4)) }
        }

        val body = talk.bob.stores().use { stores ->
            NativeProtectedMessagingWire.received(answer, 0).single().use { incoming ->
                NativeProtectedMessageControl(stores).let { it.prepare(incoming, talk.now + 5).use(it::body) }
            }.let { NativeProtectedJson.decode(it) as Map<*, *> }
        }
        talk.alice.stores().use { stores ->
            NativeProtectedMessageControlWire.received(pulledControl(body, "cd".repeat(32)), 0).single().use { control ->
                assertThrows(IllegalArgumentException::class.java) { NativeProtectedMessageControl(stores).receive(control, talk.now + 6) }
            }
            assertEquals(1, NativeProtectedOutbox(stores).entries("c1").size)
        }
    }

    // The fan-out planner splits recipients into chunks within the byte and record budget,
    // charging each peer once per chunk and the local account nothing extra.
    @Test fun fanoutPlannerChunksRecipientsWithinTheBudget() {
        val budget = NativeMessagingFanoutBudget(records = 16, bytes = 1_000_000)
        val chunks = NativeMessagingFanoutPlanner.partition(listOf("alice", "bob", "bob", "carol", "dave"), "alice", budget)
        assertEquals(listOf(0 until 3, 3 until 5), chunks.map { it.from until it.until })
        assertEquals(262_144L + 3 * 88_216L + 65_720L, chunks.first().bytes)
        assertThrows(NativeMessagingFanoutCapacity::class.java) {
            NativeMessagingFanoutPlanner.partition(listOf("bob"), "alice", NativeMessagingFanoutBudget(records = 16, bytes = 262_144))
        }
    }
}
