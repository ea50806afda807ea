/*
 * Holds an account and device with binding, optional start and envelope bytes, checked on
 * construction, and converts it to and from binary. encoded writes a magic, version 1, both names,
 * then three size-prefixed byte fields. decode reads them back in that order and rebuilds through
 * the constructor, so its checks apply too, and any failure becomes NativeRatchet3Rejected.
 */
package app.zenberex.shell.security

import java.io.DataOutputStream
import java.nio.ByteBuffer

class NativeRatchet3Item(
    val account: String,
    val device: String,
    binding: ByteArray,
    start: ByteArray?,
    envelope: ByteArray
) {
    private val bindingBytes = binding.copyOf()
    private val startBytes = start?.copyOf()
    private val envelopeBytes = envelope.copyOf()

    init {
        val pattern = "[A-Za-z0-9_-]{1,128}".toRegex()
        require(pattern.matches(account) && pattern.matches(device))
        // A start, when present, must be exactly 3281 bytes; the binding must be 100 to 2048 bytes
        // and the envelope 216 to 36120.
        require(bindingBytes.size in 100..<2049 &&
            (startBytes == null || startBytes.size == 3281) &&
            envelopeBytes.size in 216..<36_121)
    }

    fun binding(): ByteArray = bindingBytes.copyOf()
    fun start(): ByteArray? = startBytes?.copyOf()
    fun envelope(): ByteArray = envelopeBytes.copyOf()

    fun encoded(): ByteArray = NativeRatchetCrypto.frame { output: DataOutputStream ->
        output.writeInt(0x50524931)
        output.writeInt(1)
        NativeRatchetCrypto.text(output, account)
        NativeRatchetCrypto.text(output, device)
        // An absent start is written as a zero-length field.
        listOf(bindingBytes, startBytes ?: ByteArray(0), envelopeBytes).forEach { bytes ->
            output.writeInt(bytes.size); output.write(bytes)
        }
    }

    companion object {
        fun decode(bytes: ByteArray): NativeRatchet3Item {
            return try {
                val input = ByteBuffer.wrap(bytes)
                // The 48,000-byte cap is checked first and short-circuits before any read.
                require(bytes.size <= 48_000 && input.int == 0x50524931 && input.int == 1)
                val account = NativeRatchet3.ascii(input, 128)
                val device = NativeRatchet3.ascii(input, 128)
                val binding = NativeRatchetCrypto.bytes(input, 2048)
                val start = NativeRatchetCrypto.bytes(input, 3281, true)
                val envelope = NativeRatchetCrypto.bytes(input, 40_000)
                require(!input.hasRemaining())
                // An empty start maps back to null. Envelopes from 36,120 to 40,000 bytes pass the
                // read limit but fail the constructor.
                NativeRatchet3Item(account, device, binding, start.takeIf(ByteArray::isNotEmpty), envelope)
            } catch (_: Exception) { throw NativeRatchet3Rejected() }
        }
    }
}
