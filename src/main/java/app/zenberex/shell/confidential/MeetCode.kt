package app.zenberex.shell.confidential

/** A meeting code: a user's id plus their public-key fingerprint. */
class MeetCode(val userId: String, val fingerprint: ByteArray)
