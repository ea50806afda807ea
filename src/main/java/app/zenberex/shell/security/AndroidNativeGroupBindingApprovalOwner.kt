/*
 * Runs a two-step vault-gated flow: open obtains vault access, builds a group-binding review on
 * the worker and shows it, and confirm obtains access again and installs the reviewed receipt.
 * Each vault step is bounded by a custody phase whose expiry calls close, and the shown review is
 * bounded by its own deadline. The atomic flags and the mutex-guarded resources set are shared by
 * every thread involved. finish and close compete through the notified flag, so the completion
 * callback runs at most once, on the UI thread, and only while the activity is alive.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

// Owner for the vault-authorized group-binding decision. The review is prepared
// on a single worker, shown on the main thread, and the approved bindings are
// installed on the same worker. Any failure, vault lock or clock change closes
// the owner and reports no bindings.
internal class AndroidNativeGroupBindingApprovalOwner(
  private val activity: Activity,
  private val vault: AndroidNativeVaultOwner,
) : AutoCloseable {
  /**
   * Receiver registration and the Android stores use the application context, while liveness
   * checks and UI posting use the activity.
   */
  private val appContext = activity.applicationContext
  /**
   * Set once by close; requireAdmission and own read it, so nothing new is admitted afterwards.
   */
  private val closed = AtomicBoolean(false)
  /**
   * Lets the preparation phase of open start only once.
   */
  private val started = AtomicBoolean(false)
  /**
   * Shared by finish and close so the completion callback is taken and invoked at most once.
   */
  private val notified = AtomicBoolean(false)
  /**
   * Only the first confirmation proceeds; a repeated call throws, and its catch ends the flow with
   * finish(null).
   */
  private val committing = AtomicBoolean(false)
  /**
   * Guards the resources set and the hand-off of completion between open and close.
   */
  private val mutex = Any()
  // Flat set of owned resources; whatever is still here is closed on close().
  private val resources = linkedSetOf<AutoCloseable>()
  /**
   * A single thread, so preparation and installation never run at the same time.
   */
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * Runs custody and deadline expiries created through schedule.
   */
  private val scheduler = Executors.newSingleThreadScheduledExecutor()
  private val work = NativeProtectedWorkOwner()
  /**
   * Separate request owners for the open and confirm vault requests; each is cancelled after its
   * access is used, and close() closes both.
   */
  private val preparing = NativeVaultRequestOwner()
  private val confirming = NativeVaultRequestOwner()
  /**
   * Kept so close() can dismiss the screen on the UI thread.
   */
  private val screen = AtomicReference<AndroidProtectedGroupBindingReviewScreen?>()
  /**
   * Handle of the vault lock listener, closed by close().
   */
  private val locked = AtomicReference<AutoCloseable?>()
  private val completion = AtomicReference<((NativeProtectedGroupBindings?) -> Unit)?>()
  /**
   * Ensures the clock receiver is registered and unregistered at most once each.
   */
  private val registered = AtomicBoolean(false)
  private val timeChanged =
    object : BroadcastReceiver() {
      override fun onReceive(
        context: Context?,
        intent: Intent?,
      ) {
        // Runs on the main thread, because the receiver is registered without a handler.
        if (intent?.action == Intent.ACTION_TIME_CHANGED) close()
      }
    }

  /**
   * close() can run on another thread at any moment, so closed is rechecked after each
   * registration, and that registration is undone if close won the race.
   */
  init {
    val lockHandle = vault.onLocked { close() }
    if (closed.get()) {
      lockHandle.close()
    } else {
      locked.set(lockHandle)
      // If close ran between the check and the set, it missed the handle; getAndSet ensures
      // exactly one side closes it.
      if (closed.get()) locked.getAndSet(null)?.close()
    }
    if (!closed.get()) {
      try {
        ContextCompat.registerReceiver(
          appContext,
          timeChanged,
          IntentFilter(Intent.ACTION_TIME_CHANGED),
          ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        registered.set(true)
        if (closed.get()) unregisterClock()
      } catch (_: Exception) {
        close()
      }
    }
  }

  private fun unregisterClock() {
    if (registered.compareAndSet(true, false)) {
      try {
        appContext.unregisterReceiver(timeChanged)
      } catch (_: Exception) {
      }
    }
  }

  fun schedule(delay: Long, expire: () -> Unit): AutoCloseable {
    // The delay is in nanoseconds, and cancel does not interrupt an expiry that is already
    // running.
    val future = scheduler.schedule(Runnable { expire() }, delay, TimeUnit.NANOSECONDS)
    return AutoCloseable { future.cancel(false) }
  }

  /**
   * After close, ownership is refused: the resource is closed here and NativeVaultLocked is
   * thrown, so nothing registered late outlives the owner.
   */
  private fun <T : AutoCloseable> own(resource: T): T {
    val accepted =
      synchronized(mutex) {
        if (closed.get()) {
          false
        } else {
          resources.add(resource)
          true
        }
      }
    if (!accepted) {
      resource.close()
      throw NativeVaultLocked()
    }
    return resource
  }

  /**
   * Used once a resource's work is done, so close() no longer holds it.
   */
  private fun release(resource: AutoCloseable) {
    resource.close()
    synchronized(mutex) { resources.remove(resource) }
  }

  private fun requireAdmission() {
    if (closed.get() || activity.isFinishing || activity.isDestroyed) throw NativeVaultLocked()
  }

  /**
   * Checked before and after the store lookup; a profile that is no longer active fails require,
   * which the surrounding execute turns into finish(null).
   */
  private fun current(profile: NativeAccountProfile) {
    requireAdmission()
    require(
      NativeAccountProfiles(AndroidAccountProfiles(appContext)).active(profile.origin, profile.scope.account) == profile,
    )
    requireAdmission()
  }

  // Runs the action on the single worker; any failure there ends the approval.
  private fun execute(action: () -> Unit) {
    val admitted =
      work.admit {
        try {
          requireAdmission()
          action()
        } catch (_: Exception) {
          finish(null)
        }
      }
    try {
      // After close has shut the worker down, execute throws; the admitted task is closed and the
      // error reaches the caller's catch, which finishes with null.
      worker.execute(admitted)
    } catch (error: Exception) {
      admitted.close()
      throw error
    }
  }

  /**
   * Returns true once the vault request is issued and delivers the result through complete.
   * Returns false if the owner is already closed or the request cannot start. A second open throws
   * from check, because completion is already set.
   */
  fun open(
    profile: NativeAccountProfile,
    membership: NativeVerifiedMembership,
    exactAllSessionBindings: List<NativeRatchetBinding>,
    complete: (NativeProtectedGroupBindings?) -> Unit,
  ): Boolean {
    synchronized(mutex) {
      if (closed.get()) return false
      check(completion.compareAndSet(null, complete))
    }
    var custody: NativeProtectedCustodyPhaseOwner? = null
    fun fail(): Boolean {
      custody?.close()
      finish(null)
      return false
    }
    try {
      // The custody phase calls close when it expires, which bounds the whole preparation.
      custody = own(
        NativeProtectedCustodyPhaseOwner.start(
          ::close,
          SystemClock::elapsedRealtimeNanos,
          ::schedule,
        ),
      )
      custody.requireActive()
      check(started.compareAndSet(false, true))
      val owner = custody
      // A null access ends the flow with no bindings.
      if (!preparing.start({ callback -> vault.request(profile.scope, false, callback) }) { access ->
          if (access == null) finish(null) else {
          try {
            // Owned before execute, so close() also closes the access if the worker never runs the
            // task.
            own(access)
            execute {
              owner.requireActive()
              current(profile)
              access.requireScope(profile.scope)
              val keys = AndroidDeviceSigningKeys(appContext)
              NativeHardwareAccountRecovery(access, profile.scope, keys::existingBinding).enrolledConfirmation()
              val records = own(AndroidVaultRecords(appContext))
              val vaults = own(
                NativeMessagingVaults.open(
                  access,
                  profile.scope,
                  NativeAccountJournalRecords(AndroidAccountJournalStore(appContext), records),
                  AndroidVaultRoots(appContext),
                ),
              )
              val review = own(
                NativeProtectedGroupBindingCatalog(vaults, SystemClock::elapsedRealtimeNanos, System::currentTimeMillis)
                  .prepare(membership, exactAllSessionBindings),
              )
              // Rechecked after the vault work, because the custody phase or the active profile
              // may have changed meanwhile.
              owner.requireActive()
              current(profile)
              // Everything opened for preparation is closed before the review is shown; only the
              // review and the deadline below stay owned.
              release(vaults)
              release(records)
              release(access)
              preparing.cancel()
              review.requireDetached()
              // From here the review is bounded by its own monotonic deadline, which calls close,
              // and the custody phase is finished and released in its place.
              own(
                NativeTransportDeadlineOwner.startUntil(
                  {
                    close()
                  },
                  review.monotonicDeadlineNanos(),
                  SystemClock::elapsedRealtimeNanos,
                  ::schedule,
                ),
              )
              owner.finish()
              release(owner)
              // closed is rechecked on the UI thread, because close may run after this is posted.
              activity.runOnUiThread {
                if (closed.get()) return@runOnUiThread
                try {
                  show(profile, review)
                } catch (_: Exception) {
                  finish(null)
                }
              }
            }
          } catch (_: Exception) {
            access.close(); finish(null)
          }
        }
      }) return fail()
      return true
    } catch (_: Exception) {
      return fail()
    }
  }

  private fun show(profile: NativeAccountProfile, review: NativeProtectedGroupBindingReview) {
    requireAdmission()
    review.requireDetached()
    val shown = AndroidProtectedGroupBindingReviewScreen(
      activity = activity,
      review = review,
      confirmed = { receipt -> confirm(profile, receipt) },
      dismissed = { finish(null) },
    )
    // Only one screen can be registered; any other is closed and the attempt fails.
    if (!screen.compareAndSet(null, shown)) {
      shown.close()
      throw NativeVaultLocked()
    }
    shown.show()
  }

  /**
   * Repeats the vault checks of open under a new custody phase, then installs the receipt and
   * reports the installed bindings through finish.
   */
  private fun confirm(profile: NativeAccountProfile, receipt: NativeProtectedGroupReviewReceipt) {
    try {
      requireAdmission()
      if (!committing.compareAndSet(false, true)) throw NativeVaultLocked()
      val custody = own(
        NativeProtectedCustodyPhaseOwner.start(
          ::close,
          SystemClock::elapsedRealtimeNanos,
          ::schedule,
        ),
      )
      if (!confirming.start({ callback -> vault.request(profile.scope, false, callback) }) { access ->
          if (access == null) finish(null) else {
          try {
            own(access)
            execute {
              custody.requireActive()
              current(profile)
              access.requireScope(profile.scope)
              val keys = AndroidDeviceSigningKeys(appContext)
              NativeHardwareAccountRecovery(access, profile.scope, keys::existingBinding).enrolledConfirmation()
              val records = own(AndroidVaultRecords(appContext))
              val vaults = own(
                NativeMessagingVaults.open(
                  access,
                  profile.scope,
                  NativeAccountJournalRecords(AndroidAccountJournalStore(appContext), records),
                  AndroidVaultRoots(appContext),
                ),
              )
              val result =
                NativeProtectedGroupBindingCatalog(
                  vaults,
                  SystemClock::elapsedRealtimeNanos,
                  System::currentTimeMillis,
                ).install(receipt)
              custody.requireActive()
              current(profile)
              vaults.endSession()
              release(vaults)
              release(records)
              release(access)
              confirming.cancel()
              custody.finish()
              release(custody)
              finish(result)
            }
          } catch (_: Exception) {
            access.close(); finish(null)
          }
        }
      }) finish(null)
    } catch (_: Exception) {
      finish(null)
    }
  }

  /**
   * The close call inside sees notified already set, so it posts no second, null callback.
   */
  private fun finish(receipt: NativeProtectedGroupBindings?) {
    if (!notified.compareAndSet(false, true)) return
    val callback = completion.getAndSet(null)
    close() // owned resources are closed before the callback is posted
    if (callback != null) activity.runOnUiThread {
      // The result is dropped if the activity is finishing or destroyed by the time this runs.
      if (!activity.isFinishing && !activity.isDestroyed) callback(receipt)
    }
  }

  override fun close() {
    if (!closed.compareAndSet(false, true)) return
    // close takes the callback to report null only when finish has not run yet, so each flow
    // reports once.
    val callback = if (notified.compareAndSet(false, true)) synchronized(mutex) { completion.getAndSet(null) } else null
    try {
      // Vault requests and worker admission are closed first, so no new work starts while owned
      // resources are torn down; each step swallows its own failure so the rest still runs.
      preparing.close()
    } catch (_: Exception) {
    }
    try {
      confirming.close()
    } catch (_: Exception) {
    }
    try {
      work.close()
    } catch (_: Exception) {
    }
    val owned =
      synchronized(mutex) {
        // Snapshot and clear under the mutex, then close outside it so that resource close calls
        // do not hold the lock.
        resources.toList().also { resources.clear() }
      }
    owned.forEach { resource ->
      try {
        resource.close()
      } catch (_: Exception) {
      }
    }
    try {
      locked.getAndSet(null)?.close()
    } catch (_: Exception) {
    }
    unregisterClock()
    // shutdownNow interrupts running tasks, and later submissions are rejected.
    worker.shutdownNow()
    scheduler.shutdownNow()
    // The screen is a UI object, so it is dismissed on the UI thread.
    activity.runOnUiThread {
      screen.getAndSet(null)?.close()
    }
    if (callback != null) activity.runOnUiThread {
      if (!activity.isFinishing && !activity.isDestroyed) callback(null)
    }
  }
}
