package app.zenberex.shell

/** What became of one touch handed to [PairTouch.send]. */
enum class TouchResult {
    /** The server took it. */
    SENT,

    /** Still inside the pair's cooldown; nothing was sent. */
    WAIT,

    /** Not sent: no pair, no session, no prepared body, or the request failed. */
    FAILED,
}
