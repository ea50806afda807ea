package app.zenberex.shell.security

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.R
import app.zenberex.shell.standin.Servers
import java.util.concurrent.Executor
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Native sign-in, protected-account enrollment and account restore against the servers stand-in.
 * The owners here are built on a bare activity and never resumed, so the vault steps decline; the
 * hardware-bound enrollment through MainActivity's owner runs in AndroidRatchet3Test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class])
class NativeAccountsTest {
    private val origin = "https://pearl.example"
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val direct = Executor { it.run() }

    companion object {
        /** What the stand-in answers at the capsule path; set per test. */
        @Volatile var capsule: (Servers.Posted) -> MockResponse = { MockResponse().setResponseCode(404) }
        @Volatile var registered = false
    }

    @Before fun servers() {
        Servers.start().clear()
        synchronized(Companion) {
            if (!registered) {
                Servers.on("pearl.example", "POST", "/api/native/draft/recovery/capsule") { capsule(it) }
                Servers.on("pearl.example", "GET", "/api/auth/me") { Servers.json("""{"user":{"id":"u1","username":"alice"}}""") }
                Servers.on("pearl.example", "GET", "/api/native/draft/account") { Servers.json("""{"epoch":null,"authorityId":null}""") }
                registered = true
            }
        }
    }

    /** The backup the server keeps for epoch 1 of u1: capsule sealed under code, roster naming it. */
    private fun backup(code: NativeRecoveryCode): Pair<NativeRecoveryRecord, ByteArray> {
        val source = NativeRecoveryScope("u1", 1, origin)
        val authority = NativeAccountAuthority.generate(source)
        val sealed = authority.recovery(code).encoded()
        val digest = NativeWire.hash(sealed)
        val device = NativeDeviceIdentity.generate(NativeVaultScope("u1", "d1", "account-authority", 1, origin))
        val roster = authority.deviceRoster(null, listOf(authority.certifyDevice(device, digest)))
        val id = NativeWire.hex(authority.publicId())
        return NativeRecoveryRecord(source, id) to NativeFlatJson.encode(linkedMapOf(
            "account" to "u1", "epoch" to 1L, "authorityId" to id, "capsule" to NativeWire.encoded(sealed),
            "capsuleDigest" to NativeWire.hex(digest), "roster" to NativeWire.encoded(roster.encoded()),
        ))
    }

    // The dialogs hide overlay windows, which needs HIDE_OVERLAY_WINDOWS; the manifest does not
    // list it yet, so it is granted here.
    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        .also { shadowOf(it.application).grantPermissions("android.permission.HIDE_OVERLAY_WINDOWS") }

    /** Runs the main looper until a dialog other than [after] shows (the workers are real threads). */
    private fun nextDialog(after: AlertDialog? = null): AlertDialog {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val latest = ShadowAlertDialog.getLatestAlertDialog()
            if (latest != null && latest !== after && latest.isShowing) return latest
            Thread.sleep(25)
        }
        throw AssertionError("no dialog")
    }

    private fun message(dialog: AlertDialog) = shadowOf(dialog).message.toString()

    // The record's backup comes from the server; the code typed into the restore presenter
    // opens its capsule for the next epoch, and a wrong code leaves the presenter in its error state.
    @Test fun restoreOpensTheServersCapsuleWithTheRightCodeOnly() {
        val code = NativeRecoveryCode.generate()
        val typed = String(code.forNativeDisplay()).replace("-", "")
        val (record, answer) = backup(code)
        capsule = { Servers.json(String(answer, Charsets.UTF_8)) }
        val client = AndroidNativeAccountClient(origin)
        val backup = NativeRecoveryBackup.verify(record, client.read(client.backup(record.scope, record.pin())))
        assertEquals("""{"account":"u1","epoch":1,"authorityId":"${record.authorityId}"}""",
            Servers.posted("pearl.example", "/api/native/draft/recovery/capsule").single().text())
        val target = NativeVaultScope("u1", "d2", "account-authority", 2, origin)
        val access = softVault(context).access(target, true)
        val recovery = NativeAccountRecovery(access, target)
        val states = mutableListOf<NativeRestoreInputState>()
        var prepared: NativeRecoveryChallenge? = null
        val presenter = NativeRestoreInputPresenter({ access.requireActive() }, { backup.prepare(recovery, it) },
            direct, direct, { states += it }, { prepared = it }, {})
        val wrong = typed.map { if (it == 'A') 'B' else 'A' }.joinToString("")
        wrong.forEach(presenter::append)
        presenter.submit()
        assertEquals(NativeRestoreInputState(NativeRestoreInputStage.ENTER, 0, true), states.last())
        assertNull(prepared)
        typed.forEach(presenter::append)
        presenter.submit()
        assertEquals(NativeRestoreInputStage.PREPARED, presenter.snapshot().stage)
        // The challenge carries the new epoch's code, not the one just typed.
        val next = requireNotNull(prepared).forNativeDisplay()
        assertEquals(39, next.size)
        assertFalse(String(next).replace("-", "") == typed)
        assertEquals(NativeRecoveryPhase.PENDING, recovery.recoveryPhase(record.scope, record.pin()))
    }

    // A backup whose capsule is sealed for another authority, and the server's own refusals.
    @Test fun wrongBackupsAndServerRefusalsAreRefused() {
        val client = AndroidNativeAccountClient(origin)
        val (record, _) = backup(NativeRecoveryCode.generate())
        val (_, other) = backup(NativeRecoveryCode.generate())
        capsule = { Servers.json(String(other, Charsets.UTF_8)) }
        assertThrows(IllegalArgumentException::class.java) {
            NativeRecoveryBackup.verify(record, client.read(client.backup(record.scope, record.pin())))
        }
        capsule = { Servers.json("""{"error":"invalid_credentials"}""", 401) }
        assertThrows(NativeRestoreRefused::class.java) { client.read(client.backup(record.scope, record.pin())) }
        capsule = { Servers.json("""{"error":"busy"}""", 401) }
        assertThrows(IllegalStateException::class.java) { client.read(client.backup(record.scope, record.pin())) }
    }

    // The site cookie fetches the signed-in account, an epoch-1 profile is reserved for it,
    // and enrollment is handed to the vault owner, which was never resumed and so declines
    // (AndroidNativeVaultOwner.enrollAccount), so the flow ends in the failure message.
    @Test fun enrollmentFromTheSiteCookieReservesTheAccountsProfile() {
        val activity = activity()
        val vault = AndroidNativeVaultOwner(activity, null) {}
        var next: NativeAccountProfile? = null
        val enrollment = AndroidProtectedAccountEnrollment(activity, vault, origin) { next = it; true }
        assertTrue(enrollment.open("sid=abc"))
        val choose = nextDialog()
        assertEquals("sid=abc", Servers.posted("pearl.example", "/api/auth/me").single().headers["Cookie"])
        assertEquals("sid=abc", Servers.posted("pearl.example", "/api/native/draft/account").single().headers["Cookie"])
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val offer = nextDialog(choose)
        val reserved = requireNotNull(NativeAccountProfiles(AndroidAccountProfiles(context)).active(origin, "u1"))
        assertEquals(1L, reserved.scope.epoch)
        assertNull(reserved.publicId)
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(activity.getString(R.string.native_enrollment_failed), message(nextDialog(offer)))
        assertNull(next)
        enrollment.close()
        vault.close()
    }

    // The entry and the transport connection: the entry runs one flow at a time, and the connection
    // takes no native request before a session exists.
    @Test fun entryAndConnectionRefuseWithoutASignedInSession() {
        val activity = activity()
        val vault = AndroidNativeVaultOwner(activity, null) {}
        val profile = NativeAccountProfile(origin, NativeVaultScope("u1", "d1", "account-authority", 2, origin), "ab".repeat(32))
        val entry = AndroidNativeAccountEntry(activity, vault, origin)
        assertTrue(entry.open())
        assertFalse(entry.open())
        assertFalse(entry.connect(profile))
        entry.cancel()
        val connection = AndroidNativeTransportConnection(activity, vault, origin)
        assertFalse(connection.open(NativeAccountProfile("https://other.example", profile.scope.copy(realm = "https://other.example"), profile.publicId)))
        val body = """{"a":1}""".toByteArray()
        val claim = NativeTransportRequestClaim.create(NativeMessageTransportTarget.BEGIN, body.copyOf())
        var answered = false
        assertFalse(connection.sendNative(claim, body) { answered = true })
        assertArrayEquals(ByteArray(body.size), body)
        assertFalse(connection.retryPendingNative(claim) { answered = true })
        assertFalse(connection.cancelPendingNative(claim))
        assertFalse(answered)
        connection.close()
        entry.close()
        vault.close()
    }

    // The bootstrap takes the caller's request slot for its run, so a slot already held
    // refuses a second run, and a run that cannot reach the vault ends with a null result.
    @Test fun legacyBootstrapHoldsTheRequestSlotAndEndsWithoutAVault() {
        val activity = activity()
        val vault = AndroidNativeVaultOwner(activity, null) {}
        val bootstrap = AndroidNativeLegacyBootstrapCoordinator(activity, vault, origin)
        val profile = NativeAccountProfile(origin, NativeVaultScope("u1", "d1", "account-authority", 1, origin), "ab".repeat(32))
        val busy = NativeVaultRequestOwner().also { assertNotNull(it.hold(NativeVaultRequest {})) }
        assertFalse(bootstrap.start(profile, busy) { })
        val owner = NativeVaultRequestOwner()
        val results = mutableListOf<NativeLegacyBootstrapPrepared?>()
        assertTrue(bootstrap.start(profile, owner) { results += it })
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (results.isNotEmpty()) return@repeat
            Thread.sleep(25)
        }
        assertEquals(listOf<NativeLegacyBootstrapPrepared?>(null), results)
        // The run released the slot when it ended.
        assertNotNull(owner.hold(NativeVaultRequest {}))
        bootstrap.close()
        vault.close()
    }

    // First epoch: one publication run at a time; the vault owner, never resumed, opens no
    // vault (AndroidNativeVaultOwner.request), so the run ends with a null receipt, as a cancelled run does.
    @Test fun publicationRunsOnceAndEndsAtTheVaultsRefusal() {
        val activity = activity()
        val vault = AndroidNativeVaultOwner(activity, null) {}
        val publication = AndroidNativeEnrollmentPublicationCoordinator(activity, vault, origin) {}
        val profile = NativeAccountProfiles(AndroidAccountProfiles(context)).reserve(origin, NativeEnrollmentAccount("u1", "alice"))
        val results = mutableListOf<NativeHardwareEnrollmentReceipt?>()
        assertTrue(publication.start(profile, NativeVaultRequestOwner()) { results += it })
        assertFalse(publication.start(profile, NativeVaultRequestOwner()) { results += it })
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (results.isNotEmpty()) return@repeat
            Thread.sleep(25)
        }
        assertEquals(listOf<NativeHardwareEnrollmentReceipt?>(null), results)
        assertTrue(publication.start(profile, NativeVaultRequestOwner()) { results += it })
        publication.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<NativeHardwareEnrollmentReceipt?>(null, null), results)
        publication.close()
        vault.close()
    }
}
