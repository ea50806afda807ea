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
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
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
 * Issue 9, jobs 1–3: protected messaging, the handshake relay and the control channel. Both
 * Android coordinators decline in the code as it stands (AndroidNativeProtectedMessagingCoordinator.open
 * and the relay coordinator's begin return false), and their transport, AndroidNativeTransportConnection,
 * needs a hardware-bound sign-in; so these tests drive the coordinators to their refusal, run a prekey
 * handshake between two enrolled accounts through the adapter, the relay wire and the inbox (the relay
 * is the wire's own body and answer, in memory), and run the fan-out planner and the control
 * transport's outbox on a software-key vault.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class])
class NativeProtectedMessagingTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val origin = "https://pearl.example"
    private val scope = NativeVaultScope("alice", "phone1", "account-authority", 1, origin)
    private val direct = Executor { it.run() }

    private class SoftKeys(val key: SecretKeySpec = SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES")) :
        NativeVaultWrappingKeys {
        override fun prepare(scope: NativeVaultScope, enroll: Boolean) = NativeVaultAuthenticationMode.CREDENTIAL_WINDOW
        override fun encrypt(scope: NativeVaultScope): Cipher =
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }
        override fun decrypt(scope: NativeVaultScope, iv: ByteArray): Cipher =
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv)) }
    }

    private fun stores(): NativeMessagingVaults {
        val journal = AndroidAccountJournalStore(context)
        val storage = AndroidVaultRecords(context)
        val keys = SoftKeys()
        val vault = NativeVaultController(
            custody = { NativeVaultCustody(keys, NativeAccountJournalRoots(journal, AndroidVaultRoots(context), storage), System::nanoTime) },
            records = NativeAccountJournalRecords(journal, storage),
            authentication = { _, _, ticket, complete -> complete(ticket.cipher); AutoCloseable {} },
            timers = { _, _ -> AutoCloseable {} },
            worker = direct, notifications = direct, clock = System::nanoTime, deviceReady = { true }, locked = {},
        ).also { it.resume() }
        var delivered: NativeVaultAccess? = null
        vault.request(scope, true) { delivered = it }
        val access = requireNotNull(delivered)
        requireNotNull(NativeAccountRecovery(access, scope).resumeEnrollment()).let { it.confirm(it.forNativeDisplay()) }
        return NativeMessagingVaults.open(access, scope, NativeAccountJournalRecords(journal, AndroidVaultRecords(context)), AndroidVaultRoots(context))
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

    // Jobs 1–3 on the Android side: the coordinators decline to start, and the control transport
    // lists an empty outbox from the vault but reports a control pull that cannot reach the
    // server (no signed-in session) as failed.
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

    // Job 2: the relay's offer body and its answer. Offers must rise in sequence, be unexpired and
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
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        private val wrapping = SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES")
        private val binding = NativeDeviceSigningBinding(scope, key.public.encoded)
        private val journal = NativeAccountJournalRecords(AndroidAccountJournalStore(context), AndroidVaultRecords(context))

        private fun cipher(mode: Int, iv: ByteArray? = null): Cipher = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { if (iv == null) init(mode, wrapping) else init(mode, wrapping, GCMParameterSpec(128, iv)) }

        fun access(enroll: Boolean = false): NativeVaultAccess {
            val keys = object : NativeVaultWrappingKeys {
                override fun prepare(scope: NativeVaultScope, enroll: Boolean) = NativeVaultAuthenticationMode.CREDENTIAL_WINDOW
                override fun encrypt(scope: NativeVaultScope) = cipher(Cipher.ENCRYPT_MODE)
                override fun decrypt(scope: NativeVaultScope, iv: ByteArray) = cipher(Cipher.DECRYPT_MODE, iv)
            }
            val vault = NativeVaultController(
                custody = { NativeVaultCustody(keys, NativeAccountJournalRoots(AndroidAccountJournalStore(context), AndroidVaultRoots(context), AndroidVaultRecords(context)), System::nanoTime) },
                records = journal,
                authentication = { _, _, ticket, complete -> complete(ticket.cipher); AutoCloseable {} },
                timers = { _, _ -> AutoCloseable {} },
                worker = direct, notifications = direct, clock = System::nanoTime, deviceReady = { true }, locked = {},
                hardwareBinding = { binding },
            ).also { it.resume() }
            var delivered: NativeVaultAccess? = null
            vault.request(scope, enroll) { delivered = it }
            return requireNotNull(delivered)
        }

        fun stores(access: NativeVaultAccess = access()) = NativeMessagingVaults.open(access, scope, journal, AndroidVaultRoots(context))

        fun enroll() {
            val first = NativeHardwareAccountRecovery(access(true), scope) { binding }
            val setup = first.provision(binding)
            setup.confirm(setup.forNativeDisplay())
            val enrollment = first.prepareEnrollment({}, System::nanoTime, System::currentTimeMillis)
            val certificate = enrollment.complete(NativeP256.sign(key.private.encoded, enrollment.plan.context()))
            NativeHardwareAccountRecovery(access(), scope) { binding }.finalizeEnrollment(certificate, enrollment.stage())
        }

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

    // Job 2: Bob (responder) prepares a prekey proof for his binding with Alice, his device key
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
        val body = NativeProtectedJson.decode(NativeProtectedHandshakeRelayWire.offer(binding, proof)) as Map<*, *>
        // The relay answers with the expiry the signed packet carries (after its length prefix,
        // header, binding digest, nonce and creation time).
        val expires = java.nio.ByteBuffer.wrap(proof).getLong(4 + 13 + 32 + 32 + 8)

        fun relayed(proofText: Any?) = NativeProtectedJson.encode(linkedMapOf("offers" to listOf(linkedMapOf(
            "sequence" to 1L, "digest" to NativeWire.hex(NativeWire.hash(NativeWire.bytes(proofText as String, 1, 8192))),
            "expiresAt" to expires, "acknowledged" to false, "kind" to "prekey", "binding" to body["binding"],
            "proof" to proofText, "prekey" to null, "membershipHeader" to null)), "next" to 1L))
        val tampered = NativeWire.bytes(body["proof"] as String, 1, 8192).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        val aliceStores = alice.stores()
        val forged = NativeProtectedHandshakeRelayWire.received(relayed(NativeWire.encoded(tampered)), 0, now + 1).single()
        assertThrows(Exception::class.java) { NativeProtectedHandshakeInbox(aliceStores).retain(forged, now + 1) }
        val offer = NativeProtectedHandshakeRelayWire.received(relayed(body["proof"]), 0, now + 1).single()
        assertTrue(NativeProtectedHandshakeInbox(aliceStores).retain(offer, now + 1))
    }

    // Job 1: the fan-out planner splits recipients into chunks within the byte and record budget,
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
