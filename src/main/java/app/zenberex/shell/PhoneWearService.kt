/*
 * Handles touch-gesture requests sent from a watch for a known pair tag and replies with a JSON
 * acknowledgement. Malformed JSON, an unknown gesture or an unknown tag are answered with "failed"
 * at once. Otherwise PairTouch.send runs, and its callback refreshes the watch relay and the
 * widget before completing the reply task.
 */
package app.zenberex.shell

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.wearable.WearableListenerService
import org.json.JSONObject

internal class PhoneWearService : WearableListenerService() {

    // Relays a touch gesture from the watch and answers with a JSON
    // acknowledgement of the result.
    override fun onRequest(nodeId: String, path: String, request: ByteArray): Task<ByteArray>? {
        // Requests on any other path return null instead of a reply task.
        if (path != "/pearl/touch") return null
        val done = TaskCompletionSource<ByteArray>()
        // trySetResult ignores any later completion; "at" is non-zero only for a sent touch.
        fun ack(result: String, last: Long) = done.trySetResult(
            JSONObject().put("r", result).put("at", last).toString().toByteArray(Charsets.UTF_8),
        )
        val data = try {
            JSONObject(String(request, Charsets.UTF_8))
        } catch (_: Exception) {
            return ack("failed", 0L).let { done.task }
        }
        val tag = data.optString("touch")
        val gesture = data.optString("g")
        if (gesture !in PairTouch.GESTURES || PairStore.find(this, tag) == null)
            return ack("failed", 0L).let { done.task }
        val context = applicationContext
        PairTouch.send(context, tag, gesture) { result ->
            WearRelay.push(context)
            PairWidget.refresh(context)
            when (result) {
                // For a sent touch the reply carries the tag's last-sent value from PairStore.
                TouchResult.SENT -> ack("sent", PairStore.lastSent(context, tag))
                TouchResult.WAIT -> ack("wait", 0L)
                TouchResult.FAILED -> ack("failed", 0L)
            }
        }
        return done.task
    }
}
