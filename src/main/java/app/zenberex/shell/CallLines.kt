/*
 * Tracks a call's lines and names, with insertion order deciding fallbacks. Every mutator and the
 * names reads are synchronized on the instance; front and held are volatile, so they can be read
 * without the lock.
 */
package app.zenberex.shell

// Every open line of a call by id with its name, and which line is in front
// and which is on hold.
class CallLines {
    /**
     * Reopening a known id keeps its slot, so lastOrNull below picks the latest id first inserted,
     * not the latest reopened.
     */
    private val names = LinkedHashMap<String, String>()

    @Volatile var front: String? = null
        private set
    @Volatile var held: String? = null
        private set

    @get:Synchronized
    val empty: Boolean get() = names.isEmpty()

    // The line in front, else the one on hold.
    @get:Synchronized
    val subject: String? get() = front ?: held

    @Synchronized
    fun nameOf(id: String?): String = names[id] ?: ""

    // A line that opens becomes the front; a non-blank name replaces the
    // stored one.
    @Synchronized
    fun open(id: String, name: String?) {
        if (!name.isNullOrBlank()) names[id] = name else names.putIfAbsent(id, "")
        if (held == id) held = null
        front = id
    }

    // Puts a line on hold or takes it off; a front line put on hold hands the
    // front to the last other line.
    @Synchronized
    fun park(id: String, on: Boolean) {
        if (on) {
            names.putIfAbsent(id, "")
            held = id
            // With lines a, b, c and front c, holding c moves the front to b.
            if (front == id) front = names.keys.lastOrNull { it != id }
        } else {
            if (held == id) held = null
            // Taking an unknown id off hold leaves front unchanged.
            if (names.containsKey(id)) front = id
        }
    }

    // A closed line takes its name with it; the front moves to the last line
    // not on hold.
    @Synchronized
    fun close(id: String) {
        names.remove(id)
        if (held == id) held = null
        // If the only remaining line is held, or none remain, front becomes null.
        if (front == id) front = names.keys.lastOrNull { it != held }
    }

    @Synchronized
    fun clear() {
        names.clear()
        front = null
        held = null
    }
}
