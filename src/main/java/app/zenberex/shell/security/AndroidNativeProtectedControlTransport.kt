/*
 * Runs protected control-message sends, receipts and outbox reads one at a time on a single
 * background thread, and reports each result on the UI thread. Each public entry point first
 * claims the busy flag, then hands its task to the work owner through enqueue. The release
 * callback for each task closes the captured peer-approval fence and clears busy. Every network
 * call goes through exchange, which binds a transport claim to the peer-trust revision captured
 * when the task began, then blocks in await for the reply. Closing, whether called directly or
 * triggered by a vault lock, cancels any pending claim, removes the lock listener, interrupts the
 * worker and closes queued work.
 */
package app.zenberex.shell.security

import android.app.Activity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class AndroidNativeProtectedControlTransport(
    private val activity: Activity,
    vault: AndroidNativeVaultOwner,
    private val stores: NativeMessagingVaults,
    private val transport: AndroidNativeTransportConnection,
) : AutoCloseable {
    private val worker = Executors.newSingleThreadExecutor()
    private val closed = AtomicBoolean(false)
    /**
     * Set by a public entry point before it queues work. It is cleared only by the release
     * callback given to tasks.admit, or when acknowledgeText fails to copy its input. While it is
     * set, further calls return false.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Set when the transport accepted a send but no reply arrived; pendingClaim then keeps that
     * claim so the next exchange settles it first.
     */
    private val uncertain = AtomicBoolean(false)
    private val pendingClaim = AtomicReference<NativeTransportRequestClaim?>()
    private val locked = AtomicReference<java.lang.AutoCloseable?>()
    private val tasks = NativeProtectedWorkOwner()
    private val approvalRevision = AtomicReference<NativeProtectedPeerFence?>()

    init {
        // The second closed check catches a close that ran between the first check and the set,
        // because close may have taken locked while it was still null.
        val registration = vault.onLocked { close() }
        if (closed.get()) registration.close() else {
            locked.set(registration)
            if (closed.get()) locked.getAndSet(null)?.close()
        }
    }

    private fun current() {
        if (closed.get()) throw NativeVaultLocked()
    }

    fun acknowledgeText(
        incoming: NativeProtectedIncoming,
        membership: NativeVerifiedMembership? = null,
        complete: (Boolean) -> Unit,
    ): Boolean {
        if (closed.get() || !busy.compareAndSet(false, true)) return false
        // The envelope and header arrays fetched here are zeroed right after the constructor
        // returns; any failure releases busy and returns false.
        val copy = try {
            val envelope = incoming.envelope()
            val signedMembershipHeader = incoming.signedMembershipHeader()
            try {
                NativeProtectedIncoming(
                    incoming.sequence,
                    incoming.sender,
                    incoming.device,
                    incoming.messageId,
                    incoming.binding,
                    envelope,
                    incoming.digest,
                    incoming.epoch,
                    incoming.membership,
                    signedMembershipHeader,
                )
            } finally {
                envelope.fill(0)
                signedMembershipHeader?.fill(0)
            }
        } catch (_: Exception) {
            busy.set(false)
            return false
        }
        // The copy is given to tasks.admit as the owned resource for this task.
        return execute(complete, copy) {
            requireBinding(copy.binding, membership)
            val control = NativeProtectedMessageControl(stores)
            control.prepare(copy, System.currentTimeMillis(), membership).use { handle ->
                send(control, handle, membership)
            }
        }
    }

    fun resumeControl(
        context: NativeOutgoingContext,
        membership: NativeVerifiedMembership? = null,
        complete: (Boolean) -> Unit,
    ): Boolean {
        if (closed.get() || !busy.compareAndSet(false, true)) return false
        return execute(complete, null) {
            val control = NativeProtectedMessageControl(stores)
            // A missing stored control fails the task, so complete receives false.
            val handle = control.load(context) ?: throw NativeOutgoingUnavailable()
            handle.use {
                requireBinding(handle.binding, membership)
                send(control, it, membership)
            }
        }
    }

    private fun send(
        controls: NativeProtectedMessageControl,
        handle: NativeProtectedControlHandle,
        membership: NativeVerifiedMembership?,
    ) {
        // The revision read before encoding is passed back to accepted along with the response.
        val revision = controls.requireCurrent(handle, membership)
        val encoded = controls.body(handle, membership)
        val response = exchange(NativeMessageTransportTarget.CONTROL_SEND, encoded)
        try {
            // If the instance closed during the exchange, the response is not recorded, but the
            // finally still zeroes it.
            current()
            controls.accepted(handle, response, membership, revision)
        } finally {
            response.fill(0)
        }
    }

    fun receiveControls(
        exactApprovedBindings: List<NativeRatchetBinding>,
        membership: NativeVerifiedMembership? = null,
        complete: (Boolean) -> Unit,
    ): Boolean {
        // Rejects empty lists, more than 32,768 bindings, and duplicates; for example, [a, b, a]
        // has 2 distinct against size 3, so it returns false before busy is claimed.
        if (closed.get() || exactApprovedBindings.isEmpty() || exactApprovedBindings.size > 32_768 || exactApprovedBindings.distinct().size != exactApprovedBindings.size || !busy.compareAndSet(false, true)) return false
        val approved = exactApprovedBindings.toSet()
        return execute(complete, null) {
            // Every approved binding is checked before anything is fetched, so one stale binding
            // fails the whole receive with no request sent.
            approved.forEach { requireBinding(it, membership) }
            val response = exchange(NativeMessageTransportTarget.CONTROL_RECEIVE, NativeProtectedMessageControlWire.receive(0L))
            val controls = try {
                NativeProtectedMessageControlWire.received(response, 0L)
            } finally {
                response.fill(0)
            }
            try {
                controls.forEach { incoming ->
                    require(incoming.incoming.binding in approved)
                    // Each control is stored before its acknowledgement is sent, and the
                    // acknowledgement reply is verified and then zeroed.
                    NativeProtectedMessageControl(stores).receive(incoming, System.currentTimeMillis(), membership)
                    exchange(NativeMessageTransportTarget.CONTROL_ACK, NativeProtectedMessageControlWire.acknowledge(incoming)).let {
                        try {
                            NativeProtectedMessageControlWire.requireAcknowledged(incoming, it)
                        } finally {
                            it.fill(0)
                        }
                    }
                }
            } finally {
                // Parsed controls are closed whether the loop finishes or stops early.
                controls.forEach { it.close() }
            }
        }
    }

    private fun requireBinding(
        binding: NativeRatchetBinding,
        membership: NativeVerifiedMembership?,
    ) {
        // Bindings that carry a group authority are refused before either store check runs.
        if (binding.groupAuthority != null) throw NativeProtectedBindingTransitionRequired()
        NativeProtectedMessagingAdapter(stores, membership).requireCurrentBinding(binding)
        NativeProtectedBindingCatalog(stores).requireBinding(binding)
    }

    fun outbox(
        conversation: String,
        complete: (List<NativeProtectedOutboxEntry>?) -> Unit,
    ): Boolean {
        if (closed.get() || !busy.compareAndSet(false, true)) return false
        return enqueue(null) {
            // Any failure, including closure or a failed approval capture, is reported as a null
            // list.
            val entries = try {
                captureApproval()
                current()
                NativeProtectedOutbox(stores).entries(conversation)
            } catch (_: Exception) {
                null
            }
            activity.runOnUiThread { if (!closed.get()) complete(entries) }
        }
    }

    private fun execute(
        complete: (Boolean) -> Unit,
        owned: java.lang.AutoCloseable?,
        task: () -> Unit,
    ): Boolean = enqueue(owned) {
        // Any exception, including closure detected before or after the task, maps to false; the
        // callback is dropped once closed.
        val ok = try { captureApproval(); current(); task(); current(); true } catch (_: Exception) { false }
        activity.runOnUiThread { if (!closed.get()) complete(ok) }
    }

    private fun enqueue(owned: java.lang.AutoCloseable?, task: () -> Unit): Boolean {
        val runnable = try {
            // The release callback closes the captured approval fence and clears busy, which lets
            // the next call in.
            tasks.admit(owned, { approvalRevision.getAndSet(null)?.close(); busy.set(false) }, task)
        } catch (_: Exception) {
            return false
        }
        return try {
            worker.execute(runnable)
            true
        } catch (_: Exception) {
            // If the executor rejects the runnable, for example after shutdownNow, it is closed
            // here instead of run.
            runnable.close()
            false
        }
    }

    private fun captureApproval() {
        // The fence takes the current peer snapshot revision plus the supplier that can read it
        // again.
        val fresh = NativeProtectedPeerFence(stores.peers.snapshotRevision(), stores.peers::snapshotRevision)
        approvalRevision.getAndSet(fresh)?.close()
        // If close ran meanwhile, the new fence is closed as well and the task fails with
        // NativeVaultLocked.
        if (closed.get()) {
            fresh.close()
            throw NativeVaultLocked()
        }
    }

    private fun exchange(
        target: NativeMessageTransportTarget,
        ownedBody: ByteArray,
    ): ByteArray = try {
        current()
        if (uncertain.get()) {
            // A previous send may have been taken by the transport; settle it before sending again.
            await { callback -> transport.retryPendingNative(requireNotNull(pendingClaim.get()), callback) }.fill(0)
            // The retry reply is zeroed unread; a retry failure leaves the claim and the flag set
            // for the next attempt.
            pendingClaim.set(null)
            uncertain.set(false)
        }
        // Requires the fence stored by captureApproval earlier in this task.
        val fence = requireNotNull(approvalRevision.get())
        val expected = fence.revision()
        // getValue throws if the peer-trust role key is absent.
        val scope = stores.localMessagingScope().copy(vault = NativeAccountPermit.DERIVED_ROLES.getValue("peer-trust"))
        val context = activity.applicationContext
        val records = AndroidVaultRecords(context, true)
        // The check block rejects the send when closed, or when the stored peer-trust revision is
        // missing or differs from the captured one.
        val claim = NativeTransportRequestClaim.create(target, ownedBody) {
            if (closed.get()) throw NativeVaultLocked()
            val current = records.existingPeerTrustRevision(scope)
            if (current == null || !expected.matches(current)) throw NativeVaultConflict()
            if (closed.get()) throw NativeVaultLocked()
        }
        // Only one claim may be pending, so a leftover claim makes this throw.
        check(pendingClaim.compareAndSet(null, claim))
        var accepted = false
        try {
            // accepted takes sendNative's return value; a false return makes await's check throw
            // before any waiting.
            val response = await { callback -> transport.sendNative(claim, ownedBody, callback).also { accepted = it } }
            pendingClaim.compareAndSet(claim, null)
            response
        } catch (e: Exception) {
            // After acceptance the outcome is unknown, so the claim stays pending for a retry;
            // otherwise it is dropped.
            if (accepted) uncertain.set(true) else pendingClaim.compareAndSet(claim, null)
            throw e
        }
    } finally {
        ownedBody.fill(0)
    }

    private fun await(start: ((ByteArray?) -> Unit) -> Boolean): ByteArray {
        val lock = Any()
        val latch = CountDownLatch(1)
        var handled = false
        var requested = false
        var result: ByteArray? = null
        try {
            // Late or repeated callbacks are wiped instead of being kept.
            check(start { bytes -> synchronized(lock) { if (!handled && !requested) { requested = true; result = bytes; latch.countDown() } else bytes?.fill(0) } })
            // Waits at most 25 seconds; a timeout throws IllegalStateException.
            check(latch.await(25, TimeUnit.SECONDS))
            current()
            // Clearing result hands the array to the caller without the finally zeroing it; a null
            // callback value becomes NativeOutgoingUnavailable.
            return synchronized(lock) { handled = true; result.also { result = null } ?: throw NativeOutgoingUnavailable() }
        } finally {
            // If anything fails after delivery, such as closure detected by current, the delivered
            // bytes are zeroed.
            synchronized(lock) { handled = true; result?.fill(0); result = null }
        }
    }

    override fun close() {
        // Only the first call does any work.
        if (!closed.compareAndSet(false, true)) return
        try {
            // Each step sits in its own finally, so later steps still run if an earlier one
            // throws.
            pendingClaim.get()?.let(transport::cancelPendingNative)
        } finally {
            try {
                locked.getAndSet(null)?.close()
            } finally {
                try {
                    worker.shutdownNow()
                } finally {
                    tasks.close()
                }
            }
        }
    }
}
