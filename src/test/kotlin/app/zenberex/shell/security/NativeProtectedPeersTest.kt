package app.zenberex.shell.security

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.R
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Discovery, sign-in on an existing profile, detached peer comparison and the
 * session-confirm codec. The vault runs on the app's own records with a software wrapping key (as
 * in NativeVaultTest). The network side of discovery and of the account connection is
 * AndroidNativeTransportConnection / AndroidNativeVaultOwner, which need a hardware-bound session;
 * here the exchange is in memory and the Android owners show their refusal.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class])
class NativeProtectedPeersTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val origin = "https://pearl.example"
    private val scope = NativeVaultScope("alice", "phone1", "account-authority", 1, origin)

    private val vault: NativeVaultController by lazy { softVault(context) }

    private fun access(enroll: Boolean = false): NativeVaultAccess = vault.access(scope, enroll)

    /** Alice's account enrolled as the recovery screen does it (the shown code typed back). */
    private fun enrolled(): NativeVaultAccess = access(enroll = true).also {
        val setup = requireNotNull(NativeAccountRecovery(it, scope).resumeEnrollment())
        setup.confirm(setup.forNativeDisplay())
    }

    private fun stores(access: NativeVaultAccess) = NativeMessagingVaults.open(access, scope,
        NativeAccountJournalRecords(AndroidAccountJournalStore(context), AndroidVaultRecords(context)), AndroidVaultRoots(context))

    /** A peer's published roster: one device certified by its account authority. */
    private fun roster(peer: NativeRecoveryScope): Pair<NativeAccountAuthority, NativeDeviceRoster> {
        val authority = NativeAccountAuthority.generate(peer)
        val device = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val signing = device.generateKeyPair()
        val enrollment = authority.prepareDeviceCertificate(NativeVaultScope(peer.account, "tablet", "account-authority", peer.epoch, peer.realm),
            signing.public.encoded, device.generateKeyPair().public.encoded, ByteArray(32) { 5 })
        val certificate = enrollment.complete(NativeP256.sign(signing.private.encoded,
            peer.context("pearl/device-enrollment/possession/draft2", enrollment.body())))
        return authority to authority.deviceRoster(null, listOf(certificate))
    }

    private fun json(vararg fields: Pair<String, Any?>) = NativeProtectedJson.encode(linkedMapOf(*fields))

    // The comparison stage is written while the vault is open, then the plan runs with the
    // vault locked; only the checkpoint it showed is accepted, and the matched proof starts one
    // fresh attempt that the private stage admits once.
    @Test fun detachedComparisonAcceptsOnlyItsShownCheckpointAndOneAttempt() {
        val stores = stores(enrolled())
        val bob = NativeRecoveryScope("bob", 1, origin)
        val (authority, published) = roster(bob)
        val plan = NativeDetachedPeerComparisonPlan.prepare(stores, bob, authority.publicId(), published.encoded(),
            System::nanoTime, System::currentTimeMillis)
        assertThrows(NativeVaultLocked::class.java) { stores.requireActive() }
        // Matching before the checkpoint was shown is refused, and the typed buffer is wiped.
        val early = CharArray(64) { 'a' }
        assertThrows(IllegalArgumentException::class.java) { plan.matchIndependentReference(early) }
        assertArrayEquals(CharArray(64), early)
        val shown = plan.forNativeDisplay()
        assertThrows(NativePeerReferenceMismatch::class.java) { plan.matchIndependentReference(CharArray(64) { '0' }) }
        val reference = plan.pendingReference()
        val proof = plan.matchIndependentReference(shown.copyOf())
        val attempt = proof.beginFreshAttempt { _, _ -> AutoCloseable {} }
        assertThrows(NativeVaultLocked::class.java) { proof.beginFreshAttempt { _, _ -> AutoCloseable {} } }

        // One comparison per peer: a second prepare fails while the first is pending.
        val reopened = stores(access())
        assertEquals(reference, NativeDetachedPeerComparisonPlan.pending(reopened, bob))
        assertThrows(NativeDetachedPeerComparisonPending::class.java) {
            NativeDetachedPeerComparisonPlan.prepare(reopened, bob, authority.publicId(), published.encoded(),
                System::nanoTime, System::currentTimeMillis)
        }
        val again = stores(access())
        val trustKey = "peer/" + NativeWire.hex(NativeWire.hash("bob".toByteArray()))
        fun admit() = again.transaction(setOf(trustKey), attempt.stateRecords(), emptySet(), null) { trust, state, _ ->
            attempt.requireExactPrivateStage(again.localMessagingScope().copy(vault = "account-authority"), state, trust?.revision)
        }
        admit()
        assertThrows(NativeVaultLocked::class.java) { admit() }
        // Cancelling clears the pending comparison.
        NativeDetachedPeerComparisonPlan.cancelPending(again, bob, reference)
        assertNull(NativeDetachedPeerComparisonPlan.pending(stores(access()), bob))
    }

    // The session-confirm frame's wire form and its placement rules.
    @Test fun sessionConfirmFramesRoundTripAndRefuseMisplacedFields() {
        fun hex(byte: Int, bytes: Int = 32) = "%02x".format(byte).repeat(bytes)
        val zero = hex(0)
        val challenge = NativeSessionConfirmFrame(NativeSessionConfirmKind.CHALLENGE, 0, hex(1), hex(2), hex(3), hex(4), zero, hex(0, 16), zero)
        val encoded = challenge.encoded()
        assertEquals(NativeSessionConfirmCodec.BYTES, encoded.size)
        assertEquals(challenge, NativeSessionConfirmCodec.decode(encoded))
        val reply = challenge.copy(kind = NativeSessionConfirmKind.REPLY, responseChallenge = hex(5), parentMessage = hex(6, 16), parentEnvelope = hex(7))
        assertEquals(reply, NativeSessionConfirmCodec.decode(reply.encoded()))
        // The message id leaves the challenges out but tells the kinds apart.
        assertEquals(32, challenge.messageId().length)
        assertEquals(challenge.messageId(), challenge.copy(challenge = hex(9)).messageId())
        assertNotEquals(challenge.messageId(), reply.messageId())
        // A first challenge names no parent; a reply names one; only the first reply carries a
        // response challenge.
        assertThrows(IllegalArgumentException::class.java) { challenge.copy(parentMessage = hex(6, 16), parentEnvelope = hex(7)) }
        assertThrows(IllegalArgumentException::class.java) { reply.copy(parentMessage = hex(0, 16), parentEnvelope = zero) }
        assertThrows(IllegalArgumentException::class.java) { reply.copy(round = 1) }
        // Wrong size, kind byte or magic on the wire.
        assertThrows(IllegalArgumentException::class.java) { NativeSessionConfirmCodec.decode(encoded.copyOf(encoded.size - 1)) }
        assertThrows(IllegalArgumentException::class.java) { NativeSessionConfirmCodec.decode(encoded.copyOf().also { it[8] = 3 }) }
        assertThrows(IllegalArgumentException::class.java) { NativeSessionConfirmCodec.decode(encoded.copyOf().also { it[0] = 0 }) }
        val candidate = NativeSessionConfirmScope(hex(1), hex(2), hex(3), hex(8), "none", false, 0, zero)
        candidate.requireFrame(reply)
        assertThrows(IllegalArgumentException::class.java) { candidate.requireFrame(reply.copy(prekey = hex(9))) }
    }

    // Each page is checked against its own request, and the member list against the
    // conversation's snapshot before it is taken as complete.
    @Test fun discoveryPagesAndMembersAreCheckedAgainstTheirRequest() {
        val page = NativeDiscoveryWire.receivedConversations(json(
            "conversations" to listOf(
                linkedMapOf("conversation" to "c1", "kind" to "group", "members" to 3L, "snapshot" to "0".repeat(63) + "1"),
                linkedMapOf("conversation" to "c2", "kind" to "direct", "members" to 2L, "snapshot" to "0".repeat(63) + "2"),
            ),
            "next" to "c2", "complete" to false,
        ), null)
        assertEquals(listOf("c1", "c2"), page.entries.map { it.conversation })
        // A page that repeats the cursor, or whose next cursor skips past its items, is refused.
        assertThrows(IllegalArgumentException::class.java) {
            NativeDiscoveryWire.receivedConversations(json("conversations" to listOf(
                linkedMapOf("conversation" to "c2", "kind" to "group", "members" to 3L, "snapshot" to "1".repeat(64))),
                "next" to "c2", "complete" to true), "c2")
        }
        assertThrows(IllegalArgumentException::class.java) {
            NativeDiscoveryWire.receivedConversations(json("conversations" to emptyList<Any>(), "next" to "c9", "complete" to true), null)
        }

        val accounts = listOf("alice", "bob", "carol")
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update(NativeWire.frame(listOf("pearl/native-discovery/membership-candidate/draft1", origin, "c1", "group", "3").map(String::toByteArray)))
            accounts.forEach { update(NativeWire.frame(listOf(it.toByteArray()))) }
        }
        val candidate = NativeDiscoveryConversation("c1", "group", 3, NativeWire.hex(digest.digest()))
        fun members(list: List<String>, next: String?, complete: Boolean) = json("conversation" to "c1",
            "snapshot" to candidate.snapshot, "total" to 3L, "members" to list.map { linkedMapOf("account" to it) },
            "next" to next, "complete" to complete)
        val collector = NativeDiscoveryMemberCollector(origin, candidate)
        collector.append(members(listOf("alice", "bob"), "bob", false))
        // A last page that leaves out or swaps a member fails the snapshot and changes nothing.
        assertThrows(IllegalArgumentException::class.java) { collector.append(members(listOf("dave"), "dave", true)) }
        assertThrows(IllegalStateException::class.java) { collector.completeAccounts() }
        collector.append(members(listOf("carol"), "carol", true))
        assertEquals(accounts, collector.completeAccounts())

        // A roster answer is verified against the authority and its device hints one to one.
        val bob = NativeRecoveryScope("bob", 1, origin)
        val (authority, published) = roster(bob)
        val device = published.devices().single()
        fun roster(certificate: String) = json("conversation" to "c1", "snapshot" to candidate.snapshot, "account" to "bob",
            "realm" to origin, "available" to true, "epoch" to 1L, "authorityId" to NativeWire.hex(authority.publicId()),
            "roster" to NativeWire.encoded(published.encoded()), "rosterDigest" to NativeWire.hex(published.digest()),
            "rosterRevision" to published.revision.toLong(),
            "devices" to listOf(linkedMapOf("device" to device.device, "certificate" to certificate, "transportEligible" to true)))
        val found = NativeDiscoveryWire.receivedRoster(roster(NativeWire.hex(device.digest())), candidate, "bob", origin)
        assertEquals(published.digest().toList(), requireNotNull(found.roster).digest().toList())
        assertThrows(IllegalArgumentException::class.java) {
            NativeDiscoveryWire.receivedRoster(roster("1".repeat(64)), candidate, "bob", origin)
        }
    }

    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        .also { shadowOf(it.application).grantPermissions("android.permission.HIDE_OVERLAY_WINDOWS") }

    // The discovery transport only routes to the discovery endpoints and, on a connection
    // with no signed-in session (sign-in needs a hardware-bound key), sends nothing and wipes the
    // body.
    @Test fun discoveryTransportSendsNothingWithoutASession() {
        assertThrows(IllegalArgumentException::class.java) {
            NativeDiscoveryTransportTargets(NativeMessageTransportTarget.DISCOVERY_CONVERSATION, NativeMessageTransportTarget.DISCOVERY_MEMBERS,
                NativeMessageTransportTarget.DISCOVERY_ROSTER, NativeMessageTransportTarget.DISCOVERY_CHAIN)
        }
        val activity = activity()
        val owner = AndroidNativeVaultOwner(activity, null) {}
        val connection = AndroidNativeTransportConnection(activity, owner, origin)
        val transport = NativeDiscoveryTransport(connection, NativeDiscoveryTransportTargets.draft()) {}
        var answered = false
        assertFalse(transport.conversations { answered = true })
        assertFalse(transport.retry())
        assertFalse(answered)
        transport.close()
        connection.close()
        owner.close()
    }

    private class Exchange(
        val recovery: NativeAccountRecovery,
        var publication: () -> ByteArray,
        var backup: () -> ByteArray,
    ) : NativeAccountExchange {
        val calls = mutableListOf<String>()
        override fun publication(certificate: NativeDeviceCertificate, roster: NativeDeviceRoster, capsule: ByteArray) =
            publication().also { calls += "publication" }
        override fun backup(scope: NativeRecoveryScope, pin: ByteArray) = backup().also { calls += "backup" }
        override fun challenge(attempt: NativeLoginAttempt): ByteArray { calls += "challenge"; return ByteArray(2) }
        override fun completion(attempt: NativeLoginAttempt, recovery: NativeAccountRecovery): ByteArray { calls += "completion"; return ByteArray(2) }
        override fun profile(request: NativeProfileRequest): ByteArray { calls += "profile"; return ByteArray(2) }
    }

    // Sign-in on an existing profile starts only after the server's publication and backup
    // both match the local roster and recovery capsule; the sign-in itself then stops at the
    // server's challenge (here a stub answer).
    @Test fun accountConnectionChecksPublicationAndBackupBeforeSignIn() {
        val access = enrolled()
        val recovery = NativeAccountRecovery(access, scope)
        val certificate = recovery.currentDeviceCertificate()
        val roster = recovery.currentDeviceRoster()
        val capsule = recovery.activeEnvelope()
        val profile = NativeAccountProfile(origin, scope, NativeWire.hex(certificate.authorityId()))
        fun publication(rosterId: String = NativeWire.hex(roster.digest())) = json("rosterId" to rosterId,
            "revision" to roster.revision.toLong(), "capsuleDigest" to NativeWire.hex(NativeWire.hash(capsule)))
        fun backup(account: String = "alice") = NativeFlatJson.encode(linkedMapOf("account" to account, "epoch" to 1L,
            "authorityId" to requireNotNull(profile.publicId), "capsule" to NativeWire.encoded(capsule),
            "capsuleDigest" to NativeWire.hex(NativeWire.hash(capsule)), "roster" to NativeWire.encoded(roster.encoded())))
        val connection = NativeAccountConnection(access, profile, System::nanoTime, System::currentTimeMillis)

        val stale = Exchange(recovery, { publication("1".repeat(64)) }, { backup() })
        assertThrows(IllegalArgumentException::class.java) { connection.check(stale) }
        assertEquals(listOf("publication"), stale.calls)
        val foreign = Exchange(recovery, { publication() }, { backup("mallory") })
        assertThrows(IllegalArgumentException::class.java) { connection.check(foreign) }
        assertEquals(listOf("publication", "backup"), foreign.calls)
        val matching = Exchange(recovery, { publication() }, { backup() })
        assertThrows(Exception::class.java) { connection.check(matching) }
        assertEquals(listOf("publication", "backup", "challenge"), matching.calls)
        // A profile naming another authority is refused before anything is asked.
        val other = Exchange(recovery, { publication() }, { backup() })
        assertThrows(IllegalArgumentException::class.java) {
            NativeAccountConnection(access, profile.copy(publicId = "ab".repeat(32)), System::nanoTime, System::currentTimeMillis).check(other)
        }
        assertTrue(other.calls.isEmpty())
    }

    // Sign-in on screen: the connection dialog offers the check (with a cookie) and, with no vault
    // to open (the owner is never resumed here), ends in the failure message; one flow at a time.
    @Test fun accountConnectionDialogEndsInFailureWithoutAVault() {
        val activity = activity()
        val owner = AndroidNativeVaultOwner(activity, null) {}
        val connection = AndroidNativeAccountConnection(activity, owner, origin)
        val profile = NativeAccountProfile(origin, scope, "ab".repeat(32))
        assertTrue(connection.open(profile, "sid=abc"))
        assertFalse(connection.open(profile))
        shadowOf(Looper.getMainLooper()).idle()
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.native_check_hint), shadowOf(offer).message.toString())
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val result = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(result !== offer)
        assertEquals(activity.getString(R.string.native_entry_failed), shadowOf(result).message.toString())
        connection.close()
        owner.close()
    }
}
