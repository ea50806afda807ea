/*
 * Wraps one self-managed call registered with Telecom through addCall, and acts as its own control
 * and event callback. Requests from the app (active, park, resume, finish, routeTo, mute, video)
 * are kept in fields guarded by this object's lock and are forwarded to the CallControl once it
 * exists. When addCall hands over the control, attach replays any pending active or hold request,
 * or disconnects at once if the call already ended. Telecom callbacks update the same fields and
 * page the shell about answer, hold, unhold, hangup, reject and mute. add must run first, because
 * it registers the call with PearlTelecom and requests the control.
 */
package app.zenberex.shell

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.OutcomeReceiver
import android.telecom.CallAttributes
import android.telecom.CallControl
import android.telecom.CallControlCallback
import android.telecom.CallEndpoint
import android.telecom.CallEventCallback
import android.telecom.CallException
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import java.util.concurrent.Executor
import java.util.function.Consumer

/**
 * A self-managed VoIP call registered through Telecom's CallControl API.
 */
internal class PearlVoipCall(
    private val context: Context,
    override val conversationId: String,
    override val name: String,
    private val incoming: Boolean,
    private var video: Boolean,
) : TelecomCall, CallControlCallback, CallEventCallback {

    override val held: Boolean get() = synchronized(this) { inactive }

    /**
     * True only before the call has ended and once it was asked to go active or put on hold, so an
     * incoming call that is still ringing and untouched reports false.
     */
    override val live: Boolean get() = synchronized(this) { ended == null && (wantsActive || inactive) }

    /**
     * Every Telecom request here is given this executor, so outcomes and callbacks are delivered
     * on the main thread.
     */
    private val main: Executor = context.mainExecutor

    // Logs a refused telecom request and otherwise ignores the outcome.
    private fun quiet(what: String) = object : OutcomeReceiver<Void, CallException> {
        override fun onResult(result: Void?) {}
        override fun onError(error: CallException) {
            Log.w("Pearl", "telecom $what refused: ${error.code}: ${error.message}")
        }
    }

    /**
     * Stays null until addCall succeeds and attach stores it; until then requests only change the
     * state fields.
     */
    private var control: CallControl? = null

    // Disconnect cause once the call has ended; null while it is live.
    private var ended: Int? = null
    /**
     * Mirrors the last state Telecom reported through onMuteStateChanged; mute() compares against
     * it to skip requests that would change nothing.
     */
    @Volatile
    private var muted = false

    /**
     * Set only by onCallEndpointChanged, and read without the lock by route and routeTo.
     */
    @Volatile
    private var endpoint: CallEndpoint? = null

    /**
     * Replaced as a whole on each availability change, so a reader sees either the old list or the
     * new one.
     */
    @Volatile
    private var endpoints: List<CallEndpoint> = emptyList()

    private fun type() = when {
        video -> CallAttributes.VIDEO_CALL
        else -> CallAttributes.AUDIO_CALL
    }

    fun add(
        manager: TelecomManager,
        handle: PhoneAccountHandle,
        ring: () -> Unit,
        refused: () -> Unit,
    ): Boolean {
        // 2 supports set-inactive; 18 also supports video calling on API 35+.
        val capabilities = if (Build.VERSION.SDK_INT >= 35) 18 else 2
        // Direction comes from incoming, and the address is built by PearlTelecom from the
        // conversation id.
        val attributes = CallAttributes.Builder(
            handle,
            if (incoming) CallAttributes.DIRECTION_INCOMING else CallAttributes.DIRECTION_OUTGOING,
            name,
            PearlTelecom.address(conversationId),
        ).setCallType(type()).setCallCapabilities(capabilities).build()
        // Registered before addCall so the call can be found while Telecom is still deciding; drop
        // removes it again if the request fails.
        PearlTelecom.put(this)
        return try {
            // The outcome arrives later on main, so true here only means the request was submitted
            // without throwing.
            manager.addCall(attributes, main, object : OutcomeReceiver<CallControl, CallException> {
                override fun onResult(result: CallControl) {
                    // ring is skipped when the call had already ended before the control arrived.
                    if (attach(result)) ring()
                }

                override fun onError(error: CallException) {
                    Log.w("Pearl", "telecom call refused: ${error.code}: ${error.message}")
                    // drop returns false if the call had ended meanwhile, so CallAudio and refused
                    // are notified at most once.
                    if (!drop()) return
                    CallAudio.telecomRefused(conversationId)
                    refused()
                }
            }, this, this)
            true
        } catch (e: Exception) {
            Log.w("Pearl", "telecom call refused: ${e.javaClass.simpleName}: ${e.message}")
            drop()
            false
        }
    }

    // Applies the state requested before Telecom handed over the control,
    // or disconnects it if the call already ended meanwhile.
    private fun attach(result: CallControl): Boolean {
        // Storing the control and reading ended under the same lock as finish means either finish
        // finds the control and disconnects it, or this step sees ended and disconnects here.
        synchronized(this) {
            control = result
            val ended = this.ended
            if (ended == null) {
                // The pending activation (answer or setActive) is sent before a hold that was
                // requested while waiting.
                if (wantsActive) go(result)
                if (inactive) result.setInactive(main, quiet("hold"))
                return true
            }
            result.disconnect(DisconnectCause(ended), main, quiet("disconnect"))
        }
        return false
    }

    /**
     * Marks the call as ended locally and returns true only if it was still live before this call.
     */
    @Synchronized
    private fun drop(): Boolean {
        val first = ended == null
        ended = DisconnectCause.LOCAL
        PearlTelecom.remove(this)
        return first
    }

    override fun onSetActive(wasCompleted: Consumer<Boolean>) {
        // held is read before the flag is cleared, so "unhold" is paged only on a real change from
        // held.
        val wasHeld = held
        synchronized(this) { inactive = false }
        if (wasHeld) PearlTelecom.page("unhold", conversationId)
        wasCompleted.accept(true)
    }

    override fun onSetInactive(wasCompleted: Consumer<Boolean>) {
        // "hold" is paged only when the call was not already inactive.
        val wasHeld = held
        synchronized(this) { inactive = true }
        if (!wasHeld) PearlTelecom.page("hold", conversationId)
        wasCompleted.accept(true)
    }

    /**
     * Outgoing calls start as answered, so go() goes straight to setActive.
     */
    private var answered = !incoming
    private var wantsActive = false
    private var inactive = false

    // Answers a still-ringing incoming call, otherwise marks the call active.
    private fun go(control: CallControl) {
        // An unanswered incoming call is answered with the current audio or video type rather than
        // set active.
        if (!answered) {
            control.answer(type(), main, object : OutcomeReceiver<Void, CallException> {
                override fun onResult(result: Void?) {
                    // Locks the call itself, because inside this object expression plain this is
                    // the receiver.
                    synchronized(this@PearlVoipCall) { answered = true }
                }

                override fun onError(error: CallException) = quiet("answer").onError(error)
            })
            return
        }
        control.setActive(main, quiet("active"))
    }

    @Synchronized
    override fun active() {
        // Repeated requests do nothing; if the control has not arrived yet, attach calls go later.
        if (ended != null || wantsActive) return
        wantsActive = true
        control?.let { go(it) }
    }

    @Synchronized
    override fun resume() {
        // Only acts on a held call; inactive is cleared and "unhold" paged only after Telecom
        // accepts setActive, unlike park(false), which clears it at once.
        if (ended != null || !inactive) return
        control?.setActive(main, object : OutcomeReceiver<Void, CallException> {
            override fun onResult(result: Void?) {
                synchronized(this@PearlVoipCall) { inactive = false }
                PearlTelecom.page("unhold", conversationId)
            }

            override fun onError(error: CallException) {
                Log.w("Pearl", "telecom resume refused: ${error.code}: ${error.message}")
            }
        })
    }

    override fun park(on: Boolean) {
        synchronized(this) {
            // The flag changes even without a control, and attach applies a pending hold once the
            // control exists.
            if (ended != null || inactive == on) return
            inactive = on
            val control = control ?: return
            if (on) control.setInactive(main, quiet("hold")) else control.setActive(main, quiet("unhold"))
        }
    }

    @Synchronized
    override fun finish(cause: Int) {
        if (ended != null) return
        // The mapped cause is stored so that attach can reuse it if the control arrives after the
        // call ended.
        val voipCause = PearlTelecom.voipCause(cause)
        ended = voipCause
        PearlTelecom.remove(this)
        control?.disconnect(DisconnectCause(voipCause), main, quiet("disconnect"))
    }

    /**
     * Bluetooth endpoints get "bt:" plus their identifier so that several headsets stay distinct;
     * other kinds use the kind string itself, and a null kind drops the endpoint.
     */
    private fun idOf(endpoint: CallEndpoint): String? = when (val kind = PearlTelecom.endpointKind(endpoint.endpointType, false)) {
        "bluetooth" -> "bt:${endpoint.identifier}"
        else -> kind
    }

    /**
     * Only Bluetooth routes keep their name, which CallAudio.carNamed also uses to pick the car
     * kind.
     */
    override fun routes(context: Context): List<TelecomRoute> = endpoints.mapNotNull {
            val id = idOf(it) ?: return@mapNotNull null
            val name = it.endpointName.toString()
            val car = it.endpointType == CallEndpoint.TYPE_BLUETOOTH &&
                CallAudio.carNamed(context, name)
            PearlTelecom.endpointKind(it.endpointType, car)?.let { kind ->
                TelecomRoute(id, kind, if (it.endpointType == CallEndpoint.TYPE_BLUETOOTH) name else "")
            }
        }

    override fun route(): String? = endpoint?.let(::idOf)
    override fun routeTo(id: String) {
        // An unknown id is ignored, and no change is requested for the endpoint already in use.
        val endpoint = endpoints.firstOrNull { idOf(it) == id } ?: return
        if (endpoint != this.endpoint) control?.requestCallEndpointChange(endpoint, main, quiet("route"))
    }

    // Before API 35 only unmuting is handled, directly on the microphone.
    override fun mute(context: Context, on: Boolean) {
        if (on == muted) return
        // On API 35+ muted is not set here; it follows once Telecom reports the change through
        // onMuteStateChanged.
        if (Build.VERSION.SDK_INT >= 35) control?.requestMuteState(on, main, quiet("mute"))
        else if (!on) PearlTelecom.unmuteMicrophone(context)
    }

    @Synchronized
    override fun video(on: Boolean) {
        // The flag changes on every API level, but only API 35+ tells Telecom about the new type.
        if (video == on) return
        video = on
        if (Build.VERSION.SDK_INT >= 35) control?.requestVideoState(type(), main, quiet("video"))
    }

    override fun onAnswer(videoState: Int, wasCompleted: Consumer<Boolean>) {
        // Setting wantsActive too means a later active() returns early instead of answering a
        // second time.
        synchronized(this) {
            answered = true
            wantsActive = true
        }
        // The page message is a fallback for when MainActivity cannot take the answer itself.
        if (!MainActivity.answerFromShell(context, conversationId))
            PearlTelecom.page("answer", conversationId)
        wasCompleted.accept(true)
    }

    override fun onDisconnect(disconnectCause: DisconnectCause, wasCompleted: Consumer<Boolean>) {
        // null if the call had already ended, true if it was never answered (a reject), and false
        // for a hangup of an answered call.
        val decision = synchronized(this) {
            if (ended != null) {
                null
            } else {
                ended = disconnectCause.code
                PearlTelecom.remove(this)
                !answered
            }
        }
        when (decision) {
            true -> {
                PearlTelecom.page("reject", conversationId)
                MessageService.decline(context, conversationId)
            }
            // If the shell cannot be paged, the conversation is declined through MessageService
            // instead.
            false -> if (!PearlTelecom.page("hangup", conversationId)) {
                MessageService.decline(context, conversationId)
            }
            null -> {}
        }
        wasCompleted.accept(true)
    }

    override fun onCallStreamingStarted(wasCompleted: Consumer<Boolean>) {
        // Streaming is refused by reporting the request as not completed.
        wasCompleted.accept(false)
    }

    override fun onCallEndpointChanged(newCallEndpoint: CallEndpoint) {
        endpoint = newCallEndpoint
        CallAudio.telecomRoute(newCallEndpoint.endpointType == CallEndpoint.TYPE_EARPIECE)
    }

    override fun onAvailableCallEndpointsChanged(available: MutableList<CallEndpoint>) {
        // Routes are computed before and after replacing the list so CallAudio can compare the
        // two.
        val before = routes(context)
        endpoints = available.toList()
        CallAudio.telecomRoutes(before, routes(context))
    }

    override fun onMuteStateChanged(isMuted: Boolean) {
        // Repeated reports of the same state do not page the shell again.
        if (isMuted == muted) return
        muted = isMuted
        PearlTelecom.pageMuted(isMuted, conversationId)
    }

    override fun onCallStreamingFailed(reason: Int) {}

    override fun onEvent(event: String, extras: Bundle) {}
}
