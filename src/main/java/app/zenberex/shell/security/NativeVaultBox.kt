/*
 * Holds a 12-byte IV and a ciphertext of 16 to 1,048,592 bytes, and copies both arrays on the way
 * in and out.
 */
package app.zenberex.shell.security

class NativeVaultBox(iv: ByteArray, body: ByteArray) {
    private val nonce = iv.copyOf()
    private val ciphertext = body.copyOf()

    init {
        require(nonce.size == 12)
        require(ciphertext.size in 16..1_048_592)
    }

    fun iv(): ByteArray = nonce.copyOf()
    fun body(): ByteArray = ciphertext.copyOf()
}
