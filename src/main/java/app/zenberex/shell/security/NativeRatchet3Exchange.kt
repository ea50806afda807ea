/*
 * Single-call interface that sends a byte body to a transport target and returns bytes.
 */
package app.zenberex.shell.security

fun interface NativeRatchet3Exchange {
    fun call(target: NativeMessageTransportTarget, body: ByteArray): ByteArray
}
