/*
 * Collects a conversation's member accounts page by page and checks the finished list against the
 * candidate's snapshot digest. The constructor validates the realm, the conversation id, the
 * snapshot format, the kind and a member count between 1 and 32768. Each append uses the last
 * collected account as its continuation point, and completeAccounts works only after a complete
 * page has been verified.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

internal class NativeDiscoveryMemberCollector(
    val realm: String,
    val candidate: NativeDiscoveryConversation,
) {
    private val accounts = ArrayList<String>()
    private var finished = false

    init {
        NativeRealm.bytes(realm)
        NativeDiscoveryWire.conversation(candidate.conversation)
        NativeDiscoveryWire.hash(candidate.snapshot)
        require(candidate.kind in setOf("direct", "self", "group") && candidate.members in 1..32768)
    }

    /** Return the last collected account, used as the continuation point for the next request. */
    @Synchronized
    fun after() = accounts.lastOrNull()

    /** Verify one member page; a complete page must match the candidate's snapshot digest. */
    @Synchronized
    fun append(input: ByteArray, limit: Int = 8) {
        check(!finished)
        val page = NativeDiscoveryWire.receivedMembers(input, candidate, accounts.lastOrNull(), limit)
        require(accounts.size + page.accounts.size <= candidate.members)
        // A complete page must reach the member count exactly, and an incomplete one must stay
        // below it: with 10 members and 4 collected, a page of 6 must be marked complete.
        require(if (page.complete) accounts.size + page.accounts.size == candidate.members else accounts.size + page.accounts.size < candidate.members)
        if (page.complete) {
            // The digest covers the framed header fields and then each account in collected order,
            // so any reordering or change fails the match.
            val digest = MessageDigest.getInstance("SHA-256")
            listOf(
                "pearl/native-discovery/membership-candidate/draft1",
                realm,
                candidate.conversation,
                candidate.kind,
                candidate.members.toString(),
            ).map(String::toByteArray).also { digest.update(NativeWire.frame(it)) }
            (accounts + page.accounts).forEach { account ->
                digest.update(NativeWire.frame(listOf(account.toByteArray(Charsets.US_ASCII))))
            }
            require(NativeWire.hex(digest.digest()) == candidate.snapshot)
        }
        // Accounts are stored only after the count and digest checks pass.
        accounts += page.accounts
        finished = page.complete
    }

    /** Return the collected accounts once the final page has been verified. */
    @Synchronized
    fun completeAccounts(): List<String> {
        check(finished)
        return accounts.toList()
    }
}
