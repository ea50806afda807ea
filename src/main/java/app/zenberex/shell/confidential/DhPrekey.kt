package app.zenberex.shell.confidential

/** One DH prekey: its id and key pair. */
class DhPrekey(val id: Long, val pair: KeyPair)
