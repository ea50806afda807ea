package app.zenberex.shell

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Html
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Reads a linked page for its preview: title, description and picture, from its Open Graph tags
 * or, lacking those, its <title> and description meta tag.
 */
object LinkPreview {
    /** Only the head of a page is read; the tags are near the top. */
    private const val PAGE_LIMIT = 512 * 1024
    private const val IMAGE_LIMIT = 4 * 1024 * 1024
    /** The picture is scaled down to at most this width. */
    private const val IMAGE_WIDTH = 480

    private val work = Executors.newFixedThreadPool(2)
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val META = Regex("<meta\\s[^>]*>", RegexOption.IGNORE_CASE)
    private val ATTRIBUTE = Regex("""([a-zA-Z:_-]+)\s*=\s*("([^"]*)"|'([^']*)')""")
    private val TITLE = Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE)

    /**
     * Answers on the UI thread with {url, title, description, image?, width?, height?}; a page
     * that cannot be read answers {url} alone.
     */
    fun request(activity: MainActivity, url: String, reply: (String) -> Unit) {
        work.execute {
            val out = JSONObject().put("url", url)
            try {
                read(url, out)
            } catch (_: Exception) {
                listOf("title", "description", "image", "width", "height").forEach { out.remove(it) }
            }
            activity.runOnUiThread { reply(out.toString()) }
        }
    }

    private fun read(url: String, out: JSONObject) {
        // Only web pages over https are read.
        val address = URL(url)
        require(address.protocol == "https")
        val html = fetch(url, PAGE_LIMIT) { it.body!!.contentType()?.subtype == "html" }
            .toString(Charsets.UTF_8)
        val tags = HashMap<String, String>()
        META.findAll(html).forEach { tag ->
            val attributes = ATTRIBUTE.findAll(tag.value).associate {
                it.groupValues[1].lowercase() to (it.groups[3]?.value ?: it.groups[4]?.value ?: "")
            }
            val key = (attributes["property"] ?: attributes["name"])?.lowercase() ?: return@forEach
            val content = attributes["content"] ?: return@forEach
            // The first of a repeated tag wins.
            if (key !in tags) tags[key] = text(content)
        }
        val title = tags["og:title"] ?: TITLE.find(html)?.let { text(it.groupValues[1]) } ?: ""
        val description = tags["og:description"] ?: tags["description"] ?: ""
        out.put("title", title).put("description", description)
        val image = tags["og:image"]?.let { URL(address, it) }?.takeIf { it.protocol == "https" } ?: return
        // A picture that cannot be read leaves the text preview standing.
        try {
            picture(image.toString())?.let { encoded -> encoded.forEach { (k, v) -> out.put(k, v) } }
        } catch (_: Exception) {
        } catch (_: OutOfMemoryError) {
        }
    }

    private fun picture(url: String): Map<String, Any>? {
        val bytes = fetch(url, IMAGE_LIMIT) { it.body!!.contentType()?.type == "image" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val options = BitmapFactory.Options().apply {
            inSampleSize = 1
            while (bounds.outWidth / (inSampleSize * 2) >= IMAGE_WIDTH) inSampleSize *= 2
        }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        val scaled = if (decoded.width > IMAGE_WIDTH) {
            Bitmap.createScaledBitmap(
                decoded, IMAGE_WIDTH, (decoded.height * IMAGE_WIDTH / decoded.width).coerceAtLeast(1), true,
            ).also { decoded.recycle() }
        } else decoded
        return try { PreviewImage.encode(scaled) } finally { scaled.recycle() }
    }

    /** At most [limit] bytes of a successful answer that [fits]. */
    private fun fetch(url: String, limit: Int, fits: (Response) -> Boolean): ByteArray {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful && fits(response))
            val input = response.body!!.byteStream()
            val buffer = ByteArray(limit)
            var filled = 0
            while (filled < limit) {
                val read = input.read(buffer, filled, limit - filled)
                if (read < 0) break
                filled += read
            }
            return buffer.copyOf(filled)
        }
    }

    private fun text(raw: String): String =
        Html.fromHtml(raw, Html.FROM_HTML_MODE_LEGACY).toString().trim().take(300)
}
