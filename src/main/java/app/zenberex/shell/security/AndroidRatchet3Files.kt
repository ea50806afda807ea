/*
 * Stages encrypted file attachments for a WebView messenger, in both directions. Outgoing
 * plaintext arrives as Base64 chunks, is sealed into a random-named file in the no-backup
 * directory, and is then uploaded on one background thread; progress and results go out through
 * the events callback. Incoming attachments using algorithm 2 are registered under handles, each
 * backed by a window that reads the remote ciphertext into a cache file. Those handles are served
 * to the WebView by intercepting GET and HEAD requests under PATH, with byte-range support. The
 * outgoing steps must run in the order open, write, seal and attachments, and clear() empties both
 * registries and both directories.
 */
package app.zenberex.shell.security

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import app.zenberex.shell.MessageService
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal object AndroidRatchet3Files {

    /**
     * URL path prefix that intercept serves; the rest of the path must be an incoming handle.
     */
    const val PATH = "/__ratchet3__/"

    /**
     * Receives the event name and its JSON detail; while it is null, emit drops every event.
     */
    @Volatile var events: ((String, String) -> Unit)? = null

    /**
     * Largest plaintext chunk, 196608 bytes, that write accepts; it is enforced through the length
     * of the Base64 text.
     */
    private const val MAX_WRITE = 192 * 1024
    /**
     * Handles are 32 lowercase hex characters, matching the 16 random bytes hex-encoded by the
     * registries' callers; they are checked before any registry lookup.
     */
    private val handleId = Regex("[0-9a-f]{32}")
    private val conversationId = Regex("[A-Za-z0-9_:-]{1,128}")
    private val messageId = Regex("[0-9a-f]{32}")
    /**
     * Only image, video and audio types may be echoed as the Content-Type, and the lookahead
     * excludes SVG images; any other requested type falls back to a sandboxed download.
     */
    private val playable = Regex(
        "(image/(?!svg)[a-z0-9.+-]{1,48}|video/[a-z0-9.+-]{1,48}|audio/[a-z0-9.+-]{1,48})",
    )

    /**
     * One attachment being sealed: write streams plaintext through the sealer into file, finish
     * seals it, and the upload thread later sets upload. The methods are synchronized so that a
     * write, finish and close never interleave.
     */
    private class Outgoing(
        val conversation: String,
        val message: String,
        val index: Int,
        val file: File,
    ) : AutoCloseable {
        private val out = BufferedOutputStream(FileOutputStream(file))
        private val sealer = NativeRatchet3FileSealer(message, index, out)

        @Volatile var sealed: NativeRatchet3SealedFile? = null
        @Volatile var upload: String? = null

        @Synchronized fun write(bytes: ByteArray) {
            // After sealing this throws IllegalStateException, which write() catches by dropping
            // the handle.
            check(sealed == null)
            sealer.write(bytes)
        }

        @Synchronized fun finish() {
            check(sealed == null)
            // The sealer is finished while out is still open, and only then are the stream and the
            // sealer closed.
            sealed = sealer.finish()
            out.close()
            sealer.close()
        }

        // Returns a value only when the file is both sealed and uploaded; otherwise it returns
        // null.
        @Synchronized fun attachment(): NativeRatchet3Attachment? {
            val id = upload ?: return null
            return sealed?.attachment(id)
        }

        // Works in any state, including unsealed or already finished, and always deletes the local
        // file.
        @Synchronized override fun close() {
            runCatching { out.close() }
            sealer.close()
            sealed?.close()
            file.delete()
        }
    }

    /**
     * Incoming attachment, where the reader decrypts bytes fetched on demand through window; close
     * releases the window before the attachment.
     */
    class Incoming(
        val conversation: String,
        val message: String,
        val index: Int,
        val attachment: NativeRatchet3Attachment,
        val window: NativeRatchet3Window,
    ) : AutoCloseable {
        val reader = NativeRatchet3FileReader(attachment, message, index, window::read)
        override fun close() {
            window.close()
            attachment.close()
        }
    }

    private val outgoing = NativeRatchet3Handles<Outgoing>(32)
    private val incoming = NativeRatchet3Handles<Incoming>(64)
    /**
     * A single thread runs uploads one at a time, in the order seal queued them.
     */
    private val uploads = Executors.newSingleThreadExecutor()
    /**
     * The OkHttp client is built only when the first upload or ranged read needs it.
     */
    private val http by lazy { Http("https://messenger.example") }

    @Volatile private var swept = false

    // Removes leftovers from earlier runs once per process.
    private fun sweep(context: Context) {
        // Fast path without the lock; the volatile flag makes the double-checked locking work.
        if (swept) return
        synchronized(this) {
            if (!swept) {
                // Each directory is cleared in its own runCatching, so a failure in one does not
                // skip the other; listFiles gives null for a missing directory.
                listOf(
                    File(context.noBackupFilesDir, "ratchet3-out"),
                    File(context.cacheDir, "ratchet3-in"),
                ).forEach { directory -> runCatching { directory.listFiles()?.forEach { it.delete() } } }
                swept = true
            }
        }
    }

    private fun outbox(context: Context): File =
        File(context.noBackupFilesDir, "ratchet3-out").also {
            // Sweeping before mkdirs means the first use in a process removes files left by
            // earlier runs but never files created in this run.
            sweep(context)
            it.mkdirs()
        }

    private fun inbox(context: Context): File =
        File(context.cacheDir, "ratchet3-in").also {
            sweep(context)
            it.mkdirs()
        }

    /**
     * Returns a new handle, or an empty string when the vault is not ready, an id is malformed or
     * index falls outside 0 to 15.
     */
    fun open(context: Context, conversation: String, message: String, index: Int): String {
        if (!AndroidRatchet3.ready(context)) return ""
        if (!conversationId.matches(conversation) || !messageId.matches(message)) return ""
        if (index !in 0 until 16) return ""

        val random = NativeRatchetCrypto.random(16)
        val file = File(outbox(context), NativeRatchet3.hex(random))
        return try {
            outgoing.put(Outgoing(conversation, message, index, file))
        } catch (_: Exception) {
            file.delete()
            ""
        }
    }

    fun write(handle: String, base64: String): Boolean {
        if (!handleId.matches(handle)) return false
        val file = outgoing.get(handle) ?: return false
        // Upper bound on the Base64 text of one MAX_WRITE chunk.
        if (base64.length > (MAX_WRITE / 3 + 1) * 4) return false
        val plain = try {
            // Uses the URL-safe alphabet without line wrapping; malformed text throws
            // IllegalArgumentException and the call returns false.
            Base64.decode(base64, Base64.NO_WRAP or Base64.URL_SAFE)
        } catch (_: IllegalArgumentException) {
            return false
        }
        try {
            file.write(plain)
            return true
        } catch (_: Exception) {
            // A failed write drops the handle, so a half-written attachment can never be sealed.
            outgoing.remove(handle)
            return false
        } finally {
            // The decoded plaintext is zeroed on both success and failure.
            plain.fill(0)
        }
    }

    /**
     * Returns true once the file is sealed and its upload is queued; the outcome arrives later as
     * an event with ok true or false.
     */
    fun seal(handle: String): Boolean {
        if (!handleId.matches(handle)) return false
        val file = outgoing.get(handle) ?: return false
        try {
            file.finish()
        } catch (_: Exception) {
            outgoing.remove(handle)
            return false
        }

        uploads.execute {
            var reported = -1L
            val event = try {
                file.upload = NativeRatchet3Upload.send(
                    http = http,
                    conversation = file.conversation,
                    file = file.file,
                ) { sent, total ->
                    val percent = sent * 100 / total
                    if (percent != reported) {
                        reported = percent
                        emit(JSONObject().put("handle", handle).put("sent", sent).put("of", total))
                    }
                }
                // Only the ciphertext file goes; the handle stays registered so that held() and
                // attachments() can read the upload id.
                file.file.delete()
                JSONObject().put("handle", handle).put("ok", true).put("attachment", file.upload)
            } catch (_: Exception) {
                // A failed upload drops the handle before the failure event is sent.
                outgoing.remove(handle)
                JSONObject().put("handle", handle).put("ok", false)
            }
            emit(event)
        }
        return true
    }

    /**
     * Gives the upload id once the upload has succeeded, and an empty string for unknown or
     * not-yet-uploaded handles.
     */
    fun held(handle: String): String =
        if (handleId.matches(handle)) outgoing.get(handle)?.upload.orEmpty() else ""

    fun drop(handle: String) {
        if (handleId.matches(handle)) outgoing.remove(handle)
    }

    /**
     * Position i in handles must hold the item opened with index i for this conversation and
     * message, and it must already be uploaded. Empty lists, more than 16 handles and duplicates
     * give null, as does any mismatch, which also closes the attachments collected so far.
     */
    fun attachments(
        conversation: String,
        message: String,
        handles: List<String>,
    ): List<NativeRatchet3Attachment>? {
        if (handles.isEmpty() || handles.size > 16) return null
        if (handles.toSet().size != handles.size) return null
        val out = ArrayList<NativeRatchet3Attachment>()
        handles.forEachIndexed { index, handle ->
            val file = if (handleId.matches(handle)) outgoing.get(handle) else null
            val value = file
                ?.takeIf { it.conversation == conversation && it.message == message && it.index == index }
                ?.attachment()
            if (value == null) {
                out.forEach(NativeRatchet3Attachment::close)
                return null
            }
            out.add(value)
        }
        return out
    }

    fun sent(handles: List<String>) {
        handles.forEach(::drop)
    }

    fun list(
        context: Context,
        conversation: String,
        message: String,
        files: () -> List<NativeRatchet3Attachment>,
    ): String? {
        // Attachments of this message that are already registered are listed again in index order
        // instead of being reopened.
        val existing = incoming
            .find { it.conversation == conversation && it.message == message }
            .entries
            .sortedBy { it.value.index }
        if (existing.isNotEmpty()) return listing(existing.map { it.key to it.value.reader.length })

        val opened = try {
            files()
        } catch (_: Exception) {
            return null
        }
        val out = ArrayList<Pair<String, Long>>()
        // Attachments from this index on are not yet owned by a registered item.
        var next = 0
        try {
            opened.forEachIndexed { index, attachment ->
                if (attachment.algorithm != 2) {
                    next = index + 1
                    attachment.close()
                    return@forEachIndexed
                }
                val window = NativeRatchet3Window(
                    http = http,
                    upload = attachment.upload,
                    size = attachment.size,
                    file = File(inbox(context), NativeRatchet3.hex(NativeRatchetCrypto.random(16))),
                )
                // This is set before construction because the two catches below close this
                // attachment themselves, and the outer catch must not close it a second time.
                next = index + 1
                val item = try {
                    Incoming(conversation, message, index, attachment, window)
                } catch (error: Exception) {
                    window.close()
                    attachment.close()
                    throw error
                }
                val handle = try {
                    incoming.put(item)
                } catch (error: Exception) {
                    item.close()
                    throw error
                }
                out.add(handle to item.reader.length)
            }
            return listing(out)
        } catch (_: Exception) {
            // Rollback: with three opened and the third failing at put, item is closed inside,
            // next becomes 3, the first two handles are removed, and drop(3) closes nothing.
            out.forEach { incoming.remove(it.first) }
            opened.drop(next).forEach { runCatching { it.close() } }
            return null
        }
    }

    /**
     * Produces a JSON array of objects holding a handle and its plaintext size.
     */
    private fun listing(files: List<Pair<String, Long>>): String =
        JSONArray().also { array ->
            files.forEach { (handle, size) ->
                array.put(JSONObject().put("handle", handle).put("size", size))
            }
        }.toString()

    /**
     * Returns null for anything outside the origin and PATH, so the WebView loads it normally;
     * otherwise it answers the request itself.
     */
    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        val origin = Uri.parse("https://messenger.example")
        if (url.scheme != origin.scheme || url.authority != origin.authority) return null
        val path = url.path ?: return null
        if (!path.startsWith(PATH)) return null

        // These headers go out on error responses as well.
        val headers = mutableMapOf(
            "Cache-Control" to "no-store",
            "X-Content-Type-Options" to "nosniff",
            "Accept-Ranges" to "bytes",
        )
        if (request.method != "GET" && request.method != "HEAD") {
            return denied(405, "Method Not Allowed", headers)
        }
        val id = path.removePrefix(PATH)
        if (!handleId.matches(id)) return denied(404, "Not Found", headers)
        val file = incoming.get(id) ?: return denied(404, "Not Found", headers)

        val requested = url.getQueryParameter("type")?.lowercase()?.takeIf(playable::matches)
        val mime = requested ?: "application/octet-stream"
        // Untyped or unplayable content is forced to download and runs sandboxed if it is opened.
        if (mime == "application/octet-stream") {
            headers["Content-Disposition"] = "attachment"
            headers["Content-Security-Policy"] = "sandbox"
        }

        // Range is looked up case-insensitively and until is exclusive: for a length of 1000,
        // bytes=100-199 gives from 100 and until 200, a Content-Length of 100 and a Content-Range
        // of bytes 100-199/1000. A null result means unsatisfiable.
        val range = NativeRatchet3Range.parse(
            request.requestHeaders.entries.find { it.key.equals("Range", true) }?.value,
            file.reader.length,
        ) ?: run {
            headers["Content-Range"] = "bytes */${file.reader.length}"
            return denied(416, "Range Not Satisfiable", headers)
        }
        headers["Content-Length"] = (range.until - range.from).toString()
        if (range.partial) headers["Content-Range"] =
            "bytes ${range.from}-${range.until - 1}/${file.reader.length}"

        // HEAD gets the same headers with an empty body.
        val body = if (request.method == "HEAD") ByteArrayInputStream(ByteArray(0)) else
            file.reader.stream(range.from, range.until)
        return WebResourceResponse(
            mime,
            null,
            if (range.partial) 206 else 200,
            if (range.partial) "Partial Content" else "OK",
            headers,
            body,
        )
    }

    private fun denied(code: Int, reason: String, headers: Map<String, String>): WebResourceResponse =
        WebResourceResponse("text/plain", "UTF-8", code, reason, headers, ByteArrayInputStream(ByteArray(0)))

    /**
     * Empties both registries, then deletes every file in both directories.
     */
    fun clear(context: Context) {
        outgoing.clear()
        incoming.clear()
        runCatching { outbox(context).listFiles()?.forEach { it.delete() } }
        runCatching { inbox(context).listFiles()?.forEach { it.delete() } }
    }

    private fun emit(detail: JSONObject) {
        events?.invoke("pearl:ratchet3-file", detail.toString())
    }

    /**
     * Talks to the server with the WebView's cookies and never follows redirects, in plain or TLS
     * form.
     */
    private class Http(private val origin: String) : NativeRatchet3Http {
        private val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        private val upload = Regex("[A-Za-z0-9_-]{1,64}")

        private companion object {
            val JSON = "application/json".toMediaType()
            val BYTES = "application/octet-stream".toMediaType()
        }

        // Requires a session cookie; forwards the first CSRF cookie found as the token header.
        private fun request(path: String): Request.Builder {
            val cookie = CookieManager.getInstance().getCookie(origin)
            // Throws NativeVaultLocked when none of the session cookie names is present.
            if (cookie == null || MessageService.SESSION_COOKIES.none { cookie.contains("$it=") }) throw NativeVaultLocked()
            val tokens = cookie.split(';').map(String::trim)
            // The first name in CSRF_COOKIES that has a cookie wins; if none has one, the header
            // is sent empty.
            val token = MessageService.CSRF_COOKIES.firstNotNullOfOrNull { name ->
                tokens.find { it.startsWith("$name=") }?.substringAfter('=')
            }
            return Request.Builder()
                .url(origin + path)
                .header("Origin", origin)
                .header("Cookie", cookie)
                .header("x-csrf-token", token.orEmpty())
        }

        private fun json(builder: Request.Builder): JSONObject =
            client.newCall(builder.build()).execute().use { response ->
                if (!response.isSuccessful) throw java.io.IOException("http ${response.code}")
                JSONObject(response.body!!.string())
            }

        override fun begin(conversation: String, bytes: Long): String {
            val value = json(
                request("/api/conversations/${Uri.encode(conversation)}/uploads")
                    .post(JSONObject().put("bytes", bytes).toString().toRequestBody(JSON)),
            )
            // The id is checked before it is placed into later request paths.
            return value.getString("uploadId").also { require(upload.matches(it)) }
        }

        override fun at(upload: String): Long =
            json(request("/api/uploads/$upload")).getLong("at")

        /**
         * Sends the first length bytes at offset at; the server replies with its new offset.
         */
        override fun piece(upload: String, at: Long, bytes: ByteArray, length: Int): Long =
            json(
                request("/api/uploads/$upload/bytes?at=$at")
                    .put(bytes.toRequestBody(BYTES, 0, length)),
            ).getLong("at")

        override fun finish(upload: String): Pair<String, Long> {
            val value = json(
                request("/api/uploads/$upload/finish")
                    .post(ByteArray(0).toRequestBody(JSON)),
            )
            return value.getString("attachmentId") to value.getLong("byteSize")
        }

        /**
         * Asks for an inclusive range, so from 4096 with a length of 1024 sends bytes=4096-5119.
         */
        override fun range(attachment: String, from: Long, length: Int): ByteArray {
            client.newCall(
                request("/api/attachments/$attachment")
                    .header("Range", "bytes=$from-${from + length - 1L}")
                    .get()
                    .build(),
            ).execute().use { response ->
                if (response.code != 206 && (response.code != 200 || from != 0L)) {
                    throw java.io.IOException("http ${response.code}")
                }
                val stream = response.body!!.byteStream()
                val result = ByteArray(length)
                var offset = 0
                // read may return fewer bytes than asked, so it loops; a stream that ends early
                // leaves offset short and triggers the IOException.
                while (offset < length) {
                    val read = stream.read(result, offset, length - offset)
                    if (read < 0) break
                    offset += read
                }
                if (offset != length) throw java.io.IOException("short range")
                return result
            }
        }
    }
}
