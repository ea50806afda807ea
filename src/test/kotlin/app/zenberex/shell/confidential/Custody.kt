package app.zenberex.shell.confidential

import android.app.Activity
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** A KeyService as CustodyHost makes it (real SpaceFile, KeystoreChip, KeystoreBio), with few PIN rounds. */
fun custody(space: String = "confidential-v2", host: () -> Activity? = { null }): KeyService {
    val context = ApplicationProvider.getApplicationContext<Context>()
    return KeyService(SpaceFile(File(context.noBackupFilesDir, space)), KeystoreChip(), KeystoreBio(context, activity = host), rounds = 1000)
}

/** One page request: the answer's "ok" object, or {"error": why}. */
fun KeyService.ask(op: String, vararg args: Pair<String, Any?>): JSONObject {
    val answer = JSONObject(answer(op, JSONObject().apply { args.forEach { (k, v) -> put(k, v) } }.toString()))
    return answer.optJSONObject("ok") ?: answer
}

fun puts(vararg entries: Pair<String, String>) = JSONArray(entries.map { JSONArray().put(it.first).put(it.second) })
