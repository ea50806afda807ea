package app.zenberex.shell

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.util.Base64
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import app.zenberex.shell.security.AndroidHardwareMixBudget
import java.io.File
import java.security.KeyStore
import java.util.function.Consumer
import javax.crypto.Mac
import javax.crypto.SecretKey
import org.json.JSONArray
import org.json.JSONObject

/**
 * The confidential tier's OS controls and hardware mix. The shell only:
 *  - secures the window and the web view while confidential is shown;
 *  - reports screenshot and screen-recording events as
 *    `pearl:capture` shell events (Android 14+ / 15+);
 *  - reports root, emulator, hook and debugger indicators;
 *  - offers an HMAC keyed by an Android Keystore key whose only
 *    output is `mix(data)`.
 */
class Confidential(private val activity: MainActivity) {

    private var recordCallback: Consumer<Int>? = null
    private var shotCallback: Any? = null
    private val mixBudget = AndroidHardwareMixBudget(activity)

    /** Safe to call from any thread; the window ops hop to the UI thread. */
    fun shield(on: Boolean): Boolean {
        // Returns true at once, before the UI-thread work has run.
        activity.runOnUiThread {
            activity.protectConfidentialWindow(on)
            activity.shieldWeb(on)
            if (on) listen() else unlisten()
        }
        return true
    }

    private fun listen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            shotCallback == null) {
            val cb = Activity.ScreenCaptureCallback {
                activity.dispatchShellEvent("pearl:capture", "{how:'shot'}")
            }
            try {
                activity.registerScreenCaptureCallback(
                    activity.mainExecutor, cb
                )
                // Stored only after registration succeeds, so a failed registration is retried on
                // the next listen().
                shotCallback = cb
            } catch (_: Exception) {}  // registration failures are ignored
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
            recordCallback == null) {
            val cb = Consumer<Int> { recorded(it) }
            try {
                val active = activity.windowManager
                    .addScreenRecordingCallback(activity.mainExecutor, cb)
                recordCallback = cb
                // Registration returns the current state; report a
                // recording that is already running.
                if (active == WindowManager.SCREEN_RECORDING_STATE_VISIBLE)
                    recorded(active)
            } catch (_: Exception) {}
        }
    }

    private fun recorded(state: Int) {
        // Any state other than visible is reported as on:false.
        val on = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
            state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE
        activity.dispatchShellEvent("pearl:capture", "{how:'record',on:$on}")
    }

    private fun unlisten() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            (shotCallback as? Activity.ScreenCaptureCallback)?.let {
                try { activity.unregisterScreenCaptureCallback(it) } catch (_: Exception) {}
            }
        }
        // Cleared on every call, even if unregistering failed, so the next listen() registers
        // again.
        shotCallback = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            recordCallback?.let {
                try { activity.windowManager.removeScreenRecordingCallback(it) } catch (_: Exception) {}
            }
        }
        recordCallback = null
    }

    fun close() {
        unlisten()
    }

    /** Indicator report as JSON: rooted, emulator, hooked, debugger and
     *  the labels of enabled user-installed accessibility services. */
    fun checks(): String = JSONObject().apply {
        put("rooted", rooted())
        put("emulator", emulator())
        put("hooked", hooked())
        put("debugger", Debug.isDebuggerConnected() ||
            Debug.waitingForDebugger() || traced())
        put("services", JSONArray(services()))
    }.toString()

    private fun rooted(): Boolean {
        // Build.TAGS may be null, which counts as not rooted.
        if (Build.TAGS?.contains("test-keys") == true) return true
        if (ROOT_PATHS.any { File(it).exists() }) return true
        return ROOT_APPS.any { installed(it) }
    }

    private fun installed(pkg: String): Boolean = try {
        activity.packageManager.getPackageInfo(pkg, 0); true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    private fun emulator(): Boolean {
        // Only the fingerprint is compared case-insensitively. MODEL and PRODUCT are matched
        // exactly.
        val f = Build.FINGERPRINT.lowercase()
        return f.startsWith("generic")
            || f.contains("emulator") || f.contains("sdk_gphone")
            || Build.HARDWARE in setOf("goldfish", "ranchu", "vbox86")
            || Build.MODEL.contains("Android SDK built for")
            || Build.PRODUCT.startsWith("sdk")
            || File("/dev/qemu_pipe").exists()
            || File("/dev/goldfish_pipe").exists()
    }

    private fun hooked(): Boolean {
        try {
            val maps = File("/proc/self/maps").readText().lowercase()
            if (HOOK_TRACES.any { maps.contains(it) }) return true
        } catch (_: Exception) {
            // An unreadable memory map counts as hooked.
            return true
        }
        // Loads with initialize=false, so a resolvable class is detected without running its
        // static initializers.
        return HOOK_CLASSES.any { runCatching {
            Class.forName(it, false, ClassLoader.getSystemClassLoader())
        }.isSuccess }
    }

    /**
     * A non-zero TracerPid means a process is ptrace-attached. An unreadable status or a missing
     * line yields false, unlike hooked().
     */
    private fun traced(): Boolean = try {
        File("/proc/self/status").readLines()
            .firstOrNull { it.startsWith("TracerPid:") }
            ?.substringAfter(':')?.trim()?.toIntOrNull()
            ?.let { it != 0 } ?: false
    } catch (_: Exception) { false }

    private fun services(): List<String> {
        val am = activity.getSystemService(AccessibilityManager::class.java)
            ?: return emptyList()
        val pm = activity.packageManager
        return am.getEnabledAccessibilityServiceList(
            AccessibilityServiceInfo.FEEDBACK_ALL_MASK
        )
            // System services ship with the OS; only user-installed
            // ones are reported.
            .filter { it.resolveInfo.serviceInfo.applicationInfo.flags and
                // Services whose package carries FLAG_SYSTEM are dropped.
                android.content.pm.ApplicationInfo.FLAG_SYSTEM == 0 }
            .map { it.resolveInfo.loadLabel(pm).toString() }
            .distinct()
    }

    /** Hardware-keyed HMAC-SHA256. Encoded base64 IN, encoded base64
     *  OUT. Input must be canonical NO_WRAP base64 of exactly 64 bytes.
     *  Malformed input, a refused budget reservation or any Keystore
     *  failure returns [SILENT]; a missing key returns an empty string.
     *  The decoded bytes are zeroed in every path. Concurrent callers
     *  are serialized. */
    @Synchronized
    fun mix(input: String): String {
        return try {
            // Unpadded length check before decoding: 64 bytes NO_WRAP-encode to exactly 88
            // characters (21 full groups plus one byte padded with "=="), so longer input is never
            // decoded.
            if (input.length != 88) return SILENT
            val seed = Base64.decode(input, Base64.NO_WRAP)
            try {
                if (seed.size != 64) return SILENT
                // Re-encoding must reproduce the input exactly. This rejects non-canonical strings
                // that decode to the same 64 bytes, so each seed has one accepted form.
                if (Base64.encodeToString(seed, Base64.NO_WRAP) != input)
                    return SILENT
                // The budget is reserved only after the input is validated, so malformed calls
                // never spend it. A call that then finds no key has still spent its reservation.
                if (!mixBudget.reserve(System.currentTimeMillis()))
                    return SILENT
                val key = keystore().getKey(KEY_ALIAS, null) as? SecretKey ?:
                    // No hardware key under the alias.
                    return ""
                val mac = Mac.getInstance("HmacSHA256").apply { init(key) }
                // A 32-byte HMAC-SHA256 encodes to 44 characters.
                Base64.encodeToString(mac.doFinal(seed), Base64.NO_WRAP)
            } finally {
                // Runs on every early return inside this try as well as on success.
                seed.fill(0)
            }
        } catch (e: Exception) {
            SILENT
        }
    }

    /** Deletes the hardware key; failures are ignored. */
    @Synchronized
    fun forget() {
        try {
            keystore().deleteEntry(KEY_ALIAS)
        } catch (_: Exception) {}
    }

    /**
     * AndroidKeyStore must be loaded, with a null parameter, before any entry can be read or
     * deleted.
     */
    private fun keystore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    companion object {
        const val KEY_ALIAS = "pearl.confidential.hardware"
        /**
         * "!" is outside the base64 alphabet, so it can never be mistaken for a MAC or for the
         * empty missing-key result.
         */
        private const val SILENT = "!"
        private val ROOT_PATHS = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/su/bin/su", "/system/sd/xbin/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/system/app/Superuser.apk",
            "/data/adb/magisk", "/data/adb/ksu", "/data/adb/ap")
        private val ROOT_APPS = listOf("com.topjohnwu.magisk", "eu.chainfire.supersu",
            "me.weishu.kernelsu", "me.bmax.apatch", "org.lsposed.manager",
            "de.robv.android.xposed.installer")
        // /proc/self/maps fragments of common userland hooks, plus
        // the framework classes Xposed and Substrate leave resolvable.
        private val HOOK_TRACES = listOf("frida", "gum-js-loop", "gadget",
            "xposed", "lsposed", "edxp", "substrate", "riru", "zygisk")
        private val HOOK_CLASSES = listOf("de.robv.android.xposed.XposedBridge",
            "com.saurik.substrate.MS")
    }
}
