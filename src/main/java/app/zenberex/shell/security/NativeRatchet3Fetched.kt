/*
 * Pairs a device with signed bytes; copies on entry and on every read.
 */
package app.zenberex.shell.security

class NativeRatchet3Fetched(val device: String, signed: ByteArray, val oneTime: NativeRatchet3OneTimeOffer?) {
    private val bytes = signed.copyOf()
    fun signed(): ByteArray = bytes.copyOf()
}
