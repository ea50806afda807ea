package app.zenberex.shell

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/** A preview picture as the page takes it: a JPEG data URL with its size. */
object PreviewImage {
    private const val QUALITY = 80

    /** "image" (a data URL), "width" and "height"; null when the bitmap does not encode. */
    fun encode(bitmap: Bitmap): Map<String, Any>? = try {
        val bytes = ByteArrayOutputStream()
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, bytes) || bytes.size() == 0) null
        else mapOf(
            "image" to "data:image/jpeg;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP),
            "width" to bitmap.width,
            "height" to bitmap.height,
        )
    } catch (_: Exception) {
        null
    }
}
