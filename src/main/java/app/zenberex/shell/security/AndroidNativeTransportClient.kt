/*
 * Sends POST calls to a fixed set of native API paths on one origin. Each entry point checks its
 * inputs and passes a body it owns to post, which validates path, size and headers and wraps the
 * OkHttp request with an authority check in a NativeTransportHttpCall. read then executes that
 * call, checks the response and copies a capped JSON body out in chunks, re-running the authority
 * check between them.
 */
package app.zenberex.shell.security

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request

internal class AndroidNativeTransportClient(private val origin: String) {
    /**
     * Both post and read refuse any path outside this set, which is the enum paths plus the two
     * login3 paths.
     */
    companion object { private val TARGETS = NativeMessageTransportTarget.entries.map { it.path }.toSet() + setOf("/api/native/draft/login3/challenge", "/api/native/draft/login3/complete") }
    /**
     * With redirects off, a 3xx reaches read as a response and fails its status-200 check; cookies
     * are never sent or stored.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .cookieJar(CookieJar.NO_COOKIES)
        .callTimeout(20, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    init { NativeRealm.requireCanonical(origin) }
    fun challenge(attempt: NativeTransportLoginAttempt) = attempt.run { require(scope.realm == origin); post("/api/native/draft/login3/challenge", input(), emptyMap()) { requireActive() } }
    /**
     * The proof's bytes are copied so that post zeroes only its own copy on failure, and the LOGIN
     * scope is checked again each time the authority runs.
     */
    fun completion(attempt: NativeTransportLoginAttempt, proof: NativeDeviceProofCompletion<ByteArray>): NativeTransportHttpCall { require(attempt.scope.realm == origin); proof.requireScope(attempt.scope, NativeDeviceSigningPurpose.LOGIN); val body = proof.value.copyOf(); return post("/api/native/draft/login3/complete", body, emptyMap()) { attempt.requireActive(); proof.requireScope(attempt.scope, NativeDeviceSigningPurpose.LOGIN) } }
    fun message(request: NativeTransportRequest): NativeTransportHttpCall = message(request) { request.requireActive() }
    /**
     * The caller's check runs between two activity checks, once now and again inside post; if post
     * throws, the body is zeroed here.
     */
    fun message(request: NativeTransportRequest, authorize: () -> Unit): NativeTransportHttpCall { val authority = { request.requireActive(); authorize(); request.requireActive() }; authority(); require(request.origin == origin); val body = request.body(); return try { post(request.target.path, body, request.headers(), authority) } catch (error: Exception) { body.fill(0); throw error } }
    /**
     * Ordinary requests carry no authority check but must be in both
     * NativeOrdinaryTransport.TARGETS and TARGETS.
     */
    fun ordinary(request: NativeOrdinaryRequest): NativeTransportHttpCall { require(request.target in NativeOrdinaryTransport.TARGETS); return post(request.target.path, request.body(), request.headers) {} }
    /**
     * Takes ownership of owned: on failure it is zeroed, or closed through the body once wrapped.
     * Sizes run from 2 to 8,388,608 bytes, and header names are lowercased before matching, so
     * Content-Length is refused too.
     */
    private fun post(target: String, owned: ByteArray, headers: Map<String, String>, current: () -> Unit): NativeTransportHttpCall { var body: NativeTransportHttpBody? = null; return try { require(target in TARGETS && owned.size in 2..(8 * 1024 * 1024)); require(headers.keys.none { it.lowercase() in setOf("cookie", "origin", "x-csrf-token", "content-length", "content-encoding", "transfer-encoding") }); current(); body = NativeTransportHttpBody(owned, current); val request = Request.Builder().url(origin + target).header("Accept", "application/json").header("Accept-Encoding", "identity").header("Cache-Control", "no-store").post(body); headers.forEach { request.header(it.key, it.value) }; current(); NativeTransportHttpCall(client.newCall(request.build()), body, current) } catch (error: Exception) { if (body != null) body.close() else owned.fill(0); throw error } }
    /**
     * A 403 naming feature_off in its first 256 bytes becomes NativeSwitchedOff; otherwise only a
     * direct 200 with UTF-8 JSON passes. The cap is 4,194,304 bytes for messages and ratchet3,
     * 131,072 for archive, handshake and discovery paths, and 16,384 otherwise; a length of -1
     * means unknown.
     */
    fun read(owned: NativeTransportHttpCall): ByteArray { owned.requireActive(); val request = owned.call.request(); require(request.method == "POST" && request.url.toString() in TARGETS.map { origin + it } && request.header("Cookie") == null && request.header("Content-Type") in listOf(null, "application/json") && request.body?.contentType()?.toString() == "application/json"); return owned.call.execute().use { response -> owned.requireActive(); if (response.code == 403 && response.priorResponse == null && response.peekBody(256).string().contains("\"feature_off\"")) throw NativeSwitchedOff(); check(response.code == 200 && response.request.method == request.method && response.request.url == request.url && response.priorResponse == null); val body = requireNotNull(response.body); val type = body.contentType(); check(type != null && type.type == "application" && type.subtype == "json" && type.charset(Charsets.UTF_8) == Charsets.UTF_8 && response.header("Content-Encoding")?.lowercase() in listOf(null, "identity")); val maximum = when { request.url.encodedPath.startsWith("/api/native/draft/messages/") -> 4_194_304; request.url.encodedPath.startsWith("/api/native/draft/ratchet3/") -> 4_194_304; request.url.encodedPath.startsWith("/api/native/draft/archive4/") -> 131_072; request.url.encodedPath.startsWith("/api/native/draft/archive5/") -> 131_072; request.url.encodedPath.startsWith("/api/native/draft/handshakes/") -> 131_072; request.url.encodedPath.startsWith("/api/native/draft/discovery/") -> 131_072; else -> 16_384 }; check(body.contentLength() == -1L || body.contentLength() in 0..maximum.toLong()); body.byteStream().use { capped ->
        // Wipes its buffer on close so response bytes do not linger in memory.
        val captured = object : ByteArrayOutputStream() { override fun close() { buf.fill(0); reset(); super.close() } }; val chunk = ByteArray(4096); try {
            // Each chunk must fit in what the cap leaves: with a 16,384 cap and 14,000 bytes
            // captured, a chunk above 2,384 bytes fails.
            while (true) { owned.requireActive(); val read = capped.read(chunk); if (read == -1) break; check(read > 0 && read <= maximum - captured.size()); captured.write(chunk, 0, read) }
            // toByteArray returns a copy, so wiping the buffer in finally leaves the result
            // intact; a final activity check zeroes it if the call went stale.
            captured.toByteArray().also { try { owned.requireActive() } catch (error: Exception) { it.fill(0); throw error } }
        } finally { chunk.fill(0); captured.close() }
    } } }
}
