package app.zenberex.shell

/**
 * Decides the notification level and sound for each kind of push, given what
 * the person chose for that kind. Safety notices are always on.
 */
object NotifyPolicy {
    /** Every kind the app knows. */
    val kinds = listOf(
        "chats", "groups", "mentions", "calls", "business",
        "library", "people", "likes", "activity",
        "reminders", "alarms", "safety",
    )

    /** A kind's level when the reader has never chosen one. */
    val defaults = mapOf(
        "likes" to "silent",
    )

    /**
     * The level to act on: safety is always on, "off" is honoured, "silent"
     * is honoured except for alarms, and without a choice the kind's default
     * (or "on") applies.
     */
    fun level(kind: String, asked: String): String {
        // Checked before the choice, so even "off" cannot mute safety notices.
        if (kind == "safety") return "on"
        if (asked == "off") return "off"
        // An alarm asked to be silent falls past this line and lands on its default, which is "on"
        // because alarms have none.
        if (asked == "silent" && kind != "alarms") return "silent"
        if (asked == "on") return "on"
        // Any other value, empty included, counts as no choice: "likes" then gives "silent", every
        // other kind "on".
        return defaults[kind] ?: "on"
    }

    /** The note sound for a kind. */
    fun sound(kind: String): String = when (kind) {
        "calls" -> "message"
        "business" -> "business"
        "reminders" -> "reminder"
        "alarms" -> "alarm"
        "activity", "people", "likes", "library" -> "activity"
        else -> "message"
    }
}
