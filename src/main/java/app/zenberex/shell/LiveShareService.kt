package app.zenberex.shell

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.math.roundToLong
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that carries one live location share: it listens for
 * fixes, puts frames on the wire and writes sealed anchors into every room
 * carrying the share until the share ends.
 *
 * Everything a live share is lives here, in memory, including the raw room keys.
 */
class LiveShareService : Service(), LocationListener {

  /** One room carrying this share, with the key and key epoch its envelopes are
   *  sealed under. */
  class Target(
    val conversationId: String,
    val messageId: String,
    @Volatile var key: ByteArray,
    @Volatile var epoch: Int,
  ) {
    /** The IV of the last anchor written into this room, sent as `after` so the
     *  server can refuse a write over a head that has moved. */
    @Volatile var after: String? = null

    /** The envelope no longer live in this room. */
    @Volatile var gone = false
  }

  class Share(
    val userId: String,
    val messageId: String,
    @Volatile var until: Long,
    /** First entry is the lead, the room the notification names. */
    val targets: List<Target>,
    /** Oldest first. Seeds the trail. */
    start: List<Fix>,
  ) {
    /**
     * Never throws for a share built by read, which admits only 1 to MOST_TARGETS rooms.
     */
    val lead: Target get() = targets.first()

    /** Every field below is read and written only under [guard]. */
    val trail = ArrayList<Fix>(start)

    /** The last point put on the wire, and when. */
    var lastFrame: Fix? = null
    /**
     * Measured on SystemClock.elapsedRealtime, so wall-clock changes do not shorten or stretch the
     * frame gap.
     */
    var lastPost = 0L

    /** The last point anchored into the rooms. */
    var lastAnchor: Fix? = trail.lastOrNull()

    fun push(fix: Fix) {
      trail.add(fix)
      // Called under guard. The trail holds at most TRAIL_MAX points, so the 61st push drops the
      // oldest.
      while (trail.size > TRAIL_MAX) trail.removeAt(0)
    }

    /** Adopts a newer grant's end and keys for the same share, for the rooms
     *  both name. */
    fun refresh(next: Share) {
      // Rooms named only by the newer grant are ignored. Rooms it omits keep their old key and
      // epoch, and every room keeps its after and gone state.
      until = next.until
      for (n in next.targets) {
        (targets.firstOrNull {
          // A room matches only when both its conversation and its message agree.
          it.conversationId == n.conversationId && it.messageId == n.messageId
        } ?: continue).apply { key = n.key; epoch = n.epoch }
      }
    }
  }

  class Fix(val lat: Double, val lon: Double, val accuracy: Double, val at: Long)

  private var lock: PowerManager.WakeLock? = null
  private var listening = false
  private var lastFix: Location? = null

  private val deadline = Runnable { reachDeadline() }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == STOP) {
      // The stop action on the notification.
      val end = synchronized(guard) { share }
      if (end != null) {
        // stop does not tell the web layer, so ended runs here, and only when this share was the
        // one taken.
        if (stop(end.messageId, true)) ended(end)
      } else {
        // With no share, an instance not registered as running stops for this start. The
        // registered one is left for finish.
        if (running !== this) stopSelf(startId)
      }
      return START_NOT_STICKY
    }
    // Registered before going foreground, so a start arriving meanwhile posts adopt to this
    // instance instead of starting another.
    running = this
    try {
      ServiceCompat.startForeground(
        this, NOTIF_ID, notification(),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
          ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        else 0
      )
    } catch (e: Exception) {
      // The system refused the foreground: end the share rather than carry it
      // without one.
      Log.w("Pearl", "LiveShareService foreground refused: ${e.javaClass.simpleName}: ${e.message}")
      // Clears whatever share is in the slot, whichever start put it there.
      val s = synchronized(guard) { share.also { share = null } }
      if (s != null) ended(s, reason = "refused")
      finish()
      return START_NOT_STICKY
    }
    adopt()
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    stopListening()
    main.removeCallbacks(deadline)
    lock?.let { if (it.isHeld) it.release() }
    lock = null
    if (running === this) running = null
    super.onDestroy()
  }

  /** Takes the share now in the slot, or stops if there is none. */
  private fun adopt() {
    // When the slot is empty, finish runs. finish only calls back here when the slot is filled
    // again, so the pair does not loop on an empty slot.
    val s = synchronized(guard) { share } ?: return finish()
    holdAwake(s.until)
    listen()
    main.removeCallbacks(deadline)
    // A deadline already past is clamped to zero and fires at once.
    main.postDelayed(deadline, (s.until - System.currentTimeMillis()).coerceAtLeast(0))
    show()
    writeAnchors(s, null)
  }

  /** Ends the foreground presentation only when the slot is empty, so a stop
   *  cannot take down a share that adopted in the same instant. */
  private fun finish() {
    // Re-checks the slot, so a finish posted for an ended share leaves a successor that arrived
    // meanwhile running.
    if (synchronized(guard) { share } != null) return adopt()
    stopListening()
    main.removeCallbacks(deadline)
    lock?.let { if (it.isHeld) it.release() }
    lock = null
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    NotificationManagerCompat.from(this).cancel(NOTIF_ID)
    stopSelf()
  }

  /** Checks the wall clock itself: a share still asking to run arms again
   *  rather than ending early. */
  private fun reachDeadline() {
    val now = System.currentTimeMillis()
    val s = synchronized(guard) {
      val cur = share
      when {
        // Monitors are reentrant, so finish and onLocationChanged may reach this while already
        // holding guard.
        cur == null -> return finish()
        now < cur.until -> {
          // Covers an end pushed later by refresh, or a timer that fired early against the wall
          // clock.
          main.postDelayed(deadline, cur.until - now)
          return
        }
        else -> cur.also { share = null }
      }
    }
    ended(s)
    // The service finishes only once the closing anchor has been attempted.
    finalWrite(s) { finishRunning() }
  }

  // --- process ---

  @SuppressLint("WakelockTimeout")
  private fun holdAwake(until: Long) {
    // Times out one minute past the share's end, and never sooner than 60 s. A share ending in 30
    // minutes holds the lock for 31.
    lock?.let { if (it.isHeld) it.release() }
    // Held until a minute past the share's end; the deadline above is what ends
    // the share.
    lock = getSystemService(PowerManager::class.java)?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pearl:live")
      ?.apply { acquire((until - System.currentTimeMillis() + 60_000).coerceAtLeast(60_000)) }
  }

  // --- location ---

  @SuppressLint("MissingPermission")
  private fun listen() {
    if (listening) return
    val manager = getSystemService(LocationManager::class.java) ?: return
    val providers = buildList {
      // Fused is used on S and later when present, GPS otherwise; network is added beside either.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager.hasProvider("fused")) add("fused")
      else if (manager.allProviders.contains(LocationManager.GPS_PROVIDER)) add(LocationManager.GPS_PROVIDER)
      // Network fixes as a second source beside the first.
      if (manager.allProviders.contains(LocationManager.NETWORK_PROVIDER)) add(LocationManager.NETWORK_PROVIDER)
    }
    for (p in providers) {
      try {
        // Network asks for a fix every FRAME_MS (10 s), the others every FRAME_GAP_MS (2 s), with
        // no distance filter.
        manager.requestLocationUpdates(
          p, if (p == LocationManager.NETWORK_PROVIDER) FRAME_MS else FRAME_GAP_MS, 0f, this, Looper.getMainLooper()
        )
        // Set when any provider accepts. If every one throws, listening stays false and the next
        // adopt tries again.
        listening = true
      } catch (_: Exception) {}
    }
  }

  private fun stopListening() {
    listening = false
    try { getSystemService(LocationManager::class.java)?.removeUpdates(this) } catch (_: Exception) {}
  }

  override fun onLocationChanged(fix: Location) {
    // A network fix yields to one from another provider heard within the last
    // ten seconds.
    lastFix?.let {
      // Compared on elapsedRealtimeNanos, which the wall clock cannot move.
      if (fix.provider == LocationManager.NETWORK_PROVIDER &&
        it.provider != LocationManager.NETWORK_PROVIDER &&
        fix.elapsedRealtimeNanos - it.elapsedRealtimeNanos < NETWORK_YIELD_NS) return
    }
    lastFix = fix
    // A fix without accuracy gets 999, so it can only seed an empty trail.
    val point = Fix(fix.latitude, fix.longitude, if (fix.hasAccuracy()) fix.accuracy.toDouble() else 999.0, fix.time)
    // NaN and out-of-range coordinates never reach the share.
    if (!sane(point.lat, point.lon)) return
    var frame = false
    var anchor = false
    val s = synchronized(guard) {
      val cur = share ?: return
      // A fix that arrives after the end ends the share even if the deadline timer has not fired
      // yet.
      if (System.currentTimeMillis() >= cur.until) return reachDeadline()
      // Once the trail has a point, vague or out-of-order fixes are dropped.
      val prev = cur.trail.lastOrNull()
      // Ordering uses the provider's wall-clock fix time.
      if (prev != null && (point.accuracy > VAGUE_M || point.at <= prev.at)) return
      cur.push(point)
      val now = SystemClock.elapsedRealtime()
      // Both must hold. A fix 4 s after the last frame that moved 20 m earns a frame only if 2 s
      // of elapsed time have passed since the last post.
      if (worth(point, cur.lastFrame, FRAME_MS, FRAME_M) && now - cur.lastPost >= FRAME_GAP_MS) {
        cur.lastFrame = point
        cur.lastPost = now
        frame = true
      }
      if (worth(point, cur.lastAnchor, ANCHOR_MS, ANCHOR_M)) {
        cur.lastAnchor = point
        anchor = true
      }
      cur
    }
    // The open app follows the point directly.
    if (MessageService.appVisible) {
      MainActivity.dispatchToShell(
        "pearl:livefix", JSONObject().put("messageId", s.messageId).put("fix", fixJson(point)).toString()
      )
    }
    // Network and anchor work start only after guard is released.
    if (frame) postFrames(s, point)
    if (anchor) writeAnchors(s, null)
  }

  /** True when there is no earlier point, enough time has passed since it, or
   *  the fix has moved far enough from it. */
  private fun worth(next: Fix, last: Fix?, everyMs: Long, everyM: Float): Boolean {
    // Time here is the fix time, not elapsed time.
    if (last == null || next.at - last.at >= everyMs) return true
    val distance = FloatArray(1)
    Location.distanceBetween(last.lat, last.lon, next.lat, next.lon, distance)
    return distance[0] >= everyM
  }

  private fun notification(): Notification {
    ensureChannel()
    // Read once, so the end time and the lead room come from the same share. With no share there
    // is no text and no room extra.
    val s = synchronized(guard) { share }
    val until = s?.let {
      DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it.until))
    }
    // The stop action.
    val stop = PendingIntent.getService(
      this, 29249,
      Intent(this, LiveShareService::class.java).setAction(STOP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Tapping the notification opens the lead room.
    val open = PendingIntent.getActivity(
      this, 29250, Intent(this, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .apply { s?.let { putExtra("conversationId", it.lead.conversationId) } },
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // FLAG_UPDATE_CURRENT makes each rebuild replace the open intent's room with the current lead.
    // The stop action asks for an unlocked device, though the notification shows on the lock
    // screen.
    return NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_notify)
      .setContentTitle(getString(R.string.live_title))
      .setContentText(until?.let { getString(R.string.live_until, it) })
      .setCategory(NotificationCompat.CATEGORY_LOCATION_SHARING)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setShowWhen(false)
      .setColor(ACCENT)
      .setContentIntent(open)
      .addAction(
        NotificationCompat.Action.Builder(0, getString(R.string.live_stop), stop)
          .setAuthenticationRequired(true)
          .build()
      )
      // Shown at once rather than after the usual foreground delay.
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .build()
  }

  private fun show() {
    try {
      // Posting may be refused while notifications are not permitted; the share carries on without
      // the update.
      NotificationManagerCompat.from(this).notify(NOTIF_ID, notification())
    } catch (_: SecurityException) {}
  }

  private fun ensureChannel() {
    // Channels exist only on O and later.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val m = getSystemService(NotificationManager::class.java) ?: return
    if (m.getNotificationChannel(CHANNEL) != null) return
    m.createNotificationChannel(
      NotificationChannel(CHANNEL, getString(R.string.live_channel), NotificationManager.IMPORTANCE_LOW).apply {
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        setShowBadge(false)
      }
    )
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onProviderEnabled(provider: String) {}
  override fun onProviderDisabled(provider: String) {}
  @Deprecated("Deprecated in Java")
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

  companion object {
    private const val CHANNEL = "live"
    private const val NOTIF_ID = 29248
    private const val STOP = "app.zenberex.shell.LIVE_STOP"

    /** Least time, or distance moved, between anchor writes. */
    private const val ANCHOR_MS = 90_000L
    private const val ANCHOR_M = 100f
    /** Time, or distance moved, that earns a wire frame, and the shortest gap
     *  between two frames. */
    private const val FRAME_MS = 10_000L
    private const val FRAME_GAP_MS = 2_000L
    private const val FRAME_M = 15f
    /** Longest a share may ask to run. */
    private const val LONGEST_MS = 29_100_000L
    /** Points kept in the trail. */
    private const val TRAIL_MAX = 60
    /** Fixes less accurate than this are dropped once the trail has a point. */
    private const val VAGUE_M = 200.0
    /** How long a network fix is ignored after a fix from another provider. */
    private const val NETWORK_YIELD_NS = 10L * 1_000_000_000
    private const val ACCENT = -0xd98f96
    /**
     * Keys and IVs are read and written under these same flags.
     */
    private const val B64 = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    /** Most rooms one share may be carried in. */
    private const val MOST_TARGETS = 8

    /** The envelope written onto the wire and into each place. `p` is
     *  `[lat, lon]`, `e` the end time or null while the share runs. */
    internal fun body(until: Long, head: Fix, trail: List<Fix>, endedAt: Long?) = JSONObject()
      .put("v", 1)
      .put("m", "live")
      .put("p", JSONArray().put(head.lat).put(head.lon))
      .put("a", head.accuracy.roundToLong())
      .put("at", head.at)
      .put("u", until)
      .put("e", endedAt ?: JSONObject.NULL)
      .put("tr", trailJson(trail))
      .toString()

    private fun trailJson(trail: List<Fix>): JSONArray = JSONArray().also { arr ->
      for (f in trail) arr.put(JSONArray().put(f.lat).put(f.lon).put(f.at))
    }

    /** Finite and within the valid latitude and longitude ranges. */
    private fun sane(lat: Double, lon: Double) =
      abs(lat) <= Double.MAX_VALUE && abs(lon) <= Double.MAX_VALUE &&
        lat in -90.0..90.0 && lon in -180.0..180.0

    private val ID_SHAPE = Regex("^[A-Za-z0-9_-]{1,64}$")

    /** The started service, if any. */
    @Volatile
    private var running: LiveShareService? = null

    /** The share being carried. Read and written under [guard]. */
    private var share: Share? = null

    /** Parses a start instruction; null when any part of it is malformed or out
     *  of bounds. */
    private fun read(raw: String): Share? = try {
      val obj = JSONObject(raw)
      val messageId = obj.getString("messageId")
      val until = obj.getLong("until")
      val now = System.currentTimeMillis()
      val rooms = obj.getJSONArray("targets")
      val targets = (0 until rooms.length()).map { i ->
        val t = rooms.getJSONObject(i)
        val key = Base64.decode(t.getString("key"), B64)
        val conversationId = t.getString("conversationId")
        val targetMessageId = t.getString("messageId")
        val epoch = t.getInt("epoch")
        // A failed require throws, and the catch below turns it into null. Keys must be 32 bytes,
        // the AES-256 size.
        require(
          key.size == 32 && ID_SHAPE.matches(conversationId) && ID_SHAPE.matches(targetMessageId) && epoch >= 0
        )
        Target(conversationId, targetMessageId, key, epoch)
      }
      val f = obj.getJSONObject("fix")
      // A missing, NaN, infinite or negative accuracy becomes 999, above VAGUE_M.
      val accuracy = f.optDouble("accuracy", 999.0).takeIf { it.isFinite() && it >= 0.0 } ?: 999.0
      val head = Fix(f.getDouble("lat"), f.getDouble("lon"), accuracy, f.getLong("at"))
      val stored = obj.optJSONArray("trail") ?: JSONArray()
      val trail = (0 until stored.length()).mapNotNull { i ->
        stored.optJSONArray(i)?.let { p ->
          Fix(p.optDouble(0), p.optDouble(1), 0.0, p.optLong(2)).takeIf { sane(it.lat, it.lon) }
        }
      }.filter { it.at < head.at }.takeLast(TRAIL_MAX - 1) + head
      // until must lie in the future and at most LONGEST_MS ahead, which is 8 h 5 min. The lead
      // room must be the share's own message, and no message may be named twice.
      if (obj.optInt("v") == 1 &&
        ID_SHAPE.matches(messageId) &&
        targets.size in 1..MOST_TARGETS &&
        targets.first().messageId == messageId &&
        targets.distinctBy { it.messageId }.size == targets.size &&
        until > now && until - now <= LONGEST_MS &&
        sane(head.lat, head.lon)
      ) {
        Share(obj.optString("userId"), messageId, until, targets, trail)
      } else {
        null
      }
    } catch (_: Exception) {
      null
    }

    /**
     * Takes a share handed over by the web layer. A start for the share already
     * carried refreshes it; any other replaces it. Returns false when the share
     * cannot be read, no location permission is held, or the service could not
     * be started.
     */
    fun start(context: Context, raw: String): Boolean {
      val next = read(raw) ?: return false
      val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
      if (!granted) return false
      val replaced = synchronized(guard) {
        val cur = share
        // A start for the carried share refreshes it in place, keeping its trail and anchor heads.
        // The deadline is not re-armed here; reachDeadline re-arms itself when it fires before the
        // new end.
        if (cur != null && cur.messageId == next.messageId) {
          cur.refresh(next)
          // The notification names the end time, which may have changed.
          running?.let { svc -> main.post { svc.show() } }
          // Returning from inside synchronized releases guard and skips the replace path.
          return true
        }
        share = next
        cur
      }
      // The displaced share gets its closing anchor first, and then the web layer hears that it
      // ended. Its done is empty because the service now carries the new share.
      if (replaced != null) {
        finalWrite(replaced) {}
        ended(replaced)
      }
      running?.let { svc ->
        main.post { svc.adopt() }
        return true
      }
      try {
        ContextCompat.startForegroundService(context, Intent(context, LiveShareService::class.java))
      } catch (e: Exception) {
        Log.w("Pearl", "LiveShareService start refused: ${e.javaClass.simpleName}: ${e.message}")
        // Clears the slot only if no later start has already replaced this share.
        synchronized(guard) { if (share === next) share = null }
        return false
      }
      return true
    }

    /**
     * Stops one share. Returns whether that share was the one being carried.
     * With [end], a closing anchor carrying the end time is written into every
     * room before the service finishes.
     */
    fun stop(messageId: String, end: Boolean): Boolean {
      val s = synchronized(guard) {
        share?.takeIf { it.messageId == messageId }?.also { share = null } ?: return false
      }
      // With end, the service finishes only after the closing write has run on the writer thread.
      if (end) finalWrite(s) { finishRunning() } else finishRunning()
      return true
    }

    /** Ends the share when its message or its lead room is closed. */
    fun close(messageId: String?, rooms: Collection<String>): Boolean {
      val matching = synchronized(guard) { share }
        ?.takeIf { it.messageId == messageId || rooms.contains(it.lead.conversationId) }
        ?: return false
      // stop can still fail if the slot changed since the read above. stop never tells the web
      // layer, so close does.
      if (!stop(matching.messageId, end = true)) return false
      ended(matching)
      return true
    }

    /** The current share as JSON, or empty when there is none or it has no
     *  point yet. */
    fun state(): String {
      return synchronized(guard) {
        val cur = share ?: return ""
        val head = cur.trail.lastOrNull() ?: return ""
        JSONObject()
          .put("userId", cur.userId)
          .put("messageId", cur.messageId)
          .put("conversationId", cur.lead.conversationId)
          .put("until", cur.until)
          // The rooms besides the one the notification names.
          .put(
            "also", JSONArray().also { arr ->
              for (t in cur.targets.drop(1)) arr.put(
                JSONObject().put("conversationId", t.conversationId).put("messageId", t.messageId)
              )
            }
          )
          .put("fix", fixJson(head))
          .put("trail", trailJson(cur.trail))
          .toString()
      }
    }

    /** Sends the latest point and the trail to the web layer. */
    fun caughtUp() {
      val p = synchronized(guard) {
        val cur = share ?: return
        val head = cur.trail.lastOrNull() ?: return
        JSONObject().put("messageId", cur.messageId).put("fix", fixJson(head))
          .put("trail", trailJson(cur.trail)).toString()
      }
      MainActivity.dispatchToShell("pearl:livefix", p)
    }

    /** The account is gone, and the share with it. */
    fun signedOut() {
      synchronized(guard) { share = null }
      finishRunning()
    }

    /** Asks the running service, if any, to finish on the main thread. */
    private fun finishRunning() {
      // Posted rather than called, so finish runs on the main thread and re-checks the slot there.
      running?.let { svc -> main.post { svc.finish() } }
    }

    /** Tells the web layer the share has ended. */
    private fun ended(s: Share, reason: String? = null) {
      val payload = JSONObject().put("messageId", s.messageId)
      if (reason != null) payload.put("reason", reason)
      MainActivity.dispatchToShell("pearl:liveend", payload.toString())
    }

    private val guard = Any()
    private val main = Handler(Looper.getMainLooper())

    /** A point as the web layer receives it. */
    internal fun fixJson(f: Fix) = JSONObject()
      .put("lat", f.lat)
      .put("lon", f.lon)
      .put("accuracy", f.accuracy)
      .put("at", f.at)

    private val client: OkHttpClient by lazy {
      // The 15 s bound covers the whole call, including connect, writes and reads.
      OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    }
    private val jsonType = "application/json".toMediaType()

    /** Anchor writes run one at a time, off the main thread. */
    private val writer = Executors.newSingleThreadExecutor { r ->
      Thread(r, "pearl-live").apply { isDaemon = true }
    }

    /** Opens an AES-GCM envelope sealed under a room key; null when it cannot. */
    private fun open(ciphertext: String, iv: String, key: ByteArray): String? = try {
      val c = Cipher.getInstance("AES/GCM/NoPadding")
      // The GCM tag is 128 bits, so a wrong key or altered text fails doFinal and yields null.
      c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, Base64.decode(iv, B64)))
      String(c.doFinal(Base64.decode(ciphertext, B64)), Charsets.UTF_8)
    } catch (_: Exception) {
      null
    }

    /**
     * A request to the server carrying the WebView's session cookies and the
     * CSRF token taken from the same jar, or null when no session is held or
     * the jar cannot be read.
     */
    internal fun authed(p: String): Request.Builder? {
      val jar = try {
        CookieManager.getInstance().getCookie("https://messenger.example")
      } catch (_: Exception) {
        return null
      } ?: return null
      // Without one of the session cookies, no request is built.
      if (MessageService.SESSION_COOKIES.none { "$it=" in jar }) return null
      val cookies = jar.split(";").map { it.trim() }
      val csrf = MessageService.CSRF_COOKIES
        .firstNotNullOfOrNull { name -> cookies.firstOrNull { it.startsWith("$name=") }?.substringAfter('=') }
        .orEmpty()
      return Request.Builder()
        .url("https://messenger.example$p")
        .header("Origin", "https://messenger.example")
        .header("Cookie", jar)
        .header("x-csrf-token", csrf)
    }

    /** Puts the current point on the wire; a failure is logged and not retried. */
    private fun postFrames(s: Share, fix: Fix) {
      try {
        sendFrames(s, fix)
      } catch (e: Exception) {
        Log.w("Pearl", "live frame not sent: ${e.javaClass.simpleName}")
      }
    }

    private fun sendFrames(s: Share, fix: Fix) {
      // A frame carries only the head, with no trail and no end time.
      val text = body(s.until, fix, emptyList(), null)
      val frames = JSONArray()
      // One seal per room, under that room's key.
      for (t in s.targets) {
        if (t.gone) continue
        val (ciphertext, iv) = SendText.seal(text, t.key)
        frames.put(
          JSONObject()
            .put("conversationId", t.conversationId)
            .put("messageId", t.messageId)
            .put("ciphertext", ciphertext)
            .put("iv", iv)
            .put("keyEpoch", t.epoch)
        )
      }
      // When every room is gone, no request is made.
      if (frames.length() == 0) return
      val req = authed("/api/live") ?: return
      val payload = JSONObject().put("frames", frames).toString().toRequestBody(jsonType)
      // Asynchronous, so a slow exchange does not hold up the next point.
      client.newCall(req.post(payload).build()).enqueue(object : Callback {

        override fun onFailure(call: Call, e: IOException) {
          Log.w("Pearl", "live frame not sent: ${e.javaClass.simpleName}")
        }

        override fun onResponse(call: Call, response: Response) {
          // The body is closed so the connection can be reused; the answer is not read.
          response.use { }
        }
      })
    }

    private fun writeAnchors(s: Share, endedAt: Long?, done: () -> Unit = {}) {
      writer.execute {
        try {
          // The trail is copied with its head under the lock, so both agree.
          val (head, trail) = synchronized(guard) { s.trail.lastOrNull() to s.trail.toList() }
          // Returning here still runs done in finally.
          head ?: return@execute
          val text = body(s.until, head, trail, endedAt)
          // Network errors end only that room's attempt. Any other exception skips the remaining
          // rooms, but done still runs.
          for (t in s.targets) {
            if (!t.gone) anchor(s, t, text, endedAt != null)
          }
        } catch (e: Exception) {
          Log.w("Pearl", "live anchor not written: ${e.javaClass.simpleName}")
        } finally {
          done()
        }
      }
    }

    private fun anchor(s: Share, t: Target, text: String, last: Boolean, again: Boolean = true) {
      val (ciphertext, iv) = SendText.seal(text, t.key)
      val body = JSONObject()
        .put("ciphertext", ciphertext)
        .put("iv", iv)
        .put("keyEpoch", t.epoch)
      // Omitted on a room's first write.
      t.after?.let { body.put("after", it) }
      val req = authed(
        "/api/conversations/${t.conversationId}/messages/${t.messageId}/place"
      )?.patch(body.toString().toRequestBody(jsonType))?.build() ?: return
      val (code, answer) = try {
        // Synchronous, since this already runs on the writer thread.
        client.newCall(req).execute().use { it.code to it.body!!.string() }
      } catch (_: IOException) {
        // The after value stays unchanged, so the next write uses the same base.
        return // the next point follows shortly
      }
      when {
        // This write is now the head the next one must build on.
        code in 200..299 -> t.after = iv
        code == 404 -> dropped(s, t)
        // The place moved under this write. If its head is still this share's
        // and still live, it becomes the new base; the closing write goes once
        // more on top of it.
        code == 409 && moved(answer) -> {
          // Only a head sealed with this room's epoch, still live and without an end time, is
          // adopted. Anything else means the room no longer carries this share.
          val live = stillLive(t, answer)
          if (live == null) {
            dropped(s, t)
          } else {
            t.after = live
            // Only the closing write is retried, and only once. A running write just rebases and
            // waits for the next point.
            if (last && again) anchor(s, t, text, last, again = false)
          }
        }
      }
    }

    private fun moved(answer: String) =
      try {
        JSONObject(answer).optString("error") == "place_moved"
      } catch (_: Exception) {
        false
      }

    /** The IV of the place's current head if it opens under this room's key as a
     *  live envelope that has not ended, otherwise null. */
    private fun stillLive(t: Target, answer: String): String? {
      return try {
        val current = JSONObject(answer).getJSONObject("current")
        // An envelope under another epoch is treated as not this share's.
        if (current.optInt("keyEpoch", -1) != t.epoch) return null
        val iv = current.getString("iv")
        val opened = open(current.getString("ciphertext"), iv, t.key)?.let(::JSONObject)
        iv.takeIf { opened != null && opened.optString("m") == "live" && opened.isNull("e") }
      } catch (_: Exception) {
        null
      }
    }

    /** Marks the room's envelope gone. When the lead room or every room is
     *  gone, the share ends. */
    private fun dropped(s: Share, t: Target) {
      t.gone = true
      // A non-lead room going away while others remain leaves the share running.
      if (t !== s.lead && s.targets.any { !it.gone }) return
      // Only the share still in the slot may be ended here, never a successor.
      synchronized(guard) {
        // Only the share still in the slot may be ended here, never a successor.
        if (share !== s) return
        share = null
      }
      ended(s)
      finishRunning()
    }

    /** Writes the closing anchor, carrying the end time, into every room. */
    private fun finalWrite(s: Share, done: () -> Unit) =
      writeAnchors(s, endedAt = System.currentTimeMillis(), done = done)
  }
}
