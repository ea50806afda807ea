/*
 * Fetches the signed-in account and its server key record from a fixed origin using a
 * caller-supplied cookie. request and keyRequest build GET calls, and read and readKey execute and
 * parse them. The path passed to body must be the one the call was built with. Redirects are
 * disabled, and body rechecks the status, final URL and JSON content type, then reads at most 64
 * KiB.
 */
package app.zenberex.shell.security

import app.zenberex.shell.WebOrigin
import java.io.ByteArrayOutputStream
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

internal class AndroidEnrollmentAccountClient(private val origin: String) {
  private val allowed = WebOrigin(origin)
  private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).callTimeout(20, TimeUnit.SECONDS).connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
  /**
   * Built only so that its constructor's checks run against origin; the instance is discarded, so
   * a rejected origin makes this client fail to construct.
   */
  init { NativeAccountProfile(origin, NativeVaultScope("check", "check", "account-authority", 1L, origin)) }

  fun request(cookie: String): Call = get(cookie, ME)

  fun keyRequest(cookie: String): Call = get(cookie, KEY)

  private fun get(cookie: String, path: String): Call {
    // The cookie must be 1 to 8192 characters with no CR, LF or NUL, so it cannot split or end the
    // header.
    require(cookie.length in 1..8192 && cookie.none { it == '\r' || it == '\n' || it == '\u0000' })
    val url = "$origin$path"
    check(allowed.contains(url))
    return client.newCall(Request.Builder().url(url).get().header("Cookie", cookie).header("Accept", "application/json").header("Cache-Control", "no-store").build())
  }

  fun read(call: Call): NativeEnrollmentAccount = body(call, ME).let { bytes ->
    try {
      JSONObject(bytes.toString(Charsets.UTF_8)).getJSONObject("user").let { NativeEnrollmentAccount(it.getString("id"), it.getString("username")) }
    } finally {
      // Zeroes the raw body bytes after parsing, even on failure; the decoded String is not
      // cleared.
      bytes.fill(0)
    }
  }

  fun readKey(call: Call): NativeAccountServerKey? = body(call, KEY).let { bytes ->
    val value = JSONObject(bytes.toString(Charsets.UTF_8))
    // Exactly two keys are required. For example, {"epoch":3,"authorityId":"a"} gives epoch 3,
    // both null gives null, and only one null fails the next check.
    require(value.length() == 2 && value.has("epoch") && value.has("authorityId"))
    val epoch = value.get("epoch")
    val authority = value.get("authorityId")
    if (epoch == JSONObject.NULL && authority == JSONObject.NULL) null else {
      // Only integral JSON numbers are accepted, so an epoch such as 1.5 is rejected.
      require((epoch is Int || epoch is Long) && authority is String)
      NativeAccountServerKey((epoch as Number).toLong(), authority)
    }
  }

  private fun body(call: Call, path: String): ByteArray = call.execute().use { response ->
    check(response.code == 200 && response.request.method == "GET" && response.request.url.toString() == "$origin$path" && allowed.contains(response.request.url.toString()) && response.priorResponse == null)
    val body = requireNotNull(response.body)
    val type = body.contentType()
    check(type != null && type.type == "application" && type.subtype == "json")
    body.byteStream().use { input ->
      val output = ByteArrayOutputStream()
      val buffer = ByteArray(4096)
      while (true) {
        val read = input.read(buffer)
        if (read == -1) break
        // A zero-length read fails rather than looping, and a total above 65536 bytes fails the
        // check.
        check(read > 0 && output.size() + read <= 64 * 1024)
        output.write(buffer, 0, read)
      }
      output.toByteArray()
    }
  }

  private companion object {
    const val ME = "/api/auth/me"
    const val KEY = "/api/native/draft/account"
  }
}
