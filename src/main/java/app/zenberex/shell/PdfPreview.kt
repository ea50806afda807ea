/*
 * Assembles a PDF sent as base64 chunks and renders a preview of its first page. begin claims the
 * single buffer for an id, chunk appends decoded bytes, and cancel drops the buffer. end takes the
 * bytes, frees the buffer, renders on a new thread and replies on the UI thread. Only one upload
 * is held at a time, and calls with any other id are refused or ignored.
 */
package app.zenberex.shell

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt
import kotlin.text.Charsets
import org.json.JSONObject

object PdfPreview {
    private var buf: ByteArrayOutputStream? = null
    private var owner = ""

    private const val WIDTH = 640

    fun begin(id: String): Boolean {
        synchronized(this) {
            // Ids must be 1 to 80 characters long. A second upload is refused until the current
            // one ends or is cancelled.
            if (id.length !in 1..80 || buf != null) return false
            owner = id
            buf = ByteArrayOutputStream()
            return true
        }
    }

    @Synchronized
    fun chunk(id: String, b64: String): Boolean {
        val b = buf
        // Each chunk string is capped at 350000 characters. Bad base64 or exceeding the total cap
        // discards the whole upload.
        if (b == null || owner != id || b64.length > 350000) return false
        return try {
            val bytes = Base64.decode(b64, Base64.NO_WRAP)
            // 累计上限 32 MiB
            require(b.size() + bytes.size <= 32 * 1024 * 1024)
            b.write(bytes)
            true
        } catch (_: Exception) {
            cancel(id)
            false
        }
    }

    @Synchronized
    fun cancel(id: String) {
        if (owner == id) {
            buf = null
            owner = ""
        }
    }

    fun end(activity: MainActivity, id: String, reply: (JSONObject) -> Unit) {
        val data: ByteArray = synchronized(this) {
            if (owner != id) return
            val b = buf ?: return
            // The buffer is released before rendering, so a new begin can start while this preview
            // is still being drawn.
            b.toByteArray().also { cancel(id) }
        }
        // PdfRenderer 只吃可 seek 的描述符：临时文件用完即删
        Thread {
            val out = JSONObject().put("id", id)
            var file: File? = null
            try {
                // Data without the %PDF- header makes require throw, and the reply then holds only
                // the id.
                require(data.size >= 5 && String(data, 0, 5, Charsets.US_ASCII) == "%PDF-")
                file = File.createTempFile("preview-", ".pdf", activity.cacheDir)
                file.outputStream().use { it.write(data) }
                val fd = ParcelFileDescriptor.open(
                    file,
                    ParcelFileDescriptor.MODE_READ_ONLY
                )
                fd.use { rd ->
                    file!!.delete()
                    val renderer = PdfRenderer(rd)
                    renderer.use { r ->
                        require(r.pageCount > 0)
                        r.openPage(0).use { page ->
                            require(page.width > 0 && page.height > 0)
                            // 只渲染第一页：按宽 640 缩放，高度最多 400
                            val scale = WIDTH.toDouble() / page.width
                            // For a 612 by 792 page, scale is 640/612 ≈ 1.046, and the height of
                            // 828 is cut to 400, so only the top of the page is drawn.
                            val h = (page.height * scale).coerceAtMost(400.0)
                                .roundToInt().coerceAtLeast(1)
                            val bmp = Bitmap.createBitmap(
                                WIDTH,
                                h,
                                Bitmap.Config.ARGB_8888
                            )
                            try {
                                // 页面默认透明，先填白底
                                bmp.eraseColor(Color.WHITE)
                                val m = Matrix()
                                m.setScale(scale.toFloat(), scale.toFloat())
                                page.render(
                                    bmp, null, m,
                                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                                )
                                // When encoding yields null, the reply gets no image fields and no
                                // page count.
                                PreviewImage.encode(bmp)?.let { img ->
                                    listOf("image", "width", "height").forEach {
                                        out.put(it, img[it])
                                    }
                                    out.put("pages", r.pageCount)
                                }
                            } finally {
                                bmp.recycle()
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            } finally {
                file?.delete()
            }
            // The reply is always sent, carrying just the id when any step failed.
            activity.runOnUiThread { reply(out) }
        }.start()
    }
}
