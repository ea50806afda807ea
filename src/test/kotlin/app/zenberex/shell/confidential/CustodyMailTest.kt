/*
 * Runs two KeyService instances, alice and bob, each with its own PIN and registered account, and
 * passes sealed envelopes from alice to bob. A seal needs either an existing session or bob's
 * prekey bundle. open decrypts and returns a token but keeps nothing; only commit with that token
 * makes the opening stick, after which the same envelope no longer opens. Locking and
 * forgetSessions each drop state that the other steps rely on.
 */
package app.zenberex.shell.confidential

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two devices exchange sealed messages; opening commits only through its token. */
@RunWith(RobolectricTestRunner::class)
class CustodyMailTest {
    private lateinit var alice: KeyService
    private lateinit var bob: KeyService
    /**
     * Bob's registered device; alice uses its identity and prekeys to address him and to start a
     * session.
     */
    private lateinit var bobDevice: JSONObject

    @Before fun setUp() {
        alice = custody("alice"); bob = custody("bob")
        alice.ask("create", "pin" to "111111"); bob.ask("create", "pin" to "222222")
        alice.ask("register", "userId" to "alice")
        bobDevice = bob.ask("register", "userId" to "bob").getJSONObject("device")
    }

    /**
     * Seals the text for bob and returns the single envelope; out and meta are passed through as
     * recipient fields.
     */
    private fun send(text: String, out: String, bundle: Boolean = false): String {
        val to = JSONObject().put("userId", "bob").put("out", out).put("meta", JSONObject())
            .put("identity", bobDevice.getJSONObject("identity"))
        // With bundle set, the recipient also carries bob's signed prekey and the first of his KEM
        // one-time and one-time prekeys, which the first message to him needs.
        if (bundle) to.put("bundle", JSONObject().put("identity", bobDevice.getJSONObject("identity"))
            .put("signed", bobDevice.getJSONObject("signed"))
            .put("kem", bobDevice.getJSONArray("kemOneTime").getJSONObject(0))
            .put("oneTime", bobDevice.getJSONArray("oneTime").getJSONObject(0)))
        return alice.ask("seal", "to" to JSONArray().put(to), "plaintext" to text).getJSONArray("envelopes").getString(0)
    }

    @Test fun sealedMessageOpensOnTheOtherDevice() {
        // Without a bundle and before any session exists, seal is refused with no-session.
        assertEquals("no-session", alice.ask("seal", "to" to JSONArray().put(JSONObject().put("userId", "bob")
            .put("out", "out/0").put("meta", JSONObject()).put("identity", bobDevice.getJSONObject("identity"))),
            "plaintext" to "x").getString("error"))
        val first = send("hello bob", "out/1", bundle = true)
        val opened = bob.ask("open", "envelope" to first)
        assertEquals("opened", opened.getString("kind"))
        assertEquals("alice", opened.getString("from"))
        assertEquals("hello bob", opened.getString("plaintext"))
        assertTrue(opened.getBoolean("first"))
        bob.ask("commit", "token" to opened.getString("token"), "put" to puts("in/1" to "hello bob"))
        assertEquals("hello bob", bob.ask("get", "id" to "in/1").getString("value"))
        // Once committed, the same envelope can't be opened again, so replaying it yields
        // unreadable.
        assertEquals("unreadable", bob.ask("open", "envelope" to first).getString("kind"))
        // Sent without a bundle, this rides the session the first message built, so first is
        // false.
        val again = bob.ask("open", "envelope" to send("again", "out/2"))
        assertEquals("again", again.getString("plaintext")); assertFalse(again.getBoolean("first"))
    }

    @Test fun aTokenIsStaleOnceAnotherOpeningIsCommitted() {
        val envelope = send("one", "out/1", bundle = true)
        val one = bob.ask("open", "envelope" to envelope)
        // Both opens succeed because open alone changes nothing, and each returns its own token.
        val twice = bob.ask("open", "envelope" to envelope)
        bob.ask("commit", "token" to one.getString("token"))
        // After one token is committed, every other outstanding token is stale, and so is the used
        // one.
        assertEquals("stale", bob.ask("commit", "token" to twice.getString("token")).getString("error"))
        assertEquals("stale", bob.ask("commit", "token" to one.getString("token")).getString("error"))
    }

    @Test fun lockingDropsTokensAndForgetSessionsNeedsANewBundle() {
        val opened = bob.ask("open", "envelope" to send("one", "out/1", bundle = true))
        // Locking and unlocking in between discards the uncommitted token.
        bob.lock(); bob.ask("unlock", "pin" to "222222")
        assertEquals("stale", bob.ask("commit", "token" to opened.getString("token")).getString("error"))
        val people = JSONArray().put(JSONObject().put("userId", "bob").put("identity", bobDevice.getJSONObject("identity")))
        assertTrue(alice.ask("session", "people" to people).getJSONArray("has").getBoolean(0))
        // Dropping alice's sessions with bob turns has to false.
        alice.ask("forgetSessions", "userId" to "bob")
        assertFalse(alice.ask("session", "people" to people).getJSONArray("has").getBoolean(0))
    }
}
