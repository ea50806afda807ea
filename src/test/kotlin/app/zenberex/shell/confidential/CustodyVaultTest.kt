/*
 * Checks the PIN vault of one KeyService: creation, unlock with a try counter that wipes after ten
 * misses, record reads and writes, a duress PIN, PIN changes, and the path from the page through
 * the shell bridge. Each test starts from a fresh service with no vault. lock leaves reads refused
 * until a correct unlock. Wrong PINs count down from ten, and a correct unlock resets the count.
 */
package app.zenberex.shell.confidential

import app.zenberex.shell.bridge
import app.zenberex.shell.heard
import app.zenberex.shell.shell
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The PIN vault, the page's records, and locking. */
@RunWith(RobolectricTestRunner::class)
class CustodyVaultTest {
    private lateinit var keys: KeyService

    @Before fun setUp() { keys = custody() }

    @Test fun createUnlockWriteRead() {
        assertFalse(keys.ask("status").getBoolean("set"))
        assertEquals("open", keys.ask("create", "pin" to "123456").getString("kind"))
        keys.ask("write", "put" to puts("note/1" to "hello"))
        keys.lock()
        // A read while locked is refused with "locked" rather than returning a value.
        assertEquals("locked", keys.ask("get", "id" to "note/1").getString("error"))
        val wrong = keys.ask("unlock", "pin" to "000000")
        // The first wrong PIN leaves 9 of the 10 tries.
        assertEquals("wrong", wrong.getString("kind")); assertEquals(9, wrong.getInt("left"))
        assertEquals("open", keys.ask("unlock", "pin" to "123456").getString("kind"))
        // A correct PIN resets the miss count to zero.
        assertEquals(0, keys.ask("status").getInt("tries"))
        assertEquals("hello", keys.ask("get", "id" to "note/1").getString("value"))
        // list returns each entry as an array whose first item is the id.
        assertEquals("note/1", keys.ask("list", "prefix" to "note/").getJSONArray("entries").getJSONArray(0).getString(0))
        // An empty prefix matches every id.
        assertEquals(JSONArray().put("note/1").toString(), keys.ask("keys", "prefix" to "").getJSONArray("ids").toString())
        keys.ask("wipe")
        assertFalse(keys.ask("status").getBoolean("set"))
    }

    @Test fun tenMissesWipe() {
        keys.ask("create", "pin" to "123456")
        keys.lock()
        // Misses one to nine leave 9 down to 1 tries, and the tenth wipes the vault.
        repeat(9) { assertEquals(9 - it, keys.ask("unlock", "pin" to "654321").getInt("left")) }
        assertEquals("wiped", keys.ask("unlock", "pin" to "654321").getString("kind"))
        assertFalse(keys.ask("status").getBoolean("set"))
        // After a wipe even the right PIN opens nothing; the kind stays wiped.
        assertEquals("wiped", keys.ask("unlock", "pin" to "123456").getString("kind"))
    }

    @Test fun malformedPinCostsNoTryAndVaultIsNotOverwritten() {
        keys.ask("create", "pin" to "123456")
        keys.lock()
        // A PIN with a non-digit is rejected before any check, so the try count stays 0.
        assertEquals("pin", keys.ask("unlock", "pin" to "12345a").getString("error"))
        assertEquals(0, keys.ask("status").getInt("tries"))
        // create never replaces an existing vault.
        assertEquals("exists", keys.ask("create", "pin" to "999999").getString("error"))
        assertEquals("open", keys.ask("unlock", "pin" to "123456").getString("kind"))
    }

    @Test fun duressPinWipesAndOpensAFreshVault() {
        keys.ask("create", "pin" to "111111")
        keys.ask("write", "put" to puts("note/1" to "secret"))
        // A duress PIN equal to the current PIN is refused as same.
        assertEquals("same", keys.ask("duress", "current" to "111111", "pin" to "111111").getString("kind"))
        assertEquals("set", keys.ask("duress", "current" to "111111", "pin" to "222222").getString("kind"))
        keys.lock()
        // Unlocking with the duress PIN wipes the old records and opens an empty vault with no
        // duress PIN set. The old PIN then fails against this new vault.
        assertEquals("duress", keys.ask("unlock", "pin" to "222222").getString("kind"))
        assertTrue(keys.ask("get", "id" to "note/1").isNull("value"))
        assertFalse(keys.ask("status").getBoolean("duress"))
        keys.lock()
        assertEquals("wrong", keys.ask("unlock", "pin" to "111111").getString("kind"))
    }

    @Test fun changePinKeepsRecordsAndDropsTheOldPin() {
        keys.ask("create", "pin" to "111111")
        keys.ask("write", "put" to puts("note/1" to "kept"))
        // A wrong current PIN costs a try and reports 9 left.
        assertEquals(9, keys.ask("changePin", "current" to "999999", "pin" to "333333").getInt("left"))
        assertEquals("open", keys.ask("changePin", "current" to "111111", "pin" to "333333").getString("kind"))
        keys.lock()
        assertEquals("wrong", keys.ask("unlock", "pin" to "111111").getString("kind"))
        assertEquals("open", keys.ask("unlock", "pin" to "333333").getString("kind"))
        assertEquals("kept", keys.ask("get", "id" to "note/1").getString("value"))
    }

    /** The page's run and take through CustodyHost; the shell leaving the screen locks the vault. */
    @Test fun thePageRunsTheVaultThroughTheHostAndBackgroundLocksIt() {
        val controller = shell()
        val shell = controller.get()
        // Sends one operation through the bridge and checks that the page heard a pearl:custody
        // event carrying the id. It then takes the JSON result and returns its ok part.
        fun run(n: Int, op: String, args: String): JSONObject {
            // Each call uses its own id, built from n.
            val id = "custody-00000000000a-$n"
            shell.bridge.custodyRun(id, op, args)
            assertTrue(shell.heard(id).contains("'pearl:custody',{detail:{\"id\":\"$id\"}}"))
            return JSONObject(shell.bridge.custodyTake(id)).getJSONObject("ok")
        }
        assertEquals("open", run(1, "create", """{"pin":"123456"}""").getString("kind"))
        assertEquals("", shell.bridge.custodyTake("custody-00000000000a-1")) // taken once
        // Pausing and stopping the activity locks the vault, and the page hears a locked event.
        controller.pause().stop()
        assertTrue(shell.heard("locked").contains("'pearl:custody',{detail:{locked:true}}"))
        assertFalse(run(2, "status", "{}").getBoolean("open"))
        assertEquals("open", run(3, "unlock", """{"pin":"123456"}""").getString("kind"))
        controller.destroy()
    }
}
