/*
 * Bridges the web page to an NFC card. open starts reader mode on the UI thread, onTag connects an
 * IsoDep tag and stores it, send relays base64 APDUs through it, and close tears everything down.
 * All card I/O runs on one worker thread, so connect, transceive and close happen in the order
 * they were submitted. Every result or status goes back to the page as a JSON event.
 */
package app.zenberex.shell

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.util.Base64
import java.util.concurrent.Executors
import org.json.JSONObject

// 本机 NFC 与网页之间的 APDU 透传：网页发来的指令原样交给卡片，
// 回应和状态经 pearl:passport 事件送回网页。
class Passport(private val activity: MainActivity) {

    /**
     * A single thread serializes card access, so a close queued after a send runs only once that
     * send has finished.
     */
    private val work = Executors.newSingleThreadExecutor()
    @Volatile private var open = false
    @Volatile private var dep: IsoDep? = null

    private val adapter: NfcAdapter? by lazy { NfcAdapter.getDefaultAdapter(activity) }

    fun state() = when {
        adapter == null -> "none"
        adapter!!.isEnabled -> "on"
        else -> "off"
    }

    fun open() {
        val a = adapter
        if (a == null) { failed("no_nfc"); return }
        if (!a.isEnabled) { failed("nfc_off"); return }
        // Ends any earlier session first. Its disableReaderMode is posted to the UI thread before
        // the enable below.
        close()
        open = true
        activity.runOnUiThread {
            a.enableReaderMode(activity, { t -> onTag(t) },
                NfcAdapter.FLAG_READER_NFC_A or
                        NfcAdapter.FLAG_READER_NFC_B or
                        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or
                        NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null)
        }
        emit(JSONObject().put("step", "waiting"))
    }

    fun send(id: String, apdu: String) {
        work.execute {
            val r = JSONObject().put("id", id)
            try {
                // With no connected card, or on any decode or transceive failure, the reply
                // carries error "lost" under the same id.
                val d = dep ?: throw IllegalStateException()
                r.put("rapdu", Base64.encodeToString(d.transceive(Base64.decode(apdu, Base64.URL_SAFE)),
                    Base64.NO_WRAP))
            } catch (_: Exception) {
                r.put("error", "lost")
            }
            emit(r)
        }
    }

    fun close() {
        open = false
        work.execute {
            try { dep?.close() } catch (_: Exception) {}
            dep = null
        }
        activity.runOnUiThread {
            try { adapter?.disableReaderMode(activity) } catch (_: Exception) {}
        }
    }

    private fun onTag(tag: Tag) {
        // Tags arriving after close are ignored. dep is set on the worker thread only after
        // connect succeeds.
        if (!open || dep != null) return
        val d = IsoDep.get(tag) ?: return
        work.execute {
            try {
                d.connect()
                d.timeout = 6000
                dep = d
                emit(JSONObject().put("step", "tag"))
            } catch (_: Exception) { failed("lost") }
        }
    }

    private fun failed(why: String) = emit(JSONObject().put("step", "failed").put("error", why))

    private fun emit(d: JSONObject) =
        activity.dispatchShellEvent("pearl:passport", d.toString())
}
