/*
 * Bundles the four discovery routes and rejects construction unless each target's path is its
 * fixed discovery path; draft() supplies the predefined DISCOVERY_* targets.
 */
package app.zenberex.shell.security

/** 本机原生传输使用的发现操作路由。 */
class NativeDiscoveryTransportTargets(
    val conversations: NativeMessageTransportTarget,
    val members: NativeMessageTransportTarget,
    val roster: NativeMessageTransportTarget,
    val chain: NativeMessageTransportTarget,
) {
    /**
     * require throws IllegalArgumentException, so a swapped route, such as members given the
     * roster target, fails at construction instead of sending to the wrong endpoint.
     */
    init {
        require(
            conversations.path == "/api/native/draft/discovery/conversations" &&
                members.path == "/api/native/draft/discovery/members" &&
                roster.path == "/api/native/draft/discovery/roster" &&
                chain.path == "/api/native/draft/discovery/chain",
        )
    }

    companion object {
        fun draft(): NativeDiscoveryTransportTargets = NativeDiscoveryTransportTargets(
            NativeMessageTransportTarget.DISCOVERY_CONVERSATIONS,
            NativeMessageTransportTarget.DISCOVERY_MEMBERS,
            NativeMessageTransportTarget.DISCOVERY_ROSTER,
            NativeMessageTransportTarget.DISCOVERY_CHAIN,
        )
    }
}
