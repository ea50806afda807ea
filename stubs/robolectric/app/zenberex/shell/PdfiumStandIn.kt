package app.zenberex.shell

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands for pdfium behind PdfRenderer (android.graphics.pdf.PdfProcessor), which Robolectric does
 * not run. It reads the document from the descriptor and knows its pages by their /MediaBox; it
 * draws nothing (the caller's bitmap is left as it was).
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class PdfiumStandIn {
    private var pages = emptyList<Pair<Int, Int>>()

    @Implementation
    fun create(input: ParcelFileDescriptor, params: android.graphics.pdf.LoadParams?) {
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        require(text.startsWith("%PDF-")) { "not a PDF" }
        pages = PAGE.findAll(text).map { page ->
            val box = BOX.find(page.value)!!.groupValues.drop(1).map { it.toDouble() }
            (box[2] - box[0]).toInt() to (box[3] - box[1]).toInt()
        }.toList()
    }

    @Implementation fun getNumPages(): Int = pages.size
    @Implementation fun getPageWidth(index: Int): Int = pages[index].first
    @Implementation fun getPageHeight(index: Int): Int = pages[index].second
    @Implementation fun retainPage(index: Int) = Unit
    @Implementation fun releasePage(index: Int) = Unit
    @Implementation fun ensurePdfDestroyed() = Unit

    @Implementation
    fun renderPage(index: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: android.graphics.pdf.RenderParams?, print: Boolean) = Unit

    private companion object {
        val PAGE = Regex("""<<\s*/Type\s*/Page\b[^>]*>>""")
        val BOX = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
    }
}
