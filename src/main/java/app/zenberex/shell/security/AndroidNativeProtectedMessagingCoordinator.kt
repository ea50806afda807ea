/*
 * Runs one protected messaging session for an Android activity. It obtains vault access, opens the
 * messaging vaults and checks the approved ratchet bindings, then shows a screen whose send,
 * retry, receive and close actions run on a single background worker. Every transport round trip
 * goes through exchange: it rechecks session state with current(), builds a request claim fenced
 * to the peer-trust revision captured when the work task started, and blocks in await for the
 * transport callback. The busy flag admits one operation at a time. The ownership lock makes each
 * hand-off of a closable resource either stored for close() or closed by the caller on the spot,
 * and response and plaintext byte arrays are zero-filled once used.
 */
package app.zenberex.shell.security

import android.app.Activity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * close() is idempotent and is also registered to run when the vault locks, so every stage below
 * must tolerate being closed from another thread at any point.
 */
class AndroidNativeProtectedMessagingCoordinator(
    private val activity: Activity,
    private val vault: AndroidNativeVaultOwner,
    private val transport: AndroidNativeTransportConnection,
) : AutoCloseable {
    /**
     * Flips to true exactly once; hand-offs re-read it inside the ownership lock so a resource
     * cannot be stored after close has drained the slots.
     */
    private val closed = AtomicBoolean(false)
    private val ownership = Any()
    /**
     * Single-operation gate taken by open, send, retry and receive; it is cleared when the work
     * finishes, or by work() when the task throws.
     */
    private val busy = AtomicBoolean(false)
    /**
     * One thread, so transport exchanges and vault mutations of different actions never run
     * concurrently.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val authentication = NativeVaultRequestOwner()
    private val account = AtomicReference<NativeVaultAccess?>()
    private val stores = AtomicReference<NativeMessagingVaults?>()
    private val catalog = AtomicReference<AndroidVaultRecords?>()
    private val screen = AtomicReference<AndroidProtectedMessagingScreen?>()
    private val outboxScreen = AtomicReference<AndroidNativeProtectedOutboxSelector?>()
    /**
     * Set when a request was handed to the transport but no response arrived; the next exchange
     * replays that claim before sending anything new.
     */
    private val uncertain = AtomicBoolean(false)
    /**
     * Holds at most one in-flight claim; exchange enforces this with check(compareAndSet(null,
     * ...)).
     */
    private val pendingClaim = AtomicReference<NativeTransportRequestClaim?>()
    private val draft = AtomicReference<NativeProtectedDraft?>()
    private val locked = AtomicReference<AutoCloseable?>()
    private var profile: NativeAccountProfile? = null
    private var peer: NativeRecoveryScope? = null
    private var bindings: List<NativeRatchetBinding> = emptyList()
    private var approved: NativeProtectedBindings? = null
    /**
     * Decrypted messages waiting for the UI thread; close() closes whatever is still queued.
     */
    private val pendingMessages = linkedSetOf<NativeProtectedMessage>()
    /**
     * Peer fence snapshotted at the start of each work task and closed when that task ends, so it
     * is null outside a task.
     */
    private val approvalRevision = AtomicReference<NativeProtectedPeerFence?>()
    /**
     * Non-null while a staged outgoing draft has not been uploaded; send refuses new drafts until
     * retry uploads that same context.
     */
    @Volatile private var pendingContext: NativeOutgoingContext? = null

    init {
        // If close() runs while onLocked is registering, closed is already true, so the handle is
        // closed here rather than stored in locked.
        val handle = vault.onLocked { close() }
        val registered = synchronized(ownership) {
            !closed.get() && locked.compareAndSet(null, handle)
        }
        if (!registered) handle.close()
    }

    fun open(
        current: NativeAccountProfile,
        other: NativeRecoveryScope,
        approvedBindings: List<NativeRatchetBinding>,
    ): Boolean {
        // One open per coordinator: busy is held until openAccess registers the screen.
        if (closed.get() || profile != null || !busy.compareAndSet(false, true)) return false
        // These fields are set before authentication starts because requestAccess and openAccess
        // read them; toList() keeps a private copy of the caller's list.
        profile = current
        peer = other
        bindings = approvedBindings.toList()
        // A false start means no access request is pending, so the coordinator closes itself
        // instead of waiting forever.
        return authentication.start({ requestAccess(current, it) }) { openAccess(current, other, it) }
            .also { if (!it) close() }
    }

    // Requests vault access for the profile's scope without forcing reauthentication.
    private fun requestAccess(
        profile: NativeAccountProfile,
        callback: (NativeVaultAccess?) -> Unit,
    ): NativeVaultRequest? = vault.request(profile.scope, false, callback)

    private fun openAccess(
        profile: NativeAccountProfile,
        scope: NativeRecoveryScope,
        access: NativeVaultAccess?,
    ) {
        // A null access is how the vault callback reports refusal, which ends the session.
        if (access == null) { close(); return }
        // Storing the access under the lock means that if close() already ran, this method closes
        // the access itself and nothing leaks.
        val opened = synchronized(ownership) { !closed.get() && account.compareAndSet(null, access) }
        if (!opened) { access.close(); return }
        work {
            try {
                access.requireScope(profile.scope)
                val records = AndroidVaultRecords(activity.applicationContext)
                // Same hand-off pattern as for the account: either close() will own the records or
                // they are closed here and the open fails.
                if (!synchronized(ownership) { !closed.get() && catalog.compareAndSet(null, records) }) {
                    records.close()
                    throw NativeVaultLocked()
                }
                val opened = NativeMessagingVaults.open(
                    access,
                    profile.scope,
                    NativeAccountJournalRecords(AndroidAccountJournalStore(activity.applicationContext), records),
                    AndroidVaultRoots(activity.applicationContext),
                )
                if (!synchronized(ownership) { !closed.get() && stores.compareAndSet(null, opened) }) {
                    opened.close()
                    throw NativeVaultLocked()
                }
                opened.requireActive()
                // All bindings must name one conversation; an empty list gives a size of 0 and
                // fails as well, which also protects bindings.first() below.
                val single = bindings.map { it.conversation }.distinct()
                require(single.size == 1)
                val approved = NativeProtectedBindingCatalog(opened).current(bindings.first().conversation, scope)
                // List equality, so the stored approval must match the given bindings in content
                // and order, for example [a, b] does not match [b, a].
                require(approved.bindings == bindings)
                this.approved = approved
                // The outbox is read here so that an unreadable outbox fails the open before any
                // screen appears.
                NativeProtectedOutbox(opened).entries(bindings.first().conversation)
            } catch (failure: Exception) {
                // No screen exists yet to close the coordinator, so a failed open closes it here.
                close()
                throw failure
            }
            activity.runOnUiThread {
                // close() may have run between posting this block and its execution; no screen is
                // then created.
                if (closed.get()) return@runOnUiThread
                val view = AndroidProtectedMessagingScreen(
                    activity,
                    "Pearl · native draft · ${bindings.first().conversation}",
                    ::send,
                    ::retry,
                    ::receive,
                    ::close,
                )
                if (!synchronized(ownership) { !closed.get() && screen.compareAndSet(null, view) }) {
                    view.close()
                    return@runOnUiThread
                }
                // busy is released only once the screen is registered, so no action can start
                // against a half-opened session.
                busy.set(false)
                view.show()
            }
        }
    }

    /**
     * Revalidates the whole session before and after each transport step: the profile must still
     * be the active one for its origin and account, the approval and its bindings must still be
     * current, and the task's peer fence unchanged. Any mismatch throws and aborts the running
     * task.
     */
    private fun current(): NativeMessagingVaults {
        if (closed.get() || activity.isFinishing || activity.isDestroyed) throw NativeVaultLocked()
        val opened = requireNotNull(stores.get())
        opened.requireActive()
        val currentProfile = requireNotNull(profile)
        require(
            NativeAccountProfiles(AndroidAccountProfiles(activity.applicationContext))
                .active(currentProfile.origin, currentProfile.scope.account) == currentProfile,
        )
        requireNotNull(approved).requireCurrent(opened)
        require(
            NativeProtectedBindingCatalog(opened).current(bindings.first().conversation, requireNotNull(peer))
                .bindings == bindings,
        )
        approvalRevision.get()?.requireCurrent()
        return opened
    }

    internal fun send(owned: ByteArray): Boolean {
        // Drafts must be 1 to 16 * 1024 = 16384 bytes; a 20000-byte draft is rejected and, like
        // every rejected draft, wiped before returning.
        if (closed.get() || pendingContext != null || owned.isEmpty() || owned.size > 16 * 1024 || !busy.compareAndSet(false, true)) {
            owned.fill(0)
            return false
        }
        val secret = NativeProtectedDraft(owned)
        // The draft joins the ownership hand-off so close() can wipe it while the worker still
        // holds it.
        if (!synchronized(ownership) { !closed.get() && draft.compareAndSet(null, secret) }) {
            secret.close()
            busy.set(false)
            return false
        }
        return work {
            try {
                val vaults = current()
                val adapter = NativeProtectedMessagingAdapter(vaults)
                val context = NativeOutgoingContext(
                    NativeOutgoingContext.newId(),
                    bindings.first().conversation,
                    "pearl-shared-native-ratchet-draft2",
                )
                // Set before staging so that a partly staged draft still blocks further sends.
                pendingContext = context
                try {
                    secret.withBytes {
                        adapter.stageDirect(context, requireNotNull(peer), bindings, it, System.currentTimeMillis())
                    }
                } catch (failure: Exception) {
                    try {
                        // If the outbox holds the context, staging took effect and pendingContext
                        // stays set for retry; NativeOutgoingUnavailable means nothing was staged,
                        // so sending is reopened.
                        adapter.pending(context)
                    } catch (_: NativeOutgoingUnavailable) {
                        pendingContext = null
                    }
                    throw failure
                }
                // The screen is told the draft is committed before upload, because from here a
                // failed upload leaves the message in the outbox for retry.
                activity.runOnUiThread {
                    if (!closed.get()) screen.get()?.stageCommitted()
                }
                upload(adapter, context)
                // Cleared only after a full upload; any failure leaves it set and send blocked.
                pendingContext = null
                result(true)
            } finally {
                // compareAndSet avoids clearing the slot if close() has already taken it.
                draft.compareAndSet(secret, null)
                secret.close()
                busy.set(false)
            }
        }
    }

    internal fun retry(): Boolean {
        if (closed.get() || !busy.compareAndSet(false, true)) return false
        return work {
            // An empty outbox counts as success without showing a selector.
            val entries = NativeProtectedOutbox(current()).entries(bindings.first().conversation)
            if (entries.isEmpty()) {
                busy.set(false)
                result(true)
                return@work
            }
            activity.runOnUiThread {
                if (closed.get()) return@runOnUiThread
                val selector = AndroidNativeProtectedOutboxSelector(activity, entries) { row ->
                    outboxScreen.set(null)
                    // A null row means the user dismissed the selector.
                    if (row == null || closed.get()) {
                        busy.set(false)
                        result(false)
                        return@AndroidNativeProtectedOutboxSelector
                    }
                    // Runs as a new worker task after the outer task has returned; busy is still
                    // held and is released in the finally below.
                    work {
                        try {
                            when (row.kind) {
                                NativeProtectedOutboxKind.TEXT -> upload(
                                    NativeProtectedMessagingAdapter(current()),
                                    row.context,
                                )
                                NativeProtectedOutboxKind.CONTROL -> {
                                    val controls = NativeProtectedMessageControl(current())
                                    controls.load(row.context)?.use { delivery ->
                                        require(delivery.binding in bindings)
                                        // The fence is captured before the network call and passed
                                        // to accepted, so a peer-trust change during the exchange
                                        // rejects the response.
                                        val fence = controls.requireCurrent(delivery)
                                        val response = exchange(
                                            NativeMessageTransportTarget.CONTROL_SEND,
                                            controls.body(delivery),
                                        )
                                        try {
                                            current()
                                            controls.accepted(delivery, response, expectedPeerRevision = fence)
                                        } finally {
                                            response.fill(0)
                                        }
                                    } ?: throw NativeOutgoingUnavailable()
                                }
                                NativeProtectedOutboxKind.UNSUPPORTED ->
                                    throw NativeProtectedBindingTransitionRequired()
                            }
                            // Uploading the draft that blocked send reopens sending.
                            if (pendingContext == row.context) pendingContext = null
                            result(true)
                        } finally {
                            busy.set(false)
                        }
                    }
                }
                // Only one selector may exist; a second one is closed and its retry reports
                // failure.
                if (!outboxScreen.compareAndSet(null, selector)) {
                    selector.close()
                    busy.set(false)
                    result(false)
                    return@runOnUiThread
                }
                selector.show()
            }
        }
    }

    /**
     * Publishes a staged message as BEGIN, one CHUNK per binding, then PUBLISH. For three bindings
     * the chunks go out for indices 0, 1 and 2, each checked before the next.
     */
    private fun upload(adapter: NativeProtectedMessagingAdapter, context: NativeOutgoingContext) {
        val vaults = current()
        val prepared = NativeProtectedPublicationArchive(vaults)
            .prepare(context, requireNotNull(approved))
        val manifest = prepared.manifest
        val beginResponse = exchange(NativeMessageTransportTarget.BEGIN, manifest.begin())
        val accepted = try {
            manifest.requireBeginStatus(beginResponse)
        } finally {
            beginResponse.fill(0)
        }
        // An accepted begin status means nothing more is sent; the state is only rechecked.
        if (accepted) {
            current()
            return
        }
        // Chunks are sent only when the archive confirms none of its ciphertexts were already
        // published.
        prepared.requireUnpublishedCiphertexts()
        manifest.bindings.indices.forEach { index ->
            val envelope = adapter.delivery(context, manifest.target(index))
            envelope.use { ed ->
                val envelopeBytes = ed.envelope()
                try {
                    val chunkStatus = exchange(
                        NativeMessageTransportTarget.CHUNK,
                        manifest.chunk(index, envelopeBytes),
                    )
                    try {
                        manifest.requireChunkStatus(index, chunkStatus)
                    } finally {
                        chunkStatus.fill(0)
                    }
                } finally {
                    envelopeBytes.fill(0)
                }
            }
        }
        val publishStatus = exchange(NativeMessageTransportTarget.PUBLISH, manifest.publish())
        try {
            current()
            manifest.requirePublished(publishStatus)
        } finally {
            publishStatus.fill(0)
        }
    }

    /**
     * Fetches messages from cursor 0. For each one it checks the binding, admits and decrypts it,
     * queues the plaintext for the UI, sends the control reply and then acknowledges the sequence.
     * After that it collects control receipts.
     */
    internal fun receive(): Boolean {
        if (closed.get() || !busy.compareAndSet(false, true)) return false
        return work {
            try {
                val vaults = current()
                val admission = NativeProtectedMessageAdmission(vaults)
                val controls = NativeProtectedMessageControl(vaults)
                val receivedBytes = exchange(
                    NativeMessageTransportTarget.RECEIVE,
                    NativeProtectedMessagingWire.receive(0),
                )
                val messages = try {
                    NativeProtectedMessagingWire.received(receivedBytes, 0)
                } finally {
                    receivedBytes.fill(0)
                }
                messages.forEach { incoming ->
                    incoming.use { message ->
                        require(message.binding in bindings)
                        admission.receive(message, System.currentTimeMillis())
                        val plaintext = admission.readText(message)
                        // Queuing under the lock lets close() own the plaintext if it runs before
                        // the UI block; the add fails once closed.
                        val queued = synchronized(ownership) {
                            !closed.get() && pendingMessages.add(plaintext)
                        }
                        if (!queued) {
                            plaintext.close()
                            throw NativeVaultLocked()
                        }
                        activity.runOnUiThread {
                            val shown = synchronized(ownership) {
                                // remove fails if close() already drained the set, in which case
                                // the plaintext is not shown.
                                pendingMessages.remove(plaintext) && !closed.get()
                            }
                            val currentScreen = screen.get()
                            if (shown && currentScreen != null) {
                                currentScreen.showMessage(plaintext)
                            } else {
                                plaintext.close()
                            }
                        }
                        // The control reply is sent and accepted before the message is
                        // acknowledged.
                        controls.prepare(message, System.currentTimeMillis()).use { delivery ->
                            val fence = controls.requireCurrent(delivery)
                            val control = exchange(
                                NativeMessageTransportTarget.CONTROL_SEND,
                                controls.body(delivery),
                            )
                            try {
                                current()
                                controls.accepted(delivery, control, expectedPeerRevision = fence)
                            } finally {
                                control.fill(0)
                            }
                        }
                        val acknowledged = exchange(
                            NativeMessageTransportTarget.ACK,
                            NativeProtectedMessagingWire.acknowledgement(message.sequence, message.digest),
                        )
                        try {
                            requireAcknowledged(acknowledged, message.sequence)
                        } finally {
                            acknowledged.fill(0)
                        }
                    }
                }
                receiveControlReceipts(controls)
                result(true)
            } finally {
                busy.set(false)
            }
        }
    }

    /**
     * Each control message must belong to an approved binding and is recorded before it is
     * acknowledged. The finally closes every received message even when one of them fails.
     */
    private fun receiveControlReceipts(controls: NativeProtectedMessageControl) {
        val receivedControls = exchange(
            NativeMessageTransportTarget.CONTROL_RECEIVE,
            NativeProtectedMessageControlWire.receive(0),
        )
        val messages = try {
            NativeProtectedMessageControlWire.received(receivedControls, 0)
        } finally {
            receivedControls.fill(0)
        }
        try {
            messages.forEach { controlMessage ->
                require(controlMessage.incoming.binding in bindings)
                controls.receive(controlMessage, System.currentTimeMillis())
                val acknowledged = exchange(
                    NativeMessageTransportTarget.CONTROL_ACK,
                    NativeProtectedMessageControlWire.acknowledge(controlMessage),
                )
                try {
                    NativeProtectedMessageControlWire.requireAcknowledged(controlMessage, acknowledged)
                } finally {
                    acknowledged.fill(0)
                }
            }
        } finally {
            messages.forEach { it.close() }
        }
    }

    private fun requireAcknowledged(response: ByteArray, sequence: Long) {
        val fields = NativeProtectedJson.fields(
            NativeProtectedJson.decode(response),
            setOf("acknowledged"),
        )
        // The response must carry exactly one acknowledged sequence equal to ours; for sequence 7
        // the field must be [7].
        require(fields["acknowledged"] == listOf(sequence))
    }

    /**
     * ownedBody belongs to this method and is wiped in the finally on every path, success or
     * failure.
     */
    private fun exchange(target: NativeMessageTransportTarget, ownedBody: ByteArray): ByteArray {
        try {
            current()
            // A previous request may have reached the transport; settle it before sending another.
            if (uncertain.get()) {
                // The replayed response is wiped unread; the replay only settles the earlier
                // request before the claim slot is reused.
                await { callback -> transport.retryPendingNative(requireNotNull(pendingClaim.get()), callback) }
                    .fill(0)
                pendingClaim.set(null)
                uncertain.set(false)
            }
            // requireNotNull fails outside a work task, because the fence exists only while a task
            // runs.
            val revision = requireNotNull(approvalRevision.get()).revision()
            val peerScope = requireNotNull(profile).scope.copy(
                vault = NativeAccountPermit.DERIVED_ROLES.getValue("peer-trust"),
            )
            val records = requireNotNull(catalog.get())
            // The claim's check throws if the session has closed or if the stored peer-trust
            // revision is missing or no longer matches the revision captured for this task.
            val claim = NativeTransportRequestClaim.create(target, ownedBody) {
                if (closed.get()) throw NativeVaultLocked()
                val current = records.existingPeerTrustRevision(peerScope) ?: throw NativeVaultConflict()
                if (!revision.matches(current)) throw NativeVaultConflict()
                if (closed.get()) throw NativeVaultLocked()
            }
            check(pendingClaim.compareAndSet(null, claim))
            var handedOff = false
            val response = try {
                await { callback ->
                    val accepted = transport.sendNative(claim, ownedBody, callback)
                    // handedOff records whether the transport accepted the request, which decides
                    // between "unknown outcome" and "never sent" below.
                    handedOff = accepted
                    accepted
                }
            } catch (failure: Exception) {
                // After a hand-off, a timeout or failure leaves the outcome unknown, so the claim
                // is kept for replay; otherwise it is simply dropped.
                if (handedOff) uncertain.set(true) else pendingClaim.compareAndSet(claim, null)
                throw failure
            }
            pendingClaim.compareAndSet(claim, null)
            return response
        } finally {
            ownedBody.fill(0)
        }
    }

    // Waits for the transport callback; late or duplicate responses are wiped.
    private fun await(start: ((ByteArray?) -> Unit) -> Boolean): ByteArray {
        // The callback and this thread share these locals under coordination. The first delivery
        // wins, and a response that arrives after return or timeout is zero-filled.
        val completed = CountDownLatch(1)
        val coordination = Any()
        var abandoned = false
        var delivered = false
        var response: ByteArray? = null
        try {
            // start must report that the request was accepted; false raises IllegalStateException
            // through check.
            check(start { bytes ->
                synchronized(coordination) {
                    if (abandoned || delivered) bytes?.fill(0) else {
                        delivered = true
                        response = bytes
                        completed.countDown()
                    }
                }
            })
            // The wait is capped at 25 seconds; a timeout throws and, inside exchange, marks the
            // request uncertain.
            check(completed.await(25, TimeUnit.SECONDS))
            current()
            // The response is moved out of the slot so the finally below does not wipe the array
            // being returned; a null delivery becomes NativeOutgoingUnavailable.
            return synchronized(coordination) { abandoned = true; response.also { response = null } }
                ?: throw NativeOutgoingUnavailable()
        } finally {
            synchronized(coordination) {
                abandoned = true
                response?.fill(0)
                response = null
            }
        }
    }

    /**
     * Returns true once the task is queued. A rejected submit, for example after close() shut the
     * executor down, closes the coordinator and returns false.
     */
    private fun work(task: () -> Unit): Boolean =
        try {
            worker.execute {
                try {
                    if (closed.get()) throw NativeVaultLocked()
                    stores.get()?.let {
                        // Each task starts with a fresh peer-revision snapshot that current() and
                        // exchange check against.
                        approvalRevision.set(NativeProtectedPeerFence(it.peers.snapshotRevision(), it.peers::snapshotRevision))
                    }
                    task()
                } catch (_: Exception) {
                    // Any failure inside a task releases busy and reports failure to the screen;
                    // the exception itself is not rethrown.
                    busy.set(false)
                    result(false)
                } finally {
                    approvalRevision.getAndSet(null)?.close()
                }
            }
            true
        } catch (_: Exception) {
            close()
            false
        }

    private fun result(success: Boolean) {
        // Results reach the screen on the UI thread and are dropped once closed.
        activity.runOnUiThread { if (!closed.get()) screen.get()?.result(success) }
    }

    override fun close() {
        // Only the first caller proceeds, so every resource below is released at most once.
        if (!closed.compareAndSet(false, true)) return
        val owned = synchronized(ownership) {
            (listOf<AutoCloseable?>(draft.getAndSet(null), stores.getAndSet(null), account.getAndSet(null), catalog.getAndSet(null)) + pendingMessages).also {
                pendingMessages.clear()
            }
        }.filterNotNull()
        try {
            // Cancels a request that may still be in flight; the claim itself stays in
            // pendingClaim.
            pendingClaim.get()?.let(transport::cancelPendingNative)
        } catch (_: Exception) {
        }
        approvalRevision.getAndSet(null)?.close()
        try {
            authentication.close()
        } catch (_: Exception) {
        }
        // Each resource is closed separately, and a failing close does not stop the rest.
        owned.forEach {
            try {
                it.close()
            } catch (_: Exception) {
            }
        }
        // Screens are UI objects, so they are closed on the UI thread.
        activity.runOnUiThread {
            outboxScreen.getAndSet(null)?.close()
            screen.getAndSet(null)?.close()
        }
        try {
            locked.getAndSet(null)?.close()
        } finally {
            // shutdownNow interrupts the worker, which can break a blocked await; later work()
            // calls are rejected.
            worker.shutdownNow()
        }
    }
}
