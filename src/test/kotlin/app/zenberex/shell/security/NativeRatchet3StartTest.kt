/*
 * Starts a two-device session from a signed bundle and checks that messages then flow through
 * NativeRatchet. Each Device builds its own account authority, a P-256 signing pair and agreement
 * pair, and a device certificate whose possession proof is signed with the signing key. It then
 * describes itself as a party by certificate digest and roster digest and revision. Bob drafts and
 * signs a bundle with one-time entries. Alice verifies the bundle against Bob's certificate,
 * initiates with one offer, and Bob accepts with the matching one-time secret.
 */
package app.zenberex.shell.security

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec

/**
 * A session as NativeRatchet3Messaging starts it: the responder publishes a signed bundle, the
 * initiator starts from it with a one-time offer, and both sides then talk through NativeRatchet.
 */
class NativeRatchet3StartTest {
    private val realm = "https://example.com"
    private val now = 1_700_000_000_000L
    private val context = NativeRatchetMessageContext.direct()

    /**
     * Each device gets a fresh authority, so Alice's and Bob's certificates come from different
     * account authorities, and each roster lists only its own device.
     */
    private class Device(account: String, name: String) {
        val scope = NativeRecoveryScope(account, 1, "https://example.com")
        private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val signing: KeyPair = keys.generateKeyPair()
        val agreement: KeyPair = keys.generateKeyPair()
        val certificate: NativeDeviceCertificate
        val party: NativeRatchetParty
        init {
            val authority = NativeAccountAuthority.generate(scope)
            val enrollment = authority.prepareDeviceCertificate(NativeVaultScope(account, name, "account-authority", 1, "https://example.com"),
                signing.public.encoded, agreement.public.encoded, ByteArray(32) { 5 })
            certificate = enrollment.complete(NativeP256.sign(signing.private.encoded,
                scope.context("pearl/device-enrollment/possession/draft2", enrollment.body())))
            val roster = authority.deviceRoster(null, listOf(certificate))
            party = NativeRatchetParty(scope, name, NativeRatchet3.hex(certificate.digest()), roster.revision, NativeRatchet3.hex(roster.digest()))
        }
        // The local identity step: a P-256 agreement between this device's agreement private key
        // and the peer point it is given. It is passed to initiate and to accept.
        val identity: (ByteArray) -> ByteArray = { point -> NativeP256.agree(agreement.private.encoded, point) }
    }

    private val alice = Device("alice", "phone")
    private val bob = Device("bob", "tablet")

    private fun bundle(): Triple<NativeRatchet3BundleDraft, NativeRatchet3BundleSecrets, ByteArray> {
        // The validity window runs from now to now plus 86,400,000 ms, which is 24 hours. The
        // tests then use the one-time entries at indexes 0 and 1.
        val draft = NativeRatchet3BundleDraft.generate(bob.scope, "tablet", bob.party.certificate, now, now + 86_400_000L, 2)
        val secrets = draft.complete(NativeP256.sign(bob.signing.private.encoded, draft.proofContext()), bob.certificate, now)
        return Triple(draft, secrets, secrets.signed.signed())
    }

    /**
     * The signed bundle is verified against Bob's certificate at the fixed clock before
     * initiating. Bob's certificate supplies the peer identity point, and Alice's agreement key
     * supplies her side.
     */
    private fun initiate(signed: ByteArray, offer: NativeRatchet3OneTimeOffer?) = NativeRatchet3Start.initiate(
        "chat", alice.party, bob.party, null, 1, NativeRatchet3SignedBundle.verify(signed, bob.certificate, now), offer,
        NativeRatchet3Start.identityPoint(bob.certificate), alice.identity,
    )

    /**
     * Bob's side of the start: Alice's certificate supplies the peer point, and Bob's agreement
     * key runs the local step.
     */
    private fun accept(binding: NativeRatchetBinding, start: ByteArray, secrets: NativeRatchet3BundleSecrets, oneTime: NativeRatchet3OneTimeSecret?) =
        NativeRatchet3Start.accept(binding, start, secrets, oneTime, NativeRatchet3Start.identityPoint(alice.certificate), bob.identity)

    /**
     * Renders n as 32 lowercase hex digits, so id(1) is thirty-one zeros followed by 1.
     */
    private fun id(n: Int) = "%032x".format(n)

    @Test
    fun startedSessionCarriesMessagesBothWays() {
        val (draft, secrets, signed) = bundle()
        val initiated = initiate(signed, draft.offers()[1])
        // Alice encrypts her first message before Bob has accepted; the initiated state can send
        // at once.
        val first = NativeRatchet.encrypt(initiated.state, id(1), "hi bob".toByteArray(), now, context)
        // Offer index 1 was used to initiate, so Bob must accept with oneTime[1].
        val responder = accept(initiated.binding, initiated.start, secrets, draft.oneTime[1])
        val opened = NativeRatchet.decrypt(responder, first.envelope, now, context)
        assertArrayEquals("hi bob".toByteArray(), opened.plaintext)
        // What NativeRatchet3Messaging requires of a first message.
        assertEquals(id(1), opened.messageId)
        val reply = NativeRatchet.encrypt(opened.state, id(2), "hi alice".toByteArray(), now, context)
        // first.state is Alice's state after sending, and it opens Bob's reply.
        assertArrayEquals("hi alice".toByteArray(), NativeRatchet.decrypt(first.state, reply.envelope, now, context).plaintext)
        // The envelope, once opened, is refused on the advanced state.
        try {
            NativeRatchet.decrypt(opened.state, first.envelope, now, context)
            fail("replay opened")
        } catch (_: NativeRatchetRejected) {
        }
    }

    @Test
    fun startIsRefusedWithTheWrongOneTimeKeyATamperedPacketOrAnotherBundle() {
        val (draft, secrets, signed) = bundle()
        val initiated = initiate(signed, draft.offers()[0])
        // Only NativeRatchet3Rejected counts as a refusal here, not NativeRatchetRejected.
        fun refused(run: () -> Unit) = try {
            run()
            fail("start accepted")
        } catch (_: NativeRatchet3Rejected) {
        }
        // The start used offer 0, so the secret at index 1 does not match, and a null secret fails
        // on the next line.
        refused { accept(initiated.binding, initiated.start, secrets, draft.oneTime[1]) }
        refused { accept(initiated.binding, initiated.start, secrets, null) }
        // Flips the low bit of byte 200 of the start packet.
        val tampered = initiated.start.copyOf().also { it[200] = (it[200].toInt() xor 1).toByte() }
        refused { accept(initiated.binding, tampered, secrets, draft.oneTime[0]) }
        // Secrets from a second, freshly generated bundle cannot accept a start built from the
        // first.
        val (_, other, _) = bundle()
        refused { accept(initiated.binding, initiated.start, other, draft.oneTime[0]) }
    }
}
