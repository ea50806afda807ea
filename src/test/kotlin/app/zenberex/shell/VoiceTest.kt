package app.zenberex.shell

import android.app.Application
import android.media.AudioTrack
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.standin.Servers
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowWebView

/**
 * On-device speech through the bridge: voice packs from the servers stand-in, made of
 * tiny ONNX models (src/test/resources/voice/models.py) with the names and shapes the code uses.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VoiceTest.HeardTrack::class, VoiceTest.AllScripts::class])
class VoiceTest {
    /** Keeps every script the shell runs in the page, not only the last. */
    @Implements(WebView::class)
    class AllScripts : ShadowWebView() {
        /**
         * A static list shared by all instances. start clears it, so each test sees only its own
         * scripts. A CopyOnWriteArrayList lets lastEvent iterate while new scripts are added.
         */
        companion object { val run = CopyOnWriteArrayList<String>() }

        @Implementation
        override fun evaluateJavascript(script: String, callback: android.webkit.ValueCallback<String>?) {
            run.add(script)
            // Calling super keeps ShadowWebView's own record, which the failure message in until
            // reads through lastEvaluatedJavascript.
            super.evaluateJavascript(script, callback)
        }
    }

    /** Keeps the float samples written to any AudioTrack. */
    @Implements(AudioTrack::class)
    class HeardTrack : ShadowAudioTrack() {
        /**
         * start does not clear this list; the speaking test clears it just before it speaks.
         */
        companion object { val written = CopyOnWriteArrayList<Float>() }

        @Implementation
        protected fun native_write_float(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, format: Int, isBlocking: Boolean): Int {
            // Records only the range from offsetInFloats up to offsetInFloats + sizeInFloats, then
            // reports the full size as written, so a write is never short.
            for (i in offsetInFloats until offsetInFloats + sizeInFloats) written.add(audioData[i])
            return sizeInFloats
        }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var web: WebView
    private lateinit var bridge: Bridge

    @Before fun start() {
        Servers.start()
        Servers.clear()
        AllScripts.run.clear()
        val activity = shell().get()
        web = activity.page
        bridge = activity.bridge
    }

    /** The detail of the latest `pearl:[name]` event the shell ran in the page. */
    private fun lastEvent(name: String): JSONObject? {
        val start = "window.dispatchEvent(new CustomEvent('pearl:$name',{detail:"
        // The prefix match skips events with other names; the result is null until one with this
        // name has run.
        val script = AllScripts.run.lastOrNull { it.startsWith(start) } ?: return null
        // Stripping the prefix and the closing "}))" leaves the detail JSON. For example, the
        // event script with {detail:{"t":"spoken"}})) gives {"t":"spoken"}.
        return JSONObject(script.removePrefix(start).removeSuffix("}))"))
    }

    /** Waits in real time, while the device's clock moves on with it (playback waits on it). */
    private fun until(seconds: Int, what: String, done: () -> Boolean) {
        // Makes seconds × 20 rounds, each advancing the looper clock by 50 ms and sleeping 50 ms;
        // until(20, …) tries 400 times.
        repeat(seconds * 20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("never: $what; last script: ${shadowOf(web).lastEvaluatedJavascript}; written ${HeardTrack.written}")
    }

    private fun model(name: String) = javaClass.getResourceAsStream("/voice/$name.onnx")!!.readBytes()
    /**
     * Lowercase hex, 64 characters, the same form that entry writes into a manifest.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * hash defaults to the real digest; passing another value publishes a wrong one while the real
     * bytes are still served.
     */
    private fun entry(path: String, bytes: ByteArray, hash: String = sha(bytes)) =
        JSONObject().put("path", path).put("sha256", hash).put("bytes", bytes.size)

    /** Two style rows of 256 floats: row 0 all 0.25, row 1 all 0.5. */
    private val style = ByteBuffer.allocate(2 * 256 * 4).order(ByteOrder.LITTLE_ENDIAN)
        .apply { repeat(256) { putFloat(0.25f) }; repeat(256) { putFloat(0.5f) } }.array()

    /**
     * Publishes the model, one English voice af_test and a manifest listing both; voiceHash
     * changes only the hash listed for the voice.
     */
    private fun serve(voiceHash: String = sha(style)) {
        val kokoro = model("kokoro")
        Servers.put("downloads.example", "/voice/kokoro-q8.onnx", kokoro)
        Servers.put("downloads.example", "/voice/voices/af_test.bin", style)
        val manifest = JSONObject()
            .put("model", entry("kokoro-q8.onnx", kokoro))
            .put("langs", JSONObject().put("en", JSONObject()
                .put("voices", JSONArray().put(entry("voices/af_test.bin", style, voiceHash).put("id", "af_test")))
                .put("probe", JSONArray(listOf(1, 2, 3)))))
        Servers.put("downloads.example", "/voice/manifest.json", manifest.toString().toByteArray(), "application/json")
    }

    /**
     * A getter, so the path is built again on each use from the app's no-backup directory.
     */
    private val folder get() = File(app.noBackupFilesDir, "voice")

    @Test fun packDownloadsChecksSpeaksTheModelsSamplesAndIsRemoved() {
        serve()
        assertTrue(bridge.voiceGet("""{"lang":"en"}"""))
        // voiceGet returns at once; readiness comes later from the background download, hence the
        // wait.
        until(20, "pack ready") { bridge.voiceReady("af_test") }
        val state = JSONObject(bridge.voiceState())
        assertTrue(state.getBoolean("model"))
        assertEquals(listOf("af_test"), state.getJSONArray("voices").let { a -> (0 until a.length()).map { a.getString(it) } })
        assertTrue(JSONObject(bridge.voiceState()).getJSONObject("packs").has("en"))

        HeardTrack.written.clear()
        // One chunk of the two ids 5 and 7 at speed 1.0; completion is reported through a
        // pearl:speech event.
        assertTrue(bridge.voiceSpeak("s1", """{"voice":"af_test","chunks":[[5,7]],"speed":1.0}"""))
        until(10, "spoken") { lastEvent("speech")?.optString("t") == "spoken" }
        // [0, 5, 7, 0] (the ids, padded) times the speed, plus style row 1 (two tokens): 0.5.
        assertArrayEquals(floatArrayOf(0.5f, 5.5f, 7.5f, 0.5f), HeardTrack.written.toFloatArray(), 0f)

        assertTrue(bridge.voiceRemove("""{"lang":"en"}"""))
        // Removal also finishes in the background, so the test waits for the model file to go
        // before checking the voice file and readiness.
        until(10, "removed") { !File(folder, "kokoro-q8.onnx").exists() }
        assertFalse(File(folder, "voices/af_test.bin").exists())
        assertFalse(bridge.voiceReady("af_test"))
    }

    @Test fun wakeGetLoadsItsFourModelsAndHeardFiresOnceTheScorePassesTheThreshold() {
        val names = listOf("embed", "hey-pearl", "fbank", "voiceprint")
        names.forEach { Servers.put("downloads.example", "/voice/wake/$it.onnx", model(it)) }
        // Each entry keeps the path wake/<name>.onnx with its real hash and size.
        fun list(vararg of: String) = JSONArray(of.map { entry("wake/$it.onnx", model(it)) })
        val manifest = JSONObject().put("wake", JSONObject()
            .put("files", list("embed", "hey-pearl")).put("owner", list("fbank", "voiceprint"))
            .put("threshold", 0.5).put("ownerThreshold", 0.35))
        Servers.put("downloads.example", "/voice/manifest.json", manifest.toString().toByteArray(), "application/json")
        assertTrue(bridge.wakeGet("""{"owner":true}"""))
        until(20, "wake models") { JSONObject(bridge.wakeState()).let { it.getBoolean("model") && it.getBoolean("ownerModel") } }
        // Files land at wake/wake/<name>.onnx: the manifest path is kept under a wake folder in
        // the no-backup directory.
        names.forEach { assertTrue(File(app.noBackupFilesDir, "wake/wake/$it.onnx").isFile) }

        // An enrolled voice (192 equal values), and a microphone that gives a steady 0.3 for the
        // first 40 chunks of 80 ms, then a steady 0.8.
        File(app.noBackupFilesDir, "wake/owner.bin").writeBytes(
            ByteBuffer.allocate(768).order(ByteOrder.LITTLE_ENDIAN).apply { repeat(192) { putFloat(1f) } }.array())
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val read = java.util.concurrent.atomic.AtomicLong()
        org.robolectric.shadows.ShadowAudioRecord.setSource(object : org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
            override fun readInFloatArray(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean): Int {
                // 40 × 1280 = 51200 floats are given at 0.3 before the level rises; read counts
                // every float handed out, whatever the buffer size.
                val level = if (read.get() < 40 * 1280) 0.3f else 0.8f
                audioData.fill(level, offsetInFloats, offsetInFloats + sizeInFloats)
                read.addAndGet(sizeInFloats.toLong())
                return sizeInFloats
            }
        })
        assertTrue(bridge.wakeListen("""{"on":true,"owner":true}"""))
        until(20, "heard") { lastEvent("wake")?.optString("t") == "heard" }
        // Sixteen embeddings of 0.3 scored below the threshold; it fired only on the louder stretch.
        assertTrue(read.get() > 40 * 1280)
        // Listening has stopped once heard has fired.
        assertFalse(JSONObject(bridge.wakeState()).getBoolean("listening"))
    }

    @Test fun hearingGetsItsPackAndListenYieldsAFinalResultThroughOut() {
        val words = JSONObject().put("vocab", JSONArray(listOf("a", "b", "c", "d", "e", "hi"))).put("merges", JSONArray())
            .put("langs", JSONObject().put("en", 50259)).put("sot", 50258).put("eot", 50257).put("transcribe", 50359)
            .put("noTimestamps", 50363).put("noSpeech", 50362).put("prev", 50361)
            .put("suppress", JSONArray()).put("beginSuppress", JSONArray(listOf(220, 50257))).toString().toByteArray()
        // These files are served from voicepack.example, not from the host the other tests use.
        val files = mapOf("hear/encoder.onnx" to model("encoder"), "hear/decoder.onnx" to model("decoder"), "hear/words.json" to words)
        files.forEach { (path, bytes) -> Servers.put("voicepack.example", "/voice/$path", bytes) }
        val manifest = JSONObject().put("hear", JSONObject().put("files", JSONArray(files.map { (path, bytes) -> entry(path, bytes) })))
        Servers.put("voicepack.example", "/voice/manifest.json", manifest.toString().toByteArray(), "application/json")
        assertTrue(bridge.hearGet())
        until(20, "hear pack") { bridge.hearReady() }

        // 600 ms of quiet, 600 ms at a steady 0.3, then quiet: one clause.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val read = java.util.concurrent.atomic.AtomicLong()
        org.robolectric.shadows.ShadowAudioRecord.setSource(object : org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
            override fun readInFloatArray(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean): Int {
                // getAndAdd returns the position before this read, so the whole buffer takes the
                // level of its start. Positions 9600 through 19199 (20 × 480 until 40 × 480) give
                // 0.3 and all others give 0.
                val at = read.getAndAdd(sizeInFloats.toLong())
                audioData.fill(if (at in 20 * 480 until 40 * 480) 0.3f else 0f, offsetInFloats, offsetInFloats + sizeInFloats)
                return sizeInFloats
            }
        })
        // hearListen takes an id, a language tag, a flag and a JSON array; the id comes back in
        // the final event's "id".
        assertTrue(bridge.hearListen("h1", "en-GB", false, "[]"))
        until(20, "final") { lastEvent("heard")?.optString("t") == "final" }
        // The detail must carry the id h1 and the text "hi", which is one entry of the vocabulary
        // served above.
        val final = lastEvent("heard")!!
        assertEquals("h1", final.getString("id"))
        assertEquals("hi", final.getString("text"))
        // Hearing is refused for a language it does not offer.
        assertFalse(bridge.hearListen("h2", "bn", false, "[]"))
    }

    @Test fun platformSpeechAsksForTheMicrophoneAndReportsARefusal() {
        // The WebView's context is the shell activity, and the permission request is made through
        // it.
        val activity = web.context as MainActivity
        bridge.speechStart("en-GB")
        // Robolectric records the last permission request, so its request code and permissions can
        // be answered below.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // The system's answer comes back through the activity's permission launcher.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        // until(2, …) allows 40 rounds, about two seconds.
        until(2, "refused") { lastEvent("dictation")?.optString("error") == "refused" }
        assertEquals("error", lastEvent("dictation")!!.getString("t"))
    }

    @Test fun platformSpeechGivesWhatIsSpokenAsPartialThenFinalResults() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        SpeechServiceStandIn.speak("tea at five")
        bridge.speechStart("en-GB")
        until(2, "end") { lastEvent("dictation")?.optString("t") == "end" }
        val start = "window.dispatchEvent(new CustomEvent('pearl:dictation',{detail:"
        // Collects every dictation event in the order it ran, as "t" plus its text, trimmed so
        // that an event without text reads as "end" alone.
        val heard = AllScripts.run.filter { it.startsWith(start) }
            .map { JSONObject(it.removePrefix(start).removeSuffix("}))")).let { e -> (e.getString("t") + " " + e.optString("text")).trim() } }
        assertEquals(listOf("partial tea", "partial tea at", "final tea at five", "end"), heard)
    }

    @Test fun aFileWithTheWrongShaIsRefused() {
        // 64 zeros have the length of a hex digest but do not match the style bytes.
        serve(voiceHash = "0".repeat(64))
        assertTrue(bridge.voiceGet("""{"lang":"en"}"""))
        // Four tries with growing back-off, then the pack is refused as damaged.
        until(30, "refused") { lastEvent("voicepack")?.optString("t") == "error" }
        assertEquals("damaged", lastEvent("voicepack")!!.getString("error"))
        // The damaged voice file is not kept, and no English pack is recorded.
        assertFalse(File(folder, "voices/af_test.bin").exists())
        assertFalse(JSONObject(bridge.voiceState()).getJSONObject("packs").has("en"))
        // Speaking with the refused voice is turned down at once with false.
        assertFalse(bridge.voiceSpeak("s2", """{"voice":"af_test","chunks":[[5]]}"""))
    }
}
