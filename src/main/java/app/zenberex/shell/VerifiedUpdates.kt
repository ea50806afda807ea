/*
 * Downloads an app update over HTTPS into the cache, accepts it only if its signers and version
 * pass UpdatePolicy against the installed app, keeps it as one candidate file, and opens the
 * system installer once the user agrees. UI-thread methods (request, offer, install) hand slow
 * work (downloading, staged.prepare) to a single background executor, and the results come back
 * through runOnUiThread. Three atomic flags coordinate this: busy allows one download request at a
 * time, validating allows one preparation at a time, and closed stops further work after close.
 * resume and pause track visibility, and a dialog is only shown while visible and no other prompt
 * is open.
 */
package app.zenberex.shell

import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast

import androidx.core.content.FileProvider

import app.zenberex.shell.security.UpdateCandidateStore
import app.zenberex.shell.security.UpdateDisposition
import app.zenberex.shell.security.UpdateIdentity
import app.zenberex.shell.security.UpdateInspection
import app.zenberex.shell.security.UpdatePolicy
import app.zenberex.shell.security.UpdatePreparation
import app.zenberex.shell.security.UpdateReply
import app.zenberex.shell.security.UpdateStageStatus
import app.zenberex.shell.security.UpdateTransfer

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.HttpsURLConnection

class VerifiedUpdates(private val activity: MainActivity) : AutoCloseable {
    private val directory = File(activity.cacheDir, "updates")
    /**
     * The one staged file; a finished download is only renamed here when it is absent, so an
     * existing candidate is never overwritten.
     */
    private val candidate = File(directory, "candidate.apk")
    /**
     * One thread, so a download and a prepare task never run at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val busy = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val validating = AtomicBoolean(false)
    /**
     * Used here only for the allowed() check in request; download builds its own transfer with a
     * time limit.
     */
    private val transfer = UpdateTransfer("https://updates.example", { !closed.get() }, ::open)
    /**
     * Gets the same storeLock that download holds while renaming into candidate.
     */
    private val staged = UpdateCandidateStore(candidate, storeLock, { !closed.get() }, ::inspection)
    /**
     * A URL asked for while a candidate existed or a preparation was running; offer takes it and
     * asks for it again if the candidate proves absent or obsolete.
     */
    private var pendingRequest: URL? = null
    /**
     * Set when the ready prompt is refused or the installer is launched; resume then stops
     * offering the candidate again.
     */
    private var declined = false
    private var visible = false
    private var prompt: AlertDialog? = null
    /**
     * Written on the executor thread by open and read from close on another thread, so close can
     * abort a blocked transfer.
     */
    @Volatile private var connection: HttpsURLConnection? = null

    fun request(url: String): Boolean {
        if (url.length > 8192) return false
        // Resolves relative targets against the base, so "/a.apk" becomes a path on that host; a
        // malformed URL returns false.
        val target = try { URL(URL("https://updates.example"), url) } catch (_: Exception) { return false }
        if (!transfer.allowed(target) || closed.get()) return false
        // busy is released on every exit below, by the dismiss listener, or in the finally block
        // of download.
        if (!busy.compareAndSet(false, true)) return false
        activity.runOnUiThread {
            // Still returns true although nothing is shown; busy is freed so a later call can try
            // again.
            if (!visible || closed.get() || prompt != null) {
                busy.set(false)
                return@runOnUiThread
            }
            // When a candidate exists or is being checked, the URL is parked and offer decides
            // what to show.
            val staged = candidate.exists() || validating.get()
            if (staged) {
                pendingRequest = target
                declined = false
                busy.set(false)
                offer(); return@runOnUiThread
            }
            pendingRequest = null
            var accepted = false
            val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.update_download_title)
                .setMessage(R.string.update_download_confirm)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    accepted = true
                    if (closed.get()) { busy.set(false); return@setPositiveButton }
                    Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_LONG).show()
                    // If scheduling fails, download never runs its finally block, so busy must be
                    // released here.
                    if (!schedule { download(target) }) busy.set(false)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
            // Dismiss also fires after OK; accepted keeps busy held then, because download now
            // owns it and releases it.
            dialog.setOnDismissListener { prompt = null; if (!accepted) { busy.set(false); reportIdle() } }
            dialog.show(); prompt = dialog
        }
        return true
    }

    fun resume() {
        visible = true
        if (closed.get()) return
        // The parked request is replayed first; request finds the candidate or running check and
        // goes to offer.
        pendingRequest?.let { request(it.toString()); return }
        if (!declined) offer()
    }

    fun pause() {
        visible = false
        // dismiss runs the dismiss listeners but not the cancel listener, so this neither counts
        // as a decline nor leaves busy held.
        prompt?.dismiss()
        prompt = null
    }

    private fun reportIdle() {
        if (!closed.get()) activity.dispatchShellEvent("pearl:update", "{state:'idle'}")
    }

    private fun schedule(task: () -> Unit): Boolean {
        // After shutdownNow the executor throws RejectedExecutionException, which maps to false.
        return try { if (closed.get()) false else { executor.execute(task); true } } catch (_: RejectedExecutionException) { false }
    }

    /**
     * Called by UpdateTransfer for each hop. Redirects are off so the transfer sees Location
     * itself, and identity encoding keeps the length and bytes raw.
     */
    private fun open(url: URL): UpdateReply {
        val value = url.openConnection() as HttpsURLConnection
        connection = value
        value.instanceFollowRedirects = false
        value.connectTimeout = 15_000
        value.readTimeout = 15_000
        value.setRequestProperty("Accept-Encoding", "identity")
        return object : UpdateReply {
            override val status: Int get() = value.responseCode
            override val location: String? get() = value.getHeaderField("Location")
            override val encoding: String? get() = value.contentEncoding
            override val length: Long get() = value.contentLengthLong
            override fun body(): InputStream = value.inputStream
            override fun close() { value.disconnect(); connection = null }
        }
    }

    private fun download(start: URL) {
        var part: File? = null
        try {
            check(directory.isDirectory || directory.mkdirs())
            // listFiles returns null on an I/O error; checkNotNull then throws and the catch path
            // reports the rejection.
            val files = checkNotNull(directory.listFiles { item -> item.name.startsWith("download-") && item.name.endsWith(".part") }) { "staging" }
            // Drops stale partial downloads and caps how many may pile up.
            val now = System.currentTimeMillis()
            // Partial files untouched for more than 15 minutes (900,000 ms) are deleted.
            files.filter { it.isFile && now - it.lastModified() > 15 * 60_000L }.forEach { it.delete() }
            val retained = files.filter { it.exists() }
            // After the purge, at most 3 partial files may remain, totalling no more than 512 MiB
            // (536,870,912 bytes); otherwise the download stops before creating another.
            check(retained.size < 4 && retained.sumOf { it.length() } <= 512L * 1024L * 1024L)
            val created = File.createTempFile("download-", ".part", directory)
            part = created
            // The bounded transfer's predicate turns false after 5 minutes or on close.
            val deadline = SystemClock.elapsedRealtime() + 5 * 60_000L
            val bounded = UpdateTransfer("https://updates.example", { !closed.get() && SystemClock.elapsedRealtime() < deadline }, ::open)
            FileOutputStream(created).use { output ->
                bounded.copy(start, output)
                // Flushes to disk before the file is inspected and renamed.
                output.fd.sync()
            }
            // Only an AVAILABLE disposition passes; other outcomes throw into the catch block.
            check(verified(created) != null)
            synchronized(storeLock) {
                // The rename happens under the shared lock and fails if a candidate already
                // appeared; the throw leaves the part file for finally to delete.
                if (closed.get() || candidate.exists() || !created.renameTo(candidate)) throw IllegalStateException()
            }
            // Cleared so finally does not try to delete the file that was just renamed.
            part = null
            activity.runOnUiThread { if (!closed.get() && visible) offer() }
        } catch (_: Exception) {
            reportIdle()
            activity.runOnUiThread {
                if (!closed.get() && visible) Toast.makeText(activity, R.string.update_rejected, Toast.LENGTH_LONG).show()
            }
        } finally {
            // Runs on success and failure alike, so busy is always released and the connection
            // dropped.
            connection?.disconnect()
            connection = null
            part?.delete()
            busy.set(false)
        }
    }

    /**
     * Returns null when the package has no signers. Version is longVersionCode from P onward,
     * otherwise versionCode.
     */
    private fun identity(information: PackageInfo): UpdateIdentity? {
        val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            information.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") information.signatures
        } ?: return null
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) information.longVersionCode else {
            @Suppress("DEPRECATION") information.versionCode.toLong()
        }
        return UpdateIdentity(information.packageName, version, raw.map { it.toByteArray() })
    }

    private fun inspection(file: File): UpdateInspection? = try {
        // Accepts only regular files of 1 to 268,435,456 bytes (256 MiB).
        if (!file.isFile || file.length() !in 1..(256L * 1024L * 1024L)) null else {
            val manager = activity.packageManager
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else {
                @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            }
            val installed = identity(manager.getPackageInfo(activity.packageName, flags))
            @Suppress("DEPRECATION")
            val archiveFlags = flags or PackageManager.GET_SIGNATURES
            val downloaded = manager.getPackageArchiveInfo(file.absolutePath, archiveFlags)?.let { info ->
                if ((info.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) > Build.VERSION.SDK_INT) null else identity(info)
            }
            if (installed == null || downloaded == null) {
                null
            } else {
                // A REJECTED result becomes null, so callers cannot tell it apart from an
                // unreadable archive.
                UpdateInspection(downloaded, UpdatePolicy.classify(installed, downloaded))
                    .takeIf { it.disposition != UpdateDisposition.REJECTED }
            }
        }
    } catch (_: Exception) { null }

    /**
     * Narrower than inspection: only AVAILABLE yields an identity.
     */
    private fun verified(file: File): UpdateIdentity? = inspection(file)
        ?.takeIf { it.disposition == UpdateDisposition.AVAILABLE }?.identity

    private fun offer() {
        // Nothing is offered when there is neither a candidate nor a parked URL, or when
        // UpdateRoute blocks this route.
        if (!visible || closed.get() || prompt != null || (!candidate.exists() && pendingRequest == null) || UpdateRoute.blocked(activity)) return
        if (!validating.compareAndSet(false, true)) return
        if (!schedule {
            // Any exception from prepare is treated as CLEANUP_FAILED.
            val prepared = try { staged.prepare() } catch (_: Exception) { UpdatePreparation(UpdateStageStatus.CLEANUP_FAILED) }
            activity.runOnUiThread {
                // Cleared first on the UI thread, so install or another offer can start even when
                // this result is discarded below.
                validating.set(false)
                if (!visible || closed.get() || prompt != null) return@runOnUiThread
                val requested = pendingRequest
                pendingRequest = null
                val identity = prepared.identity
                if (prepared.status == UpdateStageStatus.READY && identity != null) {
                    val dialog = AlertDialog.Builder(activity)
                        .setTitle(R.string.update_download_title)
                        .setMessage(activity.getString(R.string.update_ready, identity.version.toString()))
                        .setPositiveButton(android.R.string.ok) { _, _ -> install() }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> declined = true; reportIdle() }
                        .create()
                    // Back or an outside tap counts as a decline, the same as Cancel.
                    dialog.setOnCancelListener { declined = true; reportIdle() }
                    dialog.setOnDismissListener { prompt = null }
                    dialog.show(); prompt = dialog
                } else {
                    reportIdle()
                    when (prepared.status) {
                        // The staged file is gone or outdated, so the parked URL goes back through
                        // request, which can then prompt for a new download.
                        UpdateStageStatus.ABSENT, UpdateStageStatus.OBSOLETE -> requested?.let { request(it.toString()) }
                        UpdateStageStatus.CLEANUP_FAILED ->
                            Toast.makeText(activity, R.string.update_cleanup_failed, Toast.LENGTH_LONG).show()
                        else -> Toast.makeText(activity, R.string.update_rejected, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }) validating.set(false)
    }

    private fun install() {
        // Prepares the candidate again at tap time instead of trusting the result behind the
        // prompt.
        if (!visible || closed.get() || !validating.compareAndSet(false, true)) return
        if (!schedule {
            val prepared = try { staged.prepare() } catch (_: Exception) { UpdatePreparation(UpdateStageStatus.CLEANUP_FAILED) }
            activity.runOnUiThread {
                validating.set(false)
                if (!visible || closed.get()) return@runOnUiThread
                if (prepared.status == UpdateStageStatus.READY) {
                    launchInstaller()
                } else {
                    reportIdle()
                    if (prepared.status == UpdateStageStatus.REJECTED)
                        Toast.makeText(activity, R.string.update_rejected, Toast.LENGTH_LONG).show()
                    if (prepared.status == UpdateStageStatus.CLEANUP_FAILED)
                        Toast.makeText(activity, R.string.update_cleanup_failed, Toast.LENGTH_LONG).show()
                }
            }
        }) validating.set(false)
    }

    private fun launchInstaller() {
        try {
            // The route is checked again, since it may have changed after the prompt appeared.
            if (UpdateRoute.blocked(activity)) {
                reportIdle()
                Toast.makeText(activity, R.string.update_store_only, Toast.LENGTH_LONG).show()
                return
            }
            // Without install permission the settings page opens and declined stays false, so the
            // next resume offers the update again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                return
            }
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", candidate)
            // Set before launching so returning from the installer does not offer the same
            // candidate again.
            declined = true
            activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The ClipData carries the URI so the read permission flag covers it.
                clipData = ClipData.newRawUri("Pearl update", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
            reportIdle()
        } catch (_: Exception) {
            reportIdle()
            Toast.makeText(activity, R.string.update_rejected, Toast.LENGTH_LONG).show()
        }
    }

    override fun close() {
        // Only the first call does anything.
        if (!closed.compareAndSet(false, true)) return
        pause()
        connection?.disconnect()
        // Interrupts any running task; the transfer predicates also see closed and stop.
        executor.shutdownNow()
    }

    /**
     * Shared by every instance, so renames and store work from different instances also wait for
     * each other.
     */
    private companion object { val storeLock = Any() }
}
