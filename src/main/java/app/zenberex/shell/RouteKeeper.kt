/*
 * Keeps the app's own host reachable by switching between a direct connection and one of several
 * routes, each served by a RouteForwarder listening on a loopback port. install puts Selector in
 * place as the process default ProxySelector. Selector sends only the app host and its www variant
 * through the current forwarder, and hands every other URI to the selector it replaced. Checks run
 * on the single worker thread: first a direct probe of the health endpoint, then a race across all
 * kept routes, with a wait between checks that grows with misses. A switch updates current, saves
 * the choice, reconfigures the WebView proxy on the main thread, and only then notifies listeners
 * and closes the old forwarder.
 */
package app.zenberex.shell

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray

/**
 * 直连不通时，改走网站下发的分流线路（清单整理见 [RouteList]）。
 * 分流经本机 127.0.0.1 端口转发，只对应用自家域名生效。
 */
object RouteKeeper {
    private const val PREFS = "pearl.routes"
    private const val KEPT = "kept"        // 网站下发的线路清单（JSON 数组）
    private const val CHOSEN = "chosen"    // 当前选中的线路
    private const val CHOSEN_AT = "chosenAt"

    private const val KEEP_MOST = 16384    // 清单超过此长度一律不收
    private const val QUIET_MS = 30_000L   // 两次检查之间的最短间隔
    private const val QUIET_MOST_MS = 10 * 60_000L // 退避间隔上限
    private const val DIRECT_MS = 5000L    // 直连探测超时
    private const val RACE_MS = 8000L      // 线路竞速探测超时
    private const val SETTLE_MS = 1000L    // 换网后等待网络稳定的时间
    private const val RECHECK_MS = 15 * 60_000L // 走分流时探测直连是否恢复的间隔
    private const val REMEMBER_MS = 24 * 3_600_000L // 记住的线路超过此时长视为失效
    private const val WEB_WAIT_MS = 1500L

    const val DIRECT = "direct"
    const val ROUTE = "route"

    /**
     * Set only by a successful install; the public entry points that reach prefs() check
     * hosts.isEmpty() first, and hosts also stays empty until install succeeds.
     */
    private lateinit var app: Application
    private var appHost = ""
    @Volatile private var hosts: Set<String> = emptySet()
    private val selector = Selector()
    @Volatile private var fallback: ProxySelector? = null
    /**
     * Non-null means traffic for hosts goes through this forwarder. Selector reads it on whatever
     * thread opens a connection, so it is volatile.
     */
    @Volatile private var current: RouteForwarder? = null
    private var recheck: ScheduledFuture<*>? = null
    internal var settle: ScheduledFuture<*>? = null
    /**
     * Consecutive checks where neither direct nor any route worked. It is reset on any success and
     * on a network change, and it sets the backoff in check.
     */
    internal var misses = 0
    private var webAttached = false
    private var webApplied: String? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so check, recheckDirect and the save in keep never overlap; lastCheck,
     * misses, recheck and settle rely on this.
     */
    internal val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "pearl-routes").apply { isDaemon = true }
    }
    private val listeners = CopyOnWriteArraySet<(String) -> Unit>()
    private var watching = false
    private var lastCheck = 0L // 只在 worker 线程读写

    private val client: OkHttpClient by lazy { OkHttpClient() }
    private val probes: OkHttpClient by lazy {
        // 探测不复用连接、不重试
        client.newBuilder()
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .retryOnConnectionFailure(false)
            .build()
    }

    /**
     * Returns early if no host can be derived, leaving hosts empty so the other public calls do
     * nothing.
     */
    fun install(application: Application) {
        val host = RouteList.appHost("https://home-site.example") ?: return
        app = application
        appHost = host
        hosts = setOf(host, "www.$host")
        claimDefault()
        val p = prefs()
        val chosen = p.getString(CHOSEN, null) ?: return
        // A remembered route is restored only while it is still listed and its age falls in [0,
        // 24h). A negative age from a clock moved back is rejected, and so is a route chosen 25h
        // ago, which starts direct.
        val age = System.currentTimeMillis() - p.getLong(CHOSEN_AT, 0)
        // 没记住的线路或已过期：先走直连
        if (chosen !in routes() || age !in 0L until REMEMBER_MS) return
        // If the forwarder cannot be built, the app stays direct; network watching then starts on
        // the first check instead.
        current = try { RouteForwarder(chosen, hosts, client) } catch (_: Exception) { return }
        worker.execute {
            watchNetwork()
            scheduleRecheck()
        }
    }

    fun state(): String = if (current != null) ROUTE else DIRECT
    fun onRoute(): Boolean = current != null
    fun listen(listener: (String) -> Unit) { listeners.add(listener) }
    fun unlisten(listener: (String) -> Unit) { listeners.remove(listener) }

    /** 直连出问题时触发一次检查（受检查间隔限制）。 */
    fun trouble() {
        if (hosts.isEmpty()) return // 尚未 install
        // Goes through check, so backoff applies: with misses = 2 a new check waits at least 120s
        // after the last one.
        worker.execute { check(false) }
    }

    /** 保存网站下发的线路清单（JSON 数组）。 */
    fun keep(json: String) {
        if (hosts.isEmpty() || json.length > KEEP_MOST) return
        val arr = try {
            // Parsing happens on the caller thread, so malformed JSON is dropped before anything
            // is stored; RouteList.of normalises the entries against appHost.
            JSONArray(json).let { a -> List(a.length()) { a.optString(it) } }
        } catch (_: Exception) {
            return
        }
        worker.execute {
            prefs().edit().putString(KEPT, JSONArray(RouteList.of(arr, appHost)).toString()).apply()
            // 当前线路已不在新清单里：立即重新检查
            val cur = current ?: return@execute
            // Forced, so the backoff wait is skipped.
            if (cur.route !in routes()) check(true)
        }
    }

    /** WebView 代理设置与当前状态一致后再执行 run，最多等 [WEB_WAIT_MS]。 */
    fun whenWebReady(run: Runnable) {
        if (hosts.isEmpty()) {
            run.run()
            return
        }
        webAttached = true
        // && binds tighter than ||, so run goes at once either when still direct and no proxy was
        // ever applied, or when the applied state already matches. Otherwise run is queued, and a
        // 1.5s timer releases it even if the proxy callback never arrives.
        if (current == null && webApplied == null || webApplied == state()) {
            run.run()
            return
        }
        webWaiting.add(run)
        main.postDelayed(releaseWebTask, WEB_WAIT_MS)
        applyWeb(null)
    }

    private val webWaiting = ArrayList<Runnable>()
    private val releaseWebTask = Runnable { releaseWeb() }

    private fun prefs() = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun routes(): List<String> {
        // Stored data that is missing or unreadable counts as an empty list rather than an error.
        val kept = try {
            prefs().getString(KEPT, null)?.let { s -> JSONArray(s).let { a -> List(a.length()) { a.optString(it) } } }
        } catch (_: Exception) {
            null
        }.orEmpty()
        return RouteList.of(kept + "".split(","), appHost)
    }

    private fun check(force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // The wait doubles per miss: misses 0 gives 30s, 1 gives 60s, 4 gives 480s, and from 5 on
        // 30s shl 5 = 960s is capped at 600s.
        val quiet = minOf(QUIET_MS shl minOf(misses, 5), QUIET_MOST_MS) // 失败越多间隔越长，最多十分钟
        // lastCheck 0 means no check has passed this gate yet, so the first one always proceeds.
        if (!force && lastCheck != 0L && now - lastCheck < quiet) return
        if (!online()) return
        val kept = routes()
        val cur = current
        // Nothing to try while already direct; lastCheck is not updated, so the next trouble call
        // is not delayed.
        if (kept.isEmpty() && cur == null) return
        lastCheck = now
        watchNetwork()
        // Direct wins whenever it works, even if a route is active.
        if (direct()) {
            misses = 0
            goDirect()
            return
        }
        val winner = race(kept)
        if (winner != null) {
            misses = 0
            use(winner)
            return
        }
        misses++
        // 都不通：当前线路已不在清单里就退回直连
        if (cur != null && cur.route !in kept) goDirect()
    }

    /** 走分流时检查直连是否已恢复。 */
    internal fun recheckDirect() {
        // Unlike check, no backoff and no lastCheck update, so the periodic and
        // post-network-change probes always run.
        if (current == null || !online()) return
        if (direct()) {
            misses = 0
            goDirect()
        }
    }

    /** 经原有代理设置（或无代理）直连探测健康接口。 */
    private fun direct(): Boolean {
        // Uses the replaced selector rather than Selector, so this probe never passes through a
        // forwarder.
        val fb = fallback
        val client = probes.newBuilder().apply {
            if (fb != null) proxySelector(fb) else proxy(Proxy.NO_PROXY)
        }.callTimeout(DIRECT_MS, TimeUnit.MILLISECONDS).build()
        return try {
            client.newCall(health()).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }

    /** 所有候选线路同时探测，第一个成功的胜出，其余关闭。 */
    private fun race(kept: List<String>): RouteForwarder? {
        val cur = current
        val candidates = kept.mapNotNull { route ->
            if (cur != null && cur.route == route) cur else try {
                RouteForwarder(route, hosts, client)
            } catch (_: Exception) {
                null
            }
        }
        if (candidates.isEmpty()) return null
        val winner = AtomicReference<RouteForwarder?>(null)
        // One count per candidate. A failure takes off one count, while the first success drains
        // the rest so await returns at once.
        val done = CountDownLatch(candidates.size)
        val calls = candidates.map { f ->
            probes.newBuilder()
                .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), f.port)))
                .callTimeout(RACE_MS, TimeUnit.MILLISECONDS)
                .build()
                .newCall(health())
                .also {
                    it.enqueue(object : Callback {
                        override fun onResponse(call: Call, response: Response) {
                            if (!response.use { r -> r.isSuccessful }) {
                                done.countDown()
                                return
                            }
                            winner.compareAndSet(null, f)
                            while (done.count > 0) done.countDown()
                        }

                        override fun onFailure(call: Call, e: IOException) {
                            done.countDown()
                        }
                    })
                }
        }
        // Waits the probe timeout plus one second; calls still pending after that are cancelled.
        done.await(RACE_MS + 1000L, TimeUnit.MILLISECONDS)
        calls.forEach { it.cancel() }
        val won = winner.get()
        // Losers are closed, but the current forwarder is left open even if it lost, because
        // traffic may still use it; use or goDirect closes it later.
        candidates.forEach { if (it !== won && it !== cur) it.close() }
        return won
    }

    private fun health(): Request = Request.Builder().url("https://$appHost/api/health").build()

    private fun use(next: RouteForwarder) {
        val old = current
        if (old === next) return
        current = next
        // Wall-clock time is stored because install compares it with System.currentTimeMillis
        // after a restart.
        prefs().edit().putString(CHOSEN, next.route).putLong(CHOSEN_AT, System.currentTimeMillis()).apply()
        scheduleRecheck()
        // The WebView is switched before listeners hear of the change and before the old forwarder
        // is closed.
        main.post {
            applyWeb {
                tell(ROUTE)
            }
            old?.close() // 旧线路在 WebView 切换之后再关闭
        }
    }

    private fun goDirect() {
        val old = current ?: return
        current = null
        // Forgetting the choice makes the next launch start direct.
        prefs().edit().remove(CHOSEN).remove(CHOSEN_AT).apply()
        recheck?.cancel(false)
        recheck = null
        main.post {
            applyWeb {
                tell(DIRECT)
            }
            old.close() // 旧线路在 WebView 切换之后再关闭
        }
    }

    private fun tell(route: String) = listeners.forEach {
        // Exceptions from one listener are swallowed so the remaining listeners are still called.
        try {
            it(route)
        } catch (_: Exception) {
        }
    }

    /** 按当前线路设置或清除 WebView 代理，完成后执行 then。 */
    private fun applyWeb(then: (() -> Unit)?) {
        if (!webAttached) {
            then?.invoke()
            return
        }
        // The state is captured now. When the callback runs it records that state as applied,
        // releases queued runnables and then calls then.
        val cur = current
        val route = state()
        val on = Runnable {
            webApplied = route
            releaseWeb()
            then?.invoke()
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            val exec = ContextCompat.getMainExecutor(app)
            try {
                if (cur == null) ProxyController.getInstance().clearProxyOverride(exec, on)
                else ProxyController.getInstance().setProxyOverride(webProxy(cur.port), exec, on)
            } catch (_: Exception) {
                on.run()
            }
        } else {
            // Without proxy override support the state counts as applied at once.
            on.run()
        }
    }

    /**
     * With reverse bypass, the bypass rules become the only hosts sent to the proxy; without it,
     * all WebView traffic goes through the forwarder.
     */
    private fun webProxy(port: Int): ProxyConfig = ProxyConfig.Builder()
        .addProxyRule("127.0.0.1:$port")
        .run {
            // 支持反向绕过时只让自家域名走代理
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE_REVERSE_BYPASS)) {
                hosts.forEach { h -> addBypassRule(h) }
                removeImplicitRules().setReverseBypassEnabled(true)
            } else this
        }
        .build()

    private fun releaseWeb() {
        main.removeCallbacks(releaseWebTask)
        if (webWaiting.isEmpty()) return
        // The queue is copied and cleared before running, so a runnable that calls whenWebReady
        // again does not change the list during iteration.
        val run = webWaiting.toList()
        webWaiting.clear()
        run.forEach { it.run() }
    }

    private fun scheduleRecheck() {
        // Only one periodic recheck exists; its first run is 15 minutes after scheduling.
        if (recheck != null) return
        recheck = worker.scheduleWithFixedDelay(::recheckDirect, RECHECK_MS, RECHECK_MS, TimeUnit.MILLISECONDS)
    }

    private fun watchNetwork() {
        if (watching) return
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    claimDefault()
                    worker.execute {
                        misses = 0
                        // 换网后稍等再检查直连
                        settle?.cancel(false)
                        // Cancelling the pending settle task means several network changes in
                        // quick succession lead to a single probe, one second after the last.
                        settle = worker.schedule(::recheckDirect, SETTLE_MS, TimeUnit.MILLISECONDS)
                    }
                }

                // 再次确保默认 ProxySelector 是自己的（幂等）
                override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = claimDefault()
            })
            // Set only after a successful registration, so a failed registration is retried by the
            // next check.
            watching = true
        } catch (_: Exception) {
        }
    }

    private fun online(): Boolean =
        app.getSystemService(ConnectivityManager::class.java)?.activeNetwork != null

    /** 把进程默认 ProxySelector 换成自己的，原来的留作回退。 */
    @Synchronized
    internal fun claimDefault() {
        val d = ProxySelector.getDefault()
        // The identity check keeps Selector from being saved as its own fallback, which would make
        // select call itself.
        if (d === selector) return
        fallback = d
        ProxySelector.setDefault(selector)
    }

    private class Selector : ProxySelector() {
        override fun select(uri: URI?): List<Proxy> {
            val f = current
            // Hosts are compared in lower case against the app host and its www form; anything
            // else goes to the replaced selector, or NO_PROXY if there was none.
            if (f != null && uri?.host?.lowercase() in hosts)
                return listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), f.port)))
            val fb = fallback
            return fb?.select(uri) ?: listOf(Proxy.NO_PROXY)
        }

        override fun connectFailed(uri: URI?, address: SocketAddress?, failure: IOException?) {
            // 走分流的自家域名连接失败：触发检查
            if (current != null && uri?.host?.lowercase() in hosts) {
                trouble()
                return
            }
            fallback?.connectFailed(uri, address, failure)
        }
    }
}
