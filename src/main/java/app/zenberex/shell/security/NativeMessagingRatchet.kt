/*
 * Keeps one two-party ratchet session between this device and one remote device, storing its state
 * in the messaging vaults under keys derived from the binding digest. The constructor works out
 * which side of the binding is local. installUnreviewedDraft writes a fresh state, after which
 * enqueue or enqueueFanout read, advance and write back that state to produce envelopes.
 * receiveChecked does the reverse inside a peer messaging transaction, guarded by a per-message
 * replay digest and a received counter. Before any state is touched, verify re-checks both
 * parties' roster revisions, roster digests and certificate digests against the binding.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest

class NativeMessagingRatchet(
  private val stores: NativeMessagingVaults,
  val binding: NativeRatchetBinding,
) {
  /**
   * The local scope is read once here, and every later identity check compares against this
   * snapshot.
   */
  private val local = stores.localMessagingScope()
  // Exactly one side of the binding has to be this device.
  private val initiator = listOf(binding.initiator, binding.responder).map {
    it.scope.account == local.account &&
      it.scope.epoch == local.epoch &&
      it.scope.realm == local.realm &&
      it.device == local.device
  }.also { require(it.count { local -> local } == 1) }[0]
  /**
   * The flag that picks this device's own party in enqueue picks the other side when negated.
   */
  private val remote = binding.party(!initiator)
  /**
   * The key is the binding digest in lowercase two-digit hex, so each binding gets its own slot;
   * digest bytes 0x0a, 0xff would give "ratchet/state/0aff".
   */
  internal val stateId = "ratchet/state/${binding.digest().joinToString("") { "%02x".format(it) }}"
  internal val seenId = stateId.replace("/state/", "/seen/")
  /**
   * Outgoing entries are addressed by remote scope and device, and enqueueFanout requires these
   * targets to be distinct.
   */
  val target = NativeOutgoingTarget(remote.scope, remote.device)

  /**
   * Uses the local roster when the remote device shares this account, otherwise the peer store's
   * current roster for that account.
   */
  private fun verifySending() {
    val roster = if (remote.scope.account == local.account) stores.localDeviceRoster()
      else stores.peers.current(remote.scope.account)
    verify(mapOf(remote.scope.account to roster))
  }

  /**
   * Accounts equal to the local one always use the local roster, whatever the map holds; a missing
   * peer roster throws NativePeerUnverified. Any change to a roster's revision or content after
   * the binding was made fails these checks.
   */
  internal fun verify(rosters: Map<String, NativeDeviceRoster>) {
    listOf(binding.initiator, binding.responder).forEach { party ->
      val roster = if (party.scope.account == local.account) stores.localDeviceRoster()
        else rosters[party.scope.account] ?: throw NativePeerUnverified()
      require(roster.scope == party.scope)
      require(roster.revision == party.rosterRevision && roster.digest().joinToString("") { "%02x".format(it) } == party.roster)
      // A device absent from its roster throws NativeOutgoingUnavailable, on the receive path as
      // well as on sends.
      val certificate = roster.device(party.device) ?: throw NativeOutgoingUnavailable()
      require(certificate.digest().joinToString("") { "%02x".format(it) } == party.certificate)
    }
  }

  /**
   * Accepts only an untouched state for this binding and side, with nothing sent or received yet.
   * If either key already holds a value, the value is zeroed and NativeVaultConflict is thrown, so
   * this method never overwrites an existing session.
   */
  fun installUnreviewedDraft(state: NativeRatchetState) {
    require(state.binding == binding && state.initiator == initiator && state.sentTotal == 0 && state.receivedTotal == 0)
    stores.peers.messagingTransaction(
      setOf(remote.scope.account),
      setOf(stateId, seenId),
    ) { rosters, transaction, _ ->
      verify(rosters)
      listOf(stateId, seenId).forEach {
        transaction[it]?.let { stale -> stale.fill(0); throw NativeVaultConflict() }
      }
      // The encoded copy is zeroed whether or not the puts succeed; seenId receives the raw
      // binding digest.
      val encoded = state.encodeForNativeStorage()
      try {
        transaction.put(stateId, encoded)
        transaction.put(seenId, binding.digest())
      } finally {
        encoded.fill(0)
      }
    }
  }

  /**
   * The caller's transaction must hold stateId, and a missing state throws NativeRatchetRejected.
   * The advanced state is written back before the envelope is returned, so each call uses up one
   * sending step.
   */
  internal fun encrypt(
    transaction: NativeVaultTransaction,
    id: String,
    plaintext: ByteArray,
    now: Long,
    context: NativeRatchetMessageContext = NativeRatchetMessageContext.direct(),
  ): ByteArray {
    val stored = transaction[stateId] ?: throw NativeRatchetRejected()
    try {
      return NativeRatchetState.decodeForNativeStorage(binding, initiator, stored).use { state ->
        val sent = NativeRatchet.encrypt(state, id, plaintext, now, context)
        sent.state.use { next ->
          val encoded = next.encodeForNativeStorage()
          try {
            transaction.put(stateId, encoded)
          } finally {
            encoded.fill(0)
          }
        }
        sent.envelope
      }
    } finally {
      stored.fill(0)
    }
  }

  fun enqueue(
    context: NativeOutgoingContext,
    plaintext: ByteArray,
    now: Long,
    lease: NativeVaultLease? = null,
  ) {
    // Direct sessions only. The context must also belong to this conversation and name the
    // expected protocol.
    require(binding.groupAuthority == null)
    require(
      context.conversation == binding.conversation &&
        context.protocol == "pearl-shared-native-ratchet-draft2",
    )
    require(plaintext.size <= 32768)
    // Copying the plaintext leaves the caller's array untouched and lets the copy be zeroed
    // however the queue call ends.
    val bytes = plaintext.copyOf()
    try {
      stores.outgoing.enqueue(
        context,
        mapOf(target to stateId),
        operationLease = lease,
      ) { certificates, transaction, _ ->
        require(certificates.getValue(target).digest().joinToString("") { "%02x".format(it) } == remote.certificate)
        // The queue-supplied target certificate, the remote roster, and this device's own
        // certificate and roster must all still match the binding before encrypt advances the
        // state.
        verifySending()
        val own = binding.party(initiator)
        val certificate = stores.localDeviceRoster().device(local.device) ?: throw NativeOutgoingUnavailable()
        require(certificate.digest().joinToString("") { "%02x".format(it) } == own.certificate)
        val roster = stores.localDeviceRoster()
        require(roster.revision == own.rosterRevision && roster.digest().joinToString("") { "%02x".format(it) } == own.roster)
        // context.id becomes the message id that encrypt seals into the envelope.
        return@enqueue mapOf(target to encrypt(transaction, context.id, bytes, now))
      }
    } finally {
      bytes.fill(0)
    }
  }

  fun receive(
    messageId: String,
    envelope: ByteArray,
    now: Long,
    lease: NativeVaultLease? = null,
    membership: NativeVerifiedMembership? = null,
  ): Boolean = receiveChecked(messageId, envelope, now, lease, membership, null)

  /**
   * Pins a peer trust revision the caller already holds, which is passed to the group registry
   * check and to the transaction.
   */
  fun receive(
    messageId: String,
    envelope: ByteArray,
    now: Long,
    lease: NativeVaultLease? = null,
    membership: NativeVerifiedMembership? = null,
    expectedPeerRevision: NativePeerTrustRevision,
  ): Boolean = receiveChecked(messageId, envelope, now, lease, membership, expectedPeerRevision)

  private fun receiveChecked(
    messageId: String,
    envelope: ByteArray,
    now: Long,
    lease: NativeVaultLease?,
    membership: NativeVerifiedMembership?,
    expectedPeerRevision: NativePeerTrustRevision?,
  ): Boolean {
    // Requires a 32-character lowercase hex id and an envelope of 8 to 36120 bytes, so a
    // 36121-byte envelope is rejected.
    require(messageId.matches(Regex("[0-9a-f]{32}")) && envelope.size in 8 until 36121)
    NativeRatchet.requireEnvelopeVersion(envelope)
    val context = if (binding.groupAuthority == null) {
      require(membership == null)
      NativeRatchetMessageContext.direct()
    } else {
      requireNotNull(membership)
      NativeRatchetMessageContext.group(binding, membership)
    }
    // For direct receives this can stay null; for group receives it is always set, so the
    // requireNotNull below cannot fail.
    val peerRevision = expectedPeerRevision ?: membership?.let { stores.peers.snapshotRevision() }
    membership?.let { NativeMessagingGroupRegistry(stores).requireCurrent(it, requireNotNull(peerRevision)) }
    // Replay and history keys combine the binding and the message id, so the same id in another
    // session does not collide.
    val replayId = "ratchet/replay/${binding.digest().joinToString("") { "%02x".format(it) }}/$messageId"
    val historyId = "ratchet/history/${binding.digest().joinToString("") { "%02x".format(it) }}/$messageId"
    val receivedId = stateId.replace("/state/", "/received/")
    val bytes = envelope.copyOf()
    return try {
      stores.peers.messagingTransaction(
        setOf(remote.scope.account),
        setOf(stateId, replayId, receivedId),
        setOf(historyId),
        lease,
        peerRevision,
      ) { rosters, transaction, outputs ->
        verify(rosters)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // A stored digest means this message was already accepted; it must be the same envelope.
        val replayed = transaction[replayId]
        // A repeated id returns false without touching the state, but only if its envelope hashes
        // the same; a different envelope under an accepted id fails the require.
        if (replayed != null) {
          try {
            require(NativeRatchetCrypto.same(replayed, digest))
          } finally {
            replayed.fill(0)
          }
          return@messagingTransaction false
        }
        // The counter is a 4-byte big-endian int, and an absent counter counts as 0. It must equal
        // the state's receivedTotal, and at 4096 the session is exhausted. For example, a stored
        // 4095 allows one more message, which writes back 4096.
        val counter = transaction[receivedId]
        val current = if (counter == null) 0 else try {
          require(counter.size == 4)
          ByteBuffer.wrap(counter).int.also { count -> require(count in 0..MAX_RECEIVED) }
        } finally {
          counter.fill(0)
        }
        if (current >= MAX_RECEIVED) throw NativeRatchetSessionExhausted()
        val stored = transaction[stateId] ?: throw NativeRatchetRejected()
        try {
          NativeRatchetState.decodeForNativeStorage(binding, initiator, stored).use { state ->
            require(state.receivedTotal == current)
            // The decrypted id must equal messageId, which ties the replay and history keys to the
            // authenticated content.
            NativeRatchet.decrypt(state, bytes, now, context).use { decrypted ->
              require(decrypted.messageId == messageId)
              // The state, the replay digest, the incremented counter and the plaintext output are
              // all written in this one transaction callback.
              val updated = decrypted.state.encodeForNativeStorage()
              try {
                transaction.put(stateId, updated)
                transaction.put(replayId, digest)
                transaction.put(receivedId, ByteBuffer.allocate(4).putInt(current + 1).array())
                requireNotNull(outputs).put(historyId, decrypted.plaintext)
              } finally {
                updated.fill(0)
              }
              true
            }
          }
        } finally {
          stored.fill(0)
        }
      }
    } finally {
      bytes.fill(0)
    }
  }

  companion object {
    /**
     * Limits on sessions per fanout call and on messages a single session can ever accept.
     */
    const val MAX_FANOUT = 254
    const val MAX_RECEIVED = 4096

    /**
     * Encrypts one plaintext separately for each direct session within a single outgoing-queue
     * call. The call takes 1 to 254 sessions with distinct targets, all sharing one vaults
     * instance and the context's conversation.
     */
    fun enqueueFanout(
      context: NativeOutgoingContext,
      sessions: List<NativeMessagingRatchet>,
      plaintext: ByteArray,
      now: Long,
      lease: NativeVaultLease? = null,
    ) {
      require(sessions.size in 1..MAX_FANOUT && sessions.map { it.target }.toSet().size == sessions.size)
      sessions.forEach { require(it.binding.groupAuthority == null) }
      require(plaintext.size <= 32768)
      val vaults = sessions.first().stores
      require(sessions.all { it.stores === vaults && it.binding.conversation == context.conversation } &&
        context.protocol == "pearl-shared-native-ratchet-draft2")
      // Remote accounts other than our own, counted against the transaction size limit.
      val accounts = sessions.map { it.remote.scope.account }
        .filter { it != sessions.first().local.account }
        .toSet()
      // Bounds the keys the transaction touches: two per session, three fixed, and one per other
      // account. For example, 254 sessions across 5 other accounts gives 508 + 3 + 5 = 516 and is
      // rejected.
      require((sessions.size * 2L) + 3L + accounts.size <= 512L)
      val sentId = "ratchet/sent/${context.id}"
      val bytes = plaintext.copyOf()
      try {
      vaults.outgoing.enqueue(
        context,
        sessions.associate { it.target to it.stateId },
        setOf(sentId),
        lease,
      ) { certificates, transaction, outputs ->
        val envelopes = linkedMapOf<NativeOutgoingTarget, ByteArray>()
        sessions.forEach { session ->
          require(
            certificates.getValue(session.target).digest().joinToString("") { "%02x".format(it) } ==
              session.remote.certificate,
          )
          session.verifySending()
          val own = session.binding.party(session.initiator)
          val certificate = vaults.localDeviceRoster().device(session.local.device) ?: throw NativeOutgoingUnavailable()
          require(certificate.digest().joinToString("") { "%02x".format(it) } == own.certificate)
          val roster = vaults.localDeviceRoster()
          require(roster.revision == own.rosterRevision && roster.digest().joinToString("") { "%02x".format(it) } == own.roster)
          envelopes[session.target] = session.encrypt(transaction, context.id, bytes, now)
        }
        requireNotNull(outputs).put(sentId, bytes)
        envelopes
      }
      } finally { bytes.fill(0) }
    }
  }
}
