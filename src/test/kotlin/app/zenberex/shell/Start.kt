package app.zenberex.shell

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.standin.Servers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ProxySelector

/**
 * The README's start: the program as the launcher starts it, under Robolectric, with the stand-ins up
 * (`mvn -B -q test -pl tests -am -Dtest=Start`). Prints what the shell did.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        Servers.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        println("application: ${app.javaClass.name} created")
        println("proxy selector: ${ProxySelector.getDefault().javaClass.name}")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The first activity that answers the MAIN/LAUNCHER intent for this package is used; if
        // none answers, target is null and the output says "none".
        val target = app.packageManager.queryIntentActivities(launch, 0).firstOrNull()?.activityInfo?.name
        // runCatching turns a class missing from the test classpath into null, so the test reports
        // it instead of failing.
        val type = target?.let { runCatching { Class.forName(it) }.getOrNull() }
        var activity: Activity? = null
        if (type == null) println("launcher activity: ${target ?: "none"} (not in the build)")
        else {
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(type as Class<Activity>, launch.setClassName(app, target)).setup().get()
            println("launcher activity: ${activity.javaClass.name} resumed")
        }
        // Runs the work that setup posted to the main looper, so the route and page state read
        // below come after it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("route: ${RouteKeeper.state()}")
        // With no activity, or no WebView under its decor view, the test ends here after printing
        // only the route.
        val page = activity?.window?.decorView?.let { webIn(it) } ?: return
        val shown = shadowOf(page)
        println("page: ${page.javaClass.name} loaded ${shown.lastLoadedUrl}")
        // Each listed name is looked up among the interfaces registered on the page; one that is
        // missing prints "not registered".
        listOf("PearlNative").forEach { name ->
            println("bridge: \"$name\" → ${shown.getJavascriptInterface(name)?.javaClass?.name ?: "not registered"}")
        }
        println("settings: javaScript=${page.settings.javaScriptEnabled} fileAccess=${page.settings.allowFileAccess} " +
            "contentAccess=${page.settings.allowContentAccess} domStorage=${page.settings.domStorageEnabled}")
        println("script run by the shell: ${shown.lastEvaluatedJavascript ?: "none"}")
    }
}
