/*
 * Checks that application start makes RouteKeeper's selector the default ProxySelector. It also
 * checks that a plain request to the app host succeeds while that host answers, and that
 * RouteKeeper stays DIRECT.
 */
package app.zenberex.shell

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.standin.Servers
import java.net.ProxySelector
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PearlApplicationTest {
    @Test fun startInstallsTheRouteSelectorAndStaysDirectWhileTheAppHostAnswers() {
        Servers.start()
        // Robolectric has run PearlApplication.onCreate, as the manifest names it.
        assertTrue(ApplicationProvider.getApplicationContext<Application>() is PearlApplication)
        // The installed selector is a class nested inside RouteKeeper, checked through its
        // enclosing class.
        assertEquals(RouteKeeper::class.java, ProxySelector.getDefault().javaClass.enclosingClass)
        // A default OkHttpClient asks ProxySelector.getDefault(), so this request goes through
        // RouteKeeper's selector.
        OkHttpClient().newCall(Request.Builder().url("https://home-site.example/api/health").build()).execute()
            .use { assertEquals(200, it.code) }
        assertEquals(RouteKeeper.DIRECT, RouteKeeper.state())
    }
}
