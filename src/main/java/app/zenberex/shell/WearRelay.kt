package app.zenberex.shell

import android.content.Context
import android.webkit.CookieManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone-side half of the wrist↔phone link, over the Wearable Data/Message APIs.
 */
object WearRelay {

    const val BRIDGE_TAG = "touch"
    const val STATE = "/pearl/state"
    const val TOUCH = "/pearl/touch"
    const val TOUCH_IN = "/pearl/touch-in"

    /** Whether Google Play services is available; the Wearable APIs need it. */
    private fun reachable(context: Context): Boolean = try {
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    } catch (_: Exception) { false }

    /** Signed in when the web origin's cookies carry one of the session cookies. */
    private fun signedIn(): Boolean = try {
        // Any exception while reading cookies counts as signed out, so the pushed state then
        // withholds pair data, words and the trip note.
        val cookies = CookieManager.getInstance().getCookie("https://messenger.example") ?: ""
        MessageService.SESSION_COOKIES.any { cookies.contains("$it=") }
    } catch (_: Exception) { false }

    /** The state blob pushed to the watch: pairs, settings, words and trip note. Pair data, words and the trip
     *  note are withheld while signed out. */
    fun state(context: Context, signedIn: Boolean = signedIn()): JSONObject {
        // Signed out yields an empty pair list, so the "pairs" array is empty and push attaches no
        // face assets.
        val pairs = if (signedIn) PairStore.pairs(context) else emptyList()
        val state = JSONObject()
            .put("v", 1)
            .put("signedIn", signedIn)
            .put("gap", PairStore.gap(context))
            .put("buzz", PairStore.buzz(context))
            .put("words", if (signedIn) PairStore.wordsJson(context) ?: JSONObject() else JSONObject())
            .put("trip", if (signedIn) TripNote.current else "")
        state.put("pairs", JSONArray(pairs.map { pair ->
            val item = JSONObject()
                .put("conversationId", pair.conversationId)
                .put("name", pair.name)
                .put("zone", pair.zone ?: "")
                .put("from", pair.hoursFrom)
                .put("to", pair.hoursTo)
                .put("muted", pair.muted)
                .put("sent", PairStore.lastSent(context, pair.conversationId))
            // the last arrived gesture and when it arrived
            PairStore.lastArrived(context, pair.conversationId)?.let { (g, at) ->
                item.put("last", JSONObject().put("g", g ?: "").put("at", at))
            }
            item
        }))
        return state
    }

    fun push(context: Context, signedIn: Boolean = signedIn()) {
        // Everything below uses the application context, including the message callback in
        // touchIn.
        val app = context.applicationContext
        // Without Play services there is no data layer to push to.
        if (!reachable(app)) return
        val payload = state(app, signedIn)
        try {
            val request = PutDataMapRequest.create(STATE)
            request.dataMap.putString("state", payload.toString())
            // Each pair's face images travel as assets, keyed by conversation.
            val pairs = payload.getJSONArray("pairs")
            for (index in 0 until pairs.length()) {
                val id = pairs.getJSONObject(index).getString("conversationId")
                // Each pair may have a normal and an asleep image, under keys "face:<id>" and
                // "face:<id>:asleep"; a missing file is skipped.
                for (asleep in listOf(false, true)) {
                    val art = File(app.filesDir, "pair").resolve(if (asleep) "$id-asleep.png" else "$id.png")
                    if (art.exists()) request.dataMap.putAsset(if (asleep) "face:$id:asleep" else "face:$id", Asset.createFromBytes(art.readBytes()))
                }
            }
            // Urgent, so the data item is delivered without delay.
            val urgent = request.asPutDataRequest().setUrgent()
            Wearable.getDataClient(app).putDataItem(urgent)
        } catch (_: Exception) {
            // The watch may be unreachable; nothing to do.
        }
    }

    /** Forwards a touch, with its sender, line, time and buzz setting, to every connected watch node. */
    fun touchIn(context: Context, conversationId: String, gesture: String?, name: String, line: String, at: Long, buzz: Boolean) {
        val app = context.applicationContext
        if (!reachable(app)) return
        val payload = JSONObject()
            .put("conversationId", conversationId)
            .put("g", gesture ?: "")
            .put("name", name)
            .put("line", line)
            .put("at", at)
            .put("buzz", buzz)
            .toString().toByteArray(Charsets.UTF_8)
        try {
            // Sending runs in the success listener after this method returns; the catch covers
            // only exceptions thrown while the request is set up.
            Wearable.getNodeClient(app).connectedNodes.addOnSuccessListener { nodes ->
                for (node in nodes) Wearable.getMessageClient(app).sendMessage(node.id, TOUCH_IN, payload)
            }
        } catch (_: Exception) { /* no watch paired: nothing to relay to */ }
    }
}
