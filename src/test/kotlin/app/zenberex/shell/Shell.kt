package app.zenberex.shell

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The shell as the launcher (or [intent]) starts it; the page reaches it through [bridge], it answers in [heard]. */
fun shell(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { shadowOf(Looper.getMainLooper()).idle() }

val MainActivity.page: WebView get() = webIn(window.decorView)!!

val MainActivity.bridge: Bridge get() = shadowOf(page).getJavascriptInterface("PearlNative") as Bridge

fun webIn(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webIn(view.getChildAt(it)) }
    else -> null
}

/** The shell's last script to the page once it carries [what], waiting up to 20 s for off-thread work. */
fun MainActivity.heard(what: String): String {
    val until = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(page).lastEvaluatedJavascript ?: ""
        if (js.contains(what) || System.currentTimeMillis() > until) return js
        Thread.sleep(20)
    }
}

/** [get]'s first answer that is not null, running the main looper, waiting up to 10 s. */
fun <T> waitFor(get: () -> T?): T {
    val until = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}
