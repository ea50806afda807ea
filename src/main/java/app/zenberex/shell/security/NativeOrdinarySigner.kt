/*
 * Contract for the device key that signs ordinary transport messages.
 */
package app.zenberex.shell.security

interface NativeOrdinarySigner {
    fun publicKey(): ByteArray
    fun sign(context: ByteArray): ByteArray
}
