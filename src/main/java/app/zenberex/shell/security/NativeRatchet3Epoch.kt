package app.zenberex.shell.security

/** Holds defensive copies of an epoch's packet, pages and optional handoff. */
class NativeRatchet3Epoch(
    val epoch: Long,
    packet: ByteArray,
    pages: List<ByteArray>,
    handoff: ByteArray?
) {
    private val packetBytes = packet.copyOf()
    private val pageBytes = pages.map { it.copyOf() }
    private val handoffBytes = handoff?.copyOf()

    /**
     * Each accessor returns a fresh copy, so callers cannot alter the stored bytes.
     */
    fun packet() = packetBytes.copyOf()

    fun pages() = pageBytes.map { it.copyOf() }

    fun handoff() = handoffBytes?.copyOf()
}
