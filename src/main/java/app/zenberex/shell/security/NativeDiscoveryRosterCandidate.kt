/*
 * Holds a discovered conversation's device hints and optional accepted roster, and turns that
 * roster into a peer verification through the vault's peers store.
 */
package app.zenberex.shell.security

/**
 * SDK 级候选设备集合。
 *
 * `prepareIndependentComparison` 用已接受的设备名册准备对端核验。
 */
class NativeDiscoveryRosterCandidate internal constructor(
    val conversation: String,
    val snapshot: String,
    val account: String,
    val realm: String,
    val roster: NativeDeviceRoster?,
    hints: List<NativeDiscoveryDeviceHint>,
) {
    private val hints: List<NativeDiscoveryDeviceHint> = hints.toList()

    fun devices(): List<NativeDiscoveryDeviceHint> = hints.toList()

    fun prepareIndependentComparison(stores: NativeMessagingVaults): NativePeerVerification {
        // Without an accepted roster, NativeRosterUnavailable is thrown and nothing is prepared.
        val accepted = roster ?: throw NativeRosterUnavailable()
        return stores.peers.prepareVerification(accepted.scope, accepted.authorityId(), accepted.encoded())
    }
}
