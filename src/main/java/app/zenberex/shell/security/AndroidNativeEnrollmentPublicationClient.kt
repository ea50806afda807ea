/*
 * Builds POST calls to a fixed set of enrollment endpoints under one canonical origin, then reads
 * back a bounded JSON reply. The four public builders check that the publication, continuity or
 * proof belongs to this origin and scope, then pass post a byte array and a liveness check. post
 * wraps both into a NativeTransportHttpCall without sending anything. read must be called
 * afterwards: it re-validates the request, executes it, rejects redirects, cookies and non-JSON or
 * encoded replies, and copies at most 16,384 bytes while rechecking liveness between reads.
 */
package app.zenberex.shell.security

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request

internal class AndroidNativeEnrollmentPublicationClient(
    private val origin: String,
) {
    /**
     * Redirects, retry on connection failure and cookies are all switched off, and read's
     * priorResponse and Set-Cookie checks depend on that; the whole call is capped at 20 seconds.
     */
    private val client =
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .cookieJar(CookieJar.NO_COOKIES)
            .callTimeout(20, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

    init {
        // URLs are built by plain concatenation of origin, PREFIX and action, so construction
        // fails unless origin is canonical.
        NativeRealm.requireCanonical(origin)
    }

    fun challenge(publication: NativeHardwareEnrollmentPublication): NativeTransportHttpCall {
        require(publication.scope.realm == origin)
        // The lambda runs before the request is built and again before return, and is handed to
        // the body and call objects, so a publication that stops being active aborts the call.
        return post("challenge", publication.challengeBody()) {
            publication.requireActive()
        }
    }

    fun completion(
        publication: NativeHardwareEnrollmentPublication,
        proof: NativeDeviceProofCompletion<ByteArray>,
    ): NativeTransportHttpCall {
        require(publication.scope.realm == origin)
        // The scope is checked now and again inside the lambda, so a proof that stops matching
        // later also fails.
        proof.requireScope(publication.scope, NativeDeviceSigningPurpose.ENROLLMENT)
        // copyOf gives post its own array to wipe on failure, leaving proof.value untouched.
        return post("complete", proof.value.copyOf()) {
            publication.requireActive()
            proof.requireScope(publication.scope, NativeDeviceSigningPurpose.ENROLLMENT)
        }
    }

    fun continuityChallenge(
        prepared: NativeLegacyBootstrapPrepared,
        continuity: NativeEnrollmentContinuity,
    ): NativeTransportHttpCall {
        require(prepared.scope.realm == origin && prepared.scope == continuity.scope)
        return post("continuity/challenge", prepared.authenticatedChallengeBody(continuity)) {
            prepared.requireContinuity(continuity)
        }
    }

    fun continuityCompletion(
        continuity: NativeEnrollmentContinuity,
        proof: NativeDeviceProofCompletion<ByteArray>,
    ): NativeTransportHttpCall {
        require(continuity.scope.realm == origin)
        proof.requireScope(continuity.scope, NativeDeviceSigningPurpose.ENROLLMENT)
        return post("continuity/complete", proof.value.copyOf()) {
            continuity.requireActive()
            proof.requireScope(continuity.scope, NativeDeviceSigningPurpose.ENROLLMENT)
        }
    }

    private fun post(
        action: String,
        owned: ByteArray,
        current: () -> Unit,
    ): NativeTransportHttpCall {
        var payload: NativeTransportHttpBody? = null
        try {
            // Bodies must be 2 to 90,000 bytes; an empty array fails here and is zeroed in the
            // catch.
            require(action in ACTIONS && owned.size in 2..90_000)
            current.invoke()
            payload = NativeTransportHttpBody(owned, current)
            val request =
                Request.Builder()
                    .url(origin + PREFIX + action)
                    .header("Accept", "application/json")
                    .header("Accept-Encoding", "identity")
                    .header("Cache-Control", "no-store")
                    .post(payload)
                    .build()
            current.invoke()
            // newCall only creates the call; nothing is sent until read executes it.
            return NativeTransportHttpCall(client.newCall(request), payload, current)
        } catch (failure: Exception) {
            // Once the body owns the bytes it wipes them on close; before that, wipe them here.
            if (payload != null) payload.close() else owned.fill(0)
            throw failure
        }
    }

    fun read(owned: NativeTransportHttpCall): ByteArray {
        owned.requireActive()
        val request = owned.call.request()
        // Rebuilds the four allowed URLs and compares them exactly, and refuses credential or
        // encoding headers and any non-JSON body type, so a call not matching what post builds is
        // rejected before execute.
        require(
            request.method == "POST" &&
                request.url.toString() in ACTIONS.map { origin + PREFIX + it } &&
                listOf(
                    "Cookie",
                    "Origin",
                    "Authorization",
                    "X-Csrf-Token",
                    "Content-Encoding",
                    "Transfer-Encoding",
                ).all { request.header(it) == null } &&
                request.body?.contentType()?.toString() == "application/json",
        )
        return owned.call.execute().use { current ->
            owned.requireActive()
            // Only a direct 200 reply to the same POST URL passes; any redirect chain or
            // Set-Cookie header fails.
            check(
                current.code == 200 &&
                    current.request.method == "POST" &&
                    current.request.url == request.url &&
                    current.priorResponse == null &&
                    current.headers("Set-Cookie").isEmpty(),
            )
            val body = requireNotNull(current.body)
            val media = body.contentType()
            // charset returns its UTF-8 default when none is declared, so a missing charset passes
            // and any other charset fails.
            check(
                media != null &&
                    media.type == "application" &&
                    media.subtype == "json" &&
                    media.charset(Charsets.UTF_8) == Charsets.UTF_8,
            )
            check(
                current.header("Content-Encoding")?.lowercase(Locale.ROOT) in listOf(null, "identity"),
            )
            // -1 means the length is unknown, so the streaming loop below enforces the cap
            // instead.
            val declared = body.contentLength()
            check(
                declared == -1L ||
                    declared in
                    0..16_384L,
            )
            body.byteStream().use { input ->
                // Wipes its internal buffer when closed.
                val output =
                    object : ByteArrayOutputStream() {
                        // reset only rewinds the count, so the backing array is zeroed first.
                        override fun close() {
                            buf.fill(0)
                            reset()
                            super.close()
                        }
                    }
                val buffer = ByteArray(4_096)
                try {
                    while (true) {
                        owned.requireActive()
                        val read = input.read(buffer)
                        if (read == -1) break
                        owned.requireActive()
                        // Running cap: with 16,000 bytes stored, a 4,096-byte read fails because
                        // only 384 remain.
                        check(
                            read > 0 &&
                                read <= 16_384 -
                                output.size(),
                        )
                        output.write(buffer, 0, read)
                    }
                    // The returned copy is zeroed if the state went inactive while it was made.
                    output.toByteArray().also {
                        try {
                            owned.requireActive()
                        } catch (failure: Exception) {
                            it.fill(0)
                            throw failure
                        }
                    }
                } finally {
                    // Runs on every path, so only the returned copy keeps the response bytes.
                    buffer.fill(0)
                    output.close()
                }
            }
        }
    }

    private companion object {
        const val PREFIX = "/api/native/draft/enrollment3/"
        val ACTIONS = setOf("challenge", "complete", "continuity/challenge", "continuity/complete")
    }
}
