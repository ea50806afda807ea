/*
 * Holds the signing and Diffie-Hellman key pairs; wipe clears both.
 */
package app.zenberex.shell.confidential

class Identity(val sign: KeyPair, val dh: KeyPair) {
    fun wipe() {
        sign.wipe()
        dh.wipe()
    }
}
