package app.zenberex.shell.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.security.Ratchet3Party.Companion.text
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Two enrolled accounts talk through NativeRatchet3Desk as AndroidRatchet3 builds it (see Ratchet3Party). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class])
class NativeRatchet3DeskTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun twoAccountsExchangeMessagesBothWaysThroughTheDeskAndRefuseReplaysAndTampering() {
        val relay = Ratchet3Relay()
        val alice = Ratchet3Party(context, "alice", "phone").also { it.enroll(relay) }
        val bob = Ratchet3Party(context, "bob", "tablet").also { it.enroll(relay) }
        // AndroidRatchet3.post: an unverified peer is discovered before the send.
        alice.desk.discover("chat", "bob")
        val first = alice.desk.send("chat", "bob", text("hi bob").toByteArray())
        val arrived = bob.sync()
        assertEquals(listOf(first), arrived.map { it.messageId })
        assertArrayEquals(text("hi bob").toByteArray(), bob.desk.read("chat", first))
        val reply = bob.desk.send("chat", "alice", text("hi alice").toByteArray())
        assertEquals(listOf(reply), alice.sync().map { it.messageId })
        assertArrayEquals(text("hi alice").toByteArray(), alice.desk.read("chat", reply))

        // The relay hands bob alice's first envelope again, and then one with a flipped byte.
        val original = relay.sent.first { it["message"] == first }
        relay.deliver("bob", original)
        val bytes = NativeWire.bytes(original["envelope"] as String, 1, 65_536).also { it[it.size - 20] = (it[it.size - 20].toInt() xor 1).toByte() }
        relay.deliver("bob", original + mapOf("message" to "%032x".format(7), "envelope" to NativeWire.encoded(bytes),
            "digest" to NativeWire.hex(NativeWire.hash(bytes))))
        assertTrue(bob.sync().isEmpty())
        // Both were handled (acknowledged), and the message still reads as first sent.
        assertTrue(relay.inbox["bob"].orEmpty().isEmpty())
        assertArrayEquals(text("hi bob").toByteArray(), bob.desk.read("chat", first))
        assertTrue(runCatching { bob.desk.read("chat", "%032x".format(7)) }.isFailure)
    }
}
