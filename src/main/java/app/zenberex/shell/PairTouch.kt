/*
 * Decrypts incoming touches into gesture names, picks the widget's three touch choices by hour,
 * plays a vibration pattern for each gesture, and posts an outgoing touch through OkHttp using the
 * WebView's session cookies. send is the outgoing path. It checks PairStore for the pair and the
 * cooldown, reads the cookies, takes a prepared body from PairStore and posts it. On a network
 * error or a 5xx answer it puts the body back. All sends share one lazily built client.
 */
package app.zenberex.shell

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Base64
import android.webkit.CookieManager
import java.util.Calendar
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
import java.io.IOException

/**
 * 配对触碰：解开收到的触碰、按触碰震动，并借 WebView 的 cookie 直接把触碰发出去。
 */
object PairTouch {

    /** 位次就是解密后首字节的索引。 */
    val GESTURES = listOf("hi", "miss", "love", "morning", "night", "think")

    /** 各触碰的震动节奏，开头的空等由 vibrate 补上。 */
    private val BUZZ = mapOf(
        "hi" to longArrayOf(30L, 90, 30),
        "miss" to longArrayOf(140L),
        "love" to longArrayOf(40L, 110, 80),
        "morning" to longArrayOf(20L, 60, 20, 60, 40),
        "night" to longArrayOf(60L),
        "think" to longArrayOf(40L, 200, 40),
    )

    /**
     * Built on the first send and reused afterwards; callTimeout caps the whole call, from
     * connecting through reading the body, at 15 seconds.
     */
    private val client by lazy {
        OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    }

    /**
     * Returns the gesture name or null; every failure lands in the catch, including bad Base64, a
     * blob under 12 bytes, a wrong key or a tag mismatch.
     */
    fun open(key: ByteArray, blob: String, clientId: String): String? {
        return try {
            // 前 12 字节是 IV，其余是密文
            val sealed = Base64.decode(blob, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            // GCM takes the first 12 bytes as nonce with a 128-bit tag; clientId is bound as AAD,
            // so a blob sealed for another clientId fails to authenticate.
            val plain = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
                updateAAD(clientId.toByteArray())
            }.doFinal(sealed, 12, sealed.size - 12)
            // The byte is read unsigned: 2 maps to love, while 6 to 255 fall outside the list and
            // give null; an empty plaintext throws on plain[0] and also ends as null.
            GESTURES.getOrNull(plain[0].toInt() and 0xff)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 小组件上的三枚触碰，第三枚按钟点换：早上 morning，午后 think，夜里 night。
     */
    fun choices(hour: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)): List<String> {
        // Hours 5 to 11 give morning, 0 to 4 and 18 to 23 give night, and 12 to 17 give think; at
        // hour 14 the list is miss, love, think.
        val daily = when {
            hour in 5..11 -> "morning"
            hour < 5 || hour >= 18 -> "night"
            else -> "think"
        }
        return listOf("miss", "love", daily)
    }

    /**
     * 按触碰的节奏震一下，不认得的触碰就短震一下。
     */
    fun buzz(context: Context, gesture: String?) {
        // A null or unknown gesture misses the map and gets a single 45 ms pulse.
        vibrate(context, BUZZ[gesture] ?: longArrayOf(45L))
    }

    /**
     * @param pattern 震动节奏，开头的空等由这里补上。
     * @return false 没有震动器，或者震动时出了错。
     */
    fun vibrate(context: Context, pattern: LongArray): Boolean {
        // From Android S the vibrator comes from VibratorManager; older releases use the
        // deprecated service.
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        else @Suppress("DEPRECATION") (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
        if (v == null || !v.hasVibrator()) return false
        // 全是零：只取消当前的震动。
        if (pattern.none { it > 0 }) { v.cancel(); return true }
        // 用户关了震动就不震，仍算成功。
        if (!MessageService.vibration(context)) return true
        // Waveform timings alternate off and on, starting with off, so the leading 0 starts
        // buzzing at once: hi becomes 0, 30, 90, 30, meaning buzz 30 ms, pause 90 ms, buzz 30 ms;
        // repeat -1 plays it once.
        val wave = longArrayOf(0L) + pattern
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v.vibrate(VibrationEffect.createWaveform(wave, -1))
            else v.vibrate(wave, -1)
        } catch (e: Exception) {
            return false
        }
        return true
    }

    /**
     * done runs synchronously on the early exits and on OkHttp's background thread after the
     * request, so callers must not assume the main thread.
     */
    fun send(context: Context, conversationId: String, gesture: String, done: (TouchResult) -> Unit) {
        val now = System.currentTimeMillis()
        if (PairStore.find(context, conversationId) == null) return done(TouchResult.FAILED)
        // For example, if lastSent was 10 000 ms ago and gap is 30 000 ms, the result is WAIT;
        // lastSent only moves on a successful response.
        if (now - PairStore.lastSent(context, conversationId) < PairStore.gap(context))
            return done(TouchResult.WAIT)

        // 没有登录会话的 cookie 就发不出去。
        val cookie = CookieManager.getInstance().getCookie("https://pairapp.example")
        if (cookie == null || MessageService.SESSION_COOKIES.none { "$it=" in cookie })
            return done(TouchResult.FAILED)

        // take hands out the prepared body before the network call; the failure paths below return
        // it with putBack so it is not lost.
        val body = PairStore.take(context, conversationId, gesture) ?: return done(TouchResult.FAILED)

        // 按 CSRF_COOKIES 的先后取第一个找得到的 CSRF cookie 值。
        val parts = cookie.split(';').map { it.trim() }
        // The value is everything after the first '=', so a part csrf=a=b yields a=b.
        val csrf = MessageService.CSRF_COOKIES
            .firstNotNullOfOrNull { name -> parts.firstOrNull { it.startsWith("$name=") }?.substringAfter('=') }
            .orEmpty()

        // Fields missing from body fall back to optString's empty string and optInt's 0.
        val envelope = JSONObject()
            .put("kind", "pair-ping")
            .put("ciphertext", body.optString("ciphertext"))
            .put("iv", body.optString("iv"))
            .put("keyEpoch", body.optInt("keyEpoch"))
            .put("clientId", body.optString("clientId"))
            .put("touch", body.optString("touch"))

        val request = Request.Builder()
            .url("https://pairapp.example/api/conversations/$conversationId/messages")
            .header("Origin", "https://pairapp.example")
            .header("Cookie", cookie)
            .header("x-csrf-token", csrf)
            .post(envelope.toString().toRequestBody("application/json".toMediaType()))
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                PairStore.putBack(context, conversationId, body) // 网络出错，把这次触碰放回去
                done(TouchResult.FAILED)
            }

            // use closes the response on every branch.
            override fun onResponse(call: Call, response: Response) = response.use {
                // Answers below 500 that are not successful drop the touch without putBack.
                when {
                    it.isSuccessful -> {
                        // The cooldown starts from the time of the server's answer, not from the
                        // tap.
                        PairStore.noteSent(context, conversationId, System.currentTimeMillis())
                        done(TouchResult.SENT)
                    }
                    // 服务端出错时把这次触碰放回去。
                    it.code >= 500 -> { PairStore.putBack(context, conversationId, body); done(TouchResult.FAILED) }
                    else -> done(TouchResult.FAILED)
                }
            }
        })
    }
}
