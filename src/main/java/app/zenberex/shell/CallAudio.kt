package app.zenberex.shell

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.WindowManager

import androidx.core.content.ContextCompat

import java.util.concurrent.Executor

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The call's audio. It starts the foreground [CallService], claims audio focus and drops
 * to MODE_IN_COMMUNICATION, watches which outputs exist, and chooses where sound goes —
 * by the call's remembered choice, else the nearest connected output (car, then Bluetooth,
 * hearing aid, wired, usb), else speaker or earpiece — re-choosing when outputs change
 * underneath a live call.
 */
object CallAudio {
    val inCall: Boolean get() = active

    private class Output(val id: String, val kind: String, val name: String, val device: AudioDeviceInfo?)

    private var active = false
    private var telecom = false
    private var video = false
    private var speaker = false
    // The foreground conversation and the user's remembered choice for it (null = auto).
    private var callId: String? = null
    private var chosen: String? = null
    // What we last made the system use.
    private var current: String? = null
    private var previousMode: Int? = null
    private var focus: AudioFocusRequest? = null
    private var legacyFocusHeld = false
    private var deviceCallback: AudioDeviceCallback? = null
    private var commListener: Any? = null
    private var host: MainActivity? = null
    private var offered = false
    private var proximity: PowerManager.WakeLock? = null

    private val main = Handler(Looper.getMainLooper())

    private val listOrder = listOf("earpiece", "speaker", "wired", "usb", "hearing", "bluetooth", "car")
    // Best-first for the automatic pick; speaker/earpiece have their own rule.
    private val nearOrder = listOf("car", "bluetooth", "hearing", "wired", "usb")
    /**
     * These are the kinds that count as a newly attached output, both for device arrivals and for
     * changes to Telecom routes.
     */
    private val attached = nearOrder.toSet()

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            // A loss is only reported. The mode and route are left as they are until focus comes
            // back.
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> host?.dispatchShellEvent("pearl:audiofocus", "'loss'")
            AudioManager.AUDIOFOCUS_GAIN -> {
                val a = host ?: return@OnAudioFocusChangeListener
                // Mode and route are taken again on regaining focus, because the holder in between
                // may have changed the mode.
                try { a.audio().mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Exception) { }
                reassert(a)
                a.dispatchShellEvent("pearl:audiofocus", "'gain'")
            }
        }
    }

    fun hasEarpiece(context: Context): Boolean = try {
        context.audio().getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
    } catch (_: Exception) { false }

    private fun Context.audio(): AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun bluetoothAllowed(a: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            ContextCompat.checkSelfPermission(a, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    @Synchronized
    fun begin(context: Context, onSpeaker: Boolean, withVideo: Boolean = false, id: String? = null): Boolean =
        try {
            val audio = context.audio()
            host = context as? MainActivity
            // Telecom ownership is decided only when a call starts; a repeated begin for the same
            // call keeps the earlier answer.
            if (!active) telecom = PearlTelecom.owns(id)
            val wasActive = active
            // Only a fresh call clears the remembered choice and call id, so calling begin again
            // mid-call (for example to add video) keeps the user's route.
            if (!wasActive) chosen = null
            if (!wasActive) callId = id
            if (!wasActive && telecom) {
                // Telecom owns focus and mode for its calls.
                active = true
            } else if (!wasActive) {
                previousMode = audio.mode
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                        .setAudioAttributes(attrs)
                        .setOnAudioFocusChangeListener(focusListener, main)
                        .build()
                    audio.requestAudioFocus(req)
                    focus = req
                } else {
                    @Suppress("DEPRECATION")
                    audio.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    legacyFocusHeld = true
                }
                // Communication mode for the length of the call.
                audio.mode = AudioManager.MODE_IN_COMMUNICATION
                watchDevices(audio)
                active = true
            }
            // Keep the call in a foreground service.
            CallService.start(context, false, withVideo, id, PearlTelecom.nameOf(id))
            setVideo(context, withVideo)
            this.speaker = onSpeaker
            // Route to the best output now, and offer Bluetooth if one is waiting.
            reassert(context)
            offerBluetooth(context)
            true
        } catch (_: Exception) {
            // If begin fails before the call counts as active, the focus and mode it may already
            // have taken are given back. A failure after active is set leaves the call active but
            // still returns false.
            if (!active) dropFocus(context)
            false
        }

    private fun dropFocus(a: Context) {
        try {
            val audio = a.audio()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focus?.let { audio.abandonAudioFocusRequest(it) }
            } else if (legacyFocusHeld) {
                @Suppress("DEPRECATION")
                audio.abandonAudioFocus(focusListener)
            }
            previousMode?.let { audio.mode = it }
        } catch (_: Exception) { }
        focus = null
        legacyFocusHeld = false
        previousMode = null
    }

    @Synchronized
    fun setVideo(context: Context, on: Boolean) {
        video = on
        // The service is told about video only during a call, but the screen flag follows the
        // setting either way.
        if (active) CallService.setVideo(context, on)
        keepScreen(context, on)
    }

    /// Keep the screen on for the length of a video call, and release it otherwise.
    private fun keepScreen(a: Context, on: Boolean) {
        val win = (a as? Activity) ?: return
        // Window flags must be touched on the UI thread.
        win.runOnUiThread {
            try {
                if (on) win.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else win.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } catch (_: Exception) { }
        }
    }

    private fun watchDevices(audio: AudioManager) {
        // Registration happens once per call. end clears the callback so the next call registers
        // again.
        if (deviceCallback != null) return
        val cb = object : AudioDeviceCallback() {
            // Outputs already connected when watching starts; registration reports these as added.
            private val present = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.id }.toMutableSet()
            override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
                val a = host ?: return
                // What just arrived, as ids: a newly attached output becomes the choice,
                // rather than whatever was already connected.
                val ids = added.filter { present.add(it.id) }.mapNotNull { info -> kindOf(a, info)?.takeIf { it in attached }?.let { kind -> idOf(info, kind) } }
                // When several outputs arrive together, the last one wins.
                if (ids.isNotEmpty()) chosen = ids.last()
                reassert(a)
                offerBluetooth(a)
                // One delayed retry after a device arrives.
                if (ids.isNotEmpty()) main.postDelayed({ host?.let { reassert(it) } }, 700)
            }
            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
                removed.forEach { present.remove(it.id) }
                val a = host ?: return
                val ids = removed.map { info -> kindOf(a, info)?.let { idOf(info, it) } }.filterNotNull().toSet()
                // The remembered choice is only remembered while it's attached.
                if (chosen != null && chosen in ids) chosen = null
                reassert(a)
            }
        }
        try {
            audio.registerAudioDeviceCallback(cb, main)
            deviceCallback = cb
        } catch (_: Exception) { deviceCallback = null }
        // Track which device the system is using for the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && commListener == null) {
            try {
                val l = AudioManager.OnCommunicationDeviceChangedListener { d ->
                    synchronized(CallAudio) {
                        val a = host ?: return@OnCommunicationDeviceChangedListener
                        // A device kindOf does not recognise leaves current null.
                        current = d?.let { x -> kindOf(a, x)?.let { idOf(x, it) } }
                        // The proximity sensor only guards the holding position (earpiece), so it is held
                        // then and released the moment the sound leaves for anything else.
                        if (current == "earpiece") holdProximity(a) else releaseProximity()
                        announce()
                    }
                }
                // The executor posts onto the main handler, so this listener runs on the same
                // thread as the device callback.
                audio.addOnCommunicationDeviceChangedListener(Executor { main.post(it) }, l)
                commListener = l
            } catch (_: Exception) { commListener = null }
        }
    }

    /** A stable id for a concrete device. The fixed outputs have fixed ids; everything else is
     *  scoped by type and address so two different cars are two different choices. */
    private fun idOf(info: AudioDeviceInfo, kind: String): String =
        if (kind == "earpiece" || kind == "speaker") kind else "dev:${info.type}:${addressOf(info)}"

    @Suppress("DEPRECATION")
    private fun addressOf(info: AudioDeviceInfo): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.address else null

    /** Which of our kinds a device is, for us to both offer and RECOGNISE being attached.
     *  null for anything we neither offer nor would ever choose. */
    private fun kindOf(a: Context, info: AudioDeviceInfo): String? = when (info.type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
        AudioDeviceInfo.TYPE_HEARING_AID -> "hearing"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER ->
            if (isCar(a, addressOf(info))) "car" else "bluetooth"
        else -> null
    }

    private fun isCar(a: Context, address: String?): Boolean {
        // Without an address or the Bluetooth permission, a car cannot be told apart and is
        // treated as plain "bluetooth".
        if (address.isNullOrEmpty() || !bluetoothAllowed(a)) return false
        return try {
            val adapter = (a.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                ?: return false
            isCar(adapter.getRemoteDevice(address))
        } catch (_: Exception) { false }
    }

    internal fun isCar(device: BluetoothDevice): Boolean = try {
        // Car audio (0x0420) or hands-free (0x0408) device class.
        val major = device.bluetoothClass?.deviceClass
        major == 0x0420 || major == 0x0408
    } catch (_: Exception) { false }

    internal fun nameOf(device: BluetoothDevice): String = try { device.name ?: "" } catch (_: Exception) { "" }

    /** Whether a bonded Bluetooth device with this name is a car. */
    internal fun carNamed(context: Context, name: String): Boolean {
        if (name.isEmpty() || !bluetoothAllowed(context)) return false
        return try {
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                ?.bondedDevices?.orEmpty()
                ?.any { nameOf(it) == name && isCar(it) } == true
        } catch (_: Exception) { false }
    }

    /** Everything we can actually use right now, in display order. */
    private fun outputs(a: Context): List<Output> {
        // During a Telecom call, its route set is the list.
        PearlTelecom.current()?.let { call ->
            return call.routes(a)
                .map { Output(it.id, it.kind, it.name, null) }
                .sortedBy { listOrder.indexOf(it.kind) }
        }

        val audio = a.audio()
        val gotBluetooth = bluetoothAllowed(a)
        val modern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        val raw = if (modern) {
            audio.availableCommunicationDevices
        } else {
            @Suppress("DEPRECATION") audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        }
        val list = LinkedHashMap<String, Output>()
        for (i in raw) {
            val kind = kindOf(a, i) ?: continue
            // Without the Bluetooth permission, Bluetooth outputs are left out.
            if (!gotBluetooth && (kind == "bluetooth" || kind == "car")) continue
            // Hearing aids are only offered on Android 12+.
            if (!modern && kind == "hearing") continue
            val id = idOf(i, kind)
            // Duplicate ids keep the first device seen.
            list.getOrPut(id) { Output(id, kind, i.productName?.toString() ?: "", i) }
        }
        // Before Android 12, a plugged-in headset takes the earpiece's place.
        if (!modern && list.values.any { it.kind == "wired" || it.kind == "usb" }) {
            list.remove("earpiece")
        }
        // Any kind missing from listOrder gets index -1 and sorts ahead of all others. The sort is
        // stable, so within one kind the raw order is kept.
        return list.values.sortedBy { listOrder.indexOf(it.kind) }
    }

    private fun pick(list: List<Output>): Output? {
        // The user's word wins, then the best thing that is there, then the floor.
        list.firstOrNull { it.id == chosen }?.let { return it }
        // Within a kind, the last entry is taken. Of two Bluetooth headsets, the one listed later
        // wins.
        for (k in nearOrder) { list.lastOrNull { it.kind == k }?.let { return it } }
        val floor = if (speaker) "speaker" else "earpiece"
        // This returns null only when the list is empty. If neither the speaker nor the earpiece
        // exists, the first listed output is used.
        return list.firstOrNull { it.kind == floor } ?: list.firstOrNull()
    }

    /** The one toggle. Kind-level, as before; announces what it chose underneath. */
    @Synchronized
    fun route(context: Context, onSpeaker: Boolean): Boolean {
        speaker = onSpeaker
        // Turning the speaker off clears the choice instead of pinning the earpiece, so a
        // connected headset or car can still win the automatic pick.
        chosen = if (onSpeaker) "speaker" else null
        return reassert(context)
    }

    /** A deliberate choice, remembered for the life of the call. */
    @Synchronized
    fun routeTo(context: Context, id: String): Boolean {
        // The speaker flag follows only the two fixed outputs. It decides the floor that pick uses
        // once a chosen device goes away.
        if (id == "speaker" || id == "earpiece") speaker = id == "speaker"
        chosen = id
        return reassert(context)
    }

    /** Re-take the choice. Called after mode churn, on device changes, and by the delayed retry. */
    @Synchronized
    fun reassert(context: Context): Boolean {
        // Before begin or after end, this does nothing and reports failure.
        if (!active) return false
        var ok = false
        try {
            val target = pick(outputs(context))
            val call = PearlTelecom.current()
            if (call != null) {
                // Telecom owns the route during its calls; ask it.
                target?.let { call.routeTo(it.id) }
                ok = true
            } else {
                ok = routeDirect(context, target)
            }
        } catch (_: Exception) { }
        // The current state is announced even when routing failed.
        announce()
        return ok
    }

    /** Route directly through AudioManager: the communication device on Android 12+, the
     *  speaker and SCO toggles before that. */
    private fun routeDirect(a: Context, target: Output?): Boolean = try {
        val audio = a.audio()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val device = target?.device
            // Only outputs backed by an AudioDeviceInfo can be set. If setting fails, the
            // communication device is cleared and current becomes null.
            val ok = device != null && audio.setCommunicationDevice(device)
            if (!ok) audio.clearCommunicationDevice()
            current = if (ok) target?.id else null
        } else {
            // The speakerphone is switched off before SCO starts, so the call does not play on
            // both.
            if (target?.kind == "bluetooth" || target?.kind == "car") {
                @Suppress("DEPRECATION") audio.isSpeakerphoneOn = false
                @Suppress("DEPRECATION") audio.startBluetoothSco()
                @Suppress("DEPRECATION") audio.isBluetoothScoOn = true
            } else {
                // SCO is stopped only when it is on, so routing between non-Bluetooth outputs
                // never touches it.
                if (audio.isBluetoothScoOn) {
                    @Suppress("DEPRECATION") audio.isBluetoothScoOn = false
                    @Suppress("DEPRECATION") audio.stopBluetoothSco()
                }
                @Suppress("DEPRECATION") audio.isSpeakerphoneOn = target?.kind == "speaker"
            }
            current = target?.id
        }
        // Only the earpiece gets the proximity guard.
        if (current == "earpiece") holdProximity(a) else releaseProximity()
        true
    } catch (_: Exception) { false }

    /** Telecom reports where it routed the call. */
    @Synchronized
    fun telecomRoute(earpiece: Boolean) {
        val a = host ?: return
        if (earpiece) holdProximity(a) else releaseProximity()
        announce()
    }

    /** Telecom would not take this call; start it again with our own focus and routing. */
    @Synchronized
    fun telecomRefused(conversationId: String) {
        if (!active || !telecom || callId != conversationId) return
        val a = host ?: return
        telecom = false
        // Clearing both flags makes begin treat this as a fresh start. Telecom ownership is
        // checked again, and the remembered choice is reset.
        active = false
        begin(a, speaker, video, conversationId)
    }

    /** Telecom's routes changed underneath a live call. */
    @Synchronized
    fun telecomRoutes(before: List<TelecomRoute>, after: List<TelecomRoute>) {
        val a = host ?: return
        // Forget a choice that is no longer available.
        if (chosen != null && after.none { it.id == chosen }) chosen = null
        // Something we can use just arrived — take it, on the same rule as onAudioDevicesAdded.
        if (before.isNotEmpty()) {
            after.lastOrNull { it.kind in attached && before.none { p -> p.id == it.id } }
                ?.let { chosen = it.id }
        }
        reassert(a)
    }

    /** Ask for the Bluetooth permission, once per call, when a Bluetooth device is waiting. */
    private fun offerBluetooth(a: Context) {
        // The offered flag is set only once a host exists and is cleared only by end, so the
        // prompt is asked at most once per call.
        if (offered || !bluetoothWaiting(a)) return
        host?.let { ctx ->
            offered = true
            main.post { ctx.askInContext("bluetooth") }
        }
    }

    /** A Bluetooth output is connected but the app is not allowed to use it. */
    private fun bluetoothWaiting(a: Context): Boolean {
        if (bluetoothAllowed(a)) return false
        return try {
            a.audio().getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .any { it.type in bluetoothTypes }
        } catch (_: Exception) { false }
    }

    /**
     * This set is wider than the kinds kindOf recognises. A2DP and hearing aids still count as a
     * waiting Bluetooth device for the permission prompt.
     */
    private val bluetoothTypes = setOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER,
    )

    @Synchronized
    @Throws(JSONException::class)
    fun routesJson(context: Context): String {
        // While no call is active, outputs are reported as an empty list.
        val outs = if (active) outputs(context) else emptyList()
        // During a Telecom call, report Telecom's current route.
        val cur = PearlTelecom.current()?.route() ?: current
        val arr = JSONArray()
        for (o in outs) arr.put(JSONObject().put("id", o.id).put("kind", o.kind).put("name", o.name))
        return JSONObject().put("current", cur ?: JSONObject.NULL).put("outputs", arr).put("ask", active && bluetoothWaiting(context)).toString()
    }

    private fun announce() {
        val a = host ?: return
        // If the JSON cannot be built, no event is sent.
        val j = try { routesJson(a) } catch (_: Exception) { return }
        a.dispatchShellEvent("pearl:audioroute", j)
    }

    @Synchronized
    fun end(context: Context) {
        offered = false
        callId = null
        // A Telecom call never registered the callbacks, focus or mode change that the other
        // branch undoes, so only the routing state is reset.
        if (telecom) {
            telecom = false
            active = false
            chosen = null
            current = null
        } else {
            try {
                val audio = context.audio()
                deviceCallback?.let { audio.unregisterAudioDeviceCallback(it) }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (commListener as? AudioManager.OnCommunicationDeviceChangedListener)
                        ?.let { audio.removeOnCommunicationDeviceChangedListener(it) }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audio.clearCommunicationDevice()
                } else {
                    @Suppress("DEPRECATION") if (audio.isBluetoothScoOn) {
                        @Suppress("DEPRECATION") audio.isBluetoothScoOn = false
                        @Suppress("DEPRECATION") audio.stopBluetoothSco()
                    }
                    @Suppress("DEPRECATION") audio.isSpeakerphoneOn = false
                }
                // Back to normal mode, unless a phone call was ringing or in progress before this one.
                if (previousMode != AudioManager.MODE_IN_CALL && previousMode != AudioManager.MODE_RINGTONE) {
                    audio.mode = AudioManager.MODE_NORMAL
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) focus?.let { audio.abandonAudioFocusRequest(it) }
                else if (legacyFocusHeld) @Suppress("DEPRECATION") audio.abandonAudioFocus(focusListener)
            } catch (_: Exception) { }
            // These fields are cleared even if the teardown above threw, so a later begin starts
            // from scratch.
            deviceCallback = null
            commListener = null
            chosen = null
            current = null
            focus = null
            legacyFocusHeld = false
            previousMode = null
            active = false
        }
        speaker = false
        keepScreen(context, false)
        video = false
        releaseProximity()
        // Clearing host makes the device, focus and Telecom callbacks return early until the next
        // begin.
        host = null
        CallService.stop(context)
    }

    /** Let the proximity sensor turn the screen off while the phone is held to the ear. */
    private fun holdProximity(a: Context) {
        // A lock that is already held is kept, so repeated earpiece reports never stack.
        if (proximity != null) return
        try {
            val pm = a.getSystemService(Context.POWER_SERVICE) as PowerManager
            // On hardware without a proximity wake lock, the screen is simply left alone.
            if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
            proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "pearl:call").apply {
                // The lock is not reference-counted, so one release frees it however many times
                // acquire ran.
                setReferenceCounted(false)
                acquire()
            }
        } catch (_: Exception) { proximity = null }
    }

    private fun releaseProximity() {
        try { proximity?.takeIf { it.isHeld }?.release() } catch (_: Exception) { }
        proximity = null
    }
}
