package app.zenberex.shell.security

/**
 * The outcome of sending one addressed payload: an ephemeral envelope kept out of history, a job
 * already queued or of unknown fate, a fresh send, or no session to send on yet.
 */
sealed class NativeRatchet3Send {
    class Ephemeral(val id: String, val bytes: ByteArray, val directory: NativeRatchet3Directory?) : NativeRatchet3Send()

    class Queued(val job: NativeRatchet3Job) : NativeRatchet3Send()

    class Uncertain(val job: NativeRatchet3Job) : NativeRatchet3Send()

    class Sent(
        val record: NativeRatchet3Record,
        val envelopes: List<NativeRatchet3PeerEnvelope>,
        val completed: Int,
        val job: NativeRatchet3Job,
        val startedAt: Long,
    ) : NativeRatchet3Send()

    object Depleted : NativeRatchet3Send()

    object Wait : NativeRatchet3Send()
}
