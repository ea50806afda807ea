/*
 * Builds OkHttp calls to five fixed JSON POST endpoints and one GET endpoint under a single
 * origin, and reads their answers under strict checks. The public builders check their inputs
 * against the origin, then go through post() or, for profiles, base() directly, and return an
 * unexecuted Call. The caller then hands that Call to read(), which executes it and returns the
 * body bytes or throws. The shared client is built in init and does not redirect, retry or keep
 * cookies.
 */
package app.zenberex.shell.security

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AndroidNativeAccountClient(private val origin: String) {
    /**
     * Assigned once in init, which runs before any builder can use it.
     */
    private val client: OkHttpClient

    /**
     * Every request asks for an uncompressed JSON reply, which read() later enforces by rejecting
     * any Content-Encoding other than identity.
     */
    private fun base(target: String): Request.Builder {
        return Request.Builder().url(origin + target)
            .header("Accept", "application/json")
            .header("Accept-Encoding", "identity")
            .header("Cache-Control", "no-store")
    }

    private fun post(target: String, bytes: ByteArray, headers: Map<String, String> = emptyMap()): Call {
        // A target outside these five paths throws IllegalArgumentException before any Call
        // exists.
        require(
            target in setOf(
                "/api/native/draft/accounts",
                "/api/native/draft/login/challenge",
                "/api/native/draft/login/complete",
                "/api/native/draft/recovery/complete",
                "/api/native/draft/recovery/capsule",
            ),
        )
        val request = base(target).post(bytes.toRequestBody("application/json; charset=utf-8".toMediaType()))
        // header() replaces an existing value, so a caller header named like one from base()
        // overrides it.
        for ((key, value) in headers) request.header(key, value)
        return client.newCall(request.build())
    }

    fun publication(
        cookie: String,
        certificate: NativeDeviceCertificate,
        roster: NativeDeviceRoster,
        capsule: ByteArray,
    ): Call {
        // CR, LF or NUL inside the cookie would break the single Cookie header line, so such
        // cookies are refused along with empty or oversized ones.
        require(cookie.length in 1..8192 && cookie.none { it == '\r' || it == '\n' || it == '\u0000' })
        // The certificate must belong to the roster's scope and appear in it byte for byte, its
        // realm must match this origin, and the capsule's hash and decoded public id must match
        // the certificate.
        require(certificate.scope == roster.scope)
        val listed = requireNotNull(roster.device(certificate.device))
        require(MessageDigest.isEqual(listed.encoded(), certificate.encoded()))
        require(certificate.scope.realm == origin && MessageDigest.isEqual(NativeWire.hash(capsule), certificate.recoveryDigest()))
        require(NativeRecoveryEnvelope.decode(capsule).publicId().contentEquals(certificate.authorityId()))
        // Session cookies must be present, distinctly named and all carry the same token
        val pairs = cookie.split(*charArrayOf()).map { it.trim().split(*charArrayOf(), limit = 2) }
        val session = pairs.filter { it.size == 2 && it[0] in setOf("", "") }
        require(session.isNotEmpty() && session.map { it[0] }.toSet().size == session.size && session.map { it[1] }.toSet().size == 1)
        require(session[0][1].matches(Regex("")))
        // The body uses linkedMapOf, so its fields are encoded in the order written here.
        return post(
            "/api/native/draft/accounts",
            NativeFlatJson.encode(linkedMapOf(
                "epoch" to roster.scope.epoch,
                "authorityId" to NativeWire.hex(certificate.authorityId()),
                "roster" to NativeWire.encoded(roster.encoded()),
                "capsule" to NativeWire.encoded(capsule),
            )),
            mapOf("Cookie" to cookie, "" to session[0][1], "Origin" to origin),
        )
    }

    /**
     * Only the attempt's origin is checked; its input bytes are posted unchanged.
     */
    fun challenge(attempt: NativeLoginAttempt): Call {
        require(attempt.origin == origin)
        return post("/api/native/draft/login/challenge", attempt.input())
    }

    fun completion(
        attempt: NativeLoginAttempt,
        recovery: NativeAccountRecovery,
        now: Long,
    ): Call {
        require(attempt.origin == origin)
        // The proof is built from the recovery data and the caller's timestamp, so the same
        // attempt yields different bodies at different times.
        return post("/api/native/draft/login/complete", attempt.proof(recovery, now))
    }

    fun recovery(transfer: NativeRecoveryTransfer): Call {
        require(transfer.scope.realm == origin)
        return post("/api/native/draft/recovery/complete", transfer.input())
    }

    fun backup(scope: NativeRecoveryScope, pin: ByteArray): Call {
        // The pin must be exactly 32 bytes and not all zero; it is sent hex-encoded as
        // authorityId.
        require(scope.realm == origin && pin.size == 32 && pin.any { it.toInt() != 0 })
        return post(
            "/api/native/draft/recovery/capsule",
            NativeFlatJson.encode(
                mapOf("account" to scope.account, "epoch" to scope.epoch, "authorityId" to NativeWire.hex(pin)),
            ),
        )
    }

    init {
        // With redirects off, any redirect arrives as a non-200 answer and read() rejects it.
        // callTimeout caps the whole call at 20 seconds, beyond the per-phase connect and read
        // limits.
        client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .cookieJar(CookieJar.NO_COOKIES)
            .callTimeout(20L, TimeUnit.SECONDS)
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .build()
        NativeAccountProfile(origin, NativeVaultScope("check", "check", "account-authority", 1L, origin))
    }

    fun profile(request: NativeProfileRequest): Call {
        // Activity is checked both before and after the headers are copied, so a request that
        // lapses meanwhile is never turned into a Call.
        request.requireActive()
        require(request.origin == origin)
        val call = base(request.target).get()
        for ((key, value) in request.headers()) call.header(key, value)
        request.requireActive()
        return client.newCall(call.build())
    }

    /**
     * Executes only Calls whose method and full URL are on the allowlist below. GET is accepted
     * only for /me, so profile Calls to other targets fail here.
     */
    fun read(call: Call): ByteArray {
        val started = call.request()
        val method = started.method
        val allowed = when (method) {
            "GET" -> setOf(origin + "/api/native/draft/me")
            "POST" -> setOf(
                origin + "/api/native/draft/accounts",
                origin + "/api/native/draft/login/challenge",
                origin + "/api/native/draft/login/complete",
                origin + "/api/native/draft/recovery/complete",
                origin + "/api/native/draft/recovery/capsule",
            )
            else -> emptySet()
        }
        require(started.url.toString() in allowed)
        // Recovery endpoints may answer 401 with an error body
        val refusal = started.url.encodedPath in setOf("/api/native/draft/recovery/capsule", "/api/native/draft/recovery/complete")
        // use closes the response on every path, including thrown checks.
        call.execute().use { response ->
            check((response.code == 200 || (refusal && response.code == 401)) &&
                response.request.method == started.method &&
                response.request.url == started.url &&
                response.request.url.toString().startsWith(origin + "/api/native/draft/") && response.priorResponse == null)
            val body = requireNotNull(response.body)
            val type = body.contentType()
            // charset() returns the given default when the header names none, so a bare
            // application/json passes as UTF-8.
            check(type != null && type.type == "application" && type.subtype == "json" && type.charset(java.nio.charset.StandardCharsets.UTF_8) == java.nio.charset.StandardCharsets.UTF_8)
            check(response.header("Content-Encoding")?.lowercase(Locale.ROOT) in listOf(null, "identity"))
            val status = response.code
            val bytes = body.byteStream().use { stream ->
                // Wipes its buffer when closed
                val output = object : ByteArrayOutputStream() { override fun close() { buf.fill(0); reset(); super.close() } }
                val chunk = ByteArray(4096)
                // Capsule answers may reach 131072 bytes, others 16384. With 16384 bytes already
                // buffered, a further read of 1 byte fails the check.
                val limit = if (started.url.encodedPath == "/api/native/draft/recovery/capsule") 131072 else 16384
                try {
                    while (true) {
                        val read = stream.read(chunk)
                        if (read == -1) break
                        check(read > 0 && output.size() + read <= limit)
                        output.write(chunk, 0, read)
                    }
                    // toByteArray copies the buffer before close() wipes it, so the returned bytes
                    // survive.
                    status to output.toByteArray()
                } finally {
                    // The chunk and the buffer are zeroed whether reading succeeds or throws.
                    chunk.fill(0)
                    output.close()
                }
            }
            if (status == 200) return bytes.second
            // Any decode failure counts as not refused, so a malformed 401 body falls through to
            // the generic error.
            val refused = try {
                NativeFlatJson.decode(bytes.second, setOf("error"))["error"] == "invalid_credentials"
            } catch (_: Exception) {
                false
            }
            // The 401 body is zeroed before either exception is thrown.
            bytes.second.fill(0)
            if (refused) throw NativeRestoreRefused()
            error("unexpected native account answer")
        }
    }
}
