/*
 * Binds a native vault controller to an Android activity so that vault unlock, detached signing,
 * messaging access, peer verification and recovery each require a biometric or device-credential
 * prompt, and the vault locks on screen-off, pause or close. Public entry points first check the
 * closed, registered and unavailable flags. They then go through the controller, which calls the
 * authentication lambda below to show a BiometricPrompt or to launch the system confirm-credential
 * activity. The outcome of that activity comes back through credentialResult. Atomic slots hold at
 * most one active prompt, signing gate and credential flight, and a single worker thread does
 * storage and key work off the UI thread. resume must register the screen-off receiver before
 * request, signDetached or enrollAccount will accept work.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.zenberex.shell.R
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The activity supplies the UI thread, system services and strings. acquireSecureWindow, when
 * given, returns a token that is held while a detached-signing prompt is up and closed again on
 * the UI thread. launchCredential starts the confirm-credential intent, and the host must report
 * its outcome through credentialResult.
 */
class AndroidNativeVaultOwner(
  private val activity: Activity,
  private val acquireSecureWindow: (() -> AutoCloseable)? = null,
  private val launchCredential: (Intent) -> Unit,
) : AutoCloseable {
  private val appContext = activity.applicationContext
  /**
   * One thread serializes storage, key preparation and vault opening, so their tasks run in
   * submission order. close queues the storage close here before shutting the thread down.
   */
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * Runs the controller's timers. close calls shutdownNow, which drops any timers still pending.
   */
  private val deadlines = Executors.newSingleThreadScheduledExecutor()
  /**
   * These are lazy so nothing is opened until first use. close checks isInitialized so it never
   * opens storage only to close it.
   */
  private val storage = lazy { AndroidVaultRecords(appContext) }
  private val journal = lazy { AndroidAccountJournalStore(appContext) }
  private val protectedRecords = lazy { NativeAccountJournalRecords(journal.value, storage.value) }
  /**
   * Forwards every records call to protectedRecords, so the journal and storage are created only
   * when the controller first reads or commits.
   */
  private val records = object : NativeVaultRecords {
    override fun snapshot(
      scope: NativeVaultScope,
      ids: Set<String>,
    ): NativeVaultSnapshot = protectedRecords.value.snapshot(scope, ids)
    override fun authorizedSnapshot(
      scope: NativeVaultScope,
      ids: Set<String>,
      authorize: () -> Unit,
    ): NativeVaultSnapshot = protectedRecords.value.authorizedSnapshot(scope, ids, authorize)
    override fun commit(
      scope: NativeVaultScope,
      expected: NativeVaultRevision?,
      changes: Map<String, NativeVaultBox?>,
      authorize: () -> Unit,
    ): NativeVaultRevision = protectedRecords.value.commit(scope, expected, changes, authorize)
  }
  private val closed = AtomicBoolean(false)
  /**
   * Set once when the screen-off receiver fails to register. After that, ready is false, and
   * resume, request, signDetached and enrollAccount refuse work.
   */
  private val unavailable = AtomicBoolean(false)
  private val listeners = CopyOnWriteArraySet<() -> Unit>()
  private val enrollments = CopyOnWriteArraySet<AndroidNativeHardwareAccountEnrollment>()
  /**
   * Each slot holds one active operation, and compareAndSet(null, ...) turns a second concurrent
   * one away.
   */
  private val prompt = AtomicReference<NativeVaultPromptGate?>()
  private val signingPrompt = AtomicReference<NativeDetachedSigningGate?>()
  private val credentialFlight = AtomicReference<CredentialFlight?>()
  private val controller: NativeVaultController by lazy {
    NativeVaultController(
      custody = {
        NativeVaultCustody(AndroidVaultWrappingKeys(appContext),
          NativeAccountJournalRoots(journal.value, AndroidVaultRoots(appContext), storage.value),
          SystemClock::elapsedRealtimeNanos)
      },
      records = records,
      authentication = { scope, enroll, ticket, complete ->
        val signal = CancellationSignal()
        val gate = NativeVaultPromptGate(complete)
        activity.runOnUiThread {
          // State is checked again on the UI thread because the owner may have closed, paused or
          // locked between scheduling and running. Closing the gate reports a failed
          // authentication.
          if (closed.get() || signal.isCanceled || !foreground || !ready()) {
            gate.close()
            return@runOnUiThread
          }
          try {
            // check(false) throws into the catch at the end, which closes the gate. An unsupported
            // SDK or an already active prompt therefore ends as a failed authentication.
            if (!NativeHardenedMessagingPolicy.supported(Build.VERSION.SDK_INT) ||
              !prompt.compareAndSet(null, gate)) check(false)
            val title = activity.getString(
              if (enroll) R.string.native_vault_enroll else R.string.native_vault_unlock)
            val description = activity.getString(R.string.native_vault_scope, scope.realm, scope.account)
            // Credential-window tickets use the system confirm-credential activity instead of a
            // BiometricPrompt. The outcome arrives later through credentialResult, which invokes
            // this bridge.
            if (ticket.authenticationMode == NativeVaultAuthenticationMode.CREDENTIAL_WINDOW) {
              val intent = credentialIntent(title, description)
              check(controller.systemPromptStarted(ticket))
              val flight = requireNotNull(controller.credentialFlight(ticket))
              // Cancelling the bridge closes the gate. Approval counts only if the device is still
              // ready, and the cipher is handed over only if the activity is in the foreground and
              // ready when the gate asks for it.
              val bridge = CredentialFlight(flight, { gate.close() }) { approved ->
                gate.result(approved && ready()) {
                  check(foreground && ready())
                  ticket.cipher
                }
              }
              // If another flight already occupies the slot, the controller's new flight is closed
              // before check throws.
              check(credentialFlight.compareAndSet(null, bridge)) {
                flight.close()
                "credential prompt already active"
              }
              // If the launch fails, the slot is cleared only if it still holds this bridge. The
              // flight is then closed, and the rethrow reaches the outer catch, which closes the
              // gate.
              try {
                launchCredential(intent)
              } catch (error: Exception) {
                credentialFlight.compareAndSet(bridge, null)
                flight.close()
                throw error
              }
              return@runOnUiThread
            }
            val required = ticket.cipher
            val combined = ticket.authenticationMode == NativeVaultAuthenticationMode.COMBINED_PER_USE
            // On API 30 and above, BIOMETRIC_STRONG is always allowed, and DEVICE_CREDENTIAL is
            // added only for combined per-use tickets. For example, a combined ticket gives
            // DEVICE_CREDENTIAL or BIOMETRIC_STRONG. Below API 30 the value stays 0 and is never
            // applied.
            var authenticators = 0
            if (Build.VERSION.SDK_INT >= 30) {
              if (combined) {
                authenticators = BiometricManager.Authenticators.DEVICE_CREDENTIAL
              }
              authenticators = authenticators or BiometricManager.Authenticators.BIOMETRIC_STRONG
            }
            if (Build.VERSION.SDK_INT >= 30) {
              val manager = activity.getSystemService(BiometricManager::class.java) ?: error("Check failed.")
              check(manager.canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS)
            }
            // The controller must accept the start before any prompt is built. A refusal throws
            // and closes the gate.
            check(controller.systemPromptStarted(ticket))
            val builder = BiometricPrompt.Builder(activity).setTitle(title).setDescription(description)
            if (Build.VERSION.SDK_INT >= 30) builder.setAllowedAuthenticators(authenticators)
            if (Build.VERSION.SDK_INT >= 29) builder.setConfirmationRequired(true)
            // A negative button is added only when device credential is not allowed, because
            // BiometricPrompt rejects a negative button combined with DEVICE_CREDENTIAL.
            if (!combined) {
              builder.setNegativeButton(activity.getString(android.R.string.cancel), activity.mainExecutor) { _, _ -> gate.close() }
            }
            builder.build().authenticate(BiometricPrompt.CryptoObject(required), signal,
              activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                  // A device credential alone is only accepted for combined per-use keys.
                  val accepted = Build.VERSION.SDK_INT < 30 ||
                    result.authenticationType == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC ||
                    (combined && result.authenticationType == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL)
                  // Success also requires that the signal was not cancelled and that the device is
                  // still ready. The cipher is read from the authenticated result only when the
                  // gate asks for it, after ready is checked once more.
                  val approved = !signal.isCanceled && ready() && accepted
                  gate.result(approved) {
                    check(ready())
                    requireNotNull(result.cryptoObject?.cipher)
                  }
                }
                // Every error, including a user cancel, ends the attempt by closing the gate.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) = gate.close()
              })
          } catch (_: Exception) {
            gate.close()
          }
        }
        AutoCloseable {
          signal.cancel()
          gate.close()
          prompt.compareAndSet(gate, null)
        }
      },
      timers = NativeVaultTimers { delayNanos, action ->
        val task = deadlines.schedule(Runnable { action() }, delayNanos, TimeUnit.NANOSECONDS)
        AutoCloseable { task.cancel(false) }
      },
      worker = worker,
      notifications = ContextCompat.getMainExecutor(activity),
      clock = SystemClock::elapsedRealtimeNanos,
      deviceReady = ::ready,
      locked = {
        var failed = false
        listeners.forEach { listener -> try { listener() } catch (_: Exception) { failed = true } }
        if (failed) activity.finish()
      },
      hardwareBinding = object : NativeHardwareDeviceBindingLookup {
        private val keys = AndroidDeviceSigningKeys(appContext)
        override fun existing(scope: NativeVaultScope): NativeDeviceSigningBinding =
          keys.existingBinding(scope)
      },
    )
  }
  /**
   * Volatile because resume, pause, lock and close write this flag, while prompt callbacks and
   * lambdas on other threads read it.
   */
  @Volatile private var foreground = false
  /**
   * Only resume and close touch this flag.
   */
  private var registered = false
  /**
   * A screen-off broadcast locks the vault at once.
   */
  private val screen = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action == Intent.ACTION_SCREEN_OFF) lock()
    }
  }

  /**
   * Requires API 28 and a secure, unlocked device. The intent is resolved among system apps only,
   * and the resolved package must carry the platform "android" signature. The explicit component
   * then pins the intent to that activity. Any failed check throws.
   */
  private fun credentialIntent(title: String, description: String): Intent {
    check(Build.VERSION.SDK_INT >= 28)
    val manager = requireNotNull(activity.getSystemService(KeyguardManager::class.java))
    check(manager.isDeviceSecure && !manager.isDeviceLocked)
    val intent = requireNotNull(manager.createConfirmDeviceCredentialIntent(title, description))
    val resolved = requireNotNull(activity.packageManager.resolveActivity(intent,
      PackageManager.MATCH_SYSTEM_ONLY))
    val info = resolved.activityInfo
    check(activity.packageManager.checkSignatures(
      "android", info.packageName) == PackageManager.SIGNATURE_MATCH)
    return intent.setComponent(ComponentName(info.packageName, info.name))
  }

  /**
   * getAndSet(null) makes a repeated call, or a call with no flight pending, do nothing. Approval
   * also requires ready. The controller token is closed even if the result callback throws.
   */
  fun credentialResult(approved: Boolean) {
    val flight = credentialFlight.getAndSet(null) ?: return
    try {
      flight.result(approved && ready())
    } finally {
      flight.token.close()
    }
  }

  /**
   * Valid only before resume, while neither foreground nor registered. It wraps the controller's
   * restored flight in a bridge with no-op callbacks, so the next credentialResult only closes its
   * token.
   */
  fun restoreCredentialDrain() {
    check(!closed.get() && !foreground && !registered)
    val bridge = controller.restoreCredentialFlight().let { flight ->
      CredentialFlight(flight, {}, {})
    }
    check(credentialFlight.compareAndSet(null, bridge)) {
      bridge.token.close()
      "credential drain already active"
    }
  }

  /**
   * True only when the SDK is supported, the owner is neither closed nor unavailable, and the
   * keyguard reports a secure, unlocked device. A missing keyguard service or any exception yields
   * false.
   */
  internal fun ready() = try {
    NativeHardenedMessagingPolicy.supported(Build.VERSION.SDK_INT) && !closed.get() && !unavailable.get() &&
      activity.getSystemService(KeyguardManager::class.java)?.let {
        it.isDeviceSecure && !it.isDeviceLocked
      } == true
  } catch (_: Exception) {
    false
  }

  fun resume() {
    if (closed.get() || unavailable.get() || !NativeHardenedMessagingPolicy.supported(Build.VERSION.SDK_INT)) return
    // The receiver is registered only once. If registration fails, the owner becomes permanently
    // unavailable and the controller is locked.
    if (!registered) try {
      ContextCompat.registerReceiver(appContext, screen, IntentFilter(Intent.ACTION_SCREEN_OFF),
        ContextCompat.RECEIVER_NOT_EXPORTED)
      registered = true
    } catch (_: Exception) {
      unavailable.set(true)
      controller.lock()
      return
    }
    controller.resume()
    foreground = true
    // Gates paused by pause are resumed with the current readiness, so a prompt pending while the
    // device locked does not proceed.
    prompt.get()?.resume(ready())
    signingPrompt.get()?.resume(ready())
  }

  /**
   * Returns null and closes the plan when signing cannot start. Otherwise it reserves a slot with
   * the controller, claims the signing slot, prepares the key on the worker, and then, on the UI
   * thread, takes the secure window and shows a credential or biometric prompt. The gate turns the
   * signature into a proof for complete.
   */
  internal fun signDetached(plan: NativeDeviceSigningPlan, complete: (NativeDeviceSignedProof?) -> Unit): NativeVaultRequest? {
    if (closed.get() || !registered || unavailable.get()) {
      plan.close()
      return null
    }
    val secureWindow = acquireSecureWindow ?: run {
      plan.close()
      return null
    }
    val active = AtomicReference<NativeDeviceSigningOperation?>(null)
    val secureWindowToken = AtomicReference<AutoCloseable?>()
    val cancelled = AtomicBoolean(false)
    val signal = CancellationSignal()
    val owner = AtomicReference<NativeDetachedSigningGate?>()
    // The reservation's revoke callback closes the gate once one exists, and before that it closes
    // the plan.
    val reservation = controller.reserveDetached { owner.get()?.close() ?: plan.close() } ?: run {
      plan.close()
      return null
    }
    // The lambdas, in order: check reservation and plan, check that delivery is still current,
    // admit delivery through the reservation, and cancel the signal and close operation and plan.
    // The last one marks the attempt cancelled, releases the reservation, clears the slot and
    // closes the secure-window token on the UI thread, finishing the activity if that close
    // throws.
    val gate = NativeDetachedSigningGate(worker, ContextCompat.getMainExecutor(activity), {
      reservation.requireActive()
      plan.requireActive()
    }, {
      reservation.requireActive()
      requireNotNull(active.get()).requireDeliveryCurrent()
      reservation.requireActive()
    }, { deliver ->
      requireNotNull(active.get()).requireDeliveryAdmission()
      reservation.deliverCurrent(deliver)
    }, {
      signal.cancel()
      active.getAndSet(null)?.close()
      plan.close()
    }, {
      cancelled.set(true)
      reservation.close()
      signingPrompt.compareAndSet(owner.get(), null)
      secureWindowToken.getAndSet(null)?.let { token ->
        activity.runOnUiThread {
          try {
            token.close()
          } catch (_: Exception) {
            activity.finish()
          }
        }
      }
    }) { signed ->
      if (signed == null) complete(null)
      else {
        // The signed bytes are zeroed on both paths. If complete throws, the proof is closed
        // before the rethrow.
        var proof: NativeDeviceSignedProof? = null
        try {
          proof = requireNotNull(active.get()).proofReceipt(signed)
          complete(proof)
        } catch (error: Throwable) {
          signed.fill(0)
          proof?.close()
          throw error
        }
        signed.fill(0)
      }
    }
    owner.set(gate)
    // If another signing prompt is active, this gate is closed, and the caller still receives a
    // request object.
    if (!signingPrompt.compareAndSet(null, gate)) {
      gate.close()
      return NativeVaultRequest { gate.close() }
    }
    try {
      worker.execute {
        val operation = try {
          reservation.requireActive()
          plan.requireActive()
          AndroidDeviceSigningKeys(appContext).prepare(plan)
        } catch (_: Exception) {
          gate.close()
          return@execute
        }
        try {
          active.set(operation)
          reservation.requireActive()
          plan.requireActive()
          // The SDK level and the operation mode decide between the credential window and a
          // BiometricPrompt. Only the prompt path binds the operation's Signature as a crypto
          // object.
          val credential = NativeDetachedSigningPromptPolicy.credential(Build.VERSION.SDK_INT, operation.mode)
          val required = if (credential) null else operation.signature
          activity.runOnUiThread {
            try {
              check(!closed.get() && !signal.isCanceled && foreground && ready())
              reservation.requireActive()
              plan.requirePromptAdmission()
              val secureToken = secureWindow()
              secureWindowToken.set(secureToken)
              // Cancellation may have run before the token was stored, finding nothing to close.
              // compareAndSet ensures that exactly one side closes the token.
              if (cancelled.get() && secureWindowToken.compareAndSet(secureToken, null)) secureToken.close()
              check(!cancelled.get())
              check(!signal.isCanceled)
              val title = activity.getString(R.string.native_vault_unlock)
              val description = activity.getString(
                R.string.native_vault_scope, plan.scope.realm, plan.scope.account)
              if (credential) {
                val intent = credentialIntent(title, description)
                check(reservation.systemPromptStarted())
                val flight = requireNotNull(reservation.credentialFlight())
                val bridge = CredentialFlight(flight, { gate.close() }) { approved ->
                  reservation.systemPromptFinished()
                  // The credential window carries no crypto object, so the operation is finished
                  // with its own signature.
                  gate.result(approved && ready()) { operation.finish(operation.signature) }
                }
                check(credentialFlight.compareAndSet(null, bridge)) {
                  flight.close()
                  "credential prompt already active"
                }
                try {
                  launchCredential(intent)
                } catch (error: Exception) {
                  credentialFlight.compareAndSet(bridge, null)
                  flight.close()
                  throw error
                }
              } else {
                val manager = activity.getSystemService(BiometricManager::class.java) ?: error("Check failed.")
                // This path allows strong biometrics or the device credential, and it always asks
                // for explicit confirmation.
                check(manager.canAuthenticate(
                  BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS)
                check(reservation.systemPromptStarted())
                BiometricPrompt.Builder(activity).setTitle(title).setDescription(description)
                  .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                  .setConfirmationRequired(true).build().authenticate(
                    BiometricPrompt.CryptoObject(requireNotNull(required)), signal,
                    activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                      override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        reservation.systemPromptFinished()
                        // Accepts a biometric or device-credential result, and only if the signal
                        // is not cancelled and the device is still ready.
                        val ready = !signal.isCanceled && ready() &&
                          (result.authenticationType == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC ||
                            result.authenticationType == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL)
                        gate.result(ready) {
                          operation.finish(requireNotNull(result.cryptoObject?.signature))
                        }
                      }

                      override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) = gate.close()
                    })
              }
            } catch (_: Exception) {
              gate.close()
            }
          }
        } catch (_: Exception) {
          // Reached when setup fails before the UI post, so the prepared operation is closed here
          // along with the gate.
          operation.close()
          gate.close()
        }
      }
    } catch (_: Exception) {
      gate.close()
    }
    return NativeVaultRequest { gate.close() }
  }

  /**
   * True when the controller accepted the request.
   */
  fun authenticate(
    scope: NativeVaultScope,
    enroll: Boolean,
    complete: (NativeVaultAccess?) -> Unit,
  ): Boolean = request(scope, enroll, complete) != null

  /**
   * Returns null when the owner is closed, not yet registered or unavailable. Otherwise the
   * controller owns the request.
   */
  fun request(
    scope: NativeVaultScope,
    enroll: Boolean,
    complete: (NativeVaultAccess?) -> Unit,
  ): NativeVaultRequest? =
    if (closed.get() || !registered || unavailable.get()) null else
      controller.request(scope, enroll, complete)

  /**
   * The returned closer removes the listener. close clears all listeners.
   */
  fun onLocked(listener: () -> Unit): AutoCloseable {
    check(!closed.get())
    listeners.add(listener)
    return AutoCloseable { listeners.remove(listener) }
  }

  /**
   * Allowed only for the account-authority vault. After access is granted, the messaging vaults
   * are opened on the worker and delivered on the UI thread. The once flag makes complete run at
   * most once, and every failure closes whatever was opened plus the access before delivering
   * null.
   */
  fun authenticateMessaging(
    scope: NativeVaultScope,
    complete: (NativeMessagingVaults?) -> Unit,
  ): Boolean {
    require(scope.vault == "account-authority")
    if (!NativeHardenedMessagingPolicy.supported(Build.VERSION.SDK_INT)) return false
    val once = AtomicBoolean(false)
    val deliver: (NativeMessagingVaults?) -> Unit = {
      if (once.compareAndSet(false, true)) complete(it)
    }
    return authenticate(scope, false) { access ->
      if (access == null) return@authenticate deliver(null)
      try {
        worker.execute {
          var opened: NativeMessagingVaults? = null
          try {
            val vaults = NativeMessagingVaults.open(access, scope, protectedRecords.value,
              AndroidVaultRoots(appContext))
            opened = vaults
            activity.runOnUiThread {
              try {
                vaults.requireActive()
                deliver(vaults)
              } catch (_: Exception) {
                vaults.close()
                access.close()
                deliver(null)
              }
            }
          } catch (_: Exception) {
            opened?.close()
            access.close()
            activity.runOnUiThread { deliver(null) }
          }
        }
      } catch (_: Exception) {
        access.close()
        deliver(null)
      }
    }
  }

  fun verifyPeer(
    scope: NativeVaultScope,
    peer: NativeRecoveryScope,
    authorityId: ByteArray,
    packet: ByteArray,
    complete: (NativePeerApprovalReceipt?) -> Unit,
  ): Boolean {
    // The peer must be a different account in the same realm. The authority id must be 32 bytes
    // and the packet 100 to 65,536 bytes. Both arrays are copied, so later changes by the caller
    // have no effect.
    require(scope.vault == "account-authority" &&
      peer.account != scope.account && peer.realm == scope.realm)
    require(authorityId.size == 32 && packet.size in 100..65_536)
    val authority = authorityId.copyOf()
    val bundle = packet.copyOf()
    val once = AtomicBoolean(false)
    val deliver: (NativePeerApprovalReceipt?) -> Unit =
      { if (once.compareAndSet(false, true)) complete(it) }
    return authenticateMessaging(scope) { vaults ->
      if (vaults == null) return@authenticateMessaging deliver(null)
      try {
        worker.execute {
          var verification: NativePeerVerification? = null
          var presenter: NativePeerVerificationPresenter? = null
          try {
            val ready = vaults.peers.prepareVerification(peer, authority, bundle)
            verification = ready
            // The presenter is created before the screen exists, so renders that arrive before
            // screenCell is set are dropped.
            val screenCell = AtomicReference<AndroidNativePeerVerificationScreen?>()
            // The presenter is owned by peerTrust. Its end callback ends the session and delivers
            // null on the UI thread.
            val startPresenter = vaults.peerTrust.own(NativePeerVerificationPresenter(ready,
              { vaults.requireActive() }, worker, ContextCompat.getMainExecutor(activity), {
                screenCell.get()?.render(it)
              }) {
                vaults.endSession()
                activity.runOnUiThread { deliver(null) }
              })
            presenter = startPresenter
            activity.runOnUiThread {
              try {
                vaults.requireActive()
                val screen = vaults.peerTrust.own(AndroidNativePeerVerificationScreen(
                  activity, vaults, startPresenter, deliver) { vaults.endSession() })
                screenCell.set(screen)
                screen.show()
              } catch (_: Exception) {
                startPresenter.close()
                ready.close()
                vaults.endSession()
                deliver(null)
              }
            }
          } catch (_: Exception) {
            presenter?.close()
            verification?.close()
            vaults.endSession()
            activity.runOnUiThread { deliver(null) }
          }
        }
      } catch (_: Exception) {
        vaults.endSession()
        deliver(null)
      }
    }
  }

  /**
   * Replaces recovery for an existing vault without the enrollment flag and without resuming an
   * initial setup.
   */
  fun replaceRecovery(
    scope: NativeVaultScope,
    complete: (NativeRecoveryConfirmation?) -> Unit,
  ): Boolean = showRecovery(scope, false, false, complete = complete)

  fun enrollAccount(
    scope: NativeVaultScope,
    allowCreate: Boolean,
    requestOwner: NativeVaultRequestOwner,
    allowed: () -> Boolean,
    complete: (NativeRecoveryConfirmation?) -> Unit,
  ): Boolean {
    // Only the first epoch of the account-authority vault can be enrolled.
    require(scope.vault == "account-authority" && scope.epoch == 1L)
    if (closed.get() || !registered || unavailable.get() || !ready() || !allowed()) return false
    try {
      val enrollment = AndroidNativeHardwareAccountEnrollment(activity, this, worker, scope,
        allowCreate, allowed, complete) { enrollments.remove(it) }
      // The enrollment is added before readiness is checked again, so a concurrent close either
      // sees and closes it or is seen here. The enrollment removes itself from the set through its
      // callback.
      enrollments.add(enrollment)
      if (closed.get() || !ready()) {
        enrollment.close()
        return false
      }
      if (!enrollment.start(requestOwner)) {
        enrollment.close()
        return false
      }
      return true
    } catch (_: Exception) {
      return false
    }
  }

  /**
   * Polled by enrollments to confirm that the owner is still in the foreground, registered and
   * ready.
   */
  internal fun accountEnrollmentReady() =
    foreground && registered && !closed.get() && !unavailable.get() && ready()

  /**
   * With initial set, an interrupted enrollment is resumed. Otherwise the active envelope is read
   * first and a replacement begins. A null setup means there is nothing to confirm, so a
   * confirmation built from current state is delivered at once and the access is closed.
   */
  private fun showRecovery(
    scope: NativeVaultScope,
    enrollVault: Boolean,
    initial: Boolean,
    requestOwner: NativeVaultRequestOwner? = null,
    allowed: () -> Boolean = { true },
    complete: (NativeRecoveryConfirmation?) -> Unit,
  ): Boolean {
    require(scope.vault == "account-authority")
    val once = AtomicBoolean(false)
    val deliver: (NativeRecoveryConfirmation?) -> Unit =
      { if (once.compareAndSet(false, true)) complete(it) }
    val open: (NativeVaultAccess?) -> Unit = { access ->
      if (access == null) deliver(null)
      else if (!allowed()) {
        access.close()
        deliver(null)
      } else try {
        worker.execute {
          var setup: NativeRecoverySetup? = null
          try {
            val recovery = NativeAccountRecovery(access, scope)
            setup = if (initial) recovery.resumeEnrollment() else {
              recovery.activeEnvelope()
              recovery.beginReplacement()
            }
            val challenge = setup ?: run {
              val confirmed = NativeRecoveryConfirmation(recovery.scope, recovery.publicKey(),
                recovery.activeEnvelope(), recovery.currentDeviceCertificate(),
                recovery.currentDeviceRoster())
              activity.runOnUiThread {
              try {
                access.requireActive()
                deliver(confirmed)
              } catch (_: Exception) {
                deliver(null)
              } finally {
                access.close()
              }
              }
              return@execute
            }
            val completed = AtomicReference<NativeRecoveryConfirmation?>()
            val screenRef = AtomicReference<AndroidNativeRecoveryScreen?>()
          // The public id is rendered as lowercase hex in groups of eight characters. For example,
          // bytes 01 02 03 04 05 become "01020304 05".
          val id = recovery.publicId().joinToString("") { "%02x".format(it) }.chunked(8).joinToString(" ")
          // When the presenter completes, it checks the scope and stores a fresh confirmation in
          // completed for the screen to deliver. Its failure callback closes the access and
          // delivers null.
          val presenter = access.own(NativeRecoveryPresenter(challenge, worker,
            ContextCompat.getMainExecutor(activity), {
            screenRef.get()?.render(it)
          }, {
            access.close()
            activity.runOnUiThread { deliver(null) }
          }) {
            access.requireScope(scope)
            completed.set(NativeRecoveryConfirmation(recovery.scope, recovery.publicKey(),
              recovery.activeEnvelope(), recovery.currentDeviceCertificate(), recovery.currentDeviceRoster()))
          })
          activity.runOnUiThread {
            try {
              access.requireActive()
              val screen = access.own(AndroidNativeRecoveryScreen(activity, access, scope, presenter,
                completed, id, { try { deliver(it) } finally { access.close() } }) { access.close() })
              screenRef.set(screen)
              screen.show()
            } catch (_: Exception) {
              presenter.close()
              challenge.close()
              access.close()
              deliver(null)
            }
          }
        } catch (_: Exception) {
          setup?.close()
          access.close()
          activity.runOnUiThread {
            deliver(null)
          }
        }
        }
        } catch (_: Exception) {
          access.close()
          deliver(null)
        }
    }
    // With an owner, starting and retrying the request is left to it. Otherwise the result says
    // whether the controller accepted the request.
    if (requestOwner != null) return requestOwner.start({ request(scope, enrollVault, it) }, open)
    return request(scope, enrollVault, open) != null
  }

  /**
   * Pauses active prompts and returns the controller's pause result. Enrollments are closed only
   * when that result is false.
   */
  fun pause(): Boolean {
    foreground = false
    prompt.get()?.pause()
    signingPrompt.get()?.pause()
    return controller.pause().also { locked ->
      if (!locked) enrollments.forEach { it.close() }
    }
  }

  /**
   * Closes enrollments and both prompts before locking the controller, so no prompt can complete
   * against a locked vault.
   */
  fun lock() {
    foreground = false
    enrollments.forEach { it.close() }
    prompt.get()?.close()
    signingPrompt.get()?.close()
    controller.lock()
  }

  /**
   * The compareAndSet makes close idempotent. Prompts and the credential flight are cancelled
   * before the controller closes. The storage close is queued before shutdown, and shutdown still
   * runs queued tasks, while shutdownNow drops pending timers.
   */
  override fun close() {
    if (!closed.compareAndSet(false, true)) return
    foreground = false
    enrollments.forEach { it.close() }
    prompt.getAndSet(null)?.close()
    signingPrompt.getAndSet(null)?.close()
    credentialFlight.get()?.cancel()
    try {
      controller.close()
    } finally {
      if (registered) {
        try { appContext.unregisterReceiver(screen) } catch (_: Exception) {}
        registered = false
      }
      try {
        if (storage.isInitialized()) worker.execute { storage.value.close() }
      } finally {
        worker.shutdown()
        deadlines.shutdownNow()
        listeners.clear()
      }
    }
  }

  /**
   * Pairs the controller's flight token with the cancel and result callbacks that credentialResult
   * and close invoke.
   */
  private class CredentialFlight(
    val token: NativeVaultCredentialFlight,
    val cancel: () -> Unit,
    val result: (Boolean) -> Unit,
  )
}
