package app.zenberex.shell.security

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.Executor
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The vault chain below AndroidNativeVaultOwner: the controller on the app's own SQLite records,
 * journal and roots in noBackupFilesDir/native-vault-v1, and the detached signing gate. The controller
 * tests put [SoftKeys] (a software wrapping key in the credential-window mode) in place of the AndroidKeyStore
 * key, so each prompt can be answered, refused or given another key at once; the owner's tests at the end run on
 * the key-store stand-in's TEE keys, which AndroidVaultWrappingKeys accepts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class])
class NativeVaultTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val scope = NativeVaultScope("alice", "phone1", "account-authority", 1, "https://example.com")
    private val direct = Executor { it.run() }

    /** The prompt's answer: the ticket's cipher when approved, null when refused. */
    private var answer: (NativeVaultCustody.Unlock) -> Cipher? = { it.cipher }
    private var keys = SoftKeys()
    private var lockedNotices = 0

    // Wired as AndroidNativeVaultOwner wires it, on [keys] in place of the key store's, with the prompt answered at once.
    private fun controller(): NativeVaultController {
        val journal = AndroidAccountJournalStore(context)
        val storage = AndroidVaultRecords(context)
        return NativeVaultController(
            custody = { NativeVaultCustody(keys, NativeAccountJournalRoots(journal, AndroidVaultRoots(context), storage), System::nanoTime) },
            records = NativeAccountJournalRecords(journal, storage),
            authentication = { _, _, ticket, complete -> complete(answer(ticket)); AutoCloseable {} },
            timers = { _, _ -> AutoCloseable {} },
            worker = direct,
            notifications = direct,
            clock = System::nanoTime,
            deviceReady = { true },
            locked = { lockedNotices++ },
        ).also { it.resume() }
    }

    private fun open(vault: NativeVaultController, enroll: Boolean): NativeVaultAccess? {
        var delivered: NativeVaultAccess? = null
        var calls = 0
        assertNotNull(vault.request(scope, enroll) { calls++; delivered = it })
        assertEquals(1, calls)
        return delivered
    }

    private val records = setOf("account/authority", "account/recovery-pending")

    @Test fun custodyRequestStoresRecordsAndReadsThemBackAfterLock() {
        val vault: NativeVaultController = controller()
        val authority = ByteArray(40) { 7 }
        requireNotNull(open(vault, enroll = true)).transaction(records) { transaction ->
            transaction.put("account/authority", authority)
            transaction.put("account/recovery-pending", ByteArray(20) { 1 })
        }
        // Locked as on screen-off; the activity then resumes.
        vault.lock()
        vault.resume()
        val access = requireNotNull(open(vault, enroll = false))
        access.transaction(records) { transaction ->
            assertArrayEquals(authority, transaction["account/authority"])
        }
        // The records lie sealed on disk: the plaintext is nowhere in the database file.
        val db = java.io.File(context.noBackupFilesDir, "native-vault-v1/records.db").readBytes()
        assertTrue(db.isNotEmpty() && !String(db, Charsets.ISO_8859_1).contains(String(authority, Charsets.ISO_8859_1)))
    }

    @Test fun refusedOrWrongPromptLeavesTheVaultLocked() {
        val vault: NativeVaultController = controller()
        requireNotNull(open(vault, enroll = true)).transaction(records) { transaction ->
            records.forEach { transaction.put(it, ByteArray(20)) }
        }
        vault.lock()
        vault.resume()
        answer = { null }
        assertNull(open(vault, enroll = false))
        // A key other than the one that wrapped the root cannot unwrap it.
        answer = { it.cipher }
        keys = SoftKeys()
        assertNull(open(vault, enroll = false))
        // A second enrollment over an existing root is refused too.
        assertNull(open(vault, enroll = true))
    }

    @Test fun pauseLocksAnOpenSessionAndCredentialDrainWaitsForTheBackground() {
        val vault: NativeVaultController = controller()
        val access = requireNotNull(open(vault, enroll = true))
        // Foreground: a restored credential flight is refused.
        expectFailure { vault.restoreCredentialFlight() }
        assertEquals(false, vault.pause())
        expectFailure { access.requireActive() }
        assertEquals(1, lockedNotices)
        // Backgrounded with nothing pending: the drain flight is handed out once.
        val flight = vault.restoreCredentialFlight()
        vault.resume()
        assertNull(vault.request(scope, false) {})
        flight.close()
        assertNotNull(vault.request(scope, false) {})
    }

    @Test fun detachedSigningYieldsAProofThatVerifiesAgainstTheDeviceKey() {
        val device = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val signing = device.generateKeyPair()
        val plan = plan(signing.public.encoded, signing.private.encoded)
        val context = ByteArray(64) { 3 }
        val operation = NativeDeviceSigningOperation(plan, NativeVaultAuthenticationMode.CREDENTIAL_WINDOW) {
            Signature.getInstance("SHA256withECDSA").apply { initSign(signing.private) }
        }
        var proof: NativeDeviceSignedProof? = null
        val gate = signingGate(operation) { signed -> proof = signed?.let(operation::proofReceipt) }
        gate.result(true) { operation.finish(operation.signature) }
        val verified = requireNotNull(proof).consume(scope, NativeDeviceSigningPurpose.GROUP_MEMBERSHIP, context) {
            NativeP256.verify(signing.public.encoded, context, it)
        }
        assertTrue(verified.value)
    }

    @Test fun signingGateHoldsAnApprovalWhilePausedAndCompletesOnce() {
        val signing = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val results = mutableListOf<ByteArray?>()
        val operation = NativeDeviceSigningOperation(plan(signing.public.encoded, signing.private.encoded),
            NativeVaultAuthenticationMode.CREDENTIAL_WINDOW) {
            Signature.getInstance("SHA256withECDSA").apply { initSign(signing.private) }
        }
        val gate = signingGate(operation) { results += it }
        gate.pause()
        gate.result(true) { operation.finish(operation.signature) }
        assertEquals(0, results.size)
        // Not ready on resume: the held approval is dropped and null delivered, once.
        gate.resume(false)
        gate.close()
        gate.result(true) { fail(); ByteArray(0) }
        assertEquals(listOf<ByteArray?>(null), results)
    }

    @Test fun peerVerificationTrustsAPeerOnlyWhenItsCheckpointIsTypedBack() {
        val vault: NativeVaultController = controller()
        val access = requireNotNull(open(vault, enroll = true))
        // Account enrollment as the recovery screen drives it: the shown code is typed back.
        val setup = requireNotNull(NativeAccountRecovery(access, scope).resumeEnrollment())
        setup.confirm(setup.forNativeDisplay())
        val vaults = NativeMessagingVaults.open(access, scope,
            NativeAccountJournalRecords(AndroidAccountJournalStore(context), AndroidVaultRecords(context)), AndroidVaultRoots(context))
        // Bob's published roster: one device certified by his account authority.
        val bob = NativeRecoveryScope("bob", 1, scope.realm)
        val bobAuthority = NativeAccountAuthority.generate(bob)
        val device = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val signing = device.generateKeyPair()
        val enrollment = bobAuthority.prepareDeviceCertificate(scope.copy(account = "bob"), signing.public.encoded,
            device.generateKeyPair().public.encoded, ByteArray(32) { 5 })
        val certificate = enrollment.complete(NativeP256.sign(signing.private.encoded,
            bob.context("pearl/device-enrollment/possession/draft2", enrollment.body())))
        val packet = bobAuthority.deviceRoster(null, listOf(certificate)).encoded()
        val presenter = NativePeerVerificationPresenter(vaults.peers.prepareVerification(bob, bobAuthority.publicId(), packet),
            { vaults.requireActive() }, direct, direct, {})
        var shown = CharArray(0)
        presenter.drawCode { shown = it.copyOf() }
        presenter.beginComparison()
        fun typeBack(code: CharArray) {
            code.forEach(presenter::append)
            presenter.submit()
        }
        // A wrong checkpoint is refused and may be retried.
        typeBack(CharArray(64) { '0' })
        assertNull(presenter.confirmation())
        expectFailure { vaults.peers.current("bob") }
        typeBack(shown)
        assertEquals(bob, requireNotNull(presenter.confirmation()).scope)
        assertEquals(1, vaults.peers.current("bob").devices().size)
        // Once trusted, the same peer cannot be verified again.
        expectFailure { vaults.peers.prepareVerification(bob, bobAuthority.publicId(), packet) }
    }

    @Test fun accountLeftoversAreOnlyThatAccountsAndTheSweepStaysSwitchedOff() {
        open(controller(), enroll = true)
        val folder = java.io.File(context.noBackupFilesDir, "native-vault-v1")
        val bob = scope.copy(account = "bob").storageId()
        java.io.File(folder, "$bob.root").writeBytes(ByteArray(64))
        val (durable, locks) = NativeAccountLeftovers.files(scope, folder.list()!!.toList())
        assertTrue(durable.isNotEmpty() && locks.isNotEmpty())
        assertTrue((durable + locks).all { it.startsWith(scope.storageId() + ".") })
        // Keys of the derived role vaults belong to the account too; another account's do not.
        val derived = scope.copy(vault = NativeAccountPermit.DERIVED_ROLES.getValue("peer-trust")).storageId()
        assertEquals(listOf("pearl.native-vault.v1.$derived"),
            NativeAccountLeftovers.aliases(scope, listOf("pearl.native-vault.v1.$bob", "pearl.native-vault.v1.$derived")))
        // The sweep is off in this build, so nothing is erased.
        AndroidNativeAccountSweep.now(context)
        assertTrue(durable.all { java.io.File(folder, it).exists() })
    }

    // MainActivity's owner, on an activity whose device is secure and unlocked.
    private fun owner(launch: (Intent) -> Unit): Pair<Activity, AndroidNativeVaultOwner> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        return activity to AndroidNativeVaultOwner(activity, { AutoCloseable {} }, launch)
    }

    @Test fun credentialDrainAfterProcessDeathFreesThePromptSlot() {
        val (_, owner) = owner { fail("nothing is launched") }
        // The marker saved before the process died comes back as an orphan.
        val launch = NativeCredentialLaunchState("0123456789abcdef0123456789abcdef")
        assertTrue(launch.hasOrphan())
        owner.restoreCredentialDrain()
        owner.resume()
        // Until the orphaned prompt answers, no unlock may start.
        assertNull(owner.request(scope, false) {})
        // MainActivity's launcher callback: an orphan never counts as approval.
        owner.credentialResult(launch.result() == NativeCredentialLaunchState.Result.CURRENT)
        assertNotNull(owner.request(scope, false) {})
        owner.close()
    }

    /**
     * The owner as MainActivity builds it, on the key-store stand-in's TEE keys. Enrolling the scope makes
     * its wrapping key per use, by strong biometric or device credential, so the biometric prompt comes
     * up over the key's cipher (no credential window is launched); the user's touch opens the vault.
     */
    @Test fun ownerEnrollsOnTheKeyStoresKeyAndATouchOpensTheVault() {
        val (_, owner) = owner { fail("a per-use key needs no credential window") }
        owner.resume()
        var delivered: NativeVaultAccess? = null
        assertTrue(owner.authenticate(scope, true) { delivered = it })
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor { delivered }.requireActive()
        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .containsAlias("pearl.native-vault.v1." + scope.storageId()))
        owner.close()
    }

    // The certificate the device key carries, as enrollment makes it, and a group-membership plan.
    private fun plan(public: ByteArray, private: ByteArray): NativeDeviceSigningPlan {
        val root = NativeRecoveryScope(scope.account, scope.epoch, scope.realm)
        val agreement = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair().public.encoded
        val enrollment = NativeAccountAuthority.generate(root).prepareDeviceCertificate(scope, public, agreement, ByteArray(32) { 9 })
        val certificate = enrollment.complete(NativeP256.sign(private,
            root.context("pearl/device-enrollment/possession/draft2", enrollment.body())))
        return NativeDeviceSigningPlan.ratchet3Group(scope, certificate, ByteArray(64) { 3 }, {}, System::nanoTime,
            System::currentTimeMillis)
    }

    // As AndroidNativeVaultOwner.signDetached builds it, without the reservation and window token.
    private fun signingGate(operation: NativeDeviceSigningOperation, complete: (ByteArray?) -> Unit) =
        NativeDetachedSigningGate(direct, direct, {}, { operation.requireDeliveryCurrent() },
            { deliver -> operation.requireDeliveryAdmission(); deliver() }, { operation.close() }, {}, complete)

    private fun expectFailure(run: () -> Unit) {
        try {
            run()
        } catch (_: Exception) {
            return
        }
        fail("expected a failure")
    }
}
