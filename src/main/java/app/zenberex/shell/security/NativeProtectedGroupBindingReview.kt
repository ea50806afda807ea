/*
 * Holds a detached, time-limited review of a group header's binding pages, which detach opens only
 * after the message stores are locked. Every public accessor first runs requireCurrent, which
 * checks the stage deadline and that neither clock went backwards, and closes the review on any
 * failure. A caller fetches each page with page, confirms its typed reference with
 * confirmReviewedNativePage, then confirms the header digest with confirmReviewedNativeManifest,
 * which closes the review and returns one receipt.
 */
package app.zenberex.shell.security

import java.util.BitSet

public class NativeProtectedGroupBindingReview private constructor(
    public val header: NativeProtectedGroupBindingHeader,
    private val stage: NativeProtectedGroupReviewStage,
    pages: List<ByteArray>,
    private val detached: Boolean,
    private val clock: () -> Long,
    private val wallClock: () -> Long
): AutoCloseable {
    private var closed = false
    private val pages = pages.map { it.copyOf() }
    /**
     * presented marks pages decoded by page, and reviewed marks pages whose reference was
     * confirmed. Only a presented page can be confirmed.
     */
    private val presented = BitSet(pages.size)
    private val reviewed = BitSet(pages.size)
    /**
     * The clock baselines start at the stage's creation and move forward with each successful
     * check.
     */
    private var lastNanos = stage.createdNanos
    private var lastWall = stage.createdWall
    init {
        require(detached && stage.header.digest == header.digest &&
            pages.size == header.bindingPages.size)
    }
    public val pageCount: Int get() = header.bindingPages.size
    public fun monotonicDeadlineNanos(): Long { requireCurrent(); return stage.deadlineNanos }
    public fun expiresAtWall(): Long { requireCurrent(); return stage.expiresWall }
    @Synchronized
    public fun requireDetached() { check(detached && !closed) { throw NativeVaultLocked() } }
    @Synchronized
    @Suppress("TooGenericExceptionCaught")
    private fun requireCurrent(): Pair<Long, Long> { requireDetached(); try {
        val now = clock(); val wall = wallClock(); stage.requireAt(stage.process, now, wall)
        if (now < lastNanos || wall < lastWall) throw NativeProtectedGroupReviewExpired()
        lastNanos = now; lastWall = wall; return now to wall
    } catch (failure: Exception) {
        // Any failure, expiry included, closes the review and wipes the page bytes, so later calls
        // throw NativeVaultLocked.
        close(); throw failure
    } }
    @Synchronized
    public fun page(index: Int): List<NativeRatchetBinding> { requireCurrent()
        require(index in pages.indices)
        val bindings = NativeProtectedGroupBindingCodec.page(header, index, pages[index])
        presented.set(index)
        return bindings }
    @Synchronized
    public fun pageReference(index: Int): CharArray { requireCurrent(); require(index in pages.indices)
        val domain = NativeRatchetCrypto.frame { out ->
            NativeRatchetCrypto.text(out, "pearl/native-group-session-review/page/draft1")
            NativeRatchetCrypto.text(out, header.digest); out.writeInt(index)
            NativeRatchetCrypto.text(out, header.bindingPages[index]) }
        // Hashing the header digest, the index and the page's hex hash together ties each
        // reference to one page of one header.
        return NativeWire.hex(NativeWire.hash(domain)).toCharArray() }
    @Synchronized
    @Suppress("TooGenericExceptionCaught")
    public fun confirmReviewedNativePage(
        index: Int,
        reference: CharArray
    ) {
        val now = try {
            requireCurrent()
            require(index in pages.indices && presented[index])
            pageReference(index)
        } catch (failure: Throwable) { reference.fill('\u0000'); throw failure }
        // Spaces and letter case in the typed reference are ignored, and its length must fall
        // between 64 and 95 characters.
        try { require(reference.size in 64..95 &&
            String(reference).replace(" ", "").lowercase() == String(now)) } catch (
            failure: Throwable
        ) { now.fill('\u0000'); reference.fill('\u0000'); throw failure }
        try { now.fill('\u0000'); reviewed.set(index) } catch (failure: Throwable) {
            reference.fill('\u0000'); throw failure
        }
        reference.fill('\u0000')
    }
    @Synchronized
    public fun forNativeDisplay(): CharArray { requireCurrent(); return header.digest.toCharArray() }
    @Synchronized
    public fun confirmReviewedNativeManifest(
        reference: CharArray
    ): NativeProtectedGroupReviewReceipt = try {
        val (now, wall) = requireCurrent()
        require(reviewed.cardinality() == pages.size &&
            reference.size in 64..95 &&
            String(reference).replace(" ", "").lowercase() == header.digest)
        // The pages are wiped and the review is closed before the receipt is issued, so a manifest
        // can be confirmed only once.
        closed = true; pages.forEach { it.fill(0) }
        NativeProtectedGroupReviewReceipt.reviewed(stage, now, wall)
    } finally { reference.fill('\u0000') }
    @Synchronized
    override fun close() { closed = true; pages.forEach { it.fill(0) } }

    public companion object {
        internal fun detach(
            stores: NativeMessagingVaults,
            stage: NativeProtectedGroupReviewStage,
            pages: List<ByteArray>,
            clock: () -> Long,
            wallClock: () -> Long
        ): NativeProtectedGroupBindingReview {
            // Ending the session must leave the stores locked. requireActive throwing
            // NativeVaultLocked sets locked, and check fails otherwise, which also satisfies the
            // init requirement that the review be detached.
            stores.endSession(); val locked = try {
                stores.requireActive(); false } catch (_: NativeVaultLocked) { true }
            check(locked); stage.requireAt(stage.process, clock(), wallClock())
            return NativeProtectedGroupBindingReview(
                stage.header,
                stage,
                pages,
                locked,
                clock,
                wallClock
            )
        } } }
