package app.zenberex.shell

import android.content.Context

/**
 * One call Telecom holds for a conversation: a [PearlConnection] (API 26–33) or a
 * [PearlVoipCall] (34+). [PearlTelecom] keeps calls by conversation through this.
 */
interface TelecomCall {
    val conversationId: String
    val name: String
    /** Telecom has the call on hold. */
    val held: Boolean
    /** The call is connected (active or held). */
    val live: Boolean

    fun active()
    fun resume()
    fun park(on: Boolean)
    fun video(on: Boolean)
    fun mute(context: Context, on: Boolean)
    fun routes(context: Context): List<TelecomRoute>
    fun route(): String?
    fun routeTo(id: String)
    fun finish(cause: Int)
}
