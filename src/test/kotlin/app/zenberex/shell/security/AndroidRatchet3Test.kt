package app.zenberex.shell.security

import android.app.AlertDialog
import android.app.Dialog
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.zenberex.shell.MainActivity
import app.zenberex.shell.R
import app.zenberex.shell.bridge
import app.zenberex.shell.shell
import app.zenberex.shell.waitFor
import app.zenberex.shell.RouteKeeper
import app.zenberex.shell.VoiceTest
import app.zenberex.shell.security.Ratchet3Party.Companion.text
import app.zenberex.shell.standin.Servers
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.net.ProxySelector
import java.security.KeyStore
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * The Android-side Ratchet3 jobs, run behind AndroidRatchet3.enabled() (switched on here by a
 * shadow, the build's switch staying off) through the same classes, on the key-store stand-in's
 * keys. Alice is provisioned through AndroidRatchet3 and reaches the relay over the servers
 * stand-in; her peer bob is a party at the seam (Ratchet3Party).
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [DirectoryOpeningLinux::class, AndroidRatchet3Test.SwitchedOn::class, VoiceTest.AllScripts::class],
    instrumentedPackages = ["app.zenberex.shell.security.AndroidRatchet3"],
)
class AndroidRatchet3Test {
    /** The production opt-in, on. */
    @Implements(AndroidRatchet3::class, isInAndroidSdk = false)
    class SwitchedOn {
        @Implementation fun enabled(): Boolean = true
    }

    companion object {
        /** The relay the servers stand-in's ordinary Ratchet3 endpoints answer from; set per test. */
        @Volatile var relayed: NativeRatchet3Exchange? = null
        @Volatile var routed = false
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val origin = "https://messenger.example"
    private val prefs = context.getSharedPreferences("pearl.ratchet3", Context.MODE_PRIVATE)
    private val relay = Ratchet3Relay()
    private val heard = ArrayBlockingQueue<Pair<String, String>>(64)
    private val message = "0123456789abcdef0123456789abcdef"

    @Before fun setUp() {
        Servers.start().clear()
        VoiceTest.AllScripts.run.clear()
        // AndroidRatchet3 keeps what it built from the last test's application.
        AndroidRatchet3::class.java.getDeclaredField("held").apply { isAccessible = true }.set(null, null)
        AndroidRatchet3.events = { name, detail -> heard.add(name to detail) }
        AndroidRatchet3Files.events = { name, detail -> heard.add(name to detail) }
        AndroidRatchet3Files.clear(context)
    }

    /**
     * The switch's shadow gives this class its own sandbox, whose RouteKeeper also claims the
     * JVM's ProxySelector: hand back the one it found, or the other sandbox's would wrap it in a loop.
     */
    @After fun release() {
        ProxySelector.setDefault(RouteKeeper::class.java.getDeclaredField("fallback").apply { isAccessible = true }.get(null) as ProxySelector?)
    }

    /** A party whose account is this phone's packaged profile at the messaging origin. */
    private fun party(account: String) =
        Ratchet3Party(context, NativeAccountProfiles(AndroidAccountProfiles(context)).reserve(origin, NativeEnrollmentAccount(account, account)).scope)

    /** What provision, register and delegated keep in pearl.ratchet3 once they succeed. */
    private fun kept(party: Ratchet3Party, expires: Long = relay.grant) {
        prefs.edit().putString("account", party.account).putString("published", party.scope.storageId()).putLong("expires", expires).commit()
    }

    /** Waits on the worker: a job queued before this has run. */
    private fun drained() = AndroidRatchet3.upkeep(context)

    private fun <T> answered(start: ((T) -> Unit) -> Unit): T {
        val answer = ArrayBlockingQueue<List<T>>(1)
        start { answer.add(listOf(it)) }
        return answer.poll(20, TimeUnit.SECONDS)!!.single()
    }

    /**
     * Alice provisioned, registered and delegated through AndroidRatchet3 (her ordinary keys in the key
     * store), reaching [relay] over the servers stand-in; bob a party at the seam.
     */
    private fun provisioned(): Pair<Ratchet3Party, Ratchet3Party> {
        val alice = party("alice").also { it.vault() }
        relayed = relay.exchange(alice)
        synchronized(Companion) {
            if (!routed) Servers.on("messenger.example", "POST", "/api/native/draft/.*") { call ->
                Servers.json(String(relayed!!.call(NativeMessageTransportTarget.values().single { it.path == call.path }, call.body)))
            }
            routed = true
        }
        alice.stores().use { alice.roster = it.localDeviceRoster(); AndroidRatchet3.provision(context, alice.scope, it) }
        AndroidRatchet3.register(context, alice.scope, relay.exchange(alice))
        val delegation = AndroidRatchet3.delegation(context, alice.scope)
        AndroidRatchet3.delegated(context, alice.scope, delegation, alice.deviceSign(delegation.context()), relay.exchange(alice))
        heard.clear()
        return alice to party("bob").also { it.enroll(relay) }
    }

    private fun pair(): Pair<Ratchet3Party, Ratchet3Party> {
        val alice = party("alice").also { it.enroll(relay) }
        val bob = party("bob").also { it.enroll(relay) }
        kept(alice)
        return alice to bob
    }

    @Test fun provisionRegisterAndDelegationRunOnTheStandInKeysAndUpkeepIsEnqueuedEverySixHours() {
        val alice = party("alice").also { it.vault() }
        alice.stores().use { AndroidRatchet3.provision(context, alice.scope, it) }
        assertEquals("alice", prefs.getString("account", null))
        AndroidRatchet3.register(context, alice.scope, relay.exchange(alice))
        assertEquals(relay.grant, prefs.getLong("expires", 0))
        assertNotNull(AndroidRatchet3.delegation(context, alice.scope))

        kept(alice)
        AndroidRatchet3.keepFresh(context)
        // The grant is far from expiry, so the upkeep has nothing to renew.
        assertTrue(drained())
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("pearl-ratchet3-upkeep").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(TimeUnit.HOURS.toMillis(6), work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
    }

    @Test fun sendReadAndWordsRunThroughAndroidRatchet3AndADeleteIsTooShortForTheWire() {
        val (alice, bob) = provisioned()
        assertTrue(answered { done -> assertTrue(AndroidRatchet3.send(context, "chat", "bob", message, text("hi bob"), null, done)) })
        bob.sync()
        assertEquals("hi bob", NativePlatformPolicy.notifyText(String(bob.desk.read("chat", message))))
        // Bob answers; the phone pulls, reads and words it.
        val reply = "fedcba9876543210fedcba9876543210"
        bob.desk.send("chat", "alice", text("hi alice").toByteArray(), reply)
        assertEquals("hi alice", answered { done -> AndroidRatchet3.words(context, "chat", reply, done) })
        assertEquals(text("hi alice"), AndroidRatchet3.read(context, "chat", reply))
        // A delete's envelope is shorter than the 216 bytes NativeRatchet3Item (and the wire) require.
        assertFalse(answered { done -> assertTrue(AndroidRatchet3.delete(context, "chat", "bob", "%032x".format(1), message, done)) })
    }

    @Test fun wakePullsAnArrivalAndTellsTheWindow() {
        val (_, bob) = provisioned()
        bob.desk.discover("chat", "alice")
        bob.desk.send("chat", "alice", text("hi alice").toByteArray(), message)
        assertTrue(AndroidRatchet3.wake(context))
        drained()
        assertEquals("pearl:ratchet3" to """{"arrived":[{"conversation":"chat","message":"$message"}]}""", heard.poll(20, TimeUnit.SECONDS))
    }

    @Test fun aSealedFileIsServedToTheReaderAsTheSameBytes() {
        val (_, bob) = provisioned()
        val plain = Random(7).nextBytes(150_000)
        served()
        CookieManager.getInstance().setCookie(origin, "__Host-session=s1")
        CookieManager.getInstance().setCookie(origin, "__Host-csrf=c1")
        val handle = AndroidRatchet3Files.open(context, "chat", message, 0)
        plain.asList().chunked(60_000).forEach { assertTrue(AndroidRatchet3Files.write(handle, Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE))) }
        assertTrue(AndroidRatchet3Files.seal(handle))
        // The upload reports its progress and then its end.
        assertTrue(generateSequence { heard.poll(20, TimeUnit.SECONDS)!! }.map { JSONObject(it.second) }.first { it.has("ok") }.getBoolean("ok"))
        assertEquals("c1", Servers.posted("messenger.example", "/api/conversations/chat/uploads").single().headers["x-csrf-token"])
        assertTrue(answered { done -> AndroidRatchet3.sendFiles(context, "chat", "bob", message, """{"kind":"image"}""", listOf(handle), done) })
        // The reader lists the sent file and is served it.
        bob.sync()
        val listed = JSONObject(AndroidRatchet3Files.list(context, "chat", message) { bob.desk.files("chat", message) }!!.removeSurrounding("[", "]"))
        assertEquals(plain.size.toLong(), listed.getLong("size"))
        val served = AndroidRatchet3Files.intercept(get("$origin/__ratchet3__/${listed.getString("handle")}?type=image/png"))!!
        assertEquals(200, served.statusCode)
        assertArrayEquals(plain, served.data.readBytes())
    }

    /**
     * Alice here is a seam party: her ordinary root is sealed under its software key, so AndroidRatchet3
     * finds no ordinary key of hers in the key store (AndroidOrdinaryKeys.kt:47, NativeVaultLocked) and
     * both jobs end refused. Their approvals are signed by her device key through the vault's prompt,
     * which only the hardware enrollment (the protected-account test) puts in the key store.
     */
    @Test fun membersAndPhoneConfirmFindNoOrdinaryKeyForASeamAccountAndRunAtTheDesk() {
        val (alice, bob) = pair()
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.ratchet3Members("room", ""))
        assertTrue(activity.confirmPending())
        drained()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("""{"conversation":"room","ok":false,"cancelled":false}""", event("ratchet3-members"))
        // The confirmation fetch was refused and released, so another may start.
        assertTrue(activity.confirmPending())
        // Below them: the members' draft, and an approval signed by the device key and a denial.
        val draft = alice.desk.draftMembers("room")
        assertEquals(2 to 2, draft.people to draft.devices)
        val now = System.currentTimeMillis()
        relay.asks += listOf("a", "b").map { linkedMapOf("id" to it.repeat(64), "kind" to "link-device", "subject" to "request-1",
            "facts" to listOf("1700000000000", "android.phone.pearl", "1"), "createdAt" to now, "expiresAt" to now + 60_000) }
        val (yes, no) = NativePhoneConfirm.pending(relay.exchange(alice).call(NativeMessageTransportTarget.CONFIRM_PENDING, NativePhoneConfirm.pendingBody()))
        val signature = alice.deviceSign(NativePhoneConfirm.statement(NativeRecoveryScope(alice.account, 1, origin), alice.device, yes))
        NativePhoneConfirm.answered(relay.exchange(alice).call(NativeMessageTransportTarget.CONFIRM_ANSWER, NativePhoneConfirm.answer(yes, signature)), yes, yes = true)
        NativePhoneConfirm.answered(relay.exchange(alice).call(NativeMessageTransportTarget.CONFIRM_ANSWER, NativePhoneConfirm.answer(no, null)), no, yes = false)
    }

    @Test fun protectedAccountEnrollmentFromTheSiteCookieEndsInAHardwareBoundProfile() {
        Servers.put("pearl.example", "/api/auth/me", """{"user":{"id":"u1","username":"alice"}}""".toByteArray(), "application/json")
        Servers.put("pearl.example", "/api/native/draft/account", """{"epoch":null,"authorityId":null}""".toByteArray(), "application/json")
        val activity = shell().get()
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        CookieManager.getInstance().setCookie("https://pearl.example", "sid=abc")
        assertTrue(activity.bridge.openProtectedAccount())
        fun dialog(after: Dialog? = null) = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it !== after && it.isShowing } }
        fun touch() = waitFor { ShadowBiometricPrompt.getCurrentPrompt() }.also { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // Begin for the unassigned account, then begin for its reserved profile, then the vault's touch.
        val choose = dialog() as AlertDialog
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val offer = dialog(choose) as AlertDialog
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        touch()
        // The recovery code shown is written down, then typed back.
        val screen = views(dialog(offer).window!!.decorView)
        val code = screen.filterIsInstance<TextView>().map { it.text.filter(Char::isLetterOrDigit) }.first { it.length == 32 }
        fun press(text: String) = screen.filterIsInstance<Button>().first { it.text == text }.performClick().also { shadowOf(Looper.getMainLooper()).idle() }
        press(activity.getString(R.string.native_recovery_written))
        code.forEach { press(it.toString()) }
        press(activity.getString(R.string.native_recovery_confirm))
        // The device key signs its enrollment with a touch, and a last touch opens the vault to finish it.
        touch()
        touch()
        // The profile now carries the account's public id, shown to the user, over a device key in the key store.
        val saved = shadowOf(dialog(offer) as AlertDialog).message.toString()
        val profile = NativeAccountProfiles(AndroidAccountProfiles(context)).active("https://pearl.example", "u1")!!
        assertEquals(activity.getString(R.string.native_enrollment_saved, profile.publicId!!.chunked(8).joinToString(" ")), saved)
        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("pearl.native-device-signing.v1." + profile.scope.storageId()))
    }

    @Test fun anExpiredGrantAWrongFileKeyAndPathsOutsideTheFilesAreRefused() {
        kept(party("alice").also { it.account(relay) }, expires = 1)
        assertFalse(AndroidRatchet3.ready(context))
        assertEquals("", AndroidRatchet3Files.open(context, "chat", message, 0))
        // A sealed file opened with another key.
        val blob = ByteArrayOutputStream()
        val right = NativeRatchet3FileSealer(message, 0, blob).use { it.write(Random(7).nextBytes(1000)); it.finish() }.attachment("a2")
        Servers.put("messenger.example", "/api/attachments/a2", blob.toByteArray())
        CookieManager.getInstance().setCookie(origin, "__Host-session=s1")
        val wrong = NativeRatchet3Attachment(right.algorithm, ByteArray(32) { 1 }, right.digest(), right.size, right.upload)
        val handle = JSONObject(AndroidRatchet3Files.list(context, "chat", message) { listOf(wrong) }!!.removeSurrounding("[", "]")).getString("handle")
        assertThrows(NativeRatchet3Rejected::class.java) { AndroidRatchet3Files.intercept(get("$origin/__ratchet3__/$handle"))!!.data.readBytes() }
        // Paths outside /__ratchet3__/, or another host, are left to the WebView.
        assertNull(AndroidRatchet3Files.intercept(get("$origin/api/attachments/a2")))
        assertNull(AndroidRatchet3Files.intercept(get("https://pearl.example/__ratchet3__/$handle")))
        assertEquals(404, AndroidRatchet3Files.intercept(get("$origin/__ratchet3__/" + "0".repeat(32)))!!.statusCode)
    }

    private fun event(name: String): String? {
        val start = "window.dispatchEvent(new CustomEvent('pearl:$name',{detail:"
        return VoiceTest.AllScripts.run.lastOrNull { it.startsWith(start) }?.removePrefix(start)?.removeSuffix("}))")
    }

    private fun get(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** The messaging origin's upload and attachment endpoints, over one stored blob. */
    private fun served() {
        val blob = ByteArrayOutputStream()
        Servers.on("messenger.example", "POST", "/api/conversations/[^/]+/uploads") { Servers.json("""{"uploadId":"u1"}""") }
        Servers.on("messenger.example", "PUT", "/api/uploads/u1/bytes") { synchronized(blob) { blob.write(it.body); Servers.json("""{"at":${blob.size()}}""") } }
        Servers.on("messenger.example", "GET", "/api/uploads/u1") { Servers.json("""{"at":${blob.size()}}""") }
        Servers.on("messenger.example", "POST", "/api/uploads/u1/finish") { Servers.json("""{"attachmentId":"a1","byteSize":${blob.size()}}""") }
        Servers.on("messenger.example", "GET", "/api/attachments/a1") { call ->
            val (from, to) = call.headers["Range"]!!.removePrefix("bytes=").split('-').map(String::toInt)
            val bytes = blob.toByteArray()
            MockResponse().setResponseCode(206).setBody(Buffer().write(bytes.copyOfRange(from, minOf(bytes.size, to + 1))))
        }
    }
}
