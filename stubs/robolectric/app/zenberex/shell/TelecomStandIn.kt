// Stand-in for the phone's Telecom service holding self-managed VoIP calls (TelecomManager.addCall and its CallControl).
package app.zenberex.shell

import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.OutcomeReceiver
import android.os.ResultReceiver
import android.telecom.CallAttributes
import android.telecom.CallControl
import android.telecom.CallControlCallback
import android.telecom.CallEndpoint
import android.telecom.CallEventCallback
import android.telecom.CallException
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.android.internal.telecom.ICallControl
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager

/**
 * Robolectric's TelecomManager has no Telecom service behind addCall, so it throws. Here addCall
 * takes the call when its account is registered, hands the app a real CallControl whose requests
 * (answer, set active/inactive, disconnect, mute, video) this Telecom answers, and keeps the call
 * in [calls], where a run plays the system's side: [Call.answer], [Call.reject], [Call.hangUp],
 * [Call.hold], each reaching the app's CallControlCallback on its executor.
 */
@Implements(TelecomManager::class)
class TelecomStandIn : ShadowTelecomManager() {
    @Implementation(minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    protected fun addCall(
        attributes: CallAttributes,
        executor: Executor,
        receiver: OutcomeReceiver<CallControl, CallException>,
        control: CallControlCallback,
        events: CallEventCallback,
    ) {
        if (getPhoneAccount(attributes.phoneAccountHandle) == null) {
            executor.execute { receiver.onError(CallException("account not registered", CallException.CODE_ERROR_UNKNOWN)) }
            return
        }
        val call = Call(attributes, executor, control, events)
        calls += call
        executor.execute { receiver.onResult(CallControl(call.id, call)) }
    }

    /** One call Telecom holds: its state ("ringing", "dialing", "active", "held", "ended") and its server side. */
    class Call(
        val attributes: CallAttributes,
        private val executor: Executor,
        private val control: CallControlCallback,
        private val events: CallEventCallback,
    ) : ICallControl {
        val id: String = UUID.randomUUID().toString()
        val address: Uri get() = attributes.address
        @Volatile var state = if (attributes.direction == CallAttributes.DIRECTION_INCOMING) "ringing" else "dialing"
            private set

        /** The user answered on the system's incoming-call screen. */
        fun answer() = executor.execute { control.onAnswer(attributes.callType) { if (it) state = "active" } }

        /** The user declined on the system's incoming-call screen. */
        fun reject() = ask(DisconnectCause.REJECTED)

        /** The other party hung up. */
        fun hangUp() = ask(DisconnectCause.REMOTE)

        /** The system puts the call on hold ([on]) or takes it back. */
        fun hold(on: Boolean) = executor.execute {
            if (on) control.onSetInactive { if (it) state = "held" } else control.onSetActive { if (it) state = "active" }
        }

        private fun ask(cause: Int) = executor.execute { control.onDisconnect(DisconnectCause(cause)) { if (it) end() } }

        private fun end() { state = "ended"; calls.remove(this) }

        private fun done(result: ResultReceiver) = result.send(TelecomManager.TELECOM_TRANSACTION_SUCCESS, null)

        private fun refuse(result: ResultReceiver, why: String) = result.send(CallException.CODE_ERROR_UNKNOWN,
            Bundle().apply { putParcelable(CallException.TRANSACTION_EXCEPTION_KEY, CallException(why, CallException.CODE_ERROR_UNKNOWN)) })

        override fun setActive(callId: String, result: ResultReceiver) =
            if (state == "ended") refuse(result, "call ended") else { state = "active"; done(result) }

        override fun answer(videoState: Int, callId: String, result: ResultReceiver) =
            if (state != "ringing") refuse(result, "call is not ringing") else { state = "active"; done(result) }

        override fun setInactive(callId: String, result: ResultReceiver) =
            if (state != "active" && state != "held") refuse(result, "call is not active") else { state = "held"; done(result) }

        override fun disconnect(callId: String, cause: DisconnectCause, result: ResultReceiver) { end(); done(result) }

        override fun startCallStreaming(callId: String, result: ResultReceiver) = refuse(result, "no streaming app")

        override fun requestCallEndpointChange(endpoint: CallEndpoint, result: ResultReceiver) = refuse(result, "endpoint not available")

        override fun setMuteState(muted: Boolean, result: ResultReceiver) {
            done(result)
            executor.execute { events.onMuteStateChanged(muted) }
        }

        override fun sendEvent(callId: String, event: String, extras: Bundle) {}

        override fun requestVideoState(videoState: Int, callId: String, result: ResultReceiver) {
            done(result)
            executor.execute { events.onVideoStateChanged(videoState) }
        }

        override fun asBinder() = Binder()
    }

    companion object {
        /** The calls Telecom holds now, oldest first. */
        val calls = CopyOnWriteArrayList<Call>()

        /** The call Telecom holds for [address], if any. */
        fun call(address: Uri): Call? = calls.lastOrNull { it.address == address }
    }
}
