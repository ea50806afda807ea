package app.zenberex.shell

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.telecom.VideoProfile

/**
 * One self-managed Telecom call for a conversation. Actions taken in the system call UI
 * (answer, reject, hang-up, hold, mute) are forwarded to the page through [PearlTelecom];
 * audio routes are reported and switched through Telecom's call audio state.
 */
class PearlConnection(
    private val context: Context,
    override val conversationId: String,
    override val name: String,
    mode: String,
) : Connection(), TelecomCall {

    /** Whether the call was offered as a video call. */
    private val video = mode == "video"

    /** True while an answer from the page is waiting to be applied on Telecom's side. */
    @Volatile private var answering = false

    /**
     * A call on hold still counts as held and as live; only STATE_ACTIVE and STATE_HOLDING count
     * as live.
     */
    override val held: Boolean get() = state == STATE_HOLDING
    override val live: Boolean get() = state == STATE_ACTIVE || state == STATE_HOLDING

    init {
        // Self-managed: the app supplies its own call UI and Telecom only arbitrates audio and the
        // system call surfaces.
        connectionProperties = PROPERTY_SELF_MANAGED
        connectionCapabilities = (CAPABILITY_HOLD or CAPABILITY_SUPPORT_HOLD or CAPABILITY_MUTE)
        setAudioModeIsVoip(true)
        setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED)
        setAddress(PearlTelecom.address(conversationId), TelecomManager.PRESENTATION_ALLOWED)
        setVideoState(if (video) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY)
    }

    /** Delivers an action to the page through [PearlTelecom.page]. */
    private fun page(t: String) = PearlTelecom.page(t, conversationId)

    /** Marks the call active, unless an answer from the page is still pending. */
    override fun active() {
        // While an answer is pending, the task posted by answerHere makes the call active, so
        // calling setActive here would do it twice.
        if (!answering) setActive()
    }

    /**
     * The page has already answered this call: go active on the main thread, unless the
     * call ended first.
     */
    internal fun answerHere() {
        // Set before posting, so that active() and onShowIncomingCallUi back off until the
        // main-thread task runs.
        answering = true
        Handler(Looper.getMainLooper()).post {
            // finish may run before this task does; a call that has ended must not become active.
            if (!done && answering) {
                answering = false
                setActive()
            }
        }
    }

    override fun resume() {
        // Goes through onUnhold, so the page also receives "unhold".
        if (state == STATE_HOLDING) onUnhold()
    }

    override fun park(on: Boolean) {
        // Driven by the page, so this switches state directly and sends nothing back to it.
        if (done) return
        if (on && state == STATE_ACTIVE) setOnHold()
        else if (!on && state == STATE_HOLDING) setActive()
    }

    override fun video(on: Boolean) {
        setVideoState(if (on) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY)
    }

    /**
     * Only lifts a Telecom-side mute; muting never reaches Telecom from here.
     */
    override fun mute(context: Context, on: Boolean) {
        // Telecom holds the microphone muted but the page wants it back on.
        if (muted && !on) PearlTelecom.unmuteMicrophone(context)
    }

    override fun routes(context: Context): List<TelecomRoute> {
        // Until Telecom reports an audio state, there are no routes to offer.
        val audio = callAudioState ?: return emptyList()
        val supported = audio.supportedRouteMask
        val out = mutableListOf<TelecomRoute>()
        if (supported and CallAudioState.ROUTE_EARPIECE != 0)
            out.add(TelecomRoute("earpiece", "earpiece", ""))
        if (supported and CallAudioState.ROUTE_SPEAKER != 0)
            out.add(TelecomRoute("speaker", "speaker", ""))
        if (supported and CallAudioState.ROUTE_WIRED_HEADSET != 0)
            out.add(TelecomRoute("wired", "wired", ""))
        if (supported and CallAudioState.ROUTE_BLUETOOTH != 0) {
            // Per-device Bluetooth lists exist only from API 28.
            val devices = if (Build.VERSION.SDK_INT >= 28) audio.supportedBluetoothDevices.toList() else emptyList()
            // Without a device list, offer one generic Bluetooth route.
            if (devices.isEmpty()) out.add(TelecomRoute("bt", "bluetooth", ""))
            for (device in devices) out.add(TelecomRoute(bluetoothId(device),
                if (CallAudio.isCar(device)) "car" else "bluetooth", CallAudio.nameOf(device)))
        }
        return out
    }

    override fun route(): String? {
        val audio = callAudioState ?: return null
        return when (audio.route) {
            CallAudioState.ROUTE_EARPIECE -> "earpiece"
            CallAudioState.ROUTE_SPEAKER -> "speaker"
            CallAudioState.ROUTE_WIRED_HEADSET -> "wired"
            CallAudioState.ROUTE_BLUETOOTH -> if (Build.VERSION.SDK_INT >= 28)
                // Falls back to the generic "bt" id when no device is active or the API is below
                // 28.
                audio.activeBluetoothDevice?.let(::bluetoothId) ?: "bt" else "bt"
            else -> null
        }
    }

    override fun routeTo(id: String) {
        when {
            id == "speaker" -> setAudioRoute(CallAudioState.ROUTE_SPEAKER)
            // Telecom picks the wired headset when one is plugged in, so both ids make the same
            // request.
            id == "earpiece" || id == "wired" -> setAudioRoute(CallAudioState.ROUTE_WIRED_OR_EARPIECE)
            id.startsWith("bt:") && Build.VERSION.SDK_INT >= 28 -> {
                val device = callAudioState?.supportedBluetoothDevices?.firstOrNull { bluetoothId(it) == id }
                // A device that is no longer listed falls back to generic Bluetooth routing.
                if (device != null) requestBluetoothAudio(device) else setAudioRoute(CallAudioState.ROUTE_BLUETOOTH)
            }
            else -> setAudioRoute(CallAudioState.ROUTE_BLUETOOTH)
        }
    }

    /** A stable route id for a Bluetooth device: its address, prefixed with "bt:". */
    private fun bluetoothId(device: BluetoothDevice) = "bt:${device.address}"

    @Volatile private var done = false
    override fun finish(cause: Int) {
        // Makes finish idempotent; done is set before teardown, so calls made during teardown
        // return at once.
        if (done) return
        done = true
        try {
            // Teardown errors are swallowed so that remove always runs.
            setDisconnected(DisconnectCause(cause)); destroy()
        } catch (_: Exception) {}
        PearlTelecom.remove(this)
    }

    override fun onShowIncomingCallUi() {
        // The page has already answered, so no ringing UI is shown.
        if (answering) return
        val show = PearlTelecom.shown(conversationId)
        if (show != null) show() else MessageService.ring(
            context, conversationId, callerDisplayName ?: "", if (video) "video" else "voice")
    }

    override fun onAnswer(videoState: Int) = onAnswer()

    /**
     * The page is told only when the shell could not take the answer itself.
     */
    override fun onAnswer() { if (!MainActivity.answerFromShell(context, conversationId)) page("answer") }

    override fun onReject() { page("reject"); MessageService.decline(context, conversationId); finish(DisconnectCause.REJECTED) }

    override fun onDisconnect() {
        // When page returns false, the call is declined through MessageService instead.
        if (!page("hangup")) MessageService.decline(context, conversationId)
        finish(DisconnectCause.LOCAL)
    }

    override fun onAbort() = finish(DisconnectCause.CANCELED)

    override fun onSilence() { MessageService.silence(context, conversationId) }

    override fun onHold() {
        // The guard keeps a repeated hold from sending the page a duplicate message.
        if (state == STATE_HOLDING) return
        page("hold"); setOnHold()
    }

    override fun onUnhold() {
        if (state == STATE_ACTIVE) return
        page("unhold"); setActive()
    }

    override fun onCallAudioStateChanged(state: CallAudioState) {
        // Tell CallAudio whether Telecom routed to the earpiece, and pass mute changes to the page.
        CallAudio.telecomRoute(state.route == CallAudioState.ROUTE_EARPIECE)
        // The page hears only actual changes, not every audio-state callback.
        if (state.isMuted != muted) { muted = state.isMuted; PearlTelecom.pageMuted(muted, conversationId) }
    }

    @Volatile private var muted = false
}
