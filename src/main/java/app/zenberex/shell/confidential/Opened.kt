package app.zenberex.shell.confidential

/** An opened message: the session to hand forward, and the plaintext. */
class Opened(val session: Session, val plaintext: ByteArray)
