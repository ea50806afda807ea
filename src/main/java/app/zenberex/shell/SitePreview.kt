package app.zenberex.shell

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import java.io.ByteArrayInputStream
import org.json.JSONObject

/**
 * Shows a site the page asks for in a view of its own, at phone, tablet or computer width, over
 * the page. While it holds a URL the main page's own request for that URL is refused, so the
 * page never reads what the preview shows.
 *
 * [prefix] is what a previewed URL must begin with.
 */
class SitePreview(private val activity: MainActivity, private val prefix: String) {
    companion object {
        /** Widths in dp: phone, tablet, computer. */
        private val WIDTHS = listOf(390, 820, 1280)

        /** The answer the main page gets for a URL the preview holds. */
        fun refused(): WebResourceResponse =
            WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
    }

    /** Read from the WebView's request thread. */
    @Volatile private var held: String? = null
    private var shown: View? = null
    private var view: WebView? = null

    /** Whether [url] is the one the preview holds; a fragment does not count. */
    fun holds(url: String): Boolean {
        val now = held ?: return false
        return url.substringBefore('#') == now
    }

    /** Opens [url] in the preview; false when it may not be previewed. */
    fun open(url: String): Boolean {
        if (!url.startsWith("https://") || !url.startsWith(prefix)) return false
        held = url.substringBefore('#')
        activity.runOnUiThread { show(url) }
        return true
    }

    private fun show(url: String) {
        if (activity.isFinishing || activity.isDestroyed) return
        val page = view ?: WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // Links inside the preview stay in the preview.
            webViewClient = WebViewClient()
        }.also { view = it }
        if (shown == null) {
            val frame = FrameLayout(activity).apply { setBackgroundColor(Color.argb(0xCC, 0, 0, 0)) }
            val bar = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
            }
            val density = activity.resources.displayMetrics.density
            listOf(R.drawable.preview_phone, R.drawable.preview_tablet, R.drawable.preview_computer)
                .forEachIndexed { index, icon ->
                    bar.addView(ImageButton(activity).apply {
                        setImageResource(icon)
                        setOnClickListener { width(page, (WIDTHS[index] * density).toInt()) }
                    })
                }
            bar.addView(ImageButton(activity).apply {
                setImageResource(R.drawable.preview_close)
                setOnClickListener { close(false) }
            })
            frame.addView(page, FrameLayout.LayoutParams(
                (WIDTHS[0] * density).toInt(), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL,
            ).apply { topMargin = (56 * density).toInt() })
            frame.addView(bar, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (56 * density).toInt(), Gravity.TOP,
            ))
            activity.addContentView(frame, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            ))
            shown = frame
        }
        page.loadUrl(url)
    }

    /** A width wider than the screen is shown at the screen's width, zoomed out to fit. */
    private fun width(page: WebView, px: Int) {
        val room = (page.parent as? View)?.width?.takeIf { it > 0 } ?: px
        page.layoutParams = page.layoutParams.apply { width = minOf(px, room) }
        page.settings.useWideViewPort = px > room
        page.settings.loadWithOverviewMode = px > room
    }

    /**
     * Takes the preview down and lets go of its URL. [gone] is set when the activity itself goes;
     * otherwise the page hears that its preview closed.
     */
    fun close(gone: Boolean) {
        val url = held
        held = null
        activity.runOnUiThread {
            (shown?.parent as? ViewGroup)?.removeView(shown)
            shown = null
            view?.destroy()
            view = null
        }
        if (!gone && url != null) {
            activity.dispatchShellEvent("pearl:sitepreview", JSONObject().put("url", url).put("open", false).toString())
        }
    }
}
