package app.zenberex.shell

import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Telecom bridge for Pearl calls. A call joins the system voice-call stack
 * through a self-managed phone account. On 26-33 calls are added through the
 * connection service; on 34+ they go through [PearlVoipCall].
 */
object PearlTelecom {
    /**
     * This must match the scheme the account lists as supported and the one address() builds.
     */
    const val SCHEME = "zenberex"
    const val EXTRA_CONVERSATION = "conversationId"
    const val EXTRA_NAME = "fromName"
    const val EXTRA_MODE = "mode"

    /**
     * Together with the service component, this id identifies the account, so a different id gives
     * a different account.
     */
    private const val ACCOUNT_ID = "pearl"

    /**
     * Volatile makes the flag visible across threads without a lock.
     */
    @Volatile
    private var registered = false

    // conversationId -> live call.
    private val calls = ConcurrentHashMap<String, TelecomCall>()

    // conversationId -> (ring, refused) callbacks of an incoming call the
    // system has not yet shown or refused.
    private val waiting = ConcurrentHashMap<String, Pair<() -> Unit, () -> Unit>>()

    // Calls the user answered before the system added them.
    private val answers = ConcurrentHashMap<String, Boolean>()

    /** Self-managed phone accounts need Android 8. */
    val supported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /** Android 14 and up use the VoIP call path. */
    val voip: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    fun address(conversationId: String): Uri = Uri.fromParts(SCHEME, conversationId, null)

    private fun manager(context: Context): TelecomManager? =
        context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager

    private fun handle(context: Context): PhoneAccountHandle =
        PhoneAccountHandle(
            ComponentName(context.applicationContext, PearlConnectionService::class.java),
            ACCOUNT_ID,
        )

    /** Register the account if the system will hold one. Idempotent and fail-soft:
     *  a refused account returns null instead of throwing. */
    private fun account(context: Context): PhoneAccountHandle? {
        val handle = handle(context)
        if (registered) return handle
        return try {
            val manager = manager(context) ?: return null
            val builder = PhoneAccount.builder(handle, context.getString(R.string.app_name))
                .setCapabilities(capabilities())
                .addSupportedUriScheme(SCHEME)
            manager.registerPhoneAccount(builder.build())
            // This is set only after registerPhoneAccount returns, so a refused or throwing
            // attempt is retried on the next call.
            registered = true
            handle
        } catch (e: Exception) {
            Log.w("Pearl", "telecom account refused: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    // PhoneAccount capability bit masks.
    private fun capabilities(): Int =
        if (voip) {
            // The VoIP path registers a different mask than the connection-service path.
            263176
        } else {
            2056
        }

    /**
     * Names an audio endpoint type. Null for an endpoint this build cannot drive.
     */
    fun endpointKind(type: Int, car: Boolean): String? = when (type) {
        1 -> "earpiece"
        // Type 2 splits by the car flag.
        2 -> if (car) "car" else "bluetooth"
        3 -> "wired"
        4 -> "speaker"
        else -> null
    }

    /** Find the live call of one conversation, or with no id the front call. */
    fun connection(conversationId: String?): TelecomCall? =
        if (conversationId.isNullOrEmpty()) current() else calls[conversationId]

    /** The call shared controls (mute, camera) go to: the front one. */
    fun current(): TelecomCall? = front(calls.values)

    /**
     * A live, unheld call outranks an unheld one, which outranks a held one;
     * within a tier the first one wins.
     */
    internal fun front(list: Collection<TelecomCall>): TelecomCall? = list.minByOrNull {
        // Ranks: live and unheld is 0, unheld but not live is 1, held is 2; minByOrNull keeps the
        // first lowest rank in the map's iteration order.
        when {
            it.live && !it.held -> 0
            !it.held -> 1
            else -> 2
        }
    }

    /**
     * With a null or empty id, this is true whenever any call exists.
     */
    fun owns(conversationId: String?): Boolean = connection(conversationId) != null

    fun nameOf(conversationId: String?): String? = connection(conversationId)?.name

    /** Someone is calling. Returns true only when Telecom took the call and the
     *  ringing is its job; otherwise the caller keeps its own ringtone. */
    fun incoming(
        context: Context,
        conversationId: String,
        fromName: String,
        mode: String,
        ring: (() -> Unit)? = null,
        refused: (() -> Unit)? = null,
    ): Boolean {
        if (!supported || conversationId.isEmpty()) return false
        // A conversation that already has a live call is not added again.
        if (calls.containsKey(conversationId)) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val app = context.applicationContext
        // Without a given callback, fall back to the service's own ringing.
        val ringDefault = ring ?: {
            MessageService.ring(app, conversationId, fromName, mode)
        }
        val lostRace = refused ?: {
            MessageService.ring(app, conversationId, fromName, mode)
        }
        return try {
            val man = manager(context) ?: return false
            val account = account(context) ?: return false
            if (voip) {
                // Only the exact mode "video" starts a video call; any other mode is voice.
                val video = mode == "video"
                return PearlVoipCall(app, conversationId, fromName, true, video)
                    .add(man, account, ring ?: ringDefault, refused ?: lostRace)
            }
            // Ask the system first so a refused call never enters the waiting set.
            if (!man.isIncomingCallPermitted(account)) return false
            // The entry must exist before addNewIncomingCall, because the system may report the
            // call shown or refused right away; shown() takes the ring half and refused() the
            // other half.
            waiting[conversationId] = (ring ?: ringDefault) to lostRace
            val extras = Bundle().apply {
                putString(EXTRA_CONVERSATION, conversationId)
                putString(EXTRA_NAME, fromName)
                putString(EXTRA_MODE, mode)
            }
            man.addNewIncomingCall(account, extras)
            true
        } catch (e: Exception) {
            Log.w("Pearl", "telecom incoming refused: ${e.javaClass.simpleName}: ${e.message}")
            // A failed add must not leave a stale pair that a later shown() or refused() would
            // fire.
            waiting.remove(conversationId)
            false
        }
    }

    /** The system is showing the call: hand out its ring callback. */
    internal fun shown(conversationId: String): (() -> Unit)? =
        waiting.remove(conversationId)?.first

    /** The system will not show the call: hand out its refused callback. */
    internal fun refused(conversationId: String): (() -> Unit)? =
        waiting.remove(conversationId)?.second

    /** The user dialled out of Pearl: route the call through Pearl's own account. */
    fun outgoing(context: Context, conversationId: String, video: Boolean, name: String): Boolean {
        if (!supported || conversationId.isEmpty()) return false
        // As with incoming calls, a second call for the same conversation is refused.
        if (calls.containsKey(conversationId)) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        // An empty name falls back to the app name as the display name.
        val display = name.ifEmpty { context.getString(R.string.app_name) }
        return try {
            val man = manager(context) ?: return false
            val account = account(context) ?: return false
            if (voip) {
                val app = context.applicationContext
                return PearlVoipCall(app, conversationId, display, false, video)
                    .add(man, account, { }, { })
            }
            // Ask first so a refusal is a normal false rather than a thrown exception.
            if (!man.isOutgoingCallPermitted(account)) return false
            val address = address(conversationId)
            val extras = Bundle().apply {
                // Naming the handle makes placeCall use Pearl's self-managed account.
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
                putInt(
                    TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE,
                    if (video) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY,
                )
                putBundle(
                    TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS,
                    Bundle().apply {
                        putString(EXTRA_CONVERSATION, conversationId)
                        putString(EXTRA_NAME, display)
                        putString(EXTRA_MODE, if (video) "video" else "voice")
                    },
                )
            }
            // The address uses SCHEME, which the account lists as supported; for example,
            // address("c1") is zenberex:c1.
            man.placeCall(address, extras)
            true
        } catch (e: Exception) {
            Log.w("Pearl", "telecom outgoing refused: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    /**
     * The user chose to talk. Park every other riding call and make this
     * conversation's call active; if it is not known yet, add it as an
     * answered incoming call.
     */
    fun answer(context: Context, conversationId: String, video: Boolean, name: String): Boolean {
        if (!supported || conversationId.isEmpty()) return false
        // Other unheld live calls are put on hold first, so only this conversation's call is left
        // talking.
        parkOthers(conversationId)
        // A call that already exists is taken off hold or made active.
        calls[conversationId]?.let {
            // A held call is unparked; any other call is made active.
            try { if (it.held) it.park(false) else it.active() } catch (_: Exception) {}
            return true
        }
        if (!supported) return false
        val display = name.ifEmpty { context.getString(R.string.app_name) }
        return try {
            val man = manager(context) ?: return false
            val account = account(context) ?: return false
            if (voip) {
                val app = context.applicationContext
                val call = PearlVoipCall(app, conversationId, display, true, video)
                // The call is made active before it is added, so it joins as already answered.
                call.active()
                return call.add(man, account, { }, { })
            }
            if (!man.isIncomingCallPermitted(account)) return false
            // Mark the call as answered so it is promoted once the system adds it.
            answers[conversationId] = true
            val extras = Bundle().apply {
                putString(EXTRA_CONVERSATION, conversationId)
                putString(EXTRA_NAME, display)
                putString(EXTRA_MODE, if (video) "video" else "voice")
            }
            man.addNewIncomingCall(account, extras)
            true
        } catch (e: Exception) {
            Log.w("Pearl", "telecom answer refused: ${e.javaClass.simpleName}: ${e.message}")
            answers.remove(conversationId)
            false
        }
    }

    /** Park every other riding call, then dial out. */
    fun place(context: Context, conversationId: String, video: Boolean, name: String): Boolean {
        if (!supported || conversationId.isEmpty()) return false
        parkOthers(conversationId)
        return outgoing(context, conversationId, video, name)
    }

    /** Whether the call was answered before the system added it; consumes the flag. */
    internal fun answered(conversationId: String): Boolean? = answers.remove(conversationId)

    /** Put every other live, unheld call on hold. */
    private fun parkOthers(conversationId: String) {
        val others = calls.values.filter {
            it.conversationId != conversationId && it.live && !it.held
        }
        for (call in others) {
            try { call.park(true) } catch (_: Exception) {}
        }
    }

    fun park(conversationId: String, on: Boolean) {
        if (!supported) return
        if (conversationId.isEmpty()) return
        // A conversation with no live call makes this a no-op.
        try { calls[conversationId]?.park(on) } catch (_: Exception) {}
    }

    fun active(conversationId: String?) {
        if (!supported) return
        try { connection(conversationId)?.active() } catch (_: Exception) {}
    }

    fun resume(conversationId: String?) {
        if (!supported) return
        try { connection(conversationId)?.resume() } catch (_: Exception) {}
    }

    fun muted(context: Context, on: Boolean) {
        // Mute goes only to the front call.
        try { current()?.mute(context, on) } catch (_: Exception) {}
    }

    fun video(on: Boolean) {
        try { current()?.video(on) } catch (_: Exception) {}
    }

    /** The party is gone: finish its call with the given disconnect cause. */
    fun end(conversationId: String?, cause: Int) {
        if (!supported) return
        // Drop a pending ring and disarm an answered flag.
        if (conversationId != null) {
            waiting.remove(conversationId)
            // This sets the flag to false rather than removing it, so answered() returns false,
            // not null, and the ended call is not promoted if the system adds it later.
            answers.computeIfPresent(conversationId) { _, _ -> false }
        }
        // With a null or empty id this ends the front call, and no waiting or answered entry is
        // cleared.
        connection(conversationId)?.finish(cause)
    }

    /** Disconnect a conversation's call only if it is not currently connected. */
    fun endUnanswered(conversationId: String?, cause: Int) {
        // A live call is left alone; a missing or not yet live call is ended.
        val c = connection(conversationId)
        if (c != null && c.live) return
        end(conversationId, cause)
    }

    fun endAll(cause: Int) {
        if (!supported) return
        waiting.clear()
        // As in end(), every answered flag becomes false instead of being removed.
        answers.replaceAll { _, _ -> false }
        // The loop runs over a copy of the calls present at entry, even if the map changes while
        // they finish.
        for (call in calls.values.toList()) call.finish(cause)
    }

    internal fun put(call: TelecomCall) { calls[call.conversationId] = call }
    /**
     * This removes the entry only while it still maps to this exact call, so an old call finishing
     * late cannot evict a newer call for the same conversation.
     */
    internal fun remove(call: TelecomCall) { calls.remove(call.conversationId, call) }

    /** Send one telecom command to the page, with the conversation id quoted. */
    internal fun page(t: String, conversationId: String? = null): Boolean {
        // For example, page("end") sends {t:'end'} and page("ring", "c1") sends
        // {t:'ring',conversationId:"c1"}; only the id is quoted and escaped.
        val payload = if (conversationId == null) "}" else ",conversationId:${JSONObject.quote(conversationId)}}"
        return MainActivity.dispatchToPage("pearl:telecom", "{t:'$t'$payload")
    }

    /** Tell the page a call's mute state changed. */
    internal fun pageMuted(on: Boolean, conversationId: String) {
        MainActivity.dispatchToPage(
            "pearl:telecom",
            "{t:'mute',on:$on,conversationId:${JSONObject.quote(conversationId)}}",
        )
    }

    internal fun unmuteMicrophone(context: Context) {
        try {
            (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.setMicrophoneMute(false)
        } catch (_: Exception) {}
    }

    /** Narrows a disconnect cause to the ones passed on to a VoIP call. */
    fun voipCause(cause: Int): Int = when (cause) {
        // For example, 5 stays 5, 7 and 11 become 3, and 0 or 4 become 2.
        2, 3, 5, 6 -> cause
        7, 11 -> 3
        else -> 2
    }
}
