/*
 * Stamps outgoing Intents with a per-installation token and, on arrival, keeps privileged extras
 * only when the token is admitted. The token is minted once and kept in private SharedPreferences.
 */
package app.zenberex.shell.security

import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.security.SecureRandom

/** Side-local barrier for in-process Android Intent extras. */
internal object AndroidLaunchSeal {
    private const val BUNDLE_KEY = "pearl.launch.seal"
    private const val KEY = "seal"
    private const val STORE = "pearl.launch"

    @Volatile private var cached: String? = null

    fun seal(context: Context, intent: Intent): Intent = intent.putExtra(BUNDLE_KEY, token(context))

    /** Strips every privileged extra unless the Intent carries this installation's seal. */
    fun admit(context: Context, intent: Intent?) {
        intent ?: return
        try {
            val observed = intent.getStringExtra(BUNDLE_KEY)
            // The seal is removed whatever the outcome, so it is not passed on further.
            intent.removeExtra(BUNDLE_KEY)
            if (!NativeLaunchSeal.admits(token(context), observed)) {
                NativeLaunchSeal.PRIVILEGED.forEach(intent::removeExtra)
            }
        } catch (_: Exception) {
            // If checking throws, every extra is dropped.
            try { intent.replaceExtras(null as Bundle?) } catch (_: Exception) { }
        }
    }

    /**
     * Synchronized so concurrent first calls mint and store only one token.
     */
    @Synchronized
    private fun token(context: Context): String {
        cached?.let { return it }
        val preferences = context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        // A stored token is reused only if NativeLaunchSeal.admits accepts it against itself;
        // otherwise a new one is minted.
        preferences.getString(KEY, null)
            ?.takeIf { NativeLaunchSeal.admits(it, it) }
            ?.let { cached = it; return it }
        val minted = NativeLaunchSeal.mint(SecureRandom())
        preferences.edit().putString(KEY, minted).commit()
        cached = minted
        return minted
    }
}
