/*
 * Runs a full-screen dialog that walks the user through a paged review of protected group
 * bindings, then a final page showing the overall digest. Every page repeats a shared header
 * summary, and the approve button stays disabled until the rendered text has been scrolled fully
 * into view. Approving a page confirms it with the review and moves on; approving the final page
 * confirms the manifest and passes the receipt to confirmed at most once. Cancel, dismissal or any
 * exception routes through close, which closes the review and calls dismissed unless a receipt was
 * delivered. Construct the screen, then call show.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.zenberex.shell.R
import java.util.concurrent.atomic.AtomicBoolean

internal class AndroidProtectedGroupBindingReviewScreen(
    private val activity: Activity,
    private val review: NativeProtectedGroupBindingReview,
    private val confirmed: (NativeProtectedGroupReviewReceipt) -> Unit,
    private val dismissed: () -> Unit,
) : AutoCloseable {
    /**
     * closed makes close run once and makes every callback bail after teardown; delivered limits
     * confirmed to a single call and stops close from also calling dismissed.
     */
    private val closed = AtomicBoolean(false)
    private val delivered = AtomicBoolean(false)
    private val status = TextView(activity)
    private val detail = TextView(activity).apply {
        setTextIsSelectable(false)
        isLongClickable = false
    }
    private val approve = Button(activity)
    private val scroll = ScrollView(activity)
    private val dialog: Dialog
    /**
     * page is zero-based; finalPage is set only by showFinal, and rendered stays false until a
     * posted callback runs after a render, so scroll checks against stale text are ignored.
     */
    private var page = 0
    private var finalPage = false
    private var rendered = false

    init {
        review.requireDetached()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 16)
            addView(TextView(activity).apply { setText(R.string.native_protected_group_title) })
            addView(status)
            scroll.addView(detail)
            // A height of 0 with weight 1 makes the scroll view fill the space left between the
            // title and status above and the buttons below.
            addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(approve)
            addView(Button(activity).apply {
                setText(android.R.string.cancel)
                setOnClickListener { close() }
            })
        }
        // protect recurses over the children present at this point, which include scroll, detail,
        // approve and the cancel button.
        protect(root)
        scroll.setOnScrollChangeListener { _, _, _, _, _ -> allowReviewAtBottom() }
        detail.viewTreeObserver.addOnGlobalLayoutListener { allowReviewAtBottom() }
        approve.setOnClickListener {
            // Clicks are ignored after close, before the posted render callback has run, and while
            // approve is disabled.
            if (closed.get() || !rendered || !approve.isEnabled) return@setOnClickListener
            try {
                // Disabling first stops a double tap from confirming the same page twice; the next
                // render enables it again only through the scroll check.
                approve.isEnabled = false
                if (finalPage) {
                    val receipt = review.confirmReviewedNativeManifest(review.forNativeDisplay())
                    // close runs before confirmed while delivered is already true, so dismissed is
                    // not called for a successful confirmation.
                    if (delivered.compareAndSet(false, true)) {
                        close()
                        confirmed(receipt)
                    } else {
                        throw NativeVaultLocked()
                    }
                } else {
                    review.confirmReviewedNativePage(page, review.pageReference(page))
                    // With pageCount 3, approving page 0 or 1 advances to the next page; approving
                    // page 2 gives 2 + 1 == 3, so the final page is shown.
                    if (page + 1 == review.pageCount) showFinal() else { page += 1; showPage() }
                }
            } catch (_: Exception) {
                close()
            }
        }
        dialog = Dialog(activity).apply {
            setContentView(root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // close dismisses the dialog again, which re-enters this listener, but the
            // compareAndSet in close turns that second call into a no-op.
            setOnDismissListener { close() }
        }
    }

    fun show() {
        if (closed.get()) throw NativeVaultLocked()
        review.requireDetached()
        showPage()
        // FLAG_SECURE is set before the window is shown; hiding overlay windows is only requested
        // on API 31 and above.
        dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= 31) dialog.window!!.setHideOverlayWindows(true)
        dialog.show()
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // This check queues behind the post from showPage, so text short enough to need no
        // scrolling enables approve once rendered is true.
        scroll.post { allowReviewAtBottom() }
    }

    /**
     * Builds three blocks separated by blank lines: the warning with header fields, the remote
     * authority, and the local identity.
     */
    private fun common(): String {
        val header = review.header
        val authority = header.authority
        val warning = activity.getString(
            R.string.native_protected_group_warning,
            header.conversation,
            header.local.realm,
            header.epoch,
            header.targetCount,
            header.membership,
        )
        val remote = activity.getString(
            R.string.native_protected_group_authority,
            authority.scope.account,
            authority.device,
            authority.scope.epoch,
            authority.certificate,
            authority.rosterRevision,
            authority.roster,
        )
        val local = activity.getString(
            R.string.native_protected_group_local,
            header.local.account,
            header.local.device,
            header.local.epoch,
        )
        return "$warning\n\n$remote\n\n$local"
    }

    private fun showPage() {
        review.requireDetached()
        rendered = false
        finalPage = false
        val bindings = review.page(page)
        status.text = activity.getString(R.string.native_protected_group_page, page + 1, review.pageCount)
        val pageText = bindings.joinToString("\n\n") { binding ->
            val initiator = if (
                binding.initiator.scope.account == review.header.local.account &&
                binding.initiator.device == review.header.local.device
            ) binding.initiator else binding.responder
            val remote = NativeProtectedGroupBindingCodec.remote(review.header.local, binding)
            activity.getString(
                R.string.native_protected_group_target,
                remote.scope.account,
                remote.device,
                remote.scope.epoch,
                remote.certificate,
                remote.rosterRevision,
                remote.roster,
                binding.session,
                NativeWire.hex(binding.digest()),
                initiator.certificate,
                initiator.rosterRevision,
                initiator.roster,
            )
        }
        detail.text = "${common()}\n\n$pageText"
        approve.setText(R.string.native_protected_group_review_page)
        // Each page resets approve and scrolls back to the top, so every page must be scrolled
        // through again.
        approve.isEnabled = false
        scroll.scrollTo(0, 0)
        // rendered is set in a post so the bottom check runs against the new text's layout; it is
        // skipped if the screen closed in the meantime.
        scroll.post {
            if (!closed.get()) {
                rendered = true
                allowReviewAtBottom()
            }
        }
    }

    private fun showFinal() {
        review.requireDetached()
        rendered = false
        finalPage = true
        status.setText(R.string.native_protected_group_final_title)
        val digest = review.forNativeDisplay()
        try {
            val digestHex = String(digest)
            detail.text = "${common()}\n\n" + activity.getString(
                R.string.native_protected_group_final,
                review.pageCount,
                digestHex,
            )
        } finally {
            // The char array is zeroed even if the string lookup or formatting throws.
            digest.fill('\u0000')
        }
        approve.setText(R.string.native_protected_group_confirm)
        approve.isEnabled = false
        scroll.scrollTo(0, 0)
        scroll.post {
            if (!closed.get()) {
                rendered = true
                allowReviewAtBottom()
            }
        }
    }

    // Approval becomes possible only once the whole rendered text has been scrolled into view.
    private fun allowReviewAtBottom() {
        // Enables approve when no layout is pending, detail has a height, and its bottom lies
        // inside the visible area. With detail.bottom 1800, a scroll height of 1000 and a
        // paddingBottom of 0, this needs scrollY >= 800.
        if (closed.get() || !rendered) return
        approve.isEnabled = !detail.isLayoutRequested &&
            !scroll.isLayoutRequested &&
            detail.height > 0 &&
            detail.bottom <= scroll.scrollY + scroll.height - scroll.paddingBottom
    }

    private fun protect(view: View) {
        // Turns off state saving and autofill, drops touches while the window is obscured, blocks
        // force dark and content capture on API 29 and above, and recurses into children.
        view.isSaveEnabled = false
        view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        view.filterTouchesWhenObscured = true
        // Swallow touches that arrive while another window covers this one, fully or partly.
        view.setOnTouchListener { _, event ->
            (event.flags and (MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) != 0
        }
        if (Build.VERSION.SDK_INT >= 29) {
            view.isForceDarkAllowed = false
            view.importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }
        if (view is ViewGroup) for (index in 0 until view.childCount) protect(view.getChildAt(index))
    }

    override fun close() {
        // Teardown runs once: the review is closed, the displayed text is cleared, and the dialog
        // is dismissed before dismissed is reported.
        if (closed.compareAndSet(false, true)) {
            review.close()
            detail.text = ""
            status.text = ""
            approve.isEnabled = false
            dialog.dismiss()
            if (!delivered.get()) dismissed()
        }
    }
}
