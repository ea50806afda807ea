package app.zenberex.shell

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.util.Base64
import android.webkit.CookieManager
import java.io.IOException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Sends text into a conversation the user only spoke to.
 *
 * The text is sealed here with the room's key and only the ciphertext is handed to
 * the server, so the plaintext never leaves the phone.
 */
object SendText {

  enum class Outcome { SENT, LOCKED, OFF, STALE, FAILED }

  // Appended to dictated text by [marked].
  const val VOICE_MARK = ""

  fun marked(text: String): String {
    val t = text.trim()
    return if (t.endsWith(VOICE_MARK)) t else t + VOICE_MARK
  }

  private val client: OkHttpClient by lazy {
    OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
  }

  private fun b64(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

  /** AES-GCM with a 128-bit tag; returns the ciphertext and the nonce. */
  fun seal(text: String, key: ByteArray): Pair<String, String> {
    val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    val out = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
    return b64(out) to b64(nonce)
  }

  fun inCar(context: Context): Boolean {
    val uiMode = context.getSystemService(UiModeManager::class.java)
    return uiMode?.currentModeType == Configuration.UI_MODE_TYPE_CAR
  }

  /**
   * Seal [text] for the room and post it, or report why it could not be sent.
   */
  fun send(context: Context, conversationId: String, text: String, voice: Boolean, done: (Outcome) -> Unit) {
    if (text.isBlank()) {
      done(Outcome.FAILED)
      return
    }

    // Only send with a jar that holds one of MessageService's session cookies.
    val cookie = CookieManager.getInstance().getCookie("")
      ?.takeIf { jar -> MessageService.SESSION_COOKIES.any { jar.contains("$it=") } }
    if (cookie == null) {
      done(Outcome.OFF)
      return
    }

    val ring = SendKeys.ring(context)
    if (ring is SendKeys.Ring.Locked) {
      done(Outcome.LOCKED)
      return
    }
    val room = (ring as? SendKeys.Ring.Rooms)?.rooms?.firstOrNull { it.conversationId == conversationId }
    if (room == null) {
      done(Outcome.OFF)
      return
    }

    val trimmed = if (voice) marked(text) else text.trim()
    val (ciphertext, nonce) = seal(trimmed, room.key)

    // The CSRF token is read back out of the cookie this phone already holds.
    val crumbs = cookie.split(*charArrayOf()).map { it.trim() }
    val csrf = MessageService.CSRF_COOKIES
      .firstNotNullOfOrNull { name -> crumbs.firstOrNull { it.startsWith("$name=") }?.substringAfter('=') }
      .orEmpty()

    val body = JSONObject()
      .put("kind", "text")
      .put("ciphertext", ciphertext)
      .put("", nonce)
      .put("keyEpoch", room.epoch)
      .put("clientId", UUID.randomUUID().toString())
      // A body sealed against a stale epoch is rejected with 409 instead of landing
      // under the wrong key.
      .put("strictEpoch", true)

    val request = Request.Builder()
      .url("https://messenger.example/api/conversations/$conversationId/messages")
      .header("Origin", "")
      .header("Cookie", cookie)
      .header("", csrf)
      .post(body.toString().toRequestBody("application/json".toMediaType()))
      .build()

    client.newCall(request).enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) = done(Outcome.FAILED)
      override fun onResponse(call: Call, response: Response) {
        response.use {
          if (it.isSuccessful) {
            done(Outcome.SENT)
            return
          }
          val reason = try {
            JSONObject(it.body!!.string()).optString("error")
          } catch (e: Exception) {
            ""
          }
          done(if (it.code == 409 && reason == "epoch_stale") Outcome.STALE else Outcome.FAILED)
        }
      }
    })
  }
}
