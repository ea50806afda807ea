package app.zenberex.shell

import android.content.Context
import java.net.URI

/**
 * Remembers a socket port learned from the server and the networks on which the socket at that
 * port recently failed.
 */
internal object SocketPort {

  /** How long the socket is not offered on a network after it failed there. */
  const val BLOCKED_MS = 24 * 60 * 60_000L

  const val WAIT_MS = 4_000L

  /**
   * Holds PORT plus one entry per network, keyed by its name, with its last failure time in ms.
   */
  private const val PREFS = "pearl.socket"
  private const val PORT = "port"

  /**
   * The socket address on [base]'s host at [port], or null when the port is not a valid one, the
   * network failed within [BLOCKED_MS] before [now], or [base] is not an https URL with a host.
   */
  fun address(base: String, port: Int, blockedAt: Long, now: Long): String? {
    // A stored failure time of 0 is always far enough in the past. A failure at t is offered again
    // from t + 86,400,000 ms.
    if (port !in 1 until 65_536 || now - blockedAt < BLOCKED_MS) return null
    val url = try { URI(base) } catch (e: Exception) { return null }
    val host = url.host ?: return null
    return when (url.scheme) {
      "https" -> "wss://$host:$port/ws"
      else -> null
    }
  }

  fun addressFor(context: Context, network: String, now: Long): String? {
    val s = FormerName.prefs(context, PREFS)
    // With no learned port, getInt returns 0, which fails the range check, so nothing is offered
    // until learn() stores one.
    return address("https://relay.example", s.getInt(PORT, 0), s.getLong(network, 0), now)
  }

  /** Records that the socket failed on [network] at [now]. */
  fun blocked(context: Context, network: String, now: Long) {
    val s = FormerName.prefs(context, PREFS)
    val edit = s.edit().putLong(network, now)
    // Keep fewer than KEPT other networks; the oldest failures are dropped first.
    val kept = s.all.filterKeys { it != PORT && it != network }
    // With 32 other networks stored, one is dropped, leaving 31 plus this one. Entries that aren't
    // Long sort first and go first.
    if (kept.size >= KEPT) {
      kept.entries
        .sortedBy { it.value as? Long ?: 0L }
        .take(kept.size - KEPT + 1)
        .forEach { edit.remove(it.key) }
    }
    edit.apply()
  }

  /** Upper bound on the networks remembered as blocked. */
  private const val KEPT = 32

  /** A socket that opened clears its network's failure record. */
  fun open(context: Context, network: String) {
    val s = FormerName.prefs(context, PREFS)
    // Writes only when a record exists.
    if (s.contains(network)) s.edit().remove(network).apply()
  }

  /**
   * Stores the port the server announced. A different port, or an invalid one, clears everything
   * stored before, including the failure records.
   */
  fun learn(context: Context, port: Int) {
    val s = FormerName.prefs(context, PREFS)
    if (!port.fitsTcpPort()) {
      // Clears only when a port was stored; an invalid port itself is never written.
      if (s.getInt(PORT, 0) != 0) s.edit().clear().apply()
      return
    }
    // Repeating the same port keeps the failure records; a new port wipes them, so failures seen
    // on the old port do not carry over.
    if (s.getInt(PORT, 0) != port) s.edit().clear().putInt(PORT, port).apply()
  }

  private fun Int.fitsTcpPort() = this in 1..65535
}
