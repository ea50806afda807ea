package app.zenberex.shell

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * The shell-side SOS beacon: sends the encrypted alert into every SOS room,
 * starts the live position share through [LiveShareService], and keeps the
 * beacon state in SharedPreferences so the tile, the watchers and the webapp
 * all see the same record.
 */
object SosLock {
  /**
   * URL-safe alphabet, no padding, no line breaks; used for the room keys in the grant.
   */
  private const val B64 = Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP
  private const val PREFS = "sos"
  private const val ACTIVE = "active"

  /**
   * 6,000 ms for the first location attempt.
   */
  private const val FIX_WAIT_MS = 6_000L
  /**
   * 30,000 ms for the second attempt.
   */
  private const val FIX_LONGEST_MS = 30_000L
  /**
   * 120,000 ms: last-known fixes older than 2 minutes are ignored.
   */
  private const val FRESH_MS = 2 * 60_000L
  /**
   * 3,600,000 ms: a beacon and its live share last one hour.
   */
  private const val SHARE_MS = 60 * 60 * 1000L
  /**
   * Fixes reporting accuracy worse than 200 metres are rejected.
   */
  private const val VAGUE_M = 200f

  private val main = Handler(Looper.getMainLooper())
  /**
   * One thread runs raise, adopt, safe and signedOut in order, so their writes never interleave;
   * daemon so it never holds the process open.
   */
  private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "pearl-sos").apply { isDaemon = true } }
  private val client: OkHttpClient by lazy { OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build() }
  private val jsonType = "application/json".toMediaType()

  /**
   * Volatile because raise reads it on the caller's thread while the worker clears it.
   */
  @Volatile
  var busy = false
    private set

  // Called on the main thread whenever the beacon state changes.
  private val watchers = CopyOnWriteArraySet<() -> Unit>()

  /**
   * Returns a function that unsubscribes this listener.
   */
  fun watch(listener: () -> Unit): () -> Unit {
    watchers.add(listener)
    return { watchers.remove(listener) }
  }

  private fun changed() {
    // Always posted to the main thread, so listeners run there even when the change came from the
    // worker.
    main.post { for (w in watchers) w() }
  }

  data class Active(
    val at: Long,
    val until: Long,
    val number: String,
    val rooms: List<String>,
    val reached: Int?,
    val live: String,
    val failed: Boolean,
    val messageId: String?,
    val shell: Boolean,
    val silent: Boolean = false,
  ) {
    fun json(): JSONObject = JSONObject()
      .put("at", at).put("until", until).put("number", number)
      .put("rooms", JSONArray(rooms)).put("reached", reached ?: JSONObject.NULL)
      .put("live", live).put("failed", failed).put("shell", shell).put("silent", silent)
      .also { messageId?.let { id -> it.put("messageId", id) } }
  }

  private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Null, empty or malformed text, or a beacon whose until has passed, all read as no beacon.
   */
  private fun read(text: String?): Active? {
    return try {
      val j = JSONObject(text.orEmpty())
      val rooms = j.getJSONArray("rooms")
      Active(
        j.getLong("at"), j.getLong("until"), j.getString("number"),
        (0 until rooms.length()).map { rooms.getString(it) },
        if (j.isNull("reached")) null else j.getInt("reached"),
        j.optString("live", "starting"), j.optBoolean("failed"),
        j.optString("messageId").ifEmpty { null }, j.optBoolean("shell"),
        j.optBoolean("silent"),
      ).takeIf { it.until > System.currentTimeMillis() }
    } catch (_: Exception) {
      null
    }
  }

  fun active(context: Context): Active? = read(prefs(context).getString(ACTIVE, null))

  /** The active beacon as JSON, or an empty string when there is none. */
  fun state(context: Context): String = active(context)?.json()?.toString().orEmpty()

  /** Persist the beacon, tell the tile, and wake the watchers. The one write
   *  path, so every view reads the same record. [tell] also pushes the state
   *  to the webapp; it is off where the webapp must not be told. */
  private fun write(context: Context, a: Active?, tell: Boolean = true) {
    prefs(context).edit()
      .apply { if (a == null) remove(ACTIVE) else putString(ACTIVE, a.json().toString()) }
      .commit()
    if (tell) MainActivity.dispatchToShell(
      "pearl:sosactive", JSONObject().put("active", a?.json() ?: JSONObject.NULL).toString(),
    )
    SosTileService.poke(context)
    changed()
  }

  /**
   * Adopts the beacon state handed over by the webapp, without pushing it
   * back. An empty payload ends the local beacon and closes its live share.
   */
  fun adopt(context: Context, json: String) {
    val app = context.applicationContext
    worker.execute {
      val ours = active(app)
      if (json.isEmpty()) {
        if (ours != null) {
          write(app, null, tell = false)
          // No rooms are passed here, unlike the close in safe.
          LiveShareService.close(ours.messageId, emptyList())
        }
      } else {
        // A malformed or expired payload is ignored.
        val incoming = read(json) ?: return@execute
        // A beacon this shell raised itself is not adopted back.
        if (incoming.shell) return@execute
        write(app, incoming, tell = false)
      }
    }
  }

  fun safe(context: Context, done: (Boolean) -> Unit) {
    val app = context.applicationContext
    worker.execute {
      val ours = active(app)
      // With no beacon this reports success without any network call; a failed server call leaves
      // the beacon in place.
      val posted = ours == null || call("/api/sos/safe") != null
      if (posted && ours != null) {
        // The record is cleared and the share closed before the stop notices go out.
        write(app, null)
        LiveShareService.close(ours.messageId, ours.rooms)
        val stop = JSONObject().put("sos", 1).put("type", "safe").toString()
        val keyed = SosKeys.ring(app)?.rooms ?: emptyList()
        // Only rooms the beacon was raised in get the stop notice.
        keyed.filter { it.conversationId in ours.rooms }.forEach { post(it, "sos", stop) }
      }
      // false only when there was a beacon and the server could not be reached
      main.post { done(posted) }
    }
  }

  /** Battery percentage, or -1 when unavailable. */
  fun battery(context: Context): Int {
    val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return -1
    val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    // Any value outside 0..100 is reported as -1.
    return if (pct in 0..100) pct else -1
  }

  /**
   * Clears the SOS keys and the stored beacon on sign-out.
   */
  fun signedOut(context: Context) {
    val app = context.applicationContext
    // Keys are cleared at once; the beacon removal waits behind any queued worker job.
    SosKeys.clear(app)
    worker.execute { write(app, null, tell = false) }
  }

  /** Posts an encrypted message of [kind] into one SOS room; returns its id or null. */
  private fun post(room: SosKeys.Room, kind: String, text: String): String? {
    val (ciphertext, iv) = SendText.seal(text, room.key)
    val body = JSONObject()
      .put("kind", kind).put("ciphertext", ciphertext).put("iv", iv)
      .put("keyEpoch", room.epoch).put("clientId", UUID.randomUUID().toString())
    val request = LiveShareService.authed("/api/conversations/${room.conversationId}/messages")
      ?.post(body.toString().toRequestBody(jsonType))?.build() ?: return null
    return try {
      client.newCall(request).execute().use { r ->
        if (!r.isSuccessful) null
        else JSONObject(r.body!!.string()).getJSONObject("message").getString("id")
      }
    } catch (_: Exception) {
      null
    }
  }

  private fun call(path: String): JSONObject? {
    val request = LiveShareService.authed(path)?.post("{}".toRequestBody(jsonType))?.build()
      ?: return null
    return try {
      client.newCall(request).execute().use { r ->
        if (r.isSuccessful) JSONObject(r.body!!.string()) else null
      }
    } catch (_: Exception) {
      null
    }
  }

  private fun located(context: Context): Boolean {
    val fine = Manifest.permission.ACCESS_FINE_LOCATION
    val coarse = Manifest.permission.ACCESS_COARSE_LOCATION
    // Either fine or coarse permission is enough.
    return listOf(fine, coarse).any {
      ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
  }

  /**
   * Enabled location providers, best first: fused where available (API 31+),
   * then GPS, then network.
   */
  private fun providers(manager: LocationManager): List<String> {
    val out = mutableListOf<String>()
    // FUSED_PROVIDER and hasProvider exist only from API 31.
    if (Build.VERSION.SDK_INT >= 31 && manager.hasProvider(LocationManager.FUSED_PROVIDER)) {
      out.add(LocationManager.FUSED_PROVIDER)
    }
    if (manager.allProviders.contains(LocationManager.GPS_PROVIDER)) {
      out.add(LocationManager.GPS_PROVIDER)
    }
    if (manager.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
      out.add(LocationManager.NETWORK_PROVIDER)
    }
    // Providers that exist but are disabled are dropped, so the list may be empty.
    return out.filter { manager.isProviderEnabled(it) }
  }

  /** Finite coordinates and, when known, an accuracy no worse than [VAGUE_M]. */
  private fun usable(location: Location): Boolean {
    val lat = location.latitude
    val lon = location.longitude
    if (!lat.isFinite() || !lon.isFinite()) return false
    // A fix that reports no accuracy is not rejected.
    if (location.hasAccuracy() && location.accuracy > VAGUE_M) return false
    return true
  }

  fun lastFix(context: Context): LiveShareService.Fix? {
    if (!located(context)) return null
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    val now = System.currentTimeMillis()
    // Freshest usable position wins rather than the providers' priority.
    return providers(manager)
      .mapNotNull { try { manager.getLastKnownLocation(it) } catch (_: Exception) { null } }
      .filter { now - it.time in 0..FRESH_MS && usable(it) }
      .maxByOrNull { it.time }
      ?.let { LiveShareService.Fix(it.latitude, it.longitude, if (it.hasAccuracy()) it.accuracy.toDouble() else 999.0, it.time) }
  }

  /**
   * Requests updates from every enabled provider and keeps the first usable
   * reading, waiting at most [waitMs].
   */
  private fun fixNow(context: Context, waitMs: Long): LiveShareService.Fix? {
    if (!located(context)) return null
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    val sources = providers(manager)
    if (sources.isEmpty()) return null
    val result = AtomicReference<Location?>(null)
    val gate = CountDownLatch(1)
    val listener = LocationListener { location ->
      // the first usable reading wins
      if (usable(location) && result.compareAndSet(null, location)) gate.countDown()
    }
    // Registration runs on the main looper, so this must not be called on the main thread: the
    // await below would block it and the updates would never be requested.
    main.post {
      for (source in sources) {
        try {
          manager.requestLocationUpdates(source, 1_000, 0f, listener, Looper.getMainLooper())
        } catch (_: Exception) {
          // a provider that fails to register is skipped
        }
      }
    }
    // Returns on timeout as well, leaving result null when no usable reading came in.
    gate.await(waitMs, TimeUnit.MILLISECONDS)
    main.post {
      try {
        manager.removeUpdates(listener)
      } catch (_: Exception) {
      }
    }
    return result.get()?.takeIf { usable(it) }?.let {
      LiveShareService.Fix(it.latitude, it.longitude, if (it.hasAccuracy()) it.accuracy.toDouble() else 999.0, it.time)
    }
  }

  fun raise(context: Context, quick: LiveShareService.Fix?, silent: Boolean) {
    if (busy) return    // one beacon at a time
    val app = context.applicationContext
    busy = true
    changed()           // watchers see busy before the worker starts
    worker.execute {
      try {
        raiseNow(app, quick, silent)
      } catch (e: Exception) {
        Log.w("Pearl", "SOS raise broke: ${e.javaClass.simpleName}")
      } finally {
        busy = false
        changed()
      }
    }
  }

  private fun raiseNow(context: Context, quick: LiveShareService.Fix?, silent: Boolean) {
    val ring = SosKeys.ring(context) ?: return  // no SOS keys: nothing to raise
    val now = System.currentTimeMillis()
    val until = now + SHARE_MS

    // A quick fix skips the wait; otherwise up to 6 seconds pass before the beacon is first
    // written.
    val fix = quick ?: fixNow(context, FIX_WAIT_MS)
    val number = ring.number(context)
    val rooms = ring.rooms.map { it.conversationId }
    // Written before any network call.
    write(context, Active(now, until, number, rooms, null, "starting", false, null, true, silent))

    val alert = JSONObject().put("sos", 1).put("type", "alert").put("number", number)
      .also { battery(context).takeIf { b -> b >= 0 }?.let { b -> it.put("battery", b) } }
      .toString()
    // Failed room posts are not retried.
    ring.rooms.forEach { post(it, "sos", alert) }
    val reached = call("/api/sos/alert")?.optInt("reached")
    // A failed alert call is stored as reached 0 with failed set, not as null.
    val active = Active(now, until, number, rooms, reached ?: 0, "starting", reached == null, null, true, silent)
    write(context, active)

    if (ring.rooms.isEmpty()) {
      write(context, active.copy(live = "refused"))
      return
    }
    // Second, longer attempt only when the first gave nothing, so a raise can spend up to 36
    // seconds locating.
    val first = fix ?: fixNow(context, FIX_LONGEST_MS)
    if (first == null) {
      write(context, active.copy(live = "refused"))
      return
    }
    val body = LiveShareService.body(until, first, listOf(first), null)
    // Rooms whose post failed are left out of the grant; the first success supplies the main
    // messageId.
    val opened = ring.rooms.mapNotNull { room -> post(room, "place", body)?.let { room to it } }
    val messageId = opened.firstOrNull()?.second
    if (messageId == null) {
      write(context, active.copy(live = "refused"))
      return
    }
    // Hand the room keys, the posted message ids and the first fix to the live share.
    val grant = JSONObject()
      .put("v", 1).put("userId", ring.selfId).put("messageId", messageId).put("until", until)
      .put("targets", JSONArray().apply {
        for ((room, msgId) in opened) put(
          JSONObject()
            .put("conversationId", room.conversationId).put("messageId", msgId)
            .put("key", Base64.encodeToString(room.key, B64)).put("epoch", room.epoch),
        )
      })
      .put("fix", LiveShareService.fixJson(first)).put("trail", JSONArray())
      .toString()
    val live = LiveShareService.start(context, grant)
    // messageId is kept only when the live share actually started.
    write(context, active.copy(live = if (live) "sharing" else "refused", messageId = messageId.takeIf { live }))
  }
}
