/*
 * Runs the web app inside one WebView and connects it to native services. Launch and onNewIntent
 * pass each intent through the companion park helpers, which fill volatile one-shot slots. They
 * then strip the intent so that recreation cannot replay it, and the page drains the slots through
 * the take methods. The WebView clients keep main-frame navigation on the navigation origin, serve
 * shared files from a fixed path, and grant camera, microphone and location only when both the
 * page's origin and the OS permission allow it. Lifecycle callbacks keep the made and live
 * pointers current, drive picture-in-picture, fold, permission, print and visibility events back
 * to the page as CustomEvents, and close the vault and the lazily built helpers on destroy.
 */
package app.zenberex.shell

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.telecom.DisconnectCause
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.core.graphics.ColorUtils
import androidx.core.util.Consumer
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo

import app.zenberex.shell.security.AndroidClientBundle
import app.zenberex.shell.security.AndroidLaunchSeal
import app.zenberex.shell.security.AndroidNativeAccountEntry
import app.zenberex.shell.security.AndroidNativeAccountSweep
import app.zenberex.shell.security.AndroidNativeVaultOwner
import app.zenberex.shell.security.AndroidPhoneConfirm
import app.zenberex.shell.security.AndroidPlatformShield
import app.zenberex.shell.security.AndroidProtectedAccountEnrollment
import app.zenberex.shell.security.AndroidRatchet3
import app.zenberex.shell.security.AndroidRatchet3Files
import app.zenberex.shell.security.AndroidRatchet3Members
import app.zenberex.shell.security.NativeCredentialLaunchState
import app.zenberex.shell.security.NativeSecureWindowPolicy

import java.io.File
import java.net.URI
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Companion state is process-wide, so an Activity created by recreate() or a configuration change
 * still sees slots parked by the instance before it. The made and live pointers always name
 * whichever instance last passed onCreate or onStart.
 */
class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Path prefix, under the home origin, for shared files. The integer after the prefix
         * indexes servingShare, so the prefix followed by 0 is the first file of the latest share.
         */
        private const val SHARE_PATH = "/__nativeshare__/"

        /**
         * Delay between asking the page's reader to pause and detaching and destroying the WebView
         * in closePage.
         */
        private const val PAGE_CLOSE_MS = 600L

        /**
         * Separate preference file holding the last ground colour. paintGround stores only opaque
         * #RRGGBB colours, so a stored value is never 0, and onCreate treats 0 as nothing stored.
         */
        private const val GROUND_PREFS = "pearl.ground"
        private const val GROUND_KEY = "ground"

        /**
         * Upper bound on items returned by the multiple-item photo picker. The generic GET_CONTENT
         * path has no such limit.
         */
        private const val MEDIA_PICK_LIMIT = 9

        /** One note of our own at a time, keyed by tag. */
        private const val CHANNEL_OWN = "own"
        /**
         * Every own note shares this id and is told apart by its tag. Posting again with the same
         * tag replaces the earlier note instead of adding a second one.
         */
        private const val OWN_NOTE_ID = 71

        /**
         * Longest time the splash is held if the page never calls bootPainted. The postDelayed in
         * holdForBoot fires bootPainted itself after this many milliseconds.
         */
        private const val BOOT_HOLD_MS = 3000L

        // Picture-in-picture control glyphs, as stroke paths.
        private const val PIP_MUTED =
            "M4 9.5h3.5L12 5.5v13l-4.5-4H4zM16 9.5l5 5M21 9.5l-5 5"
        /**
         * pipParams shows PIP_MUTED while the route is spoken and PIP_SOUND while it is silent, so
         * each icon shows what a tap will do, not the current state.
         */
        private const val PIP_SOUND =
            "M4 9.5h3.5L12 5.5v13l-4.5-4H4zM15.5 9a4 4 0 0 1 0 6M18 6.5a7.5 7.5 0 0 1 0 11"
        private const val PIP_HANG =
            "M3 14.5c2.5-2.6 5.6-3.9 9-3.9s6.5 1.3 9 3.9l-2.3 2.6-3.6-1.4v-2.5a11 11 0 0 0-6.2 0v2.5l-3.6 1.4z"
        private const val PIP_END = "M6.5 6.5l11 11M17.5 6.5l-11 11"

        /**
         * Request code for the hang-up broadcast. With FLAG_UPDATE_CURRENT, a later pipParams call
         * reuses the same PendingIntent and replaces its conversationId extra.
         */
        private const val PIP_HANG_ID = 7305

        /**
         * Set at the end of the early part of onCreate and cleared in onDestroy only if it still
         * points at that instance. Through it, services can reach a page that is not in front.
         */
        @Volatile private var made: MainActivity? = null
        /**
         * Set in onStart and cleared in onStop when it still names this instance. A non-null value
         * means a shell window is visible.
         */
        @Volatile private var live: MainActivity? = null

        /**
         * Raised by parkConfirm and consumed in onResume, so the confirmation dialog opens only
         * once the Activity is in the foreground.
         */
        @Volatile
        private var pendingConfirm = false

        /**
         * Raw tap payload from a notification, accepted by parkNotice only when it is at most 160
         * characters long.
         */
        @Volatile private var pendingTap: String? = null
        /**
         * Holds "id:since", where since is a long extra that defaults to 0.
         */
        @Volatile private var pendingNotice: String? = null
        /** A conversation id to open on the next launch or intent. */
        @Volatile private var pendingConversation: String? = null
        /**
         * Both take methods clear this slot, so whichever the shell calls first gets the share and
         * the other returns an empty string.
         */
        @Volatile private var pendingShare: Share? = null
        /** Shared files, served to the page from our own origin on demand. */
        @Volatile private var servingShare = emptyList<SharedFile>()
        /**
         * Cleared by takePendingAnswer. answerFromShell also uses it to decide whether to ring
         * again.
         */
        @Volatile private var pendingAnswer = false

        /**
         * Written only together with pendingAnswer, so a true hold always belongs to the latest
         * answer request.
         */
        @Volatile private var pendingHold = false
        /**
         * Holds "conversationId:mode"; see parkCallback.
         */
        @Volatile private var pendingCallback: String? = null
        /**
         * Reminder line from a shortcut, between 1 and 200 characters.
         */
        @Volatile private var pendingReminder: String? = null
        /**
         * One of the five companion page names accepted by parkApp.
         */
        @Volatile private var pendingApp: String? = null
        /** Which desk a voice shortcut opened: "read" or "listen". */
        @Volatile private var pendingDesk: String? = null
        /** Text a voice shortcut asked to dictate into a chat: compact {c, text}. */
        @Volatile private var pendingDictate: String? = null

        /** Hands the shell any text a voice shortcut asked for, once. */
        fun takePendingDictate(): String {
            // An empty string is the shell's "nothing pending" value. Every take method reads the
            // slot and then nulls it, so a second call returns the empty value.
            val value = pendingDictate ?: ""
            pendingDictate = null
            return value
        }

        /**
         * Acts only when the dictate extra is exactly "1". It parks the conversation as well, so
         * the chat opens with the text ready. Example: dictate=1, conversationId=abc and text
         * "hello" give {"c":"abc","text":"hello"}.
         */
        private fun parkDictate(context: Context, intent: Intent?) {
            if (intent?.getStringExtra("dictate") != "1") return
            // Without a conversationId, the alias in "to" is resolved through Shortcuts.find. A
            // missing alias or a failed lookup returns from parkDictate and parks nothing.
            val id = intent.getStringExtra("conversationId") ?: run {
                val alias = intent.getStringExtra("to") ?: return
                Shortcuts.find(context, alias) ?: return
            }
            // The conversation slot is set here as well as the dictation, so the same launch both
            // opens that chat and hands over the text.
            pendingConversation = id
            val carried = JSONObject()
                .put("c", id)
                .put("text", intent.getStringExtra("text") ?: "")
                .toString()
            pendingDictate = carried
        }

        /** Hands the shell which desk a voice shortcut opened, once. */
        fun takePendingDesk(): String {
            val value = pendingDesk ?: ""
            pendingDesk = null
            return value
        }

        /** A voice shortcut names which desk it opens. */
        private fun parkDesk(intent: Intent?) {
            // Any desk other than "read" or "listen" is dropped, leaving an earlier pendingDesk in
            // place.
            val desk = intent?.getStringExtra("desk") ?: return
            if (desk != "read" && desk != "listen") return
            // Carried with the conversation when the shortcut names one.
            val carried = JSONObject().put("start", desk)
            // Example: desk=listen with conversationId=abc parks {"start":"listen","c":"abc"}.
            // Without the id it parks only {"start":"listen"}.
            intent.getStringExtra("conversationId")?.let { carried.put("c", it) }
            pendingDesk = carried.toString()
        }

        /** Hands the shell which app a companion shortcut opened, once. */
        fun takePendingApp(): String {
            val value = pendingApp ?: ""
            pendingApp = null
            return value
        }

        /** Only companion pages that exist can be named by a shortcut. */
        private fun parkApp(intent: Intent?) {
            // Names outside the fixed set of five are ignored, and an earlier parked name is kept.
            val name = intent?.getStringExtra("app") ?: return
            if (name in setOf("move", "library", "wellness", "journal", "calendar")) pendingApp = name
        }

        /** Hands the shell any reminder a shortcut carried in, once. */
        fun takePendingReminder(): String {
            val value = pendingReminder ?: ""
            pendingReminder = null
            return value
        }

        private fun parkReminder(intent: Intent?) {
            val line = intent?.getStringExtra("reminder") ?: return
            // An empty line or one over 200 characters is dropped whole, not cut down, so the page
            // never receives a partial reminder.
            if (line.isEmpty() || line.length > 200) return
            pendingReminder = line
        }

        /** The confirm prompt follows the moment the shell is in front. */
        private fun parkConfirm(intent: Intent?) {
            // Only ever sets the flag. onResume clears it when it shows the confirmation.
            if (intent?.getBooleanExtra("confirm", false) == true) pendingConfirm = true
        }

        /** Hands the shell a notification tap once. */
        fun takePendingTap(): String {
            val value = pendingTap ?: ""
            pendingTap = null
            return value
        }

        /**
         * A tap over 160 characters is ignored. A notice id is combined with its since extra, for
         * example notice=n1 without since parks "n1:0".
         */
        private fun parkNotice(intent: Intent?) {
            intent?.getStringExtra("tap")
                ?.takeIf { it.length <= 160 }
                ?.let { pendingTap = it }
            intent?.getStringExtra("notice")?.let { id ->
                pendingNotice = "$id:" + intent.getLongExtra("since", 0L)
            }
        }

        /** Hands the shell a chat notice tap once. */
        fun takePendingNotice(): String {
            val value = pendingNotice ?: ""
            pendingNotice = null
            return value
        }

        /** Hands the shell a pending open-chat request, once. */
        fun takePendingConversation(): String {
            val value = pendingConversation ?: ""
            pendingConversation = null
            return value
        }

        /** Hands the shell an answer request exactly once. */
        fun takePendingAnswer(): Boolean {
            // Read-then-reset, so the answer fires once even if the page asks again after a
            // reload.
            val value = pendingAnswer
            pendingAnswer = false
            return value
        }

        /**
         * Kept separate from the answer flag. parkAnswer writes it only when answer is true, and
         * answerFromShell forces it to false.
         */
        fun takePendingHold(): Boolean {
            val value = pendingHold
            pendingHold = false
            return value
        }

        /**
         * An intent without answer=true leaves any earlier parked answer and hold untouched.
         */
        private fun parkAnswer(intent: Intent?) {
            if (intent?.getBooleanExtra("answer", false) == true) {
                pendingAnswer = true
                pendingHold = intent.getBooleanExtra("hold", false)
            }
        }

        /** Hands the shell a call-back request ("id:mode") once. */
        fun takePendingCallback(): String {
            val value = pendingCallback ?: ""
            pendingCallback = null
            return value
        }

        /**
         * Needs both the callback flag and a conversationId; the mode defaults to voice. Example:
         * callback=true with conversationId=abc and no mode parks "abc:voice".
         */
        private fun parkCallback(intent: Intent?) {
            if (intent?.getBooleanExtra("callback", false) != true) return
            val id = intent.getStringExtra("conversationId") ?: return
            val key = intent.getStringExtra("mode") ?: "voice"
            pendingCallback = "$id:$key"
        }

        /** Sends an event to the shell if one has been created. */
        fun dispatchToShell(name: String, detail: String): Boolean {
            // A true result means only that an instance exists. dispatchShellEvent may still drop
            // the event if the WebView is not built yet or the page has left the navigation
            // origin.
            val activity = made ?: return false
            activity.dispatchShellEvent(name, detail)
            return true
        }

        /**
         * Callers may be on any thread, so the change is posted to the UI thread of the created
         * instance. Without an instance the call is ignored.
         */
        fun navChanged(on: Boolean) {
            val activity = made ?: return
            activity.runOnUiThread { activity.setNavigating(on) }
        }

        /**
         * Like navChanged, but for the reader. setReading then adjusts renderer priority.
         */
        fun bookChanged(on: Boolean) {
            val activity = made ?: return
            activity.runOnUiThread { activity.setReading(on) }
        }

        /** Delivers an event to the visible shell, or to the page a running
         *  call left behind. */
        fun dispatchToPage(name: String, detail: String): Boolean {
            // Prefers the visible shell. A shell that is created but not visible is used only
            // while CallService.forCall is set; otherwise false is returned.
            val shell = live
                ?: made?.takeIf { CallService.forCall }
                ?: return false
            shell.dispatchShellEvent(name, detail)
            return true
        }

        /**
         * Parks the answer request first, then raises the Activity, so the
         * shell already holds both the conversation and the answer flag when
         * it renders.
         */
        fun answerFromShell(context: Context, conversationId: String): Boolean {
            // Returns false when a shell is already visible, leaving the ringing to the caller.
            // Otherwise it parks the conversation and answer flags before launching, so onCreate
            // or onNewIntent finds them already set.
            if (live != null) return false
            pendingConversation = conversationId
            pendingAnswer = true
            pendingHold = false
            try {
                val intent = Intent(context, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("conversationId", conversationId)
                    putExtra("ring", true)
                    putExtra("answer", true)
                }
                // The intent is sealed before it starts. onCreate and onNewIntent call
                // AndroidLaunchSeal.admit on the receiving side.
                AndroidLaunchSeal.seal(context, intent)
                context.startActivity(intent)
            } catch (_: Exception) { }
            // Ring again shortly after if the window has still not come up.
            val app = context.applicationContext
            // After 1500 ms, it rings again only if no shell is visible, the answer is still
            // untaken, and the parked conversation is still this one. Taking the answer or parking
            // another conversation cancels the retry. A failed startActivity above still schedules
            // this check and still returns true.
            Handler(Looper.getMainLooper()).postDelayed(
                { if (live == null && pendingAnswer && pendingConversation == conversationId) MessageService.ringAgain(app, conversationId) }, 1500
            )
            return true
        }

        /** Hands the shell the text of a pending share exactly once. */
        fun takePendingShare(): String {
            // Returns only the text; any files in the same share are discarded with the slot.
            val value = pendingShare ?: return ""
            pendingShare = null
            return value.text
        }

        /** Hands the shell the shared text plus structured file descriptors, once. */
        fun takePendingShareData(): String {
            // File URLs are built from list positions, and servingShare keeps the list after this
            // slot clears, so the page can fetch them later. Example: two files give the
            // SHARE_PATH prefix followed by 0 and 1, each with name, type and size, where size may
            // be -1.
            val value = pendingShare ?: return ""
            pendingShare = null
            val files = JSONArray()
            value.files.forEachIndexed { index, file ->
                files.put(
                    JSONObject()
                        .put("url", SHARE_PATH + index)
                        .put("name", file.name)
                        .put("type", file.mime)
                        .put("size", file.size)
                )
            }
            return JSONObject()
                .put("text", value.text)
                .put("files", files)
                .toString()
        }

        /**
         * Ignores every action except SEND and SEND_MULTIPLE, so ordinary launches never touch the
         * share slots.
         */
        fun parkShare(context: Context, source: Intent?) {
            val action = source?.action
            if (source == null || action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return
            val text = source.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
            val subject = source.getStringExtra(Intent.EXTRA_SUBJECT)?.trim().orEmpty()
            // Subject and text are trimmed, empties are dropped and duplicates removed. Subject
            // "A" with text "B" gives "A\nB"; subject "Hi" with text "Hi" gives "Hi".
            val combined = listOf(subject, text).filter { it.isNotEmpty() }.distinct().joinToString("\n")
            // SEND carries at most one stream, while SEND_MULTIPLE carries a list, which becomes
            // empty when the extra is missing.
            val streams: List<Uri> = if (action == Intent.ACTION_SEND) {
                listOfNotNull(IntentCompat.getParcelableExtra(source, Intent.EXTRA_STREAM, Uri::class.java))
            } else {
                IntentCompat.getParcelableArrayListExtra(source, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            }
            // Only content handed over by another app is taken.
            val files = streams.filter { handedOver(context, it) }.mapNotNull { describe(context, it) }
            // An entirely empty share stores nothing, so the previous servingShare keeps serving
            // its files.
            if (combined.isNotEmpty() || files.isNotEmpty()) {
                pendingShare = Share(combined, files)
                // Replaced as a whole. Indexes the page received for an earlier share now point at
                // the new files or at nothing.
                servingShare = files
            }
        }

        /**
         * Parked share: combined text plus file descriptors, held until a take method drains it.
         */
        private class Share(val text: String, val files: List<SharedFile>)
        /**
         * Size is -1 when the provider reports no size.
         */
        private class SharedFile(val uri: Uri, val name: String, val mime: String, val size: Long)

        /**
         * Whether this content URI belongs to some other package than ours.
         * A URI pointing back at our own provider is refused.
         */
        private fun handedOver(context: Context, uri: Uri): Boolean {
            /**
             * Only content URIs qualify; file and other schemes are refused outright.
             */
            if (uri.scheme != "content") return false
            val authority = uri.authority ?: return false
            val mine = context.packageName
            // An authority may list several, separated by semicolons.
            if (authority.split(';').any { it == mine || it.startsWith("$mine.") }) return false
            /**
             * A lookup that throws yields null, and a null provider package differs from ours, so
             * an unresolvable authority counts as handed over.
             */
            val info = try {
                @Suppress("DEPRECATION")
                context.packageManager.resolveContentProvider(authority, 0)
            } catch (_: Exception) { null }
            return info?.packageName != mine
        }

        /**
         * Matches a final dot followed by one to five letters or digits, such as ".jpeg" or
         * ".mp4", at the end of the name.
         */
        private val EXTENSION = Regex("""\.[A-Za-z0-9]{1,5}$""")

        /**
         * Each query runs under its own try, so a provider that fails leaves the name null and the
         * size -1 instead of losing the file.
         */
        private fun describe(context: Context, uri: Uri): SharedFile? {
            var name: String? = null
            var size = -1L
            try {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                    ?.use { cursor ->
                        if (!cursor.moveToFirst()) return@use
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        name = if (nameIndex >= 0) cursor.getString(nameIndex) else null
                        // A size column that is null is treated like a missing one and leaves -1.
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                    }
            } catch (_: Exception) { }
            val mime = try { context.contentResolver.getType(uri) } catch (_: Exception) { null }
            var displayName = name?.trim()?.takeIf { it.isNotEmpty() }
            // A missing or purely numeric name says nothing; prefer the media title.
            if (displayName == null || displayName.substringBeforeLast('.').all { it.isDigit() }) {
                val title = mediaTitle(context, uri)
                if (title != null) displayName = title
            }
            // Only the part after the last slash is kept, so "a/b.png" becomes "b.png"; with no
            // name and no path segment the leaf is "shared".
            val leaf = (displayName ?: uri.lastPathSegment ?: "shared").substringAfterLast('/')
            val extension = mime?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            // The extension is added only when the leaf has none. Example: leaf "IMG" with mime
            // image/jpeg becomes "IMG.jpg", while "IMG.jpeg" stays as it is.
            val repaired = if (extension != null && !EXTENSION.containsMatchIn(leaf)) "$leaf.$extension" else leaf
            return SharedFile(uri, repaired, mime ?: "application/octet-stream", size)
        }

        /**
         * Looks up the title column only for URIs whose authority is exactly "media". Any query
         * failure returns null.
         */
        private fun mediaTitle(context: Context, uri: Uri): String? {
            // Only the platform media authority carries a TITLE column.
            if (uri.authority != "media") return null
            return try {
                context.contentResolver.query(uri, arrayOf("title"), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0)?.trim()?.takeIf { it.isNotEmpty() } else null
                }
            } catch (_: Exception) { null }
        }
    }

    /**
     * Built in onCreate. Many methods are reachable from services or the bridge before that or
     * after destroy, so they test isInitialized first.
     */
    private lateinit var web: PearlWebView
    /**
     * The fullscreen player view and its callback are set together in onShowCustomView and cleared
     * together in onHideCustomView.
     */
    private var fullscreenView: View? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Orientation to restore when fullscreen ends.
     */
    private var beforeFullscreenOrientation = 0
    private var chrome: WebChromeClient? = null
    private var sweptAtStart = false

    /** The one sanctioned navigation origin: the production site. */
    private val homeOrigin = WebOrigin("https://pearl.example")

    /**
     * A second origin check, built with a flag, that governs navigation, permission prompts and
     * pageIsHome. homeOrigin is used for load errors, deep links and shared-file serving.
     */
    private val navigationOrigin = WebOrigin("https://pearl.example", true)

    private val clientBundle: AndroidClientBundle? by lazy<AndroidClientBundle?> { null }
    /**
     * Created on first use. onDestroy closes it only if it was ever created.
     */
    internal val sitePreview = lazy { SitePreview(this, "") }
    private val updates by lazy { VerifiedUpdates(this) }

    val confidential by lazy { Confidential(this) }
    /**
     * Replaced in onCreate from the saved marker, so a credential launch that was in flight when
     * the process died can be found again.
     */
    private var credentialLaunch = NativeCredentialLaunchState()
    /**
     * The policy starts from whether FLAG_SECURE is already on. The second argument asserts the
     * main thread. The setter toggles FLAG_SECURE, turns off recents screenshots on API 33 and
     * later, and hides overlay windows on API 31 and later.
     */
    private val secureWindow = lazy {
        NativeSecureWindowPolicy(
            (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0,
            { check(Looper.myLooper() == Looper.getMainLooper()) },
        ) { on ->
            if (on) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setRecentsScreenshotEnabled(!on)
            }
            if (Build.VERSION.SDK_INT >= 31) window.setHideOverlayWindows(on)
        }
    }
    /**
     * A result counts as success only when the launch state reports it as CURRENT and the result
     * code is OK. A result for a stale or orphaned launch is reported as a failure.
     */
    private val nativeCredential =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val result = credentialLaunch.result()
            nativeVault.credentialResult(
                result == NativeCredentialLaunchState.Result.CURRENT &&
                    it.resultCode == Activity.RESULT_OK,
            )
        }
    /**
     * The first callback protects the window before the vault is opened; if that fails, the
     * Activity finishes and the failure is rethrown to the vault. The second launches the
     * credential screen.
     */
    internal val nativeVault: AndroidNativeVaultOwner by lazy {
        AndroidNativeVaultOwner(
            this,
            {
                check(!isFinishing && !isDestroyed)
                try {
                    secureWindow.value.acquire()
                } catch (failure: Exception) {
                    finish()
                    throw failure
                }
            },
            {
                // Launching is allowed only on the main thread and only while the Activity is
                // neither finishing nor destroyed. The check throws otherwise, before any marker
                // is reserved.
                check(
                    Looper.myLooper() == Looper.getMainLooper() &&
                        !isFinishing && !isDestroyed,
                )
                // Reserve the marker before launching, so process death can
                // only orphan that marker.
                credentialLaunch.begin()
                try {
                    nativeCredential.launch(it)
                } catch (failure: Exception) {
                    credentialLaunch.launchFailed()
                    throw failure
                }
            },
        )
    }
    /**
     * On success it hands its start value to protectedEntry.connect, so building the enrollment
     * also creates the entry on first use.
     */
    private val protectedEnrollment = lazy {
        AndroidProtectedAccountEnrollment(
            this,
            nativeVault,
            "https://pearl.example",
        ) { startAt -> protectedEntry.value.connect(startAt) }
    }
    private val protectedEntry =
        lazy { AndroidNativeAccountEntry(this, nativeVault, "https://pearl.example") }

    /** Native authorization for adding and removing group members. */
    private val groupMembers = lazy {
        // Member events are passed straight to the page as shell events.
        AndroidRatchet3Members(this, nativeVault) { name, detail ->
            dispatchShellEvent(name, detail)
        }
    }
    /** Foreground, per-action confirmation. */
    private val phoneConfirm = lazy { AndroidPhoneConfirm(this, nativeVault) }
    /**
     * Overlay, secure and darkening changes reach the WebView only once it exists. Protection
     * details go to the page as pearl:protection.
     */
    internal val platformShield = lazy {
        AndroidPlatformShield(
            this,
            { secureWindow.value.acquire() },
            { overlay, secure, darkening ->
                if (::web.isInitialized) web.guard(overlay, secure, darkening)
            },
        ) { detail ->
            dispatchShellEvent("pearl:protection", detail)
        }
    }
    val speech = lazy { Speech(this) }
    val voice = lazy { PearlVoice(this) }
    val wake = lazy { PearlWake(this) }
    /**
     * Main preference store, holding the asked.* flags and the renderer exit records.
     */
    private val prefs by lazy { FormerName.prefs(this, "pearl") }
    /**
     * The dialog currently confirming an outside link. Its dismiss listener clears it, which lets
     * the next dialog open.
     */
    private var outsidePrompt: AlertDialog? = null

    /**
     * Latest folding feature from the window tracker, or null when the display reports none.
     */
    private var foldSeen: FoldingFeature? = null
    private val folds by lazy { WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(this)) }

    /**
     * Written by sendFold and read by foldState. The volatile keeps the latest string visible to
     * any thread that reads it.
     */
    @Volatile
    private var foldJson = ""
    /**
     * Every route change is passed to the page. After a failed main-frame load, the next change
     * also clears the flag and reloads once.
     */
    private val routeChanged: (String) -> Unit = { state ->
        val detail = JSONObject().put("state", state).toString()
        dispatchShellEvent("pearl:route", detail)
        // A route back after a failed main-frame load retries the page.
        if (mainFrameFailed && ::web.isInitialized) {
            mainFrameFailed = false
            web.reload()
        }
    }
    /**
     * Only the first folding feature is kept. Each layout report triggers sendFold, which sends an
     * event only when the result changed.
     */
    private val foldHeard = Consumer<WindowLayoutInfo> {
        foldSeen = it.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
        sendFold()
    }

    val health = HealthLink(this)
    val deviceKeys = DeviceKeys(this)

    /**
     * One launcher serves WebRTC, geolocation, named permissions and speech, and the handler
     * settles each waiting slot in turn. Every name in the result is recorded as asked, which is
     * how permissionState later tells "denied" from "prompt".
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            results.keys.forEach { prefs.edit().putBoolean("asked.$it", true).apply() }
            // Bluetooth just became permitted: re-assert the call route.
            if (results[Manifest.permission.BLUETOOTH_CONNECT] == true) CallAudio.reassert(this)
            // Speech is told only if it already exists and the microphone was part of this
            // request, so the callback never creates the helper.
            if (speech.isInitialized() && results.containsKey(Manifest.permission.RECORD_AUDIO)) {
                speech.value.answered(results[Manifest.permission.RECORD_AUDIO] == true)
            }
            // An empty result denies the waiting media request. Otherwise answerWebRtc checks
            // origin and grants again at answer time.
            pendingWebRtc?.let {
                // An empty result means the sheet vanished mid-ask.
                if (results.isEmpty()) it.deny() else answerWebRtc(it)
                pendingWebRtc = null
            }
            // The slot is cleared first. A grant needs fine or coarse location, the same allowed
            // origin, and a page still at home, because the page may have navigated while the
            // prompt was shown.
            pendingGeolocation?.let { (origin, callback) ->
                pendingGeolocation = null
                val granted =
                    (results[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                        results[Manifest.permission.ACCESS_COARSE_LOCATION] == true) &&
                    navigationOrigin.contains(origin) &&
                    pageIsHome()
                callback.invoke(origin, granted, false)
            }
            // The named permission's new state goes back to the page as pearl:permission.
            pendingNamed?.let {
                pendingNamed = null
                dispatchPermissionEvent(it)
            }
        }
    /**
     * At most one media request waits on the system prompt; a newer one denies the older one
     * first.
     */
    private var pendingWebRtc: PermissionRequest? = null
    private var pendingGeolocation: Pair<String, GeolocationPermissions.Callback>? = null
    /**
     * Per instance, so a recreated Activity may offer precise location once more.
     */
    private var preciseAsked = false
    private var pendingNamed: String? = null

    private val fileLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            pendingFiles?.onReceiveValue(pickedUris(result.resultCode, result.data))
            pendingFiles = null
        }
    /**
     * The chooser callback WebView is waiting on. Every launcher result and every failure path
     * answers it, with null when cancelled, and then clears it.
     */
    private var pendingFiles: ValueCallback<Array<Uri>>? = null

    /**
     * A cancelled pick returns null, which is passed on as a null array so the page sees a
     * cancellation.
     */
    private val pickSingleMedia =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            pendingFiles?.onReceiveValue(uri?.let { arrayOf(it) })
            pendingFiles = null
        }
    /**
     * An empty selection becomes null rather than an empty array, which matches the single
     * picker's cancel.
     */
    private val pickMultipleMedia =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(MEDIA_PICK_LIMIT)) { uris ->
            pendingFiles?.onReceiveValue(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
            pendingFiles = null
        }
    /**
     * Camera apps given EXTRA_OUTPUT may return no data intent, so the URI handed out beforehand
     * is the fallback. Only an OK result delivers anything.
     */
    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val fallback = pendingCameraUri
            pendingCameraUri = null
            val captured = result.data?.data ?: fallback
            val uris = if (result.resultCode == Activity.RESULT_OK && captured != null)
                arrayOf(captured) else null
            pendingFiles?.onReceiveValue(uris)
            pendingFiles = null
        }
    /**
     * The asked flag is stored whatever the answer. A refusal cancels the chooser and sends
     * pearl:refused for the camera.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            prefs.edit().putBoolean("asked.${Manifest.permission.CAMERA}", true).apply()
            if (granted) launchCamera() else {
                cancelPendingFiles()
                dispatchRefused("camera")
            }
        }
    /**
     * Output URI of the capture in progress, cleared when the camera returns or the launch fails.
     */
    private var pendingCameraUri: Uri? = null
    /**
     * Set by beginCapture and read by launchCamera, possibly after the permission prompt has come
     * and gone.
     */
    private var pendingCaptureVideo = false

    /** Opens the native sign-in form when it is offered. */
    private fun openNativeEntry(): Boolean {
        // Enrollment is cancelled before the entry opens, so only one of the two forms holds the
        // pending request.
        if (!canOpenProtectedSignIn() || isFinishing || isDestroyed) return false
        // Only one of the two native forms may own the pending request.
        if (protectedEnrollment.isInitialized()) protectedEnrollment.value.cancel()
        return protectedEntry.value.open()
    }

    /** Page-triggered reopen of the native sign-in form. */
    fun openProtectedSignIn(): Boolean {
        // Returns true once the open is scheduled. The UI-thread check may still skip it if the
        // page left home or the Activity is closing.
        if (!canOpenProtectedSignIn()) return false
        runOnUiThread {
            if (pageIsHome() && !isFinishing && !isDestroyed) openNativeEntry()
        }
        return true
    }

    /**
     * Enrolls the signed-in account natively, handing over only the current
     * session cookie.
     */
    fun openProtectedAccount(): Boolean {
        // The session cookie for the home origin is read when the task runs. A blank cookie opens
        // nothing, yet the caller has already been told true.
        if (!canOpenProtectedAccount()) return false
        runOnUiThread {
            if (!pageIsHome() || isFinishing || isDestroyed) return@runOnUiThread
            if (protectedEntry.isInitialized()) protectedEntry.value.cancel()
            val cookie = CookieManager.getInstance().getCookie("https://pearl.example")
            if (!cookie.isNullOrBlank()) protectedEnrollment.value.open(cookie)
        }
        return true
    }

    fun canOpenProtectedAccount(): Boolean =
        AndroidRatchet3.enabled() && AndroidRatchet3.switchedOn(this)

    // The native sign-in entry is not offered.
    fun canOpenProtectedSignIn(): Boolean {
        // canOpenProtectedAccount is called and its result discarded; false is returned
        // regardless.
        canOpenProtectedAccount()
        return false
    }

    /**
     * Bridge entry for group member changes: an empty account confirms the
     * conversation, otherwise it is handed over.
     */
    fun ratchet3Members(conversation: String, account: String): Boolean {
        // Refused unless the feature is enabled and switched on and the Activity is still alive.
        if (
            !AndroidRatchet3.enabled() ||
            !AndroidRatchet3.switchedOn(this) ||
            isFinishing || isDestroyed
        ) return false
        // An empty account confirms the conversation; any other account is handed over to that
        // conversation.
        return if (account.isEmpty()) groupMembers.value.confirm(conversation)
        else groupMembers.value.handOver(conversation, account)
    }

    /** Bridge entry for a pending per-action confirmation. */
    fun confirmPending(): Boolean =
        AndroidRatchet3.enabled() && !isFinishing && !isDestroyed && phoneConfirm.value.show()

    /** Takes or releases a named wake hold, once the wake helper exists. */
    fun wakeHold(reason: String, on: Boolean) {
        // Never creates the wake helper, so holds and releases asked for before it exists,
        // including the background hold in onStop, are dropped.
        if (!wake.isInitialized()) return
        if (on) wake.value.hold(reason) else wake.value.release(reason)
    }

    fun shieldWeb(on: Boolean) {
        // Ignored until the WebView is built.
        if (::web.isInitialized) web.shield(on)
    }

    /** Any failure to change the window's protection closes the Activity. */
    internal fun protectConfidentialWindow(on: Boolean) {
        // Must run on the main thread. A closing Activity is left as it is, and any failure of the
        // secure-window policy finishes the Activity instead of leaving the window unprotected.
        check(Looper.myLooper() == Looper.getMainLooper())
        if (isFinishing || isDestroyed) return
        try {
            secureWindow.value.confidential(on)
        } catch (_: Exception) {
            finish()
        }
    }

    /**
     * Multiple selections arrive in clipData, where items without a URI are skipped; a single one
     * arrives in data. No URIs, or a non-OK result, gives null.
     */
    private fun pickedUris(resultCode: Int, data: Intent?): Array<Uri>? {
        if (resultCode != Activity.RESULT_OK || data == null) return null
        val uris = mutableListOf<Uri>()
        val clip = data.clipData
        if (clip != null && clip.itemCount > 0) {
            for (index in 0 until clip.itemCount) clip.getItemAt(index).uri?.let(uris::add)
        } else data.data?.let(uris::add)
        return if (uris.isEmpty()) null else uris.toTypedArray()
    }

    /**
     * The order matters: the credential state comes first, then cache cleanup, parking and intent
     * stripping, then the views, and the first page load comes last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // The marker comes from saved state. If it is orphaned, the vault drains it. Any
            // failure finishes the Activity before made is set or any view exists.
            credentialLaunch = NativeCredentialLaunchState(
                savedInstanceState?.getString("pearl.native.credential.flight"),
            )
            if (credentialLaunch.hasOrphan()) nativeVault.restoreCredentialDrain()
        } catch (_: Exception) {
            finish()
            return
        }
        // Shared files and day-old captures should not outlive the session.
        File(cacheDir, "share").deleteRecursively()
        // Captures older than 86,400,000 ms, one day, are deleted. Younger ones stay because a
        // page may still be uploading them.
        File(cacheDir, "capture").listFiles()?.forEach { capture ->
            if (System.currentTimeMillis() - capture.lastModified() > 86_400_000L) capture.delete()
        }
        // Admission runs before any park helper reads the intent's extras.
        AndroidLaunchSeal.admit(this, intent)
        intent?.getStringExtra("conversationId")?.let { pendingConversation = it }
        parkAnswer(intent)
        parkCallback(intent)
        parkConfirm(intent)
        parkNotice(intent)
        parkApp(intent)
        parkReminder(intent)
        parkDesk(intent)
        parkDictate(this, intent)
        // Only a fresh launch imports a share; one relaunched from recents is stale.
        if (savedInstanceState == null &&
            ((intent?.flags ?: 0) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
        ) {
            // Runs only on a fresh launch that was not started from recents. A share already
            // consumed would otherwise be taken again from a stale intent.
            parkShare(this, intent)
        }
        // A share would leave action.SEND here and replay itself on every
        // recreation.
        consumeShare(intent)
        // Shows over the lock screen only when the ring extra is set. It is read before
        // consumeCallExtras removes that extra.
        allowOverLockScreen(intent?.getBooleanExtra("ring", false) == true)
        // One-shot call extras must not fire again on recreation.
        consumeCallExtras(intent)
        // Set before the WebView exists, so dispatchToShell can return true while
        // dispatchShellEvent still drops events until web is assigned.
        made = this

        // The boot paper colour fills the WebView until the page paints.
        web = PearlWebView(this).apply {
            setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.boot_paper))
        }
        if (canOpenProtectedSignIn()) {
            val shell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
            }
            shell.addView(
                Button(this).apply {
                    setText(R.string.native_entry_title)
                    // Touches through any overlay, full or partial, are dropped.
                    filterTouchesWhenObscured = true
                    // Returning true consumes any touch flagged as obscured or partly obscured, so
                    // it never reaches the click listener.
                    setOnTouchListener { _, event ->
                        (event.flags and (MotionEvent.FLAG_WINDOW_IS_OBSCURED or
                            MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) != 0
                    }
                    setOnClickListener { openNativeEntry() }
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
            shell.addView(
                web,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f,
                ),
            )
            setContentView(shell)
        } else {
            setContentView(web)
        }
        // Must follow setContentView, because it finds the content view and adds its pre-draw hold
        // there.
        holdForBoot()

        // Our own last write: the first frame is the one that has to be right.
        val carried = getSharedPreferences(GROUND_PREFS, MODE_PRIVATE).getInt(GROUND_KEY, 0)
        // The remembered ground is applied before the first frame, so the window does not flash
        // the default colour.
        if (carried != 0) applyGround(carried)
        fitBars()
        // The fold position is only meaningful once the page is laid out.
        web.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> sendFold() }

        // Paired with CustodyHost.detach in onDestroy.
        CustodyHost.attach(this)
        AndroidNativeAccountSweep.later(this)
        // A global listener: each new instance overwrites it, and onDestroy nulls it. It may fire
        // off the UI thread, hence the post for the priority change.
        CallService.callListener = { active ->
            runOnUiThread { setCallActive(active) }
            // A call that ends while no shell is visible releases custody here.
            if (!active && live == null) CustodyHost.away()
        }
        // Paired with unlisten in onDestroy, using the same lambda instance so the listener can be
        // removed.
        RouteKeeper.listen(routeChanged)
        // A call already running when the Activity is rebuilt raises renderer priority at once.
        if (CallService.forCall) setCallActive(true)

        web.settings.javaScriptEnabled = true
        // File and content access are off, mixed content is refused, and third-party cookies are
        // off for this WebView. Script and DOM storage stay on for the web app.
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.settings.setGeolocationEnabled(true)
        WebView.setWebContentsDebuggingEnabled(false)
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        // Bridge(this) is reachable from page script under the name PearlNative.
        web.addJavascriptInterface(Bridge(this), "PearlNative")

        web.setWebViewClient(object : WebViewClient() {
            // The allowed origin loads in place. Sub-frame navigation elsewhere is dropped
            // silently, and main-frame navigation elsewhere is sent to confirmOutside.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                if (navigationOrigin.contains(uri.toString())) return false
                if (!request.isForMainFrame) return true
                confirmOutside(uri.toString())
                return true
            }

            // Checked in order: requests held by the site preview are refused. Then a bundle
            // answers main frames when present. Shared-file paths come next, then bundle file and
            // general handling, and finally the default load.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                val bundle = clientBundle
                if (sitePreview.value.holds(request.url.toString())) return SitePreview.refused()
                if (bundle != null && request.isForMainFrame) return bundle.intercept(request)
                return interceptShare(request.url)
                    ?: (if (bundle != null) AndroidRatchet3Files.intercept(request) else null)
                    ?: (bundle?.intercept(request) ?: super.shouldInterceptRequest(view, request))
            }

            // Clears the failure flag, so an error from an earlier load cannot trigger a reload
            // after this one.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // A navigation has begun; the next main-frame failure is its own.
                mainFrameFailed = false
            }

            // Only a main-frame failure on the home origin counts. RouteKeeper is told, and the
            // next route change reloads the page.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                if (request.isForMainFrame && homeOrigin.contains(request.url.toString())) {
                    mainFrameFailed = true
                    RouteKeeper.trouble()
                }
            }

            override fun onPageCommitVisible(view: WebView, url: String?) = Unit

            // Returning true tells WebView the loss was handled, which keeps the app process
            // alive.
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                // The renderer died: record why, end any call, and rebuild the
                // Activity with a fresh WebView instead of taking the process down.
                val priority = detail.rendererPriorityAtExit()
                // The record holds whether the renderer crashed, its priority at exit, whether a
                // call was running, whether the Activity was at least started, and the time.
                val at = System.currentTimeMillis()
                val shown = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                val detailText =
                    "crashed=${detail.didCrash()} priority=$priority inCall=${CallService.forCall} " +
                        "shown=$shown at=$at"
                Log.e("Pearl", "renderer gone: $detailText")
                prefs.edit().putString("lastRendererExit", detailText).apply()
                RendererWatch.died(this@MainActivity, at) { prefs.edit().putString("lastRendererDetail", it).apply() }
                // Calls cannot survive the page that ran them, so audio, the call service and
                // every telecom connection are ended with an error cause.
                CallAudio.end(this@MainActivity)
                CallService.reset(this@MainActivity)
                PearlTelecom.endAll(DisconnectCause.ERROR)
                // A destroyed WebView cannot be reloaded, so the Activity is recreated.
                (web.parent as? ViewGroup)?.removeView(web)
                // The dead WebView is removed from its parent and destroyed before recreate(),
                // which builds a new one in onCreate.
                web.destroy()
                recreate()
                return true
            }
        })

        // Fetches from service workers also reach the shared-file server. When a bundle is
        // present, its denial response takes priority.
        ServiceWorkerController.getInstance().setServiceWorkerClient(object : ServiceWorkerClient() {
            override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
                val bundle = clientBundle
                if (bundle != null) bundle.denied()?.let { return it }
                return interceptShare(request.url)
            }
        })

        chrome = object : WebChromeClient() {
            /** Console lines are handed to the renderer watch. */
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                // Each console line is passed to the renderer watch before default handling.
                RendererWatch.heard(message)
                return super.onConsoleMessage(message)
            }

            // A second fullscreen request while one is showing is refused by hiding it at once.
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                if (fullscreenView != null) { callback.onCustomViewHidden(); return }
                fullscreenView = view
                fullscreenCallback = callback
                // The orientation is saved before the sensor override below, so onHideCustomView
                // can restore it.
                beforeFullscreenOrientation = requestedOrientation
                (window.decorView as ViewGroup).addView(view, ViewGroup.LayoutParams(-1, -1))
                WindowInsetsControllerCompat(window, view).apply {
                    hide(WindowInsetsCompat.Type.systemBars())
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
                // Lets the player rotate freely while it is fullscreen.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }

            // The back handler also calls this. With no fullscreen view it returns without
            // touching orientation or bars.
            override fun onHideCustomView() {
                val view = fullscreenView ?: return
                (window.decorView as ViewGroup).removeView(view)
                fullscreenView = null
                fullscreenCallback?.onCustomViewHidden()
                fullscreenCallback = null
                WindowInsetsControllerCompat(window, web).show(WindowInsetsCompat.Type.systemBars())
                requestedOrientation = beforeFullscreenOrientation
            }

            // Page resources are mapped to OS permissions, and unknown resources are dropped.
            // Example: audio and video requested while only the microphone is held prompts for the
            // camera alone; answerWebRtc later grants whatever is held.
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    if (!navigationOrigin.contains(request.origin.toString()) || !pageIsHome()) {
                        request.deny(); return@runOnUiThread
                    }
                    val permissions = request.resources.mapNotNull {
                        when (it) {
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                            else -> null
                        }
                    }
                    if (permissions.isEmpty()) { request.deny(); return@runOnUiThread }
                    val missing = permissions.filter {
                        ContextCompat.checkSelfPermission(this@MainActivity, it) != PackageManager.PERMISSION_GRANTED
                    }
                    if (missing.isEmpty()) {
                        answerWebRtc(request)
                    } else {
                        // Only one request waits on the system prompt.
                        pendingWebRtc?.deny()
                        // The request waits here until the launcher result calls answerWebRtc or
                        // denies it.
                        pendingWebRtc = request
                        permissionLauncher.launch(missing.toTypedArray())
                    }
                }
            }

            // Either fine or coarse location is enough. The callback is invoked with retain false,
            // so WebView asks again on later requests.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback,
            ) {
                runOnUiThread {
                    if (!navigationOrigin.contains(origin) || !pageIsHome()) {
                        callback.invoke(origin, false, false); return@runOnUiThread
                    }
                    val locationPermissions = listOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    )
                    if (locationPermissions.any {
                            ContextCompat.checkSelfPermission(this@MainActivity, it) ==
                                PackageManager.PERMISSION_GRANTED
                        }
                    ) {
                        callback.invoke(origin, true, false)
                    } else {
                        pendingGeolocation = origin to callback
                        permissionLauncher.launch(locationPermissions.toTypedArray())
                    }
                }
            }

            override fun onGeolocationPermissionsHidePrompt() {
                // WebView withdrew the prompt, so the waiting callback is dropped and a later
                // grant is not delivered to it.
                pendingGeolocation = null
            }

            // Any earlier callback is answered with null before the new one is stored. Returning
            // true tells WebView the app owns the chooser, even when opening the picker fails.
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                pendingFiles?.onReceiveValue(null)
                pendingFiles = callback
                try {
                    showPicker(params)
                } catch (_: Exception) {
                    cancelPendingFiles()
                }
                return true
            }

        }
        web.webChromeClient = chrome

        // Started after the clients are installed and stopped in onDestroy.
        RendererWatch.start(this)

        // Back closes fullscreen first, then walks page history. At the start of history it sends
        // the task to the background during a call and finishes the Activity otherwise.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val fullscreen = fullscreenView
                if (fullscreen != null) { chrome?.onHideCustomView(); return }
                if (web.canGoBack()) web.goBack() else
                    // A running call keeps its task alive instead of finishing.
                    if (CallService.forCall) moveTaskToBack(true) else finish()
            }
        })

        web.setDownloadListener { url, _, contentDisposition, mime, _ ->
            val fileName = URLUtil.guessFileName(url, contentDisposition, mime)
            // An APK is recognised by guessed file name, by mime type, or by URL path, and any one
            // match is enough.
            if (fileName.endsWith(".apk", ignoreCase = true) ||
                mime == "application/vnd.android.package-archive" ||
                Uri.parse(url).path?.endsWith(".apk", true) == true
            ) {
                // APKs go only through the verified updater.
                downloadUpdate(url)
            } else if (url.startsWith("blob:") || url.startsWith("data:")) {
                // Blob and data URLs exist only inside the page, so the page's own __pearlSaveBlob
                // helper saves them. JSONObject.quote escapes both values into script string
                // literals.
                web.evaluateJavascript(
                    "window.__pearlSaveBlob && window.__pearlSaveBlob(${JSONObject.quote(url)}, ${JSONObject.quote(fileName)})",
                    null,
                )
            } else saveFromNetwork(url, fileName, mime)
        }

        // A recognised deep link replaces the default start page.
        val route = linkOf(intent)
        // The first load waits until the route keeper says the web is ready.
        val home = route ?: "https://pearl.example"
        // The first load waits for RouteKeeper. The isDestroyed check covers the Activity being
        // destroyed before the web became ready.
        RouteKeeper.whenWebReady { if (!isDestroyed) web.loadUrl(home) }
    }

    /**
     * Accepts only VIEW intents to the home origin whose path starts with /i/, /c/, /b/ or /g/.
     * Example: a /c/123 link is returned whole; a /settings link gives null.
     */
    private fun linkOf(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        val uri = intent.data ?: return null
        if (!homeOrigin.contains(uri.toString())) return null
        val path = uri.path ?: return null
        if (!path.startsWith("/i/") && !path.startsWith("/c/") &&
            !path.startsWith("/b/") && !path.startsWith("/g/")
        ) return null
        return uri.toString()
    }

    /**
     * setIntent stores the stripped intent, so getIntent after recreation no longer carries these
     * one-shot flags.
     */
    private fun consumeCallExtras(intent: Intent?) {
        intent ?: return
        intent.removeExtra("answer")
        intent.removeExtra("hold")
        intent.removeExtra("dictate")
        intent.removeExtra("callback")
        intent.removeExtra("notice")
        intent.removeExtra("app")
        intent.removeExtra("ring")
        intent.removeExtra("confirm")
        setIntent(intent)
    }

    /**
     * Turning the action into MAIN makes parkShare reject this intent if it is ever read again.
     */
    private fun consumeShare(intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return
        intent.action = Intent.ACTION_MAIN
        intent.removeExtra(Intent.EXTRA_TEXT)
        intent.removeExtra(Intent.EXTRA_SUBJECT)
        intent.removeExtra(Intent.EXTRA_STREAM)
        setIntent(intent)
    }

    /**
     * A tapped notification reaches the existing activity here: a cold start
     * reads getIntent(), a warm one gets it here.
     */
    override fun onNewIntent(intent: Intent) {
        // A warm intent is admitted before any extra is read, as in onCreate.
        super.onNewIntent(intent)
        AndroidLaunchSeal.admit(this, intent)
        // Unlike onCreate, a deep link here loads at once without waiting for RouteKeeper.
        linkOf(intent)?.let(web::loadUrl)
        intent.getStringExtra("conversationId")?.let { pendingConversation = it }
        parkAnswer(intent)
        parkCallback(intent)
        parkConfirm(intent)
        parkNotice(intent)
        parkApp(intent)
        parkReminder(intent)
        parkDesk(intent)
        parkDictate(this, intent)
        // Intents that arrive here are new, so the share is taken without onCreate's checks for
        // recents or saved state.
        parkShare(this, intent)
        consumeShare(intent)
        allowOverLockScreen(intent.getBooleanExtra("ring", false))
        consumeCallExtras(intent)
        // Tells the page that slots may have filled, so it can call the take methods.
        dispatchShellEvent("pearl:intent", "{}")
    }

    /**
     * Edge to edge: the content root is padded so bars, cutout and keyboard
     * never cover the page or the fullscreen player.
     */
    private fun fitBars() {
        // The window draws behind system bars, and the insets listener below pads the content
        // instead.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById<View>(android.R.id.content),
        ) { host, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime(),
            )
            // System bars, display cutout and keyboard are combined into one padding, so the page
            // is never drawn under any of them.
            host.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // Consumed here, so no child view applies the same insets a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    /** A ringing call shows over the lock screen and turns the screen on. */
    private fun allowOverLockScreen(ringing: Boolean) {
        // API 27 and later use the Activity setters; older versions toggle the equivalent window
        // flags. Passing false clears them in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(ringing)
            setTurnScreenOn(ringing)
        } else if (ringing) {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    /** Serves a shared file to the page from our own origin. */
    private fun interceptShare(url: Uri): WebResourceResponse? {
        // Example: the prefix followed by 1 on the home origin serves servingShare[1]. The prefix
        // followed by x, another origin, or an index out of range returns null and the request
        // loads normally.
        val path = url.path ?: return null
        if (!path.startsWith(SHARE_PATH)) return null
        if (!homeOrigin.contains(url.toString())) return null
        val index = path.removePrefix(SHARE_PATH).toIntOrNull() ?: return null
        val file = servingShare.getOrNull(index) ?: return null
        return try {
            val stream = contentResolver.openInputStream(file.uri) ?: return null
            // A null encoding leaves the bytes undecoded, and WebView closes the stream when it is
            // done.
            WebResourceResponse(file.mime, null, stream)
        } catch (_: Exception) { null }
    }

    /**
     * Marks the shell visible and refreshes messaging and push state. It also lifts the background
     * wake hold that onStop takes.
     */
    override fun onStart() {
        super.onStart()
        live = this
        MessageService.setAppVisible(true)
        MessageService.start(this)
        PushRoute.refresh(this)
        // The detail is a script object literal, not strict JSON. dispatchShellEvent runs it as
        // script, so the unquoted key is valid there.
        dispatchShellEvent("pearl:shell", "{visible:true}")
        LiveShareService.caughtUp()
        wakeHold("background", false)

        try {
            // Paired with removal in onStop. Failures are swallowed, so devices without window
            // layout info simply send no fold events.
            folds.addWindowLayoutInfoListener(
                this, ContextCompat.getMainExecutor(this), foldHeard,
            )
        } catch (_: Exception) {}

        // Settings has no result callback; coming back is the only answer.
        val pending = pendingNamed
        // Settings screens give no result, so fullscreen and alarms settle on any return. Other
        // names settle only once granted or blocked; a denial that can still be asked keeps
        // waiting.
        if (pending != null &&
            (pending == "fullscreen" || pending == "alarms" ||
                permissionState(pending) == "granted" || permissionBlocked(pending))) {
            pendingNamed = null
            // Returning with alarms pending lets Reminders upgrade to exact scheduling if it is
            // now allowed.
            if (pending == "alarms") Reminders.upgrade(this)
            dispatchPermissionEvent(pending)
        }

        // Off the main thread.
        if (StepLog.on(this)) Thread {
            // Step sampling runs on a plain thread. Its event is posted back through
            // dispatchShellEvent, which moves onto the UI thread.
            if (StepLog.sample(this)) dispatchShellEvent("pearl:steps", StepLog.read(this))
        }.start()
    }

    override fun onResume() {
        super.onResume()
        // The vault and updater resume before a parked confirmation, which may need the vault, is
        // shown.
        nativeVault.resume()
        updates.resume()
        if (pendingConfirm) {
            pendingConfirm = false
            confirmPending()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The old marker is always removed, and a marker is written back only while a credential
        // launch is pending, so saved state never holds a finished launch.
        outState.remove("pearl.native.credential.flight")
        credentialLaunch.pendingMarker()?.let {
            outState.putString("pearl.native.credential.flight", it)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // The vault decides whether its state survives the pause. An entry form keeps going with
        // that answer, while enrollment is cancelled when nothing was retained.
        val retained = nativeVault.pause()
        if (protectedEntry.isInitialized()) protectedEntry.value.pause(retained)
        if (!retained && protectedEnrollment.isInitialized()) {
            protectedEnrollment.value.cancel()
        }
        updates.pause()
        super.onPause()
    }

    override fun onStop() {
        // Paired with the listener added in onStart.
        try { folds.removeWindowLayoutInfoListener(foldHeard) } catch (_: Exception) {}
        // Compared by identity, because a newer instance may already have taken live.
        if (live === this) live = null
        // A running call keeps custody; anything else releases it.
        if (!CallService.forCall && !isChangingConfigurations) CustodyHost.away()
        MessageService.setAppVisible(false)
        dispatchShellEvent("pearl:shell", "{visible:false}")
        // Takes the background hold, which only has an effect if the wake helper exists.
        wakeHold("background", true)
        MessageService.checkRing(this)
        // Lock-screen display is always dropped when the shell leaves view; the next ringing
        // intent turns it on again.
        allowOverLockScreen(false)
        // Persist cookies now rather than on the store's own schedule.
        CookieManager.getInstance().flush()
        super.onStop()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The vault is locked at every trim level, not only at severe ones.
        nativeVault.lock()
        RendererWatch.trimmed(level)
    }

    override fun onDestroy() {
        // Teardown runs on every destroy, including recreate() after renderer loss, so calls,
        // telecom and custody end there too.
        nativeVault.close()
        if (secureWindow.isInitialized()) {
            try { secureWindow.value.close() } catch (_: Exception) {}
        }
        if (protectedEnrollment.isInitialized()) protectedEnrollment.value.close()
        if (protectedEntry.isInitialized()) protectedEntry.value.close()
        updates.close()
        if (groupMembers.isInitialized()) groupMembers.value.close()
        if (phoneConfirm.isInitialized()) phoneConfirm.value.close()
        if (platformShield.isInitialized()) platformShield.value.close()
        if (sitePreview.isInitialized()) sitePreview.value.close(true)
        RendererWatch.stop()
        RouteKeeper.unlisten(routeChanged)
        LiveSteps.stop(this)
        Machines.stop()
        if (speech.isInitialized()) speech.value.release()
        if (voice.isInitialized()) voice.value.release()
        if (wake.isInitialized()) wake.value.release()
        CallService.callListener = null
        CustodyHost.detach(this)
        BookService.sync(applicationContext, "")
        CallAudio.end(this)
        CallService.reset(this)
        PearlTelecom.endAll(DisconnectCause.ERROR)
        // A waiting media request must not outlive this Activity.
        pendingWebRtc?.deny()
        pendingWebRtc = null
        health.close()
        confidential.close()
        // Cleared only when made still points here, so an instance destroyed late cannot erase its
        // successor.
        if (made === this) made = null
        // The page is torn down only when the Activity is really finishing. Configuration changes
        // and recreation skip it.
        if (isFinishing && !isChangingConfigurations && ::web.isInitialized) closePage(web)
        super.onDestroy()
    }

    // Tells the page's reader to pause, then detaches and destroys the page
    // after a short delay.
    private fun closePage(page: PearlWebView) {
        // The pause event is best effort. The delayed teardown below runs whether or not the
        // script could run.
        try {
            page.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('pearl:book',{detail:{act:'pause'}}))",
                null,
            )
        } catch (_: Exception) { /* destroyed below regardless */ }
        // Waits PAGE_CLOSE_MS so the pause event can run before the WebView is detached and
        // destroyed.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                (page.parent as? ViewGroup)?.removeView(page)
                page.destroy()
            } catch (_: Exception) { }
        }, PAGE_CLOSE_MS)
    }

    /** Grants the requested resources only when both the origin and the
     *  native permissions still hold. */
    private fun answerWebRtc(request: PermissionRequest) {
        // Checked again at answer time, because the page may have navigated while the system
        // prompt was open.
        if (!navigationOrigin.contains(request.origin.toString()) || !pageIsHome()) {
            request.deny(); return
        }
        // Grants only the resources whose OS permission is held. Example: audio and video
        // requested with only the microphone held grants audio alone; if nothing is held, the
        // request is denied.
        val granted = request.resources.filter {
            val permission = when (it) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                else -> return@filter false
            }
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }
        if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
    }

    // --- Picture in picture

    /** Navigation, a journey or trip, and a video call keep going in a
     *  picture-in-picture window. */
    private var navigating = false
    /**
     * Set through setReading. Like a call or navigation, it raises renderer priority.
     */
    private var reading = false
    /**
     * Set only by setPip, where an empty value means the page wants nothing from
     * picture-in-picture.
     */
    private var pipKind = ""
    private var pipVideo = false
    private var pipChat: String? = null

    /**
     * Example: kind "call" without video gives false, "trip" gives true, and navigation gives true
     * whatever the kind.
     */
    private fun pipWanted(): Boolean =
        navigating || pipKind == "journey" || pipKind == "trip" ||
            (pipKind == "call" && pipVideo)

    /**
     * Needs API 26. The icon is 24 dp clamped to between 48 and 96 px, so density 1 gives 48 and
     * density 2.75 gives 66. A path NavService cannot draw yields no action.
     */
    private fun pipAction(
        path: String, title: Int, intent: PendingIntent,
    ): RemoteAction? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        val ink = (24f * resources.displayMetrics.density).toInt().coerceIn(48, 96)
        val art = NavService.stroke(path, ink) ?: return null
        val text = getString(title)
        return RemoteAction(
            Icon.createWithBitmap(art), text, text, intent,
        )
    }

    /**
     * Call controls take precedence over navigation controls. The ratio is 9:16 for a video call
     * and 3:4 otherwise.
     */
    private fun pipParams(): PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        val actions = when {
            pipKind == "call" -> {
                // The broadcast carries the conversation to CallHangUp. The intent is immutable,
                // and each rebuild updates the stored extras.
                val hang = PendingIntent.getBroadcast(
                    this, PIP_HANG_ID,
                    Intent(this, CallHangUp::class.java)
                        .putExtra("conversationId", pipChat),
                    PendingIntent.FLAG_IMMUTABLE or
                        PendingIntent.FLAG_UPDATE_CURRENT,
                )
                listOfNotNull(
                    pipAction(PIP_HANG, R.string.call_hang_up, hang),
                )
            }
            // Navigation gets two actions: one toggles speech and one ends the route. A glyph that
            // fails to draw is left out by listOfNotNull.
            navigating -> {
                // One tap turns the spoken route on and off.
                val voiced = NavService.voiced
                val mute = NavService.muteIntent(this)
                listOfNotNull(
                    pipAction(if (voiced) PIP_MUTED else PIP_SOUND,
                        if (voiced) R.string.nav_mute else R.string.nav_sound, mute),
                    pipAction(PIP_END, R.string.nav_end, NavService.endIntent(this)),
                )
            }
            else -> emptyList()
        }
        val ratio = if (pipKind == "call" && pipVideo) Rational(9, 16) else Rational(3, 4)
        return PictureInPictureParams.Builder()
            .setAspectRatio(ratio)
            .setActions(actions)
            .apply {
                // On API 31 and later the system enters picture-in-picture by itself whenever
                // pipWanted holds. Seamless resizing is turned off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setAutoEnterEnabled(pipWanted())
                    setSeamlessResizeEnabled(false)
                }
            }
            .build()
    }

    /** The page declares what picture-in-picture is for: {kind, video, conversationId}. */
    fun setPip(json: String) {
        // Empty or unreadable JSON clears kind, video and conversation alike.
        val parsed = try {
            if (json.isNotEmpty()) JSONObject(json) else null
        } catch (_: Exception) { null }
        // optString gives an empty string for a missing key, so a JSON object without kind also
        // clears the mode.
        pipKind = parsed?.optString("kind") ?: ""
        pipVideo = parsed?.optBoolean("video") == true
        pipChat = parsed?.optString("conversationId")?.takeIf { it.isNotEmpty() }
        // Restates the parameters after the controls change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Leaving comes before restating, so an ended call or route drops the window
                // before new parameters are applied.
                leavePipWhenDone()
                pipParams()?.let { setPictureInPictureParams(it) }
            } catch (_: Exception) { }
        }
    }

    /** Drops out of picture-in-picture once nothing needs it any more. */
    private fun leavePipWhenDone() {
        // Leaves only when the window is in picture-in-picture, nothing wants it, and the page
        // declared no kind. moveTaskToBack(false) sends the task away rather than expanding it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (isInPictureInPictureMode && !pipWanted() && pipKind.isEmpty()) moveTaskToBack(false)
    }

    /**
     * A change recomputes renderer priority. The parameters are then restated even when the value
     * is unchanged.
     */
    fun setNavigating(on: Boolean) {
        if (navigating != on) {
            navigating = on
            setCallActive(CallService.forCall)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                leavePipWhenDone()
                pipParams()?.let { setPictureInPictureParams(it) }
            } catch (_: Exception) { }
        }
    }

    /** An open reader keeps the renderer's priority up, like a live call. */
    fun setReading(on: Boolean) {
        // Repeated calls with the same value do nothing.
        if (reading == on) return
        reading = on
        setCallActive(CallService.forCall)
    }

    /** A volume key silences a ringing call. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only a key-down of volume up, down or mute is considered. It is consumed only when
        // MessageService reports that it silenced a ring.
        val volume = event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        if (volume && event.action == KeyEvent.ACTION_DOWN &&
            MessageService.silenceRing()
        ) return true
        return super.dispatchKeyEvent(event)
    }

    /** Before Android 12 picture-in-picture has to be entered by hand. */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // From API 26 to 30 entry is manual. From 31 on, the auto-enter flag set in pipParams
        // handles it.
        if (pipWanted() && Build.VERSION.SDK_INT in Build.VERSION_CODES.O until Build.VERSION_CODES.S) {
            try {
                pipParams()?.let { enterPictureInPictureMode(it) }
            } catch (_: Exception) { }
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The page learns of every entry and exit as a pearl:pip event.
        dispatchShellEvent("pearl:pip", "{on:$isInPictureInPictureMode}")
    }

    /** Keeps the renderer important while a call, navigation or an open reader runs. */
    private fun setCallActive(call: Boolean) {
        // A call, navigation or an open reader makes the renderer important. Otherwise it is
        // bound, and that priority is waived while the view is not visible.
        if (!::web.isInitialized || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            if (call || navigating || reading) {
                web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
            } else {
                web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true)
            }
        } catch (_: Exception) { }
    }

    /**
     * The text written by onRenderProcessGone, or empty if the renderer never died.
     */
    fun lastRendererExit(): String = prefs.getString("lastRendererExit", "") ?: ""

    /** What killed the last renderer, with the recorded exits. */
    fun lastRendererDetail(): String =
        RendererWatch.withExits(
            this, prefs.getString("lastRendererDetail", "") ?: "",
        )

    /**
     * The last fold JSON sent, or empty before the first layout.
     */
    fun foldState(): String = foldJson

    /**
     * Skipped until the WebView has a width. Without a fold the whole width is one region.
     * Example: a vertical hinge from window x 1000 to 1040 with the view at x 24 gives start 976
     * and end 1016.
     */
    private fun sendFold() {
        if (!::web.isInitialized) return
        val view = web
        if (view.width == 0) return
        val feature = foldSeen
        val out = JSONObject()
        if (feature == null) {
            out.put("separating", false).put("half", false).put("vertical", false)
                .put("start", 0).put("end", 0).put("size", view.width)
        } else {
            // The hinge comes in window coordinates; the page works in its own.
            val loc = IntArray(2)
            view.getLocationInWindow(loc)
            val vertical = feature.orientation == FoldingFeature.Orientation.VERTICAL
            out.put("separating", feature.isSeparating)
                .put("half", feature.state == FoldingFeature.State.HALF_OPENED)
                .put("vertical", vertical)
                .put("start", if (vertical) feature.bounds.left - loc[0] else feature.bounds.top - loc[1])
                .put("end", if (vertical) feature.bounds.right - loc[0] else feature.bounds.bottom - loc[1])
                .put("size", view.width)
        }
        val json = out.toString()
        // Sent only when the JSON changes, so repeated layout passes do not flood the page.
        if (json != foldJson) {
            foldJson = json
            dispatchShellEvent("pearl:fold", json)
        }
    }

    /**
     * Both name and detail are placed into the script as they are, so detail must already be a
     * valid script expression such as JSON text or null. The page must be at home when the post
     * runs.
     */
    fun dispatchShellEvent(name: String, detail: String) {
        if (!::web.isInitialized) return
        runOnUiThread {
            if (!pageIsHome()) return@runOnUiThread
            try {
                web.evaluateJavascript("window.dispatchEvent(new CustomEvent('$name',{detail:$detail}))", null)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * False until the WebView exists; otherwise it asks the navigation origin about the current
     * URL.
     */
    fun pageIsHome(): Boolean {
        if (!::web.isInitialized) return false
        return navigationOrigin.contains(web.url)
    }

    /**
     * The home check runs on the UI thread, and dispatchShellEvent then checks again when its own
     * post runs.
     */
    fun dispatchHomeEvent(name: String, detail: String) {
        runOnUiThread { if (pageIsHome()) dispatchShellEvent(name, detail) }
    }

    private fun cancelPendingFiles() {
        // Answers WebView with null, meaning cancelled, so the page can open a chooser again.
        pendingFiles?.onReceiveValue(null)
        pendingFiles = null
    }

    private fun acceptedMimeTypes(params: WebChromeClient.FileChooserParams): List<String> =
        params.acceptTypes
            ?.flatMap { it.orEmpty().split(',') }
            ?.map { it.trim().lowercase(Locale.ROOT) }
            ?.filter { it.isNotEmpty() }
            ?.mapNotNull {
                if (it.startsWith(".")) {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.removePrefix("."))
                } else it.takeIf { value -> value.contains('/') }
            }
            ?.distinct()
            .orEmpty()

    private fun showPicker(params: WebChromeClient.FileChooserParams) {
        val acceptedTypes = acceptedMimeTypes(params)
        val multiple = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

        // Capture records video only when every accepted type is a video, and
        // takes a photo when any image type is accepted.
        if (params.isCaptureEnabled) {
            val video = acceptedTypes.isNotEmpty() && acceptedTypes.all { it.startsWith("video/") }
            if (video) {
                beginCapture(video = true)
                return
            }
            if (acceptedTypes.any { it.startsWith("image/") }) {
                beginCapture(video = false)
                return
            }
        }

        // Any non-visual type needs the generic chooser, because the photo picker cannot return
        // documents.
        if (acceptedTypes.isNotEmpty() &&
            acceptedTypes.any { !it.startsWith("image/") && !it.startsWith("video/") }
        ) {
            fileLauncher.launch(contentIntent(acceptedTypes, multiple))
            return
        }

        // Purely visual requests use the photo picker where it exists.
        if (
            acceptedTypes.isEmpty() ||
            !PickVisualMedia.isPhotoPickerAvailable(this)
        ) {
            fileLauncher.launch(contentIntent(acceptedTypes, multiple))
            return
        }

        // Every type an image means images only, and every type a video means videos only. A mixed
        // list offers both.
        val mediaType = when {
            acceptedTypes.all { it.startsWith("image/") } -> PickVisualMedia.ImageOnly
            acceptedTypes.all { it.startsWith("video/") } -> PickVisualMedia.VideoOnly
            else -> PickVisualMedia.ImageAndVideo
        }
        val request = PickVisualMediaRequest.Builder().setMediaType(mediaType).build()
        if (multiple) pickMultipleMedia.launch(request) else pickSingleMedia.launch(request)
    }

    private fun contentIntent(acceptedTypes: List<String>, multiple: Boolean): Intent =
        Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
            .apply {
                when {
                    acceptedTypes.isEmpty() -> type = "*/*"
                    acceptedTypes.size == 1 -> type = acceptedTypes.first()
                    else -> {
                        val group = acceptedTypes.first().substringBefore('/')
                        if (acceptedTypes.all { it.substringBefore('/') == group }) {
                            type = "$group/*"
                            putExtra(Intent.EXTRA_MIME_TYPES, acceptedTypes.toTypedArray())
                        } else {
                            type = "*/*"
                            putExtra(Intent.EXTRA_MIME_TYPES, acceptedTypes.toTypedArray())
                        }
                    }
                }
            }

    /**
     * The camera choice is stored before any permission prompt, because launchCamera reads it
     * later. A blocked permission cancels the chooser and reports the refusal.
     */
    private fun beginCapture(video: Boolean) {
        pendingCaptureVideo = video
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            launchCamera()
        } else if (permissionBlocked("camera")) {
            cancelPendingFiles()
            dispatchRefused("camera")
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * The file goes into the same capture folder that onCreate cleans after a day. The file name
     * takes the current time, and the extension follows the capture kind.
     */
    private fun launchCamera() {
        val video = pendingCaptureVideo
        val uri = try {
            val dir = File(cacheDir, "capture").apply { mkdirs() }
            // FileProvider resolves the file under the provider declared for this authority. Any
            // failure here cancels the chooser.
            FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                File(dir, "capture-${System.currentTimeMillis()}.${if (video) "mp4" else "jpg"}"),
            )
        } catch (_: Exception) {
            null
        }
        // Without a URI there is nothing for the camera to write to, so the chooser is answered
        // with null.
        if (uri == null) { cancelPendingFiles(); return }
        pendingCameraUri = uri
        try {
            val action = if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE
            val intent = Intent(action)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            cameraLauncher.launch(intent)
        } catch (_: Exception) {
            pendingCameraUri = null
            cancelPendingFiles()
        }
    }

    /**
     * Null means no runtime grant is needed on this Android version; permissionState treats that
     * as granted.
     */
    private fun androidPermission(name: String): String? = when (name) {
        "camera" -> Manifest.permission.CAMERA
        "microphone" -> Manifest.permission.RECORD_AUDIO
        "bluetooth" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            Manifest.permission.BLUETOOTH_CONNECT else null
        // Before Android 12 a Bluetooth scan needs fine location.
        "machines" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            Manifest.permission.BLUETOOTH_SCAN else Manifest.permission.ACCESS_FINE_LOCATION
        "notifications" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.POST_NOTIFICATIONS else null
        "location" -> Manifest.permission.ACCESS_FINE_LOCATION
        "activity" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            Manifest.permission.ACTIVITY_RECOGNITION else null
        // Android 10 and later need nothing for the app's own downloads.
        "storage" -> if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            Manifest.permission.WRITE_EXTERNAL_STORAGE else null
        else -> null // no runtime grant needed on this Android version
    }

    /** Reports a named permission as granted, denied, prompt or unsupported. */
    fun permissionState(name: String): String {
        // Full-screen intents are reported as unsupported before API 34. Without a notification
        // manager they count as denied.
        if (name == "fullscreen") {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return "unsupported"
            }
            val notifications = getSystemService(NotificationManager::class.java)
                ?: return "denied"
            return if (notifications.canUseFullScreenIntent()) "granted" else "denied"
        }
        if (name == "alarms") {
            // Exact alarms are granted or denied; they never read as prompt.
            return if (Reminders.exact(this)) "granted" else "denied"
        }
        val permission = androidPermission(name) ?: return "granted"
        if (ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED
        ) return "granted"
        // Coarse location counts as granted location.
        if (name == "location" && ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        ) return "granted"
        // A permission not held that was asked before reads as denied; one never asked reads as
        // prompt.
        return if (prefs.getBoolean("asked.$permission", false)) "denied" else "prompt"
    }

    /**
     * Denied after asking, with no rationale left to show: the system will
     * not prompt again, only Settings can grant it.
     */
    fun permissionBlocked(name: String): Boolean {
        // Only a denial can be blocked. After a denial, a false rationale means the system will
        // not show its prompt again.
        val permission = androidPermission(name) ?: return false
        if (permissionState(name) != "denied") return false
        return !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
    }

    /**
     * Falls back to the general Settings screen if the app details screen cannot be opened.
     */
    fun openAppSettings() {
        try {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:$packageName")),
            )
        } catch (_: Exception) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    /** Asks once for precise location when only the coarse grant is held. */
    fun askPrecise() {
        // Skipped if already asked in this instance or if any prompt is waiting. It asks only when
        // coarse location is held without fine.
        if (preciseAsked || pendingWebRtc != null || pendingGeolocation != null || pendingNamed != null) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            preciseAsked = true
            requestNamedPermission("location")
        }
    }

    /** Asks for a named permission only when it can still be asked and
     *  nothing else is waiting on a prompt. */
    fun askInContext(name: String) {
        // Asks only when the permission is not yet granted, not blocked, and no other prompt is
        // waiting.
        if (permissionState(name) != "granted" && !permissionBlocked(name) &&
            pendingWebRtc == null && pendingGeolocation == null && pendingNamed == null
        ) {
            requestNamedPermission(name)
        }
    }

    /** Launches the system prompt for a named grant. A name with no runtime
     *  grant falls straight through to its event. */
    fun requestNamedPermission(name: String) {
        // A blocked permission can only be granted in Settings.
        if (permissionBlocked(name)) {
            // The name is parked so onStart can report the result once the user comes back from
            // Settings.
            pendingNamed = name
            openAppSettings()
            return
        }
        // These two are granted in Settings. Where the screen does not exist for this API level,
        // or fails to open, the page is told the current state at once.
        if (name == "fullscreen" || name == "alarms") {
            val action =
                if (name == "fullscreen" &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ) {
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT
                } else if (name == "alarms" &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ) {
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                } else {
                    null
                }
            val opened = action != null && try {
                startActivity(
                    Intent(action)
                        .setData(Uri.parse("package:$packageName")),
                )
                true
            } catch (_: Exception) { false }
            if (opened) {
                pendingNamed = name
            } else {
                dispatchPermissionEvent(name)
            }
            return
        }
        val permission = androidPermission(name)
        // With no runtime grant needed, the event fires straight away and reports granted.
        if (permission == null) {
            dispatchPermissionEvent(name)
            return
        }
        pendingNamed = name
        // Location asks for fine and coarse together, so the user may pick approximate, which
        // permissionState counts as granted.
        permissionLauncher.launch(
            if (name == "location") arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) else arrayOf(permission),
        )
    }

    /**
     * Created once, with low importance and no badge, vibration or sound. Later calls find the
     * channel and return.
     */
    private fun ensureOwnChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(CHANNEL_OWN) != null) return
        val channel = NotificationChannel(
            CHANNEL_OWN, getString(R.string.own_channel),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        manager.createNotificationChannel(channel)
    }

    /** A silent status note the page raised, on its own channel. */
    fun showOwnNote(tag: String, title: String, body: String, ongoing: Boolean): Boolean {
        // The tag plus the shared id identify the note. Tapping it opens this Activity. Any
        // failure returns false.
        return try {
            ensureOwnChannel()
            NotificationManagerCompat.from(this).notify(
                tag, OWN_NOTE_ID,
                NotificationCompat.Builder(this, CHANNEL_OWN)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setOngoing(ongoing)
                    .setSilent(true)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setContentIntent(
                        PendingIntent.getActivity(
                            this, 0, Intent(this, MainActivity::class.java),
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ),
                    )
                    .build(),
            )
            true
        } catch (_: Exception) { false }
    }

    /**
     * Removes the note with this tag; failures are ignored.
     */
    fun clearOwnNote(tag: String) {
        try { NotificationManagerCompat.from(this).cancel(tag, OWN_NOTE_ID) } catch (_: Exception) {}
    }

    /** Resolves a link preview and replies in `pearl:linkpreview`. */
    fun requestLinkPreview(url: String) {
        // The JSON LinkPreview returns is placed into the event detail as it is.
        LinkPreview.request(this, url) { json ->
            web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('pearl:linkpreview',{detail:$json}))",
                null,
            )
        }
    }

    /** Replies to a PDF preview request in `pearl:pdfpreview`. */
    fun requestPdfPreview(id: String) {
        // Ends the preview request and hands its detail to the page as pearl:pdfpreview.
        PdfPreview.end(this, id) { detail ->
            web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('pearl:pdfpreview',{detail:$detail}))",
                null,
            )
        }
    }

    /** Offers exact alarms once, through the refused event. */
    fun offerExactAlarms() {
        // The asked flag is written before dispatching, so the offer reaches the page at most once
        // per install.
        if (prefs.getBoolean("asked.alarms", false)) return
        prefs.edit().putBoolean("asked.alarms", true).apply()
        dispatchRefused("alarms")
    }

    /** Tells the page what was refused and whether only Settings can undo it. */
    fun dispatchRefused(name: String) {
        // blocked tells the page whether only Settings can change the answer.
        val detail = JSONObject().put("name", name).put("blocked", permissionBlocked(name))
        web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('pearl:refused',{detail:$detail}))", null,
        )
    }

    /** Echoes the current state of a named permission back to the page. */
    private fun dispatchPermissionEvent(name: String) {
        // Reports the current state, not the outcome of the last prompt, so a Settings round trip
        // is reflected too.
        val detail = JSONObject().put("name", name).put("state", permissionState(name))
        web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('pearl:permission',{detail:$detail}))",
            null,
        )
    }

    /** Holds the system splash until the web route has painted once. */
    private var bootShown = false

    /**
     * Returning false from pre-draw cancels every frame until bootShown is set, and then the
     * listener removes itself. The delayed bootPainted releases the hold if the page never
     * reports.
     */
    private fun holdForBoot() {
        val content = findViewById<View>(android.R.id.content)
        content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (!bootShown) return false
                content.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })
        // A page that never reports back must not hold the splash forever.
        content.postDelayed({ bootPainted() }, BOOT_HOLD_MS)
        // On API 31 and later the splash fades out over 220 ms before it is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener { view ->
                view.animate().alpha(0f).setDuration(220).withEndAction { view.remove() }.start()
            }
        }
    }

    /** Sent by the page once it has drawn its first frame. */
    fun bootPainted() {
        // Idempotent, so the page's call and the timeout can both arrive. invalidate asks for a
        // draw, so the pre-draw listener runs again and lets it through.
        runOnUiThread {
            if (bootShown) return@runOnUiThread
            bootShown = true
            findViewById<View>(android.R.id.content).invalidate()
        }
    }

    // --- Ground colour

    /** Paints the window ground in a `#RRGGBB` colour and remembers it for
     *  the next launch. */
    fun paintGround(raw: String) {
        // Exactly # followed by six hex digits. "#fff" and "#80ffffff" are rejected, so the colour
        // is always opaque.
        if (!Regex("""#[0-9a-fA-F]{6}""").matches(raw)) return
        val colour = Color.parseColor(raw)
        runOnUiThread {
            applyGround(colour)
            getSharedPreferences(GROUND_PREFS, MODE_PRIVATE).edit().putInt(GROUND_KEY, colour).apply()
        }
    }

    /**
     * Luminance above 0.5 asks for dark bar glyphs. Example: white, with luminance 1.0, gets dark
     * glyphs, while #202020 keeps light ones.
     */
    private fun applyGround(colour: Int) {
        window.setBackgroundDrawable(ColorDrawable(colour))
        // A light ground needs dark glyphs on the system bars.
        val light = ColorUtils.calculateLuminance(colour) > 0.5
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = light
        }
    }

    /**
     * Opens [raw] outside this WebView, when the gate allows it and it does
     * not lead back into our own origin.
     */
    fun openOutside(raw: String): Boolean {
        // Outside.allowed must accept the link. Links into the navigation origin return false so
        // the page navigates within itself.
        val target = Outside.allowed(raw) ?: return false
        if (navigationOrigin.contains(raw)) return false
        runOnUiThread { launchOutside(target) }
        return true
    }

    /** Set when the main frame of our own origin failed to load. */
    private var mainFrameFailed = false

    /** A link away from our origin is confirmed before it leaves. */
    private fun confirmOutside(raw: String) {
        // A refused link is logged by scheme only, without the rest of the address.
        val target = Outside.allowed(raw)
        if (target == null) {
            Log.w("Pearl", "refused to leave for ${raw.substringBefore(':')}")
            return
        }
        // Only one confirmation shows at a time, and none opens while the Activity is finishing.
        if (outsidePrompt?.isShowing == true || isFinishing) return
        outsidePrompt = AlertDialog.Builder(this)
            .setTitle(R.string.outside_title)
            .setMessage("${Outside.label(target)}\n\n${getString(R.string.outside_body)}")
            .setPositiveButton(R.string.outside_open) { _, _ -> launchOutside(target) }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { outsidePrompt = null }
            .show()
    }

    /**
     * Web links go through browserIntent, tel opens the dialer, and mailto opens a compose screen;
     * any other scheme is sent as a browsable view. A missing handler shows a toast instead of
     * throwing.
     */
    private fun launchOutside(target: URI) {
        val parsed = Uri.parse(target.toString())
        try {
            when (target.scheme.lowercase(Locale.ROOT)) {
                "https", "http" -> startActivity(browserIntent(parsed))
                "tel" -> startActivity(Intent(Intent.ACTION_DIAL, parsed))
                "mailto" -> startActivity(Intent(Intent.ACTION_SENDTO, parsed))
                else -> startActivity(
                    Intent(Intent.ACTION_VIEW, parsed).addCategory(Intent.CATEGORY_BROWSABLE),
                )
            }
        } catch (failure: Exception) {
            // The shell must never die over a link.
            Log.w("Pearl", "no handler for ${target.scheme}: ${failure.message}")
            Toast.makeText(this, R.string.outside_none, Toast.LENGTH_SHORT).show()
        }
    }

    /** A custom tab where the default browser offers one; the plain browser
     *  otherwise. */
    private fun browserIntent(target: Uri): Intent {
        // Without a custom tabs browser, the plain browsable view is returned as it is.
        val view = Intent(Intent.ACTION_VIEW, target).addCategory(Intent.CATEGORY_BROWSABLE)
        val customTabs = tabsBrowser() ?: return view
        // The intent is pinned to the browser's package, and the title visibility value is 1.
        return view.setPackage(customTabs)
            .putExtras(Bundle().apply {
                // A null session binder marks the launch as a custom tab.
                putBinder("android.support.customtabs.extra.SESSION", null)
            })
            .putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
    }

    /** The default browser's package, when it also serves custom tabs. */
    private fun tabsBrowser(): String? {
        // The default handler for an ordinary web link is found first. Its package is kept only if
        // it also offers the custom tabs service.
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val handler = packageManager
            .resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
            ?: return null
        val packageName = handler.packageName ?: return null
        return packageName.takeIf {
            packageManager.resolveService(
                Intent("android.support.customtabs.action.CustomTabsService").setPackage(it), 0,
            ) != null
        }
    }

    /** Opens the system share sheet for plain text. */
    fun shareText(text: String, title: String): Boolean = try {
        // A blank title gives a chooser without a title and no subject. Any failure returns false.
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                    if (title.isNotEmpty()) putExtra(Intent.EXTRA_SUBJECT, title)
                },
                title.ifEmpty { null },
            ),
        )
        true
    } catch (_: Exception) { false }

    /** Prints the current page through the system print service. */
    fun printPage(name: String): Boolean {
        // Returns true once scheduled. The wrapper forwards layout and write to the WebView's own
        // adapter, and settle runs once on finish or once on an error thrown before the job
        // starts.
        if (!::web.isInitialized) return false
        runOnUiThread {
            // Exactly one `pearl:printed` per call, whatever the outcome.
            val settle: () -> Unit = { dispatchShellEvent("pearl:printed", "null") }
            try {
                val jobName = name.ifBlank { "Pearl" }
                val adapter = web.createPrintDocumentAdapter(jobName)
                val print = getSystemService(PrintManager::class.java)
                if (print == null) {
                    settle(); return@runOnUiThread
                }
                // Completion is the adapter's onFinish, which also fires on
                // cancel and failure.
                print.print(
                    jobName,
                    object : PrintDocumentAdapter() {
                        override fun onLayout(
                            oldAttributes: PrintAttributes?,
                            newAttributes: PrintAttributes?,
                            cancellationSignal: CancellationSignal?,
                            callback: LayoutResultCallback?,
                            extras: Bundle?,
                        ) = adapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras)

                        override fun onWrite(
                            pages: Array<out PageRange>?,
                            destination: ParcelFileDescriptor?,
                            cancellationSignal: CancellationSignal?,
                            callback: WriteResultCallback?,
                        ) = adapter.onWrite(pages, destination, cancellationSignal, callback)

                        override fun onFinish() {
                            adapter.onFinish()
                            settle()
                        }
                    },
                    PrintAttributes.Builder().build(),
                )
            } catch (_: Exception) { settle() }
        }
        return true
    }

    /** Hands an ordinary download to the system download manager. */
    private fun saveFromNetwork(url: String, filename: String, mime: String?) {
        // Saves into the public Downloads folder under the guessed name. The success toast means
        // the download was queued, not that it finished.
        try {
            val manager = getSystemService(DownloadManager::class.java) ?: return
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(filename)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            if (!mime.isNullOrBlank()) request.setMimeType(mime)
            manager.enqueue(request)
            Toast.makeText(this, R.string.saved_to_downloads, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The blocked check comes first; only then is the verified updater asked.
     */
    fun downloadUpdate(url: String): Boolean =
        !UpdateRoute.blocked(this) && updates.request(url)

    fun batteryExempt(): Boolean {
        // False when no power service is available.
        val power = getSystemService(PowerManager::class.java) ?: return false
        return power.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * Asks for this package directly; if that screen is missing, it falls back to the general
     * battery optimisation list.
     */
    fun requestBatteryExemption() {
        try {
            startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:$packageName")),
            )
        } catch (_: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: Exception) { }
        }
    }

    /** Opens a vendor autostart screen where one exists, the app's details otherwise. */
    fun openAutostartSettings() {
        // Each vendor screen is tried in order and the first that opens ends the loop. If none
        // opens, the app details screen is used.
        for (intent in listOf(
            Intent().setComponent(
                ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity",
                ),
            ),
            Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT),
        )) {
            try {
                startActivity(intent)
                return
            } catch (_: Exception) { }
        }
        try {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:$packageName")),
            )
        } catch (_: Exception) { }
    }

    fun openNotificationSettings() {
        try {
            // From API 26 the app's own notification settings open; before that, the app details
            // screen opens. Failures are ignored.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:$packageName"))
            }
            startActivity(intent)
        } catch (_: Exception) { }
    }
}
