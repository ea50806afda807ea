/*
 * Names each ask kind's wire string and how many facts it carries; of maps a wire string back,
 * rejecting unknown ones.
 */
package app.zenberex.shell.security

enum class NativePhoneConfirmKind(val wire: String, val facts: Int) {
    REQUEST_MINE("request-mine", 2),
    CASE_MINE("case-mine", 2),
    REQUEST_RELEASE("request-release", 3),
    CASE_ACCEPT("case-accept", 3),
    LINK_DEVICE("link-device", 3);

    companion object {
        fun of(wire: String) = entries.firstOrNull { it.wire == wire } ?: throw NativeRatchetRejected()
    }
}
