/*
 * Coordinates one handshake relay run at a time for native messaging. The two public entries set
 * out either publishing a prekey offer or receiving one offer. Each run goes through vault unlock
 * on the UI thread, store opening and checks on a single worker thread, optional detached signing,
 * and transport exchanges. A Run owns the closeables it registers and is closed by finish or fail,
 * which call the completion callback at most once, on the UI thread. A request the transport
 * admitted but whose result is unknown stays in pendingClaim and is retried before any new request
 * is sent.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.os.SystemClock
import java.util.LinkedHashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class AndroidNativeHandshakeRelayCoordinator(
  private val activity: Activity,
  private val vault: AndroidNativeVaultOwner,
  private val transport: AndroidNativeTransportConnection,
) : AutoCloseable {
  private val app = activity.applicationContext
  /**
   * A single thread, so tasks handed to work run one after another.
   */
  private val worker = Executors.newSingleThreadExecutor()
  private val scheduler = Executors.newSingleThreadScheduledExecutor()
  private val closed = AtomicBoolean(false)
  /**
   * The only Run allowed to proceed: Run.lifecycle throws for any run that is not this one, so
   * clearing it stops the run at its next check.
   */
  private val active = AtomicReference<Run?>()
  /**
   * Registration that cancels the active run when the vault locks; close releases it.
   */
  private val locked = AtomicReference(vault.onLocked { cancel() })
  /**
   * Set when a request was admitted by the transport but its exchange failed, so the server may or
   * may not have applied it.
   */
  private val uncertain = AtomicBoolean(false)
  /**
   * At most one claim is outstanding: exchange installs it with compareAndSet(null, claim) and
   * fails if one is already present.
   */
  private val pendingClaim = AtomicReference<NativeTransportRequestClaim?>()

  init {
    if (closed.get()) locked.getAndSet(null)?.close()
  }

  /**
   * If a published prekey proof can be resumed, it is re-sent directly as an offer. Otherwise a
   * fresh prekey plan is prepared and handed to sign. The callback receives the binding on success
   * and null on any failure.
   */
  fun offerPrekey(
    profile: NativeAccountProfile,
    binding: NativeRatchetBinding,
    membership: NativeVerifiedMembership? = null,
    complete: (NativeRatchetBinding?) -> Unit,
  ): Boolean = begin(
    profile,
    listOf(binding),
    membership,
    complete,
  ) { run ->
    authenticate(run) { stores ->
      requireGroupCurrent(stores, binding, membership)
      val offer = NativeMessagingHandshake(stores, binding)
        .resumePublishedPrekey(System.currentTimeMillis())
      if (offer != null) {
        val request = NativeProtectedHandshakeRelayWire.offer(
          binding = binding,
          proof = offer,
          membership = membership,
        )
        // Vault and stores are closed before the exchange, so they are not held open during the
        // wait of up to 25 seconds for a response.
        run.releaseCustody()
        try {
          val response = exchange(run, NativeMessageTransportTarget.HANDSHAKE_OFFER, request)
          try {
            response.requireOfferReceipt(offer)
          } finally {
            response.fill(0)
          }
        } finally {
          offer.fill(0)
        }
        finish(run, binding)
        return@authenticate
      }
      val query = run.own(
        NativeProtectedMessagingAdapter(stores, membership).preparePrekey(
          binding = binding,
          now = System.currentTimeMillis(),
        ),
      )
      run.releaseCustody()
      sign(run, query, null, null)
    }
  }

  /**
   * Offers are accepted only for bindings in exactApprovedBindings (see receiveOffer).
   * Authentication here only proves access and checks the bindings before custody is dropped.
   */
  fun receiveOne(
    profile: NativeAccountProfile,
    exactApprovedBindings: List<NativeRatchetBinding>,
    membership: NativeVerifiedMembership? = null,
    complete: (NativeRatchetBinding?) -> Unit,
  ): Boolean = begin(
    profile,
    exactApprovedBindings,
    membership,
    complete,
  ) { run ->
    authenticate(run) { _ ->
      run.releaseCustody()
      receiveOffer(run)
    }
  }

  /**
   * Fetches offers after sequence 0 and handles one of them. Initiator offers are only retained
   * and acknowledged. For other offers, a resumable local initiator is re-sent if its signed
   * prekey matches the offer's proof; otherwise a new initiator plan is prepared and signed.
   */
  private fun receiveOffer(run: Run) {
    val response = exchange(
      run,
      NativeMessageTransportTarget.HANDSHAKE_RECEIVE,
      NativeProtectedHandshakeRelayWire.receive(0),
    )
    val received = try {
      NativeProtectedHandshakeRelayWire.received(
        bytes = response,
        after = 0,
        now = System.currentTimeMillis(),
      )
    } finally {
      response.fill(0)
    }
    // With no offer waiting, the run finishes with a null binding, so the caller sees the same
    // value as on failure.
    if (received.isEmpty()) {
      finish(run, null)
      return
    }
    // single() throws when more than one offer came back; the surrounding post or work catch turns
    // that into fail.
    val offer = run.own(received.single())
    require(offer.binding in run.approved)
    authenticate(run) { stores ->
      NativeProtectedHandshakeInbox(stores).retain(
        offer = offer,
        now = System.currentTimeMillis(),
        membership = run.membership,
      )
      val acknowledgement = NativeProtectedHandshakeRelayWire.acknowledge(offer)
      // An offer from an initiator needs no reply proof, only the acknowledgement.
      if (offer.kind == "initiator") {
        run.releaseCustody()
        acknowledge(run, acknowledgement)
        finish(run, offer.binding)
        return@authenticate
      }
      val startup = offer.proof()
      val local = NativeMessagingHandshake(stores, offer.binding)
        .resumePublishedInitiator(System.currentTimeMillis())
      if (local != null) {
        run.own(local)
        val signedPrekey = local.signedPrekey()
        try {
          // The resumed initiator must reference exactly the prekey the incoming offer carries, or
          // it would answer a different handshake.
          require(NativeRatchetCrypto.same(signedPrekey, startup))
        } finally {
          signedPrekey.fill(0)
        }
        val lateOffer = local.signedInitiator()
        val offerRequest = NativeProtectedHandshakeRelayWire.offer(
          binding = offer.binding,
          proof = lateOffer,
          referencedPrekey = startup,
          membership = run.membership,
        )
        run.releaseCustody()
        try {
          val receipt = exchange(run, NativeMessageTransportTarget.HANDSHAKE_OFFER, offerRequest)
          try {
            receipt.requireOfferReceipt(lateOffer)
          } finally {
            receipt.fill(0)
          }
          // The acknowledgement is sent only after the server has confirmed the late offer's
          // receipt.
          acknowledge(run, acknowledgement)
        } finally {
          lateOffer.fill(0)
          startup.fill(0)
        }
        finish(run, offer.binding)
        return@authenticate
      }
      val query = try {
        run.own(
          NativeProtectedHandshakeInbox(stores).prepareInitiator(
            binding = offer.binding,
            now = System.currentTimeMillis(),
            membership = run.membership,
          ),
        )
      } catch (failure: Exception) {
        startup.fill(0)
        acknowledgement.fill(0)
        throw failure
      }
      run.releaseCustody()
      sign(
        run = run,
        query = query,
        referencedPrekey = startup,
        acknowledgement = acknowledgement,
      )
    }
  }

  private fun begin(
    profile: NativeAccountProfile,
    approved: List<NativeRatchetBinding>,
    membership: NativeVerifiedMembership?,
    complete: (NativeRatchetBinding?) -> Unit,
    task: (Run) -> Unit,
  ): Boolean {
    closed.get()
    return false
  }

  /**
   * Pairwise bindings (no group authority) must come without a membership. Group bindings need a
   * membership that is current for the peer snapshot revision, matches the conversation and
   * authority certificate, and lists both the initiator and the responder.
   */
  private fun requireGroupCurrent(
    stores: NativeMessagingVaults,
    binding: NativeRatchetBinding,
    membership: NativeVerifiedMembership?,
  ) {
    if (binding.groupAuthority == null) {
      require(membership == null)
      return
    }
    requireNotNull(membership)
    NativeMessagingGroupRegistry(stores).requireCurrent(
      membership,
      stores.peers.snapshotRevision(),
    )
    require(membership.conversation == binding.conversation)
    require(membership.authority.certificate == binding.groupAuthority)
    require(binding.initiator in membership.targets)
    require(binding.responder in membership.targets)
  }

  /**
   * Asks the vault for access on the UI thread; a null access fails the run. The worker thread
   * then checks scope and hardware recovery, records the identity stage, opens records and stores,
   * and checks every approved binding. It then admits the access and stores into the run and calls
   * next on the worker thread. A run may authenticate several times, for example again after
   * signing.
   */
  private fun authenticate(run: Run, next: (NativeMessagingVaults) -> Unit) {
    post(run) {
      if (!run.authentication.start(
          { requester ->
            vault.request(run.profile.scope, enroll = false, complete = requester)
          },
        ) { access ->
          if (access == null) {
            fail(run)
            return@start
          }
          try {
            run.own(access)
            work(run) {
              access.requireScope(run.profile.scope)
              run.current()
              val device = AndroidDeviceSigningKeys(app)
              NativeHardwareAccountRecovery(access, run.profile.scope) { scope ->
                device.existingBinding(scope)
              }.enrolledConfirmation()
              run.stage = access.hardwareIdentityStage()
              run.current()
              val catalog = run.own(AndroidVaultRecords(app))
              // messagingRecords must be empty here; releaseCustody clears it, so a second
              // authenticate without a release in between fails this check.
              check(run.messagingRecords.compareAndSet(null, catalog))
              val stores = run.own(
                NativeMessagingVaults.open(
                  account = access,
                  scope = run.profile.scope,
                  records = NativeAccountJournalRecords(
                    AndroidAccountJournalStore(app),
                    catalog,
                  ),
                  roots = AndroidVaultRoots(app),
                ),
              )
              val revision = stores.peers.snapshotRevision()
              run.approved.forEach { binding ->
                NativeProtectedMessagingAdapter(stores, run.membership).requireCurrentBinding(binding)
                if (binding.groupAuthority == null) {
                  NativeProtectedBindingCatalog(stores).requireBinding(binding)
                }
              }
              // The revision read before and after the binding checks must match, so all bindings
              // were checked against one snapshot.
              require(revision.encoded() == stores.peers.snapshotRevision().encoded())
              // The first authentication in a run records the revision; later ones must see the
              // same encoding, tying every step of the run to one peer-trust state.
              val retained = run.peerRevision
              if (retained == null) {
                run.peerRevision = revision
              } else {
                require(retained.encoded() == revision.encoded())
              }
              run.admit(access, stores)
              run.current()
              next(stores)
            }
          } catch (failure: Exception) {
            // Any failure after access arrives closes it and ends the run.
            access.close()
            fail(run)
          }
        }
      ) { fail(run) }
    }
  }

  /**
   * Requires that custody was already released. It builds a device signing plan whose current
   * callback rechecks the run, and asks the vault for a detached signature. On the result it
   * authenticates again, attaches the signature to get the proof, checks its scope for the
   * HANDSHAKE purpose, sends the offer, verifies the receipt, and sends any acknowledgement.
   */
  private fun sign(
    run: Run,
    query: NativeRatchetHandshakeProofPlan,
    referencedPrekey: ByteArray?,
    acknowledgement: ByteArray?,
  ) {
    check(run.root.get() == null && run.stores.get() == null)
    query.requireDetached()
    val plan = run.own(
      NativeDeviceSigningPlan.handshake(
        proof = query,
        current = { run.current() },
        clock = { SystemClock.elapsedRealtimeNanos() },
        wallClock = { System.currentTimeMillis() },
      ),
    )
    // Owned by the run, so the prekey and acknowledgement bytes are wiped when the run closes,
    // even if signing never returns.
    val publicInput = run.own(PublicProofInput(referencedPrekey, acknowledgement))
    post(run) {
      val request = vault.signDetached(plan) { operation ->
        if (operation == null) {
          fail(run)
          return@signDetached
        }
        try {
          run.own(operation)
          authenticate(run) { stores ->
            run.current()
            val completed = run.own(
              NativeProtectedMessagingAdapter(stores, run.membership).attachHandshake(
                plan = query,
                receipt = operation,
                now = System.currentTimeMillis(),
              ),
            )
            val proof = completed.value
            completed.requireScope(
              run.profile.scope,
              NativeDeviceSigningPurpose.HANDSHAKE,
            )
            // prekey returns a copy, so this copy can be wiped after building the request while
            // the original stays until close.
            val referenced = publicInput.prekey()
            val request = try {
              NativeProtectedHandshakeRelayWire.offer(
                query.binding,
                proof,
                referenced,
                run.membership,
              )
            } finally {
              referenced?.fill(0)
            }
            run.releaseCustody()
            val receipt = exchange(run, NativeMessageTransportTarget.HANDSHAKE_OFFER, request)
            try {
              receipt.requireOfferReceipt(proof)
            } finally {
              receipt.fill(0)
            }
            publicInput.ack()?.let { acknowledgement ->
              acknowledge(run, acknowledgement)
            }
            finish(run, query.binding)
          }
        } catch (failure: Exception) {
          operation.close()
          fail(run)
        }
      }
      // A null request from signDetached fails the run at once; otherwise the run owns it, so
      // closing the run closes it.
      if (request == null) fail(run) else run.own(request)
    }
  }

  /**
   * The receipt needs a positive sequence, a digest equal to the hex hash of the proof that was
   * sent, and an expiry strictly after now. An expiresAt equal to the current millisecond fails.
   * acknowledged must be a Boolean of either value.
   */
  private fun ByteArray.requireOfferReceipt(proof: ByteArray) {
    val receipt = NativeProtectedJson.fields(
      NativeProtectedJson.decode(this),
      setOf("sequence", "digest", "expiresAt", "acknowledged"),
    )
    require((receipt["sequence"] as Long) > 0)
    require(receipt["digest"] == NativeWire.hex(NativeWire.hash(proof)))
    require((receipt["expiresAt"] as Long) > System.currentTimeMillis())
    require(receipt["acknowledged"] is Boolean)
  }

  /**
   * Sequences are read from the body before the exchange because exchange wipes owned. The server
   * must echo them in the same order: items with sequences 4 and 7 require acknowledged to equal
   * [4, 7].
   */
  private fun acknowledge(run: Run, owned: ByteArray) {
    val items = NativeProtectedJson.fields(NativeProtectedJson.decode(owned), setOf("items"))["items"] as List<*>
    val sequences = items.map { item ->
      NativeProtectedJson.fields(item, setOf("sequence", "digest"))["sequence"] as Long
    }
    val response = exchange(run, NativeMessageTransportTarget.HANDSHAKE_ACK, owned)
    try {
      require(
        NativeProtectedJson.fields(
          NativeProtectedJson.decode(response),
          setOf("acknowledged"),
        )["acknowledged"] == sequences,
      )
    } finally {
      response.fill(0)
    }
  }

  /**
   * Always wipes owned when it returns or throws. An earlier uncertain claim is first retried
   * without a body and its response discarded.
   */
  private fun exchange(
    run: Run,
    target: NativeMessageTransportTarget,
    owned: ByteArray,
  ): ByteArray {
    var admittedBeforeSubmission = false
    return try {
      run.current()
      // A request whose outcome is unknown is settled before a new one is sent.
      if (uncertain.get()) {
        val previous = requireNotNull(pendingClaim.get())
        exchangeClaim(run, previous, null).fill(0)
        pendingClaim.set(null)
        uncertain.set(false)
      }
      val revision = requireNotNull(run.peerRevision)
      // Same derived peer-trust scope that Run.current checks, so both read the same revision
      // record.
      val scope = run.profile.scope.copy(
        vault = NativeAccountPermit.DERIVED_ROLES.getValue("peer-trust"),
      )
      val catalog = run.catalog
      val journal = run.journal
      val stage = requireNotNull(run.stage)
      // The authorize block lets the transport recheck closure, the journal stage and the
      // peer-trust revision when it authorizes the request, not only when the claim is created.
      val claim = NativeTransportRequestClaim.create(
        target = target,
        ownedBody = owned,
        authorize = {
          if (closed.get()) throw NativeVaultLocked()
          journal.requireCurrent(stage)
          val current = catalog.existingPeerTrustRevision(scope)
          if (current == null || !revision.matches(current)) throw NativeVaultConflict()
          if (closed.get()) throw NativeVaultLocked()
        },
      )
      check(pendingClaim.compareAndSet(null, claim))
      try {
        exchangeClaim(run, claim, owned) { submitted -> admittedBeforeSubmission = submitted }
          .also { pendingClaim.compareAndSet(claim, null) }
      } catch (failure: Exception) {
        // Only a failure after the transport admitted the request leaves the claim pending and
        // marks it uncertain. A failure before admission drops the claim, since nothing was sent.
        if (admittedBeforeSubmission && pendingClaim.get() === claim) {
          uncertain.set(true)
        } else {
          pendingClaim.compareAndSet(claim, null)
        }
        throw failure
      }
    } finally {
      owned.fill(0)
    }
  }

  /**
   * Sends or retries a claim and waits up to 25 seconds for the first callback value. The callback
   * keeps only the first value. Later values, or any arriving after the wait ended, are returned
   * from the lock and wiped. A null response throws NativeOutgoingUnavailable.
   */
  private fun exchangeClaim(
    run: Run,
    claim: NativeTransportRequestClaim,
    owned: ByteArray?,
    reportAdmitted: (Boolean) -> Unit = {},
  ): ByteArray {
    val mutex = Any()
    val latch = CountDownLatch(1)
    var done = false
    var submitted = false
    var response: ByteArray? = null
    return try {
      run.current()
      // A run may have only one exchange in flight; the flag also tells Run.close to cancel the
      // owned request.
      check(run.communicating.compareAndSet(false, true))
      run.lifecycle()
      val callback: (ByteArray?) -> Unit = { value: ByteArray? ->
        val release = synchronized(mutex) {
          if (done || submitted) value
          else {
            submitted = true
            response = value
            latch.countDown()
            null
          }
        }
        release?.fill(0)
      }
      val admitted = if (owned == null) {
        transport.retryPendingNative(claim, callback)
      } else {
        transport.sendNative(claim, owned, callback)
      }
      reportAdmitted(admitted)
      check(admitted)
      // A timeout fails this check, which exchange treats like any other failure after admission.
      check(latch.await(25, TimeUnit.SECONDS))
      run.current()
      synchronized(mutex) {
        done = true
        response.also { response = null }
      } ?: throw NativeOutgoingUnavailable()
    } finally {
      run.communicating.set(false)
      // Late responses arriving after this point are wiped by the callback.
      synchronized(mutex) {
        done = true
        response?.fill(0)
        response = null
      }
    }
  }

  /**
   * Both a task's failure and a rejected submission, as after shutdownNow in close, end the run
   * through fail.
   */
  private fun work(run: Run, task: () -> Unit) {
    try {
      worker.execute {
        try {
          run.current()
          task()
        } catch (failure: Exception) {
          fail(run)
        }
      }
    } catch (failure: Exception) {
      fail(run)
    }
  }

  /**
   * The lifecycle check runs on the UI thread before the task, so a run closed in the meantime
   * never reaches its task.
   */
  private fun post(run: Run, task: () -> Unit) {
    activity.runOnUiThread {
      try {
        run.lifecycle()
        task()
      } catch (failure: Exception) {
        fail(run)
      }
    }
  }

  /**
   * lifecycle runs first, so a run that is no longer active throws here instead of reporting
   * success; the caller's catch then fails it. The callback is skipped once the coordinator is
   * closed.
   */
  private fun finish(run: Run, binding: NativeRatchetBinding?) {
    run.lifecycle()
    run.close()
    if (run.notified.compareAndSet(false, true)) {
      activity.runOnUiThread {
        if (!closed.get()) run.complete(binding)
      }
    }
  }

  private fun fail(run: Run) {
    run.close()
    if (run.notified.compareAndSet(false, true)) {
      activity.runOnUiThread {
        if (!closed.get()) run.complete(null)
      }
    }
  }

  /**
   * The claim is cleared only when the transport confirms the cancel; otherwise it stays pending
   * and is retried before the next exchange.
   */
  private fun cancelOwnedRequest() {
    val claim = pendingClaim.get() ?: return
    if (transport.cancelPendingNative(claim)) {
      pendingClaim.compareAndSet(claim, null)
      uncertain.set(false)
    }
  }

  fun cancel() {
    active.getAndSet(null)?.close()
    cancelOwnedRequest()
  }

  /**
   * Runs only once. Executors are stopped with shutdownNow, so queued worker tasks are dropped.
   */
  override fun close() {
    if (closed.compareAndSet(false, true)) {
      cancel()
      locked.getAndSet(null)?.close()
      worker.shutdownNow()
      scheduler.shutdownNow()
    }
  }

  /**
   * Getters hand out copies for callers to wipe; close wipes the originals.
   */
  private class PublicProofInput(
    private val referencedPrekey: ByteArray?,
    private val acknowledgement: ByteArray?,
  ) : AutoCloseable {
    fun prekey(): ByteArray? = referencedPrekey?.copyOf()
    fun ack(): ByteArray? = acknowledgement?.copyOf()

    override fun close() {
      referencedPrekey?.fill(0)
      acknowledgement?.fill(0)
    }
  }

  /**
   * State for one attempt. Every step checks it through lifecycle or current, and it holds the
   * resources to release when it ends.
   */
  private inner class Run(
    val profile: NativeAccountProfile,
    val approved: List<NativeRatchetBinding>,
    val membership: NativeVerifiedMembership?,
    val complete: (NativeRatchetBinding?) -> Unit,
  ) : AutoCloseable {
    private val mutex = Any()
    /**
     * Kept in insertion order; adding the same object twice keeps one entry.
     */
    private val resources = LinkedHashSet<AutoCloseable>()
    val closed = AtomicBoolean(false)
    val notified = AtomicBoolean(false)
    val communicating = AtomicBoolean(false)
    val authentication = NativeVaultRequestOwner()
    val stores = AtomicReference<NativeMessagingVaults?>()
    val root = AtomicReference<NativeVaultAccess?>()
    val messagingRecords = AtomicReference<AndroidVaultRecords?>()
    /**
     * Opened for existing records only. It backs the journal and the revision checks, and is
     * closed last in close.
     */
    val catalog = AndroidVaultRecords(app, existingOnly = true)
    val journal = NativeHardwareDeviceIdentityJournalCurrent(
      profile.scope,
      NativeAccountJournalRecords(
        AndroidAccountJournalStore(app),
        catalog,
      ),
    )
    /**
     * Written on the worker thread and read by the transport's authorize block, so it is volatile.
     */
    @Volatile
    var peerRevision: NativePeerTrustRevision? = null
    var stage: NativeHardwareDeviceIdentityStage? = null

    /**
     * Once the run is closed, a new resource is closed at once and NativeVaultLocked is thrown, so
     * late results are not left open.
     */
    fun <T : AutoCloseable> own(value: T): T {
      val accepted = synchronized(mutex) {
        if (closed.get()) {
          false
        } else {
          resources.add(value)
          true
        }
      }
      if (!accepted) {
        value.close()
        throw NativeVaultLocked()
      }
      return value
    }

    fun forget(value: AutoCloseable) {
      synchronized(mutex) {
        resources.remove(value)
      }
    }

    /**
     * The lifecycle check and both installs happen under the same lock as own, and each slot must
     * be empty.
     */
    fun admit(access: NativeVaultAccess, opened: NativeMessagingVaults) {
      synchronized(mutex) {
        lifecycle()
        check(root.compareAndSet(null, access))
        check(stores.compareAndSet(null, opened))
      }
    }

    /**
     * Throws NativeVaultLocked if this run or the coordinator is closed, another run is active, or
     * the activity is finishing or destroyed.
     */
    fun lifecycle() {
      if (
        closed.get() ||
        this@AndroidNativeHandshakeRelayCoordinator.closed.get() ||
        active.get() !== this ||
        activity.isFinishing ||
        activity.isDestroyed
      ) {
        throw NativeVaultLocked()
      }
    }

    /**
     * Also requires the active profile to be unchanged, the identity stage (once known) to be
     * current, and the peer-trust revision (once retained) to still match. lifecycle is repeated
     * because these reads can take time.
     */
    fun current() {
      lifecycle()
      require(
        NativeAccountProfiles(AndroidAccountProfiles(app)).active(
          profile.origin,
          profile.scope.account,
        ) == profile,
      )
      stage?.let { journal.requireCurrent(it) }
      peerRevision?.let { retained ->
        val current = catalog.existingPeerTrustRevision(
          profile.scope.copy(
            vault = NativeAccountPermit.DERIVED_ROLES.getValue("peer-trust"),
          ),
        )
        if (current == null || !retained.matches(current)) throw NativeVaultConflict()
      }
      lifecycle()
    }

    /**
     * Each resource is forgotten before closing so close does not close it again; a pending vault
     * request is cancelled too.
     */
    fun releaseCustody() {
      stores.getAndSet(null)?.let { forget(it); it.close() }
      root.getAndSet(null)?.let { forget(it); it.close() }
      messagingRecords.getAndSet(null)?.let { forget(it); it.close() }
      authentication.cancel()
    }

    /**
     * Steps run in order: deactivate, cancel an in-flight request, close authentication, release
     * custody, close owned resources, then the catalog. Each exception is swallowed so every later
     * step still runs.
     */
    override fun close() {
      if (closed.compareAndSet(false, true)) {
        active.compareAndSet(this, null)
        if (communicating.get()) {
          try {
            cancelOwnedRequest()
          } catch (ignored: Exception) {
          }
        }
        try {
          authentication.close()
        } catch (ignored: Exception) {
        }
        try {
          releaseCustody()
        } catch (ignored: Exception) {
        }
        val drained = synchronized(mutex) {
          resources.toList().also { resources.clear() }
        }
        drained.forEach { resource ->
          try {
            resource.close()
          } catch (ignored: Exception) {
          }
        }
        try {
          catalog.close()
        } catch (ignored: Exception) {
        }
      }
    }
  }
}
