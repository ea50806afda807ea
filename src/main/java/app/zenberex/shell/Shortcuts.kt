package app.zenberex.shell

import android.content.Context
import android.content.Intent
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import java.text.Normalizer

/**
 * Contact shortcuts for App Actions' `CREATE_MESSAGE`.
 *
 * One long-lived conversation shortcut per named room, keyed by conversation id.
 */
object Shortcuts {

  /** Shortcut category for conversations. */
  private const val CONVERSATION = "android.shortcut.conversation"

  /** The built-in intent the capability binding registers against. */
  const val CREATE_MESSAGE = "actions.intent.CREATE_MESSAGE"

  /** At most this many rooms get a shortcut. */
  private const val MOST = 12

  /** Marks the shortcut ids this object owns. */
  private const val PREFIX = "chat:"

  fun id(conversationId: String) = PREFIX + conversationId

  /**
   * Replaces this object's shortcuts with one per named room, each opening the room
   * for dictation and bound to [CREATE_MESSAGE] by the room's name.
   */
  fun publish(context: Context, rooms: List<SendKeys.Room>) {
    val chosen = rooms.filter { it.name.isNotEmpty() }.take(MOST)
    val keep = chosen.mapTo(HashSet()) { id(it.conversationId) }

    val stale = ShortcutManagerCompat.getDynamicShortcuts(context)
      .map { it.id }
      .filter { it.startsWith(PREFIX) && it !in keep }
    if (stale.isNotEmpty()) ShortcutManagerCompat.removeLongLivedShortcuts(context, stale)

    chosen.forEachIndexed { rank, room ->
      val person = Person.Builder().setName(room.name).setKey(room.conversationId).build()
      val shortcut = ShortcutInfoCompat.Builder(context, id(room.conversationId))
        .setShortLabel(room.name)
        .setLongLived(true)
        .setRank(rank)
        .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
        .setPerson(person)
        .setCategories(setOf(CONVERSATION))
        .setIntent(
          Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra("conversationId", room.conversationId)
            .putExtra("dictate", "1"),
        )
        // The recipient name the capability matches is the room's name.
        .addCapabilityBinding(CREATE_MESSAGE, "message.recipient.name", listOf(room.name))
        .build()
      ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
    }
  }

  /** Removes every shortcut this object published. */
  fun clear(context: Context) {
    val existing = ShortcutManagerCompat.getDynamicShortcuts(context).map { it.id }.filter { it.startsWith(PREFIX) }
    if (existing.isNotEmpty()) ShortcutManagerCompat.removeLongLivedShortcuts(context, existing)
  }

  /**
   * Fold a name down for comparison: NFKD-normalised, filtered, lower-cased and trimmed.
   */
  private fun fold(text: String): String {
    val stripped = Normalizer.normalize(text, Normalizer.Form.NFKD).replace("".toRegex(), "")
    return stripped.lowercase().trim()
  }

  /**
   * Resolve a spoken name to a conversation under the folded comparison.
   */
  fun find(context: Context, spoken: String): String? {
    val heard = fold(spoken)
    if (heard.isEmpty()) return null
    val rooms = (SendKeys.ring(context) as? SendKeys.Ring.Rooms)?.rooms ?: return null

    // First a whole name, then a bare word. Each is unique or it is not a name to act on:
    // ambiguity stops the send rather than picking a room.
    val exact = rooms.filter { fold(it.name) == heard }
    if (exact.size == 1) return exact[0].conversationId
    if (exact.size > 1) return null

    // A single word of a direct conversation's name; group rooms are never matched this way.
    val word = rooms.filter { !it.group && heard in fold(it.name).split(*charArrayOf()) }
    return word.singleOrNull()?.conversationId
  }
}
