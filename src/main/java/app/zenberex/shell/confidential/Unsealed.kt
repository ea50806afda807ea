package app.zenberex.shell.confidential

/**
 * What sealed sender reveals: which identity sent the envelope, and the bare confidential
 * message, for that session to open.
 */
class Unsealed(val senderId: String, val inner: ByteArray)
