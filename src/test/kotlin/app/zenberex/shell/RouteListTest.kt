/*
 * Checks RouteList. appHost pulls the lowercased host from a URL. of() tidies a route list into
 * lowercase host or host:port entries, keeping first-seen order and dropping the app host.
 */
package app.zenberex.shell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteListTest {
    @Test fun appHostIsTheUrlsHost() {
        assertEquals("home-site.example", RouteList.appHost("https://Home-Site.example"))
        // Without a scheme there is no URL host, so the result is null.
        assertNull(RouteList.appHost("home-site"))
    }

    @Test fun tidyingTrimsAndDropsBlanksRepeatsAndTheAppHostInOrder() {
        // " B.example " becomes b.example, so the later b.example is a repeat; both spellings of
        // the app host are dropped, and [::1]:8443 stays as host and port.
        val list = listOf(" B.example ", "", "   ", "a.example:8443", "b.example", "HOME-SITE.example", "home-site.example", "[::1]:8443")
        assertEquals(listOf("b.example", "a.example:8443", "[::1]:8443"), RouteList.of(list, "home-site.example"))
    }

    @Test fun tidyingDropsWhatIsNoHostOrHostAndPort() {
        val list = listOf("https://a.example", "a.example/x", "u@a.example", "a example", "a.example:", "a.example:70000", ":443", "a.example?x")
        assertEquals(emptyList<String>(), RouteList.of(list, "home-site.example"))
    }
}
