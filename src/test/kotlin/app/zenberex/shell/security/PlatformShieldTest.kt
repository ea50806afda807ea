/*
 * Runs AndroidPlatformShield on a bare Robolectric activity at API 35, recording what it drives
 * through three callbacks. One callback counts window leases and returns a closer that counts
 * releases, one records each guard triple, and one collects sent events. One test reads the status
 * JSON, and the other checks that secret mode holds a single lease and that clipboard copies are
 * size-limited and marked sensitive.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.content.ClipDescription
import android.content.ClipboardManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import javax.crypto.KeyGenerator

/**
 * The platform shield on its own, without MainActivity: status() and the
 * guard and lease it drives. `pearl:protection` is sent only from the API 36 advanced-protection
 * callback, which SDK 35 never registers, so that path does not run here.
 */
@RunWith(RobolectricTestRunner::class)
class PlatformShieldTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val guards = mutableListOf<Triple<Boolean, Boolean, Boolean>>()
    private val events = mutableListOf<String>()
    private var leases = 0
    private var released = 0
    /**
     * A lease is counted when taken and its release is counted when the returned AutoCloseable
     * closes.
     */
    private val shield = AndroidPlatformShield(activity, { leases++; AutoCloseable { released++ } },
        { a, b, c -> guards += Triple(a, b, c) }, { events += it })

    @Test fun statusReportsTheProtectionsOfTheApiAndTheWeakestKey() {
        // A key exists in AndroidKeyStore before status() is read; the test expects it to be
        // reported as "tee".
        KeyGenerator.getInstance("AES", "AndroidKeyStore").apply {
            init(KeyGenParameterSpec.Builder("probe", KeyProperties.PURPOSE_ENCRYPT).setKeySize(256).build())
        }.generateKey()
        val status = JSONObject(shield.status())
        assertEquals(35, status.getInt("api"))
        // This is an exact string comparison, so the order of the protections matters as well as
        // their set.
        assertEquals("[\"clipboard\",\"screenshot\",\"accessibility\",\"recording\",\"sharing\",\"sender\"]", status.getJSONArray("on").toString())
        assertFalse(status.getBoolean("strict"))
        // The stand-in's keys are in the trusted environment; no chip name is reported for them.
        assertEquals("tee", status.getString("keys"))
        assertEquals("", status.getString("chip"))
        assertTrue(shield.linkPreviews())
        // By this point the guard callback has fired exactly once, with all three flags false.
        assertEquals(listOf(Triple(false, false, false)), guards)
        assertTrue(events.isEmpty())
    }

    @Test fun secretHoldsOneWindowLeaseAndCopiesAreSensitive() {
        shield.start()
        // Two secret(true) calls and typing(true) still take only one lease.
        shield.secret(true); shield.secret(true); shield.typing(true)
        assertEquals(1, leases)
        // A single secret(false) releases that lease even though secret(true) came twice, so calls
        // are not counted.
        shield.secret(false)
        assertEquals(1, released)
        assertEquals(Triple(false, true, false), guards.last())
        // A 4,097-character copy is refused, and a 6-character copy is placed on the clipboard.
        assertFalse(shield.copy("x".repeat(4097)))
        assertTrue(shield.copy("123456"))
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The stored clip is flagged with ClipDescription.EXTRA_IS_SENSITIVE.
        assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        shield.close()
        // After close(), secret(true) takes no new lease.
        shield.secret(true)
        assertEquals(1, leases)
    }
}
