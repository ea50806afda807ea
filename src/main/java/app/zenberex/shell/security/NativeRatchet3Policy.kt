/*
 * Holds the session limits, given in milliseconds or message counts, and the checks that decide
 * whether a party still matches the device roster and whether a session should roll over.
 */
package app.zenberex.shell.security

object NativeRatchet3Policy {
    const val MAX_SESSIONS = 4
    const val ROLLOVER_MESSAGES = 3584
    const val ROLLOVER_AGE = 30L * 24L * 60L * 60L * 1000L
    const val RETIRED_KEEP = 7L * 24L * 60L * 60L * 1000L
    const val RETRY_WINDOW = 7L * 24L * 60L * 60L * 1000L
    const val MAX_RETRIES = 2

    fun key(account: String, device: String) = "$account/$device"

    /**
     * True only if the roster still lists the device, has the same scope, is at least as new as
     * the revision the party recorded, and the device digest in hex equals the stored certificate.
     */
    fun current(party: NativeRatchetParty, roster: NativeDeviceRoster): Boolean {
        val device = roster.device(party.device) ?: return false
        return roster.scope == party.scope &&
            roster.revision >= party.rosterRevision &&
            NativeRatchet3.hex(device.digest()) == party.certificate
    }

    /**
     * Any one condition is enough; for example, 3584 messages sent, or 30 days (2,592,000,000 ms)
     * since the session was established.
     */
    fun needsRollover(
        state: NativeRatchetState,
        established: Long,
        now: Long
    ): Boolean = state.sentTotal >= ROLLOVER_MESSAGES ||
        state.receivedTotal >= ROLLOVER_MESSAGES ||
        now - established >= ROLLOVER_AGE
}
