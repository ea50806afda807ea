/*
 * Connects a local encrypted-messaging vault to a remote exchange for a ratchet protocol. It
 * publishes key bundles and delegations, keeps group membership epochs in sync, seals and delivers
 * outgoing payloads, and pulls, opens and acknowledges incoming items. Every vault access goes
 * through local, which opens a fresh custody handle for one step and closes it afterwards, so no
 * handle is held open across a network call. Every exchange reply is decoded by NativeRatchet3Wire
 * against the values of its own request. Sends and acknowledgements are preceded by guard, which
 * aborts with NativeRatchet3RolledBack when the server reports a rollback.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

/**
 * custody supplies a new closable vault handle for each local step, rolledBack is a callback run
 * after a rollback has been recorded, and clock gives the millisecond time used for timestamps and
 * expiry checks.
 */
class NativeRatchet3Desk(
    private val custody: () -> NativeMessagingVaults,
    private val exchange: NativeRatchet3Exchange,
    private val rolledBack: () -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // Advances the local messaging anchor, sends it to the exchange and decodes the reply against
    // the same request. On a reported rollback it records the server's anchor, notifies the
    // callback and throws, so deliver and pull stop before anything is sent or acknowledged.
    private fun guard() {
        // The advanced request is built in its own vault session, which closes before the exchange
        // call.
        val request = local { vaults -> vaults.messaging.advance() }
        val anchor = NativeRatchet3Wire.anchored(
            exchange.call(
                NativeMessageTransportTarget.RATCHET3_ANCHOR,
                NativeRatchet3Wire.anchor(request),
            ),
            request,
        )
        if (anchor.rolledBack) {
            // The server anchor is stored with the current time before the callback runs and
            // before the exception leaves guard.
            local { vaults -> vaults.messaging.rollback(anchor.anchor, clock()) }
            rolledBack()
            throw NativeRatchet3RolledBack()
        }
    }

    // Turns a step into a success flag for the two-attempt delivery loops in post and flush. A
    // rollback is rethrown so a second attempt never runs after guard has detected one. Other
    // Exceptions become false, while non-Exception Throwables still propagate.
    private fun tries(step: () -> Unit): Boolean {
        return try {
            step()
            true
        } catch (v: NativeRatchet3RolledBack) {
            throw v
        } catch (_: Exception) {
            false
        }
    }

    // Applies one membership epoch to the group store. When the store rejects it for an unverified
    // peer or an unapproved group authority, it tries discovery for every listed member, ignoring
    // each failure, and then accepts once more without a catch. A second failure therefore reaches
    // syncGroup. Any other exception from the first attempt propagates with no retry.
    private fun accept(
        conversation: String,
        epoch: NativeRatchet3Epoch,
        members: Set<String>,
    ) {
        try {
            local { vaults ->
                vaults.groups.accept(
                    conversation,
                    epoch.packet(),
                    epoch.pages(),
                    epoch.handoff(),
                )
            }
            // A successful first attempt skips the discovery pass and the second accept.
            return
        } catch (_: NativePeerUnverified) {
            // Discovery can pin or update peer rosters, and the second accept below depends on
            // that.
            for (account in members) {
                try {
                    discover(conversation, account)
                } catch (_: Throwable) {
                    Unit
                }
            }
        } catch (_: NativeGroupAuthorityUnapproved) {
            for (account in members) {
                try {
                    discover(conversation, account)
                } catch (_: Throwable) {
                    Unit
                }
            }
        }
        local { vaults ->
            vaults.groups.accept(
                conversation,
                epoch.packet(),
                epoch.pages(),
                epoch.handoff(),
            )
        }
    }

    // Fetches the membership epochs that come after the locally stored epoch and applies them in
    // order. Each round re-reads the local epoch, so the next request starts after whatever was
    // just accepted. It returns the member set of the final reply, and throws
    // NativeOutgoingUnavailable after 64 rounds that stay behind. Example: local 3 and server
    // latest 10; a page with 4 to 7 ends below 10, so another round starts after 7, and a page
    // with 8 to 10 returns.
    fun syncGroup(conversation: String): Set<String> {
        repeat(64) {
            val after = local { vaults -> vaults.groups.epoch(conversation) }
            val chain = NativeRatchet3Wire.epochs(
                exchange.call(
                    NativeMessageTransportTarget.RATCHET3_MEMBERSHIPS,
                    NativeRatchet3Wire.memberships(conversation, after),
                ),
                conversation,
                after,
            )
            // Epochs are applied in reply order, and each accept can trigger discovery over the
            // network.
            for (epoch in chain.epochs) accept(conversation, epoch, chain.members)
            // An empty page also ends the loop, even when the server's latest epoch is higher.
            if (chain.epochs.isEmpty() || chain.epochs.last().epoch >= chain.latest) {
                return chain.members
            }
        }
        throw NativeOutgoingUnavailable()
    }

    // Syncs the group, then tries rediscovery of each account the store marks stale, ignoring
    // failures so that a send still goes ahead with the keys already held. It returns the members
    // from syncGroup, not a set recomputed after discovery.
    private fun group(conversation: String): Set<String> {
        val members = syncGroup(conversation)
        for (account in local { vaults -> vaults.groups.stale(conversation) }) {
            try {
                discover(conversation, account)
            } catch (_: Throwable) {
                Unit
            }
        }
        return members
    }

    // Builds the draft of the next membership epoch. It first refreshes the group and tries
    // discovery for every other member, ignoring failures. It then reads rosters in one vault
    // session: the local device roster for the local account, and the pinned ordinary roster for
    // other members. An unverified member contributes no parties. Members are sorted, so the same
    // rosters always give the same party order.
    fun draftMembers(conversation: String): NativeRatchet3MembershipDraft {
        val members = syncGroup(conversation)
        val account = local { vaults -> vaults.stores.localIdentityScope().account }
        val absent = members.filter { it != account }
        for (peer in absent) {
            try {
                discover(conversation, peer)
            } catch (_: Throwable) {
                Unit
            }
        }
        return local { vaults ->
            val parties = members.sorted().flatMap { peer ->
                val roster = if (peer == account) {
                    vaults.stores.localDeviceRoster()
                } else {
                    try {
                        vaults.stores.peers.ordinary(peer)
                    } catch (_: NativePeerUnverified) {
                        null
                    }
                }
                if (roster == null) {
                    emptyList()
                } else {
                    // Each device becomes one party holding the roster scope, the device id, the
                    // hex certificate digest, the roster revision and the hex roster digest.
                    roster.devices().map { certificate ->
                        NativeRatchetParty(
                            roster.scope,
                            certificate.device,
                            NativeRatchet3.hex(certificate.digest()),
                            roster.revision,
                            NativeRatchet3.hex(roster.digest()),
                        )
                    }
                }
            }
            // The next epoch is the current one plus 1, chained to the current digest. With no
            // current epoch the draft is epoch 1 and its previous digest is 64 '0' characters.
            val current = vaults.groups.current(conversation)
            vaults.groups.prepare(
                conversation,
                (current?.epoch ?: 0) + 1,
                current?.digest ?: "0".repeat(64),
                parties,
            )
        }
    }

    // Signs the draft into a packet, sends it with its pages, and checks the acceptance reply
    // against the conversation, epoch and draft digest. It then syncs, so the published epoch
    // reaches the local store through the same accept path as any other epoch, and returns the
    // draft's epoch number.
    fun publishMembers(
        draft: NativeRatchet3MembershipDraft,
        signature: ByteArray,
    ): Long {
        val packet = draft.packet(signature)
        NativeRatchet3Wire.membershipAccepted(
            exchange.call(
                NativeMessageTransportTarget.RATCHET3_MEMBERSHIP,
                NativeRatchet3Wire.membership(
                    draft.conversation,
                    packet,
                    draft.pages(),
                ),
            ),
            draft.conversation,
            draft.epoch,
            draft.digest(),
        )
        syncGroup(draft.conversation)
        return draft.epoch
    }

    // Syncs first, so the handoff for the account is prepared against the newest local epoch.
    fun draftHandoff(
        conversation: String,
        account: String,
    ): NativeRatchet3HandoffDraft {
        syncGroup(conversation)
        return local { vaults -> vaults.groups.prepareHandoff(conversation, account) }
    }

    // Sends the signed handoff and checks the reply against the draft's conversation, account,
    // epoch and previous value. Nothing is written locally here and no resync follows.
    fun publishHandoff(
        draft: NativeRatchet3HandoffDraft,
        signature: ByteArray,
    ) {
        NativeRatchet3Wire.handedOff(
            exchange.call(
                NativeMessageTransportTarget.RATCHET3_HANDOFF,
                NativeRatchet3Wire.handoff(
                    draft.conversation,
                    draft.account,
                    signature,
                ),
            ),
            draft.conversation,
            draft.account,
            draft.epoch,
            draft.previous,
        )
    }

    // Wraps the custody handle in Local, runs step, and closes the handle through use, including
    // when step throws.
    private fun <T> local(step: (Local) -> T): T = custody().use { vaults -> step(Local(vaults)) }

    // Builds the messaging and group views over one shared handle, so both see the same session.
    private class Local(val stores: NativeMessagingVaults) {
        val messaging = NativeRatchet3Messaging(stores)
        val groups = NativeRatchet3Groups(stores)

        /**
         * For a group send (peer is null) it returns the current verified membership, throwing
         * NativeOutgoingUnavailable when the conversation has none. For a direct send it returns
         * null.
         */
        fun membership(conversation: String, peer: String?): NativeVerifiedMembership? {
            if (peer != null) return null
            return groups.current(conversation) ?: throw NativeOutgoingUnavailable()
        }

        /**
         * Chooses the addressing for control messages. A conversation at group epoch 0 is treated
         * as direct with the account as peer. Otherwise it returns null, so sealed falls back to
         * group membership.
         */
        fun peerOf(conversation: String, account: String): String? {
            return if (groups.epoch(conversation) == 0L) account else null
        }
    }

    // Creates an unsigned bundle draft stamped with the clock. The caller signs it and passes it
    // to publish.
    fun prepare(): NativeRatchet3BundleDraft = local { it.messaging.prepareBundle(clock()) }

    // Installs the signed bundle in the vault before publishing it, so a failed exchange call
    // leaves the local install in place. The reply is checked against the installed bundle.
    fun publish(
        draft: NativeRatchet3BundleDraft,
        signature: ByteArray,
        delegation: ByteArray? = null,
    ): NativeRatchet3Published {
        val bundle = local { it.messaging.installBundle(draft, signature, clock(), delegation) }
        return NativeRatchet3Wire.published(
            exchange.call(
                NativeMessageTransportTarget.RATCHET3_PUBLISH,
                NativeRatchet3Wire.publish(bundle),
            ),
            bundle,
        )
    }

    // Prepares a delegation record for the delegate key. It is signed outside this class and
    // returned through delegated.
    fun delegation(delegate: ByteArray): NativeRatchet3Delegation {
        return local { it.messaging.prepareDelegation(delegate, clock()) }
    }

    // Stores the signed delegation, then immediately tries a renewal with the signer. It returns
    // null whenever renew declines.
    fun delegated(
        delegation: NativeRatchet3Delegation,
        signature: ByteArray,
        signer: NativeOrdinarySigner,
    ): NativeRatchet3Published? {
        local { it.messaging.installDelegation(delegation.signed(signature), clock()) }
        return renew(signer)
    }

    // Publishes a fresh bundle signed by a delegated signer. The bundle's lifetime is capped at
    // 1_209_600_000 ms (14 days) and by the delegation's notAfter. It returns null when there is
    // no active delegation, when the lifetime is under SHORTEST (2 days), or when the signer's key
    // is not the delegated key. Example: notAfter at now plus 3 days gives a 3-day lifetime and
    // goes ahead, while now plus 1 day returns null.
    fun renew(signer: NativeOrdinarySigner): NativeRatchet3Published? {
        val now = clock()
        val delegation = local { it.messaging.delegation(now) } ?: return null
        val signed = delegation.first
        val signedContext = delegation.second
        val expires = minOf(now + 1_209_600_000L, signed.notAfter)
        if (expires - now < SHORTEST
            || !NativeRatchetCrypto.same(signer.publicKey(), signed.delegate())
        ) {
            return null
        }
        // The draft is closed by use after publishing. The signed delegation context goes out as
        // the bundle's delegation.
        return local { it.messaging.prepareBundle(now, lifetime = expires - now) }.use { draft ->
            publish(draft, signer.sign(draft.proofContext()), signedContext)
        }
    }

    // Keeps the published bundle fresh and the one-time keys stocked. If a bundle exists and
    // expires at least RENEW_AHEAD (4 days) from now, it sends an empty top-up to learn how many
    // one-time items remain. At LOW (20) or more it returns with nothing uploaded. Below that it
    // generates 50 minus the count and uploads them. Example: 12 available gives 38 new items.
    // Every other outcome falls through to renewal when a signer is given.
    fun upkeep(signer: NativeOrdinarySigner?): NativeRatchet3Upkeep? {
        val position = local { it.messaging.freshness() }
        if (position != null && position.expires - clock() >= RENEW_AHEAD) {
            val available = NativeRatchet3Wire.toppedUp(
                exchange.call(
                    NativeMessageTransportTarget.RATCHET3_TOPUP,
                    NativeRatchet3Wire.topUp(position.digest, emptyList()),
                ),
                position.digest,
            )
            if (available != null && available >= LOW) {
                return NativeRatchet3Upkeep(available, 0, false)
            }
            // A null count means the exchange reported none, so the code skips generation and goes
            // to renewal.
            if (available != null) {
                val items = local {
                    it.messaging.topUp(
                        position.digest,
                        50 - available,
                    )
                }
                if (items.isNotEmpty()) {
                    val confirmed = NativeRatchet3Wire.toppedUp(
                        exchange.call(
                            NativeMessageTransportTarget.RATCHET3_TOPUP,
                            NativeRatchet3Wire.topUp(position.digest, items),
                        ),
                        position.digest,
                    )
                    // An unconfirmed upload also falls through to renewal.
                    if (confirmed != null) {
                        return NativeRatchet3Upkeep(confirmed, items.size, false)
                    }
                }
            }
        }
        if (signer != null) {
            val renewed = renew(signer)
            // The renewed case reports the published one-time count, zero uploaded items and
            // renewed set to true.
            if (renewed != null) return NativeRatchet3Upkeep(renewed.oneTime, 0, true)
        }
        return null
    }

    // Queries the exchange for the conversation's protection standing and changes no local state.
    fun standing(conversation: String): NativeRatchet3Standing {
        return NativeRatchet3Wire.standing(
            exchange.call(
                NativeMessageTransportTarget.RATCHET3_PROTECTION,
                NativeRatchet3Wire.protection(conversation),
            ),
            conversation,
        )
    }

    // Fetches bundles for every party the plan lacks. Requests are grouped by account, devices are
    // de-duplicated, and each account is asked for at most 64 devices per call. Results are keyed
    // by NativeRatchet3Policy.key(account, device). Example: 130 devices for one account take
    // three calls of 64, 64 and 2. toMap keeps the last value for a repeated key.
    private fun offers(
        conversation: String,
        plan: NativeRatchet3Messaging.Plan,
    ): Map<String, NativeRatchet3Messaging.Offer> {
        return plan.needBundles.groupBy { it.scope.account }.flatMap { (account, parties) ->
            parties.map { it.device }.distinct().chunked(64).flatMap { pageDevices ->
                NativeRatchet3Wire.fetched(
                    exchange.call(
                        NativeMessageTransportTarget.RATCHET3_BUNDLES,
                        NativeRatchet3Wire.bundles(conversation, account, pageDevices),
                    ),
                    conversation,
                    account,
                    pageDevices,
                ).map { item ->
                    NativeRatchet3Policy.key(account, item.device) to
                        NativeRatchet3Messaging.Offer(item.signed(), item.oneTime)
                }
            }
        }.toMap()
    }

    // Runs guard, then sends a message's sealed items. An empty list becomes one send with total 0
    // and cover true. Otherwise items go out in pages of 128, each carrying the full item count,
    // and the method returns the released flag of the final page. Example: 300 items are sent as
    // 128, 128 and 44, each page marked with total 300.
    private fun deliver(
        conversation: String,
        messageId: String,
        items: List<NativeRatchet3Item>,
        cover: Boolean,
    ): Boolean {
        guard()
        if (items.isEmpty()) {
            return NativeRatchet3Wire.accepted(
                exchange.call(
                    NativeMessageTransportTarget.RATCHET3_SEND,
                    NativeRatchet3Wire.send(
                        conversation,
                        messageId,
                        0,
                        true,
                        items,
                    ),
                ),
                messageId,
                0,
            ).released
        }
        var released = false
        for (page in items.chunked(128)) {
            released = NativeRatchet3Wire.accepted(
                exchange.call(
                    NativeMessageTransportTarget.RATCHET3_SEND,
                    NativeRatchet3Wire.send(
                        conversation,
                        messageId,
                        items.size,
                        cover,
                        page,
                    ),
                ),
                messageId,
                page.size,
            ).released
        }
        return released
    }

    // Plans recipients in one vault session, fetches missing bundles with no vault open, then
    // builds the payload and seals it in a second session. The payload is created inside that
    // session and closed once send returns. only limits recipients to the listed device keys,
    // present passes the known member set, and resend marks a re-seal of an earlier message.
    private fun sealed(
        conversation: String,
        peer: String?,
        messageId: String,
        payload: (Local) -> NativeRatchet3Payload,
        now: Long,
        only: Set<String>? = null,
        resend: Boolean = false,
        present: Set<String>? = null,
    ): NativeRatchet3Messaging.Sent {
        val plan = local {
            it.messaging.plan(conversation, peer, now, it.membership(conversation, peer), only, present)
        }
        val offers = offers(conversation, plan)
        return local { stores ->
            payload(stores).use { value ->
                stores.messaging.send(plan, messageId, value, offers, now, resend = resend)
            }
        }
    }

    // Sends a body. With target set, settle and the receiving side treat it as a non-deleting
    // amendment of that earlier message. attachments is invoked only when a new payload is built,
    // not when a pending message is resumed.
    fun send(
        conversation: String,
        peer: String?,
        body: ByteArray,
        messageId: String = NativeOutgoingContext.newId(),
        target: String? = null,
        attachments: () -> List<NativeRatchet3Attachment> = { emptyList() },
    ): String = post(conversation, peer, messageId) { now ->
        NativeRatchet3Payload.Body(now, body, attachments(), target)
    }

    // Sends a delete payload that names the target message.
    fun delete(conversation: String, peer: String?, target: String, messageId: String = NativeOutgoingContext.newId()): String = post(conversation, peer, messageId) { now ->
        NativeRatchet3Payload.Delete(now, target)
    }

    // Makes sending idempotent on messageId. An id that is already pending is resumed from its
    // stored items. An id whose sent record can already be read resumes with an empty list, which
    // skips delivery and only settles. A resumed message gets a cover attempt and then a non-cover
    // attempt; if both fail, check(false) throws IllegalStateException. A new message is sealed
    // once, using a single clock reading.
    private fun post(
        conversation: String,
        peer: String?,
        messageId: String,
        make: (Long) -> NativeRatchet3Payload,
    ): String {
        val resumed = local { vaults ->
            if (messageId in vaults.messaging.pending()) {
                vaults.messaging.items(messageId)
            } else {
                // Any failure while reading the record, including the record being absent, marks
                // the id as new.
                try {
                    vaults.messaging.read(conversation, messageId).close()
                    emptyList()
                } catch (_: Throwable) {
                    null
                }
            }
        }
        if (resumed != null) {
            if (resumed.isNotEmpty()
                && !tries { deliver(conversation, messageId, resumed, true) }
                && !tries { deliver(conversation, messageId, resumed, false) }
            ) {
                check(false)
            }
            settle(conversation, messageId)
            return messageId
        }
        // Group sends refresh membership and stale peers first. The member set is passed on to the
        // planner.
        val members = if (peer == null) group(conversation) else null
        val now = clock()
        val first = sealed(
            conversation,
            peer,
            messageId,
            payload = { _ -> make(now) },
            now = now,
            present = members,
        )
        // This delivery is not wrapped in tries, so a failure here propagates after the message
        // has already been sealed.
        deliver(conversation, messageId, first.items, true)
        settle(conversation, messageId)
        return messageId
    }

    // Re-reads the payload that was sent. If it targets an earlier message, the amendment is
    // applied locally under the local account. It returns the result of amend, or null when there
    // is no amendment.
    private fun settle(conversation: String, messageId: String): Boolean? {
        return local { vaults ->
            val account = vaults.stores.localIdentityScope().account
            vaults.messaging.sentPayload(conversation, messageId).use { value ->
                amendment(account, messageId, value)?.let {
                    vaults.messaging.amend(conversation, it.first, it.second)
                }
            }
        }
    }

    // Maps a payload to the pair (target message id, amendment). A Body with a target gives a
    // non-deleting amendment and a Delete gives a deleting one. A Body without a target, or any
    // other type, gives null. sentAt comes from the payload, and messageId is the amending
    // message's own id.
    private fun amendment(
        account: String,
        messageId: String,
        payload: NativeRatchet3Payload,
    ): Pair<String, NativeRatchet3Amendment>? = when (payload) {
        is NativeRatchet3Payload.Body -> payload.target?.let {
            it to NativeRatchet3Amendment(
                account,
                delete = false,
                sentAt = payload.sentAt,
                messageId = messageId,
            )
        }
        is NativeRatchet3Payload.Delete -> payload.target to NativeRatchet3Amendment(
            account,
            delete = true,
            sentAt = payload.sentAt,
            messageId = messageId,
        )
        else -> null
    }

    // Re-delivers every pending message and counts those accepted on either the cover or the
    // non-cover attempt. A message with no items counts as not delivered. A rollback from guard
    // escapes tries and stops the flush.
    fun flush(): Int = local { it.messaging.pendingConversations() }.count { (messageId, conversation) ->
        val items = local { it.messaging.items(messageId) }
        items.isNotEmpty() &&
            (tries { deliver(conversation, messageId, items, true) } ||
                tries { deliver(conversation, messageId, items, false) })
    }

    // Seals a receipt or retry request for exactly one device under a fresh id. It is addressed
    // directly when the conversation has no group epoch. When sealing yields no items it returns
    // without sending. Otherwise it delivers without cover and marks the message complete for that
    // account and device.
    private fun control(
        conversation: String,
        account: String,
        device: String,
        payload: (Local) -> NativeRatchet3Payload,
        now: Long,
    ) {
        val peer = local { it.peerOf(conversation, account) }
        val messageId = NativeOutgoingContext.newId()
        val sent = sealed(
            conversation,
            peer,
            messageId,
            payload,
            now,
            only = setOf(NativeRatchet3Policy.key(account, device)),
        )
        if (sent.items.isEmpty()) return
        deliver(conversation, messageId, sent.items, false)
        local { vaults -> vaults.messaging.complete(messageId, account, device) }
    }

    // Re-seals each listed earlier message from its stored sent payload for one device, with
    // resend set, and delivers it without cover. Any exception stops the remaining ids and
    // propagates to the caller.
    private fun resend(
        conversation: String,
        account: String,
        device: String,
        ids: List<String>,
        now: Long,
    ) {
        val peer = local { it.peerOf(conversation, account) }
        for (messageId in ids) {
            val sent = sealed(
                conversation,
                peer,
                messageId,
                payload = { it.messaging.sentPayload(conversation, messageId) },
                now = now,
                only = setOf(NativeRatchet3Policy.key(account, device)),
                resend = true,
            )
            if (sent.items.isNotEmpty()) {
                deliver(conversation, messageId, sent.items, false)
            }
        }
    }

    // Result of admitting one inbox page. It holds arrivals to report, handled items to
    // acknowledge, and delivered ids grouped by (conversation, sender, device) for receipts. It
    // also holds failed items with open retry requests, rebuilt resend lists, the first item that
    // must wait, and unverified (conversation, sender) pairs.
    private class Opened(
        val arrivals: List<NativeRatchet3Arrival>,
        val handled: List<NativeRatchet3Incoming>,
        val delivered: Map<Triple<String, String, String>, List<String>>,
        val failed: List<Pair<NativeRatchet3Incoming, NativeRatchet3Payload.Retry>>,
        val retried: List<Pair<NativeRatchet3Incoming, List<String>>>,
        val waiting: NativeRatchet3Incoming?,
        val unverified: Set<Pair<String, String>>,
    )

    // Opens each inbox item in order within a single vault session. A locked vault aborts the
    // whole page. An unverified sender or a vault conflict gives Wait, which leaves the item
    // unhandled and therefore unacknowledged. Any other exception gives Refused, which is handled
    // and so acknowledged.
    private fun admit(
        stores: Local,
        inbox: NativeRatchet3Inbox,
        now: Long,
    ): Opened {
        val arrivals = mutableListOf<NativeRatchet3Arrival>()
        val handled = mutableListOf<NativeRatchet3Incoming>()
        val delivered = linkedMapOf<
            Triple<String, String, String>,
            MutableList<String>
        >()
        val failed = mutableListOf<
            Pair<NativeRatchet3Incoming, NativeRatchet3Payload.Retry>
        >()
        val retried = mutableListOf<Pair<NativeRatchet3Incoming, List<String>>>()
        var waiting: NativeRatchet3Incoming? = null
        val unverified = linkedSetOf<Pair<String, String>>()
        try {
            for (item in inbox.items) {
                val received = try {
                    // Items whose binding names a group authority need the stored membership at
                    // the envelope's epoch. A missing membership is turned into a rejection and
                    // ends up as Refused.
                    val membership = if (
                        NativeMessagingFanoutCodec.binding(item.binding()).groupAuthority == null
                    ) {
                        null
                    } else {
                        stores.groups.at(item.conversation, epochOf(item))
                            ?: throw NativeRatchet3Rejected()
                    }
                    stores.messaging.receive(
                        item.conversation,
                        item.sender,
                        item.device,
                        item.messageId,
                        item.binding(),
                        item.start(),
                        item.envelope(),
                        now,
                        membership,
                    )
                } catch (e: NativeVaultLocked) {
                    throw e
                } catch (_: NativePeerUnverified) {
                    unverified.add(item.conversation to item.sender)
                    NativeRatchet3Messaging.Received.Wait
                } catch (_: NativeVaultConflict) {
                    NativeRatchet3Messaging.Received.Wait
                } catch (_: Exception) {
                    NativeRatchet3Messaging.Received.Refused
                }
                when (received) {
                    is NativeRatchet3Messaging.Received.Opened -> {
                        // The opened record is closed at once, since only the decoded payload is
                        // used.
                        received.record.close()
                        when (val value = received.payload) {
                            is NativeRatchet3Payload.Retry -> {
                                value.use {
                                    val rebuild = try {
                                        stores.messaging.retry(
                                            item.conversation,
                                            item.sender,
                                            item.device,
                                            value,
                                            now,
                                        )
                                    } catch (_: Throwable) {
                                        emptyList()
                                    }
                                    retried += item to rebuild
                                }
                                handled += item
                            }
                            is NativeRatchet3Payload.Body,
                            is NativeRatchet3Payload.Delete,
                            -> {
                                value.use {
                                    val amendment = amendment(item.sender, item.messageId, value)
                                    // The arrival points at the amended message when the amendment
                                    // applied, at the item itself when there is none, and is
                                    // dropped when amend fails or returns false. The id is still
                                    // queued for a receipt in every case.
                                    val target = if (amendment == null) {
                                        item.messageId
                                    } else {
                                        val amended = try {
                                            stores.messaging.amend(
                                                item.conversation,
                                                amendment.first,
                                                amendment.second,
                                            )
                                        } catch (_: Throwable) {
                                            false
                                        }
                                        if (amended) amendment.first else null
                                    }
                                    if (target != null) {
                                        arrivals += NativeRatchet3Arrival(
                                            item.conversation,
                                            target,
                                            item.sender,
                                            item.device,
                                            now,
                                        )
                                    }
                                    delivered.getOrPut(
                                        Triple(item.conversation, item.sender, item.device),
                                    ) { mutableListOf() } += item.messageId
                                }
                                handled += item
                            }
                            else -> {
                                value.close()
                                handled += item
                            }
                        }
                    }
                    is NativeRatchet3Messaging.Received.Failed -> {
                        // The retry request stays open and is closed by pull after it is sent, or
                        // by the catch blocks on failure.
                        failed += item to received.retry
                        handled += item
                    }
                    NativeRatchet3Messaging.Received.Wait -> {
                        // Only the first waiting item is kept. Later items are still opened, and
                        // pull moves its cursor back to this one.
                        if (waiting == null) waiting = item
                    }
                    else -> handled += item
                }
            }
        } catch (e: Exception) {
            // Retry requests collected so far are not handed out, so release them here.
            for ((_, retry) in failed) retry.close()
            throw e
        }
        return Opened(
            arrivals,
            handled,
            delivered,
            failed,
            retried,
            waiting,
            unverified,
        )
    }

    // Group envelopes flag the epoch at the context offset and carry it right after; the copy is wiped.
    private fun epochOf(item: NativeRatchet3Incoming): Long {
        // The 8 bytes after the flag are read big-endian, which is the ByteBuffer default. Any
        // other flag value means no group epoch and gives 0. Example: flag 1 followed by bytes 00
        // 00 00 00 00 00 00 05 gives epoch 5.
        val envelope = item.envelope()
        return try {
            if (envelope[CONTEXT] == 1.toByte()) {
                ByteBuffer.wrap(envelope, CONTEXT + 1, Long.SIZE_BYTES).long
            } else {
                0L
            }
        } finally {
            envelope.fill(0)
        }
    }

    // Fetches up to limit items after the cursor. Groups that are behind the highest epoch seen in
    // the page are synced before admission. Handled items are acknowledged after guard, and then
    // receipts, retry requests and resends are sent as best effort. Each failure among those is
    // ignored, so one peer cannot block the others.
    fun pull(after: Long, limit: Int = 64): NativeRatchet3Pulled {
        val now = clock()
        val inbox = NativeRatchet3Wire.received(
            exchange.call(
                NativeMessageTransportTarget.RATCHET3_RECEIVE,
                NativeRatchet3Wire.receive(after, limit),
            ),
            after,
            limit,
        )
        return inbox.use { page ->
            val required = mutableMapOf<String, Long>()
            for ((conversation, group) in page.items.groupBy { it.conversation }) {
                // epochOf reads a wiped copy of each envelope, and the conversation keeps the
                // highest epoch among its items.
                required[conversation] = group.maxOf { item -> epochOf(item) }
            }
            // Only conversations with group-epoch items are synced, and only when the local epoch
            // is lower. A sync failure is ignored, and those items may then come back as Refused.
            for ((conversation, epoch) in required.filterValues { it > 0 }) {
                if (local { vaults -> vaults.groups.epoch(conversation) } < epoch) {
                    try {
                        syncGroup(conversation)
                    } catch (_: Throwable) {
                        Unit
                    }
                }
            }
            val opened = local { vaults -> admit(vaults, page, now) }
            try {
                // guard runs before the ack, so a rollback stops the acknowledgement and the page
                // is returned again by a later pull.
                if (opened.handled.isNotEmpty()) guard()
                if (opened.handled.isNotEmpty()) {
                    NativeRatchet3Wire.acknowledged(
                        exchange.call(
                            NativeMessageTransportTarget.RATCHET3_ACK,
                            NativeRatchet3Wire.ack(opened.handled),
                        ),
                        opened.handled,
                    )
                }
            } catch (e: Exception) {
                // Retry requests are closed here because the loop that would close them is never
                // reached.
                for ((_, request) in opened.failed) request.close()
                throw e
            }
            for ((peer, messageIds) in opened.delivered) {
                // Receipts carry at most 64 message ids each.
                for (page1 in messageIds.chunked(64)) {
                    try {
                        control(
                            peer.first,
                            peer.second,
                            peer.third,
                            payload = { _ -> NativeRatchet3Payload.Receipt(now, 1, page1) },
                            now = now,
                        )
                    }
                    catch (_: Throwable) {
                    }
                }
            }
            for ((item, request) in opened.failed) {
                request.use {
                    try {
                        // The copied binding is wiped after the control send, whether or not it
                        // succeeded.
                        val context = request.binding()
                        try {
                            control(
                                item.conversation,
                                item.sender,
                                item.device,
                                payload = { _ -> NativeRatchet3Payload.Retry(now, context, request.ids) },
                                now = now,
                            )
                        } finally {
                            context.fill(0)
                        }
                    } catch (_: Throwable) {
                    }
                }
            }
            for ((item, rebuild) in opened.retried) {
                try {
                    resend(
                        item.conversation,
                        item.sender,
                        item.device,
                        rebuild,
                        now,
                    )
                } catch (_: Throwable) {
                }
            }
            // When an item waited, the cursor becomes its sequence minus 1, so the next pull
            // fetches it again, and more is false. Example: a waiting item at sequence 41 gives
            // cursor 40.
            NativeRatchet3Pulled(
                opened.arrivals,
                opened.waiting?.let { it.sequence - 1 } ?: page.next,
                page.more && opened.waiting == null,
                opened.waiting != null,
                opened.unverified,
            )
        }
    }

    // Looks up the account's roster through the conversation's discovery record, in the local
    // realm. No roster gives false. An unpinned account is pinned as a first contact. A pinned
    // account whose scope or authority differs makes the method throw NativePeerIdentityChanged. A
    // revision that is not newer gives false. A newer revision is accepted only after the chain of
    // intermediate revisions has been collected.
    fun discover(conversation: String, account: String): Boolean {
        val realm = local { vaults -> vaults.stores.localDeviceRoster().scope.realm }
        val single = NativeDiscoveryWire.receivedSingle(
            exchange.call(
                NativeMessageTransportTarget.DISCOVERY_CONVERSATION,
                NativeDiscoveryWire.single(conversation),
            ),
            conversation,
        )
        val first = NativeDiscoveryWire.receivedRoster(
            exchange.call(
                NativeMessageTransportTarget.DISCOVERY_ROSTER,
                NativeDiscoveryWire.roster(single, account),
            ),
            single,
            account,
            realm,
        )
        val candidate = first.roster ?: return false
        // The pinned roster and the store's snapshot revision are read in the same session and
        // handed together to the chain collector.
        val pinned = local { vaults ->
            try {
                vaults.stores.peers.ordinary(account)
            } catch (_: NativePeerUnverified) {
                null
            } to vaults.stores.peers.snapshotRevision()
        }
        val current = pinned.first
        val pin = pinned.second
        if (current == null) {
            return local { vaults ->
                vaults.stores.peers.pinFirstContact(
                    candidate.scope,
                    candidate.authorityId(),
                    candidate.encoded(),
                )
            }
        }
        if (candidate.scope != current.scope
            || !NativeRatchetCrypto.same(
                candidate.authorityId(),
                current.authorityId(),
            )
        ) {
            throw NativePeerIdentityChanged()
        }
        if (candidate.revision <= current.revision) return false
        val chain = NativeDiscoveryChainCollector(current, pin, single, first)
        // Each reply is appended in order until the collector reports completion or an exchange
        // call throws.
        while (!chain.complete()) {
            chain.append(
                exchange.call(NativeMessageTransportTarget.DISCOVERY_CHAIN, chain.request()),
            )
        }
        return local { vaults -> chain.acceptOrdinary(vaults.stores) }
    }

    // Returns copies of the attachments of the local account's own sent plain body. current is
    // used only to confirm that the record exists and is closed straight away. An amendment or a
    // non-body payload throws NativeOutgoingUnavailable.
    fun files(conversation: String, messageId: String): List<NativeRatchet3Attachment> = local { vaults ->
        vaults.messaging.current(conversation, messageId).close()
        vaults.messaging.sentPayload(conversation, messageId).use { value ->
            if (value !is NativeRatchet3Payload.Body || value.target != null) {
                throw NativeOutgoingUnavailable()
            }
            value.attachments.map { it.copy() }
        }
    }

    // Decodes the current record's payload and returns the body bytes. Any other payload type is
    // closed and makes the method throw NativeOutgoingUnavailable.
    fun read(conversation: String, messageId: String): ByteArray = local { vaults ->
        vaults.messaging.current(conversation, messageId).use { record ->
            val bytes = record.payload()
            try {
                when (val value = NativeRatchet3Payload.decode(bytes)) {
                    is NativeRatchet3Payload.Body -> value.use { it.body() }
                    else -> {
                        value.close()
                        throw NativeOutgoingUnavailable()
                    }
                }
            } finally {
                // The decoded buffer is wiped whether decoding succeeds or throws.
                bytes.fill(0)
            }
        }
    }

    // CONTEXT is the envelope offset of the group-epoch flag. LOW is the one-time stock threshold.
    // RENEW_AHEAD (4 days) and SHORTEST (2 days) are millisecond durations.
    private companion object {
        const val CONTEXT = 147
        const val LOW = 20
        const val RENEW_AHEAD = 345_600_000L
        const val SHORTEST = 172_800_000L
    }
}
