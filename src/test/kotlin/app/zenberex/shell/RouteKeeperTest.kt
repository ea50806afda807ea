/*
 * Checks RouteKeeper's fallback. The network's proxy setting sends everything to a closed port,
 * and trouble() then makes RouteKeeper use a kept route and switch to ROUTE. From then on only the
 * app host goes through a local forwarder. Once direct works again and the route list is empty, it
 * returns to DIRECT. State changes are polled with sleeps because they land asynchronously.
 */
package app.zenberex.shell

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.standin.Servers
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteKeeperTest {
    /** The network's own proxy setting: while blocked, everything goes to a closed port. */
    private class Network : ProxySelector() {
        /**
         * Volatile so the flip made on the test thread is seen by whichever thread calls select.
         */
        @Volatile var blocked = true
        /**
         * Binds a free port and closes it at once, leaving a port nothing listens on, so
         * connections through this proxy are refused.
         */
        private val closed = ServerSocket(0).use { it.localPort }
        override fun select(uri: URI?): List<Proxy> =
            if (blocked) listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), closed))) else listOf(Proxy.NO_PROXY)
        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
    }

    /**
     * Polls RouteKeeper's state every 50 ms for up to 20 s; the assert fails the test on timeout.
     */
    private fun until(state: String) {
        val end = System.currentTimeMillis() + 20_000
        while (RouteKeeper.state() != state && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(state, RouteKeeper.state())
    }

    private fun health(host: String, client: OkHttpClient = OkHttpClient()) =
        client.newCall(Request.Builder().url("https://$host/api/health").build()).execute().use { it.code }

    @Test fun directBlockedRacesTheKeptRouteAndCarriesOnlyTheAppHost() {
        Servers.start()
        val network = Network()
        // RouteKeeper installs over this selector, so the network's setting is what it falls back
        // to.
        ProxySelector.setDefault(network)
        RouteKeeper.install(ApplicationProvider.getApplicationContext<Application>())
        // Keeps one route, the servers' address, given as a JSON array.
        RouteKeeper.keep("""["${Servers.address}"]""")
        // Reporting trouble while direct is blocked makes RouteKeeper move to the kept route.
        RouteKeeper.trouble()
        until(RouteKeeper.ROUTE)

        // The app host goes through the forwarder's port and the route; other hosts keep the network's setting.
        val forwarder = ProxySelector.getDefault().select(URI("https://home-site.example/")).single()
        // The app host answers through the forwarder and route.
        assertEquals(200, health("home-site.example"))
        // Other hosts get exactly the list the network's own selector gives, so they still hit the
        // closed port.
        assertTrue(ProxySelector.getDefault().select(URI("https://pearl.example/")) == network.select(null))
        assertThrows(IOException::class.java) { health("pearl.example") }
        // The forwarder itself refuses other hosts.
        assertThrows(IOException::class.java) { health("pearl.example", OkHttpClient.Builder().proxy(forwarder).build()) }

        // The route dropped from the list with direct back: back to direct.
        network.blocked = false
        // An empty list removes the route, and with direct unblocked the state goes back to
        // DIRECT.
        RouteKeeper.keep("[]")
        until(RouteKeeper.DIRECT)
    }
}
