/*
 * Records one binding's ratchet state, identified by the hex of the binding digest. with makes a
 * copy that can change only status, since and received, and keeps generation, initiator,
 * established and retries.
 */
package app.zenberex.shell.security

class NativeRatchet3Entry(
    val binding: NativeRatchetBinding,
    val generation: Int,
    val initiator: Boolean,
    val established: Long,
    val status: NativeRatchet3Status,
    val since: Long,
    val received: Boolean,
    val retries: Int = 0
) {
    val id: String get() = NativeRatchet3.hex(binding.digest())

    fun order(): Pair<Int, String> = Pair(generation, binding.session)

    fun with(
        status: NativeRatchet3Status = this.status,
        since: Long = this.since,
        received: Boolean = this.received
    ) = NativeRatchet3Entry(binding, generation, initiator, established, status, since, received, retries)
}
