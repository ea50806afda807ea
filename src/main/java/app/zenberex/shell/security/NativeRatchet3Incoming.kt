/*
 * Holds one received message's metadata plus private copies of its binding, optional start and
 * envelope bytes. Getters hand out fresh copies, so close, which zeroes the stored buffers, leaves
 * arrays returned earlier untouched.
 */
package app.zenberex.shell.security

class NativeRatchet3Incoming(
    val sequence: Long,
    val sender: String,
    val device: String,
    val conversation: String,
    val messageId: String,
    binding: ByteArray,
    start: ByteArray?,
    envelope: ByteArray,
    val digest: String
) : AutoCloseable {
    private val bindingBytes = binding.copyOf()
    private val startBytes = start?.copyOf()
    private val envelopeBytes = envelope.copyOf()
    fun binding(): ByteArray = bindingBytes.copyOf()
    fun start(): ByteArray? = startBytes?.copyOf()
    fun envelope(): ByteArray = envelopeBytes.copyOf()
    override fun close() {
        bindingBytes.fill(0); startBytes?.fill(0); envelopeBytes.fill(0)
    }
}
