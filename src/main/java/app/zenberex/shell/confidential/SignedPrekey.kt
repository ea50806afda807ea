/*
 * Signed prekey by id; acceptFirst starts the receiving ratchet from its pair.
 */
package app.zenberex.shell.confidential

class SignedPrekey(val id: Long, val pair: KeyPair, val sig: ByteArray)
