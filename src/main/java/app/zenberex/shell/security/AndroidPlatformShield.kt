/*
 * Bridges an Activity to platform security features. It forwards the secret, typing and hardened
 * flags to guard whenever one of them changes. It builds a status string from the API level,
 * strict mode and the weakest Android Keystore key level, and copies text to the clipboard marked
 * sensitive. State changes go through onMain, so the flags are touched on the main thread. Once
 * close runs, start, secret and typing do nothing.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Looper
import android.os.PersistableBundle
import android.security.keystore.KeyInfo
import java.io.IOException
import java.security.Key
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.util.Collections
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory

class AndroidPlatformShield internal constructor(
    private val activity: Activity,
    private val lease: () -> AutoCloseable?,
    private val guard: (Boolean, Boolean, Boolean) -> Unit,
    private val dispatch: (String) -> Unit,
) : AutoCloseable {
    private var closed = false
    private var started = false
    private var secret = false
    private var typing = false
    private var hardened = false
    /**
     * Held only while secret mode is on; release closes it and clears the field.
     */
    private var secretLease: AutoCloseable? = null
    private var watcher: Any? = null

    fun start() = onMain {
        // Repeat calls do nothing, and after close the watcher is never registered again.
        if (started || closed) return@onMain
        started = true
        if (Build.VERSION.SDK_INT >= 36) {
            // The watcher callback is rerouted through onMain, so changed updates hardened on the
            // main thread.
            watcher = Advanced.watch(activity) { value -> onMain { changed(value) } }
            hardened = Advanced.enabled(activity)
        }
        push()
    }

    @Throws(IOException::class)
    fun status(): String {
        // Off the main thread, start is only posted, so the watcher may not be registered yet when
        // status returns.
        start()
        val api = Build.VERSION.SDK_INT
        val level = keyLevel()
        // The chip name is looked up only on API 37 or higher when the weakest key level is
        // STRONGBOX.
        val chip = if (api >= 37 && level == NativeKeyLevel.STRONGBOX) StrongBoxName.of() else ""
        return NativePlatformPolicy.status(
            api,
            Build.VERSION.RELEASE ?: "",
            strict(activity),
            level,
            chip,
        )
    }

    fun secret(on: Boolean) = onMain {
        if (closed) return@onMain
        secret = on
        // Repeated secret(true) calls keep the existing lease; a failed lease leaves null, so the
        // next call tries again.
        if (on && secretLease == null) secretLease = try { lease() } catch (e: Exception) { null }
        if (!on) release()
        push()
    }

    fun typing(on: Boolean) = onMain {
        if (closed) return@onMain
        typing = on
        push()
    }

    fun copy(text: String): Boolean {
        // An input of 4097 characters returns false, but accepted text returns true even though
        // the write is posted and its failures are swallowed.
        if (text.isEmpty() || text.length > MAX_COPY) return false
        onMain {
            try {
                val clip = ClipData.newPlainText("", text)
                // Flag the clip as sensitive so the system does not preview its content.
                clip.description.extras = PersistableBundle().apply {
                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                }
                activity.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)
            } catch (e: Exception) {
            }
        }
        return true
    }

    fun linkPreviews() = NativePlatformPolicy.linkPreviews(strict(activity))

    override fun close() = onMain {
        if (closed) return@onMain
        closed = true
        // Unwatch runs only on API 36 or higher, the same levels where the watcher is registered.
        if (Build.VERSION.SDK_INT >= 36) Advanced.unwatch(activity, watcher)
        watcher = null
        release()
    }

    private fun changed(value: Boolean) {
        if (closed) return
        hardened = value
        push()
        // The payload is, for example, "{strict:true}" when the policy reports strict.
        dispatch("{strict:${NativePlatformPolicy.strict(Build.VERSION.SDK_INT, value)}}")
    }

    private fun push() = guard(secret, typing, hardened)

    private fun release() {
        // The field is cleared before close, so a lease whose close throws is still dropped.
        val value = secretLease ?: return
        secretLease = null
        try {
            value.close()
        } catch (e: Exception) {
        }
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs at once; otherwise it is posted and the caller returns
        // first.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else activity.runOnUiThread(block)
    }

    private fun keyLevel(): NativeKeyLevel? = try {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Only the first 64 aliases are checked, and keys that cannot be read are skipped.
        NativePlatformPolicy.weakest(Collections.list(store.aliases()).take(MAX_KEYS).mapNotNull { alias ->
            levelOf(store, alias)
        })
    } catch (e: Exception) {
        null
    }

    private fun levelOf(store: KeyStore, alias: String): NativeKeyLevel? {
        return try {
            val key: Key? = store.getKey(alias, null)
            val info = when (key) {
                is PrivateKey -> KeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
                    .getKeySpec(key, KeyInfo::class.java) as KeyInfo
                is SecretKey -> SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
                    .getKeySpec(key, KeyInfo::class.java) as KeyInfo
                else -> return null
            }
            // API 31 and above report a security level; older releases expose only a
            // secure-hardware boolean.
            if (Build.VERSION.SDK_INT >= 31) {
                NativePlatformPolicy.keyLevel(info.securityLevel, false)
            } else {
                NativePlatformPolicy.keyLevel(null, info.isInsideSecureHardware)
            }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /**
         * Below API 36 this is false without querying Advanced.
         */
        fun strict(context: Context) =
            Build.VERSION.SDK_INT >= 36 &&
                NativePlatformPolicy.strict(Build.VERSION.SDK_INT, Advanced.enabled(context))

        private const val MAX_COPY = 4096
        private const val MAX_KEYS = 64
    }
}
