package app.zenberex.shell.security

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import androidx.test.core.app.ApplicationProvider
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.Executor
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
import org.robolectric.shadows.ShadowDialog

/**
 * Group binding approval. Alice's vault runs on the app's records with a software
 * wrapping key (as in NativeVaultTest); Bob is a trusted peer whose device is the group authority
 * and signs the membership with its software key. The Android owners ask AndroidNativeVaultOwner,
 * whose key store holds no wrapping key for that vault (AndroidVaultWrappingKeys.prepare), so
 * through them the approval ends without bindings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class])
class NativeProtectedGroupTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val origin = "https://pearl.example"
    private val scope = NativeVaultScope("alice", "phone1", "account-authority", 1, origin)
    private val bob = NativeRecoveryScope("bob", 1, origin)
    private val direct = Executor { it.run() }

    private val vault: NativeVaultController by lazy { softVault(context) }

    private fun stores(enroll: Boolean = false): NativeMessagingVaults {
        val access = vault.access(scope, enroll)
        if (enroll) requireNotNull(NativeAccountRecovery(access, scope).resumeEnrollment()).let { it.confirm(it.forNativeDisplay()) }
        return NativeMessagingVaults.open(access, scope,
            NativeAccountJournalRecords(AndroidAccountJournalStore(context), AndroidVaultRecords(context)), AndroidVaultRoots(context))
    }

    private fun party(roster: NativeDeviceRoster, device: String) = NativeRatchetParty(roster.scope, device,
        NativeWire.hex(requireNotNull(roster.device(device)).digest()), roster.revision, NativeWire.hex(roster.digest()))

    private class Group(val membership: NativeVerifiedMembership, val alice: NativeRatchetParty, val bob: NativeRatchetParty)

    /**
     * Bob's roster trusted by Alice (checkpoint typed back), Bob's tablet approved as the authority
     * of g1 (checkpoint typed back), and epoch 1 of g1 = {Alice's phone, Bob's tablet} signed by the
     * tablet.
     */
    private fun group(stores: NativeMessagingVaults): Group {
        val authority = NativeAccountAuthority.generate(bob)
        val generator = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val signing: KeyPair = generator.generateKeyPair()
        val enrollment = authority.prepareDeviceCertificate(NativeVaultScope("bob", "tablet", "account-authority", 1, origin),
            signing.public.encoded, generator.generateKeyPair().public.encoded, ByteArray(32) { 5 })
        val certificate = enrollment.complete(NativeP256.sign(signing.private.encoded,
            bob.context("pearl/device-enrollment/possession/draft2", enrollment.body())))
        val presenter = NativePeerVerificationPresenter(stores.peers.prepareVerification(bob, authority.publicId(),
            authority.deviceRoster(null, listOf(certificate)).encoded()), { stores.requireActive() }, direct, direct, {})
        var shown = CharArray(0)
        presenter.drawCode { shown = it.copyOf() }
        presenter.beginComparison()
        shown.forEach(presenter::append)
        presenter.submit()
        requireNotNull(presenter.confirmation())

        val registry = NativeMessagingGroupRegistry(stores)
        val challenge = registry.prepareAuthorityApproval("g1", bob, "tablet")
        assertTrue(registry.installAuthorityApproval(challenge.confirm(challenge.forNativeDisplay())))
        val alice = party(stores.localDeviceRoster(), "phone1")
        val tablet = party(stores.peers.current("bob"), "tablet")
        val (unsigned, pages) = NativeMessagingFanoutMembership.unsigned("g1", 1, "0".repeat(64), tablet, listOf(alice, tablet))
        val signature = NativeP256.sign(signing.private.encoded, NativeMessagingFanoutMembership.proofContext(certificate, unsigned))
        return Group(registry.verifyAndInstall("g1", NativeMessagingFanoutMembership.packet(unsigned, signature), pages), alice, tablet)
    }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun scrolls(view: View): List<ScrollView> = when (view) {
        is ScrollView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { scrolls(view.getChildAt(it)) }
        else -> emptyList()
    }

    // The binding set is staged while the vault is open, reviewed on screen page by page and then
    // as a whole with the vault locked, and the receipt installs it as the conversation's catalog.
    @Test fun groupBindingIsReviewedOnScreenAndInstalled() {
        val stores = stores(enroll = true)
        val group = group(stores)
        stores.endSession()
        val binding = NativeRatchetBinding("g1", "5a".repeat(32), group.alice, group.bob, groupAuthority = group.bob.certificate)
        // Every remote target needs exactly one binding, naming this group's authority.
        assertThrows(IllegalArgumentException::class.java) {
            NativeProtectedGroupBindingCatalog(stores(), System::nanoTime, System::currentTimeMillis)
                .prepare(group.membership, listOf(binding.copy(groupAuthority = "7".repeat(64))))
        }
        val review = NativeProtectedGroupBindingCatalog(stores(), System::nanoTime, System::currentTimeMillis)
            .prepare(group.membership, listOf(binding))
        review.requireDetached()
        // The manifest cannot be confirmed before its pages were reviewed.
        assertThrows(IllegalArgumentException::class.java) { review.confirmReviewedNativeManifest(review.forNativeDisplay()) }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions("android.permission.HIDE_OVERLAY_WINDOWS")
        val receipts = mutableListOf<NativeProtectedGroupReviewReceipt>()
        var dismissed = false
        AndroidProtectedGroupBindingReviewScreen(activity, review, { receipts += it }, { dismissed = true }).show()
        val dialog = ShadowDialog.getLatestDialog()
        val approve = buttons(dialog.window!!.decorView).first()
        val scroll = scrolls(dialog.window!!.decorView).single()
        repeat(2) {
            // Approve stays off until the page has been scrolled to its end.
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(approve.isEnabled)
            scroll.scrollTo(0, scroll.getChildAt(0).height)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(approve.isEnabled)
            approve.performClick()
        }
        val receipt = receipts.single()
        assertFalse(dismissed)

        val opened = stores()
        val catalog = NativeProtectedGroupBindingCatalog(opened, System::nanoTime, System::currentTimeMillis)
        val installed = catalog.install(receipt)
        assertEquals(listOf(binding), installed.bindings)
        assertEquals(installed.header.digest, catalog.current("g1").header.digest)
        // The receipt is spent.
        assertThrows(NativeProtectedGroupReviewExpired::class.java) { catalog.install(receipt) }
    }

    // The pairwise approval asks the vault once and waits for it; a second open on the owner
    // declines and close() ends the pending approval with no bindings, once.
    @Test fun pairwiseApprovalOpensOnceAndCloseDeliversNull() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceSecure(true)
        val owner = AndroidNativeVaultOwner(activity, null) {}.also { it.resume() }
        val approval = AndroidNativeBindingApprovalOwner(activity, owner)
        val profile = NativeAccountProfile(origin, scope, "ab".repeat(32))
        val group = group(stores(enroll = true))
        val binding = NativeRatchetBinding("c1", "5a".repeat(32), group.alice, group.bob)
        val results = mutableListOf<NativeProtectedBindings?>()
        assertTrue(approval.open(profile, bob, listOf(binding)) { results += it })
        assertFalse(approval.open(profile, bob, listOf(binding)) { results += it })
        approval.close()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<NativeProtectedBindings?>(null), results)
        owner.close()
    }

    // The owners' chain: with the vault owner not resumed, the pairwise approval (on its own owner,
    // one approval each) and the group approval both end with no bindings, once.
    @Test fun approvalOwnersEndWithoutBindingsWhenTheVaultRefuses() {
        val group = group(stores(enroll = true))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val owner = AndroidNativeVaultOwner(activity, null) {}
        val approval = AndroidNativeBindingApprovalOwner(activity, owner)
        val profile = NativeAccountProfile(origin, scope, "ab".repeat(32))
        val binding = NativeRatchetBinding("g1", "5a".repeat(32), group.alice, group.bob, groupAuthority = group.bob.certificate)
        val pairwise = AndroidNativeBindingApprovalOwner(activity, owner)
        val declined = mutableListOf<NativeProtectedBindings?>()
        assertFalse(pairwise.open(profile, bob, listOf(binding)) { declined += it })
        assertFalse(pairwise.open(profile, bob, listOf(binding)) { declined += it })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<NativeProtectedBindings?>(null), declined)
        val results = mutableListOf<NativeProtectedGroupBindings?>()
        val started = approval.openGroup(profile, group.membership, listOf(binding)) { results += it }
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (results.isNotEmpty()) return@repeat
            Thread.sleep(20)
        }
        assertFalse(started)
        assertEquals(listOf<NativeProtectedGroupBindings?>(null), results)
        assertFalse(approval.openGroup(profile, group.membership, listOf(binding)) { results += it })
        approval.close()
        owner.close()
    }
}
