/*
 * Collects a 32-character recovery code one character at a time, checks a copy on the worker
 * executor, and reports states and any prepared challenge through the notifications executor. All
 * mutable fields change only under mutex, and every change bumps generation. Each queued callback
 * rechecks generation, and stage where relevant, so a late event from an earlier step is dropped
 * instead of overwriting a newer one. The usual path is append to 32, submit into CHECKING, then
 * PREPARED with the challenge, ENTER with wrong set on rejection, or FAILED. Any notification
 * failure goes through failDelivery, which closes everything and reports only once.
 */
package app.zenberex.shell.security

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class NativeRestoreInputPresenter(
    private val authorize: () -> Unit,
    private val create: (CharArray) -> NativeRecoveryChallenge,
    private val worker: Executor,
    private val notifications: Executor,
    private val changed: (NativeRestoreInputState) -> Unit,
    private val prepared: (NativeRecoveryChallenge) -> Unit,
    private val failedDelivery: () -> Unit,
) : AutoCloseable {
    /**
     * Slot count is the next free index; removed or submitted characters are overwritten with NUL.
     */
    private val buffer = CharArray(32)
    private val mutex = Any()
    private var stage = NativeRestoreInputStage.ENTER
    private var count = 0
    private var wrong = false
    /**
     * Holds the submitted copy during CHECKING so close can wipe it while the worker still uses
     * it.
     */
    private var disposable: CharArray? = null
    /**
     * Raised on every state change; events and worker tasks capture it as their id.
     */
    private var generation = 0L
    /**
     * A challenge created but not yet handed to prepared; it is atomic because the worker, the
     * notifier and close reach it outside mutex.
     */
    private val pending = AtomicReference<NativeRecoveryChallenge?>()
    private val failureSent = AtomicBoolean(false)

    private fun state() = NativeRestoreInputState(stage, count, wrong)

    fun snapshot(): NativeRestoreInputState = synchronized(mutex) { state() }
    /**
     * True only while that exact generation is still checking; close, finish and preparation all
     * invalidate it.
     */
    private fun current(id: Long): Boolean = synchronized(mutex) { generation == id && stage == NativeRestoreInputStage.CHECKING }
    private fun publish(event: Pair<NativeRestoreInputState, Long>) {
        try {
            notifications.execute {
                // 中文注释：回调之间也要原子确认最新代际；旧事件不能覆盖后续关闭、错误码或准备结果。
                val deliver = synchronized(mutex) { generation == event.second && state() == event.first }
                if (deliver) try { changed(event.first) } catch (_: Exception) { failDelivery() }
            }
        } catch (_: Exception) {
            // 中文注释：界面通道失败后主动销毁挑战和输入，避免不可见的敏感控制面长期存活。
            failDelivery()
        }
    }

    fun append(character: Char) {
        require(character in ALPHABET)
        authorize()
        val event = synchronized(mutex) {
            // Ignored unless entering and below 32 characters; the return leaves append from
            // inside the inline lambda.
            if (stage != NativeRestoreInputStage.ENTER || count == 32) return
            buffer[count++] = character
            wrong = false
            generation += 1L
            state() to generation
        }
        publish(event)
    }

    fun erase() {
        authorize()
        val event = synchronized(mutex) {
            if (stage != NativeRestoreInputStage.ENTER || count == 0) return
            // Count drops first, then the freed slot is wiped, so 5 characters become 4 with index
            // 4 cleared.
            buffer[--count] = '\u0000'
            wrong = false
            generation += 1L
            state() to generation
        }
        publish(event)
    }

    fun submit() {
        authorize()
        val request = synchronized(mutex) {
            // Only a full 32-character code is submitted.
            if (stage != NativeRestoreInputStage.ENTER || count != 32) return
            // The buffer is wiped right away, leaving the copy tracked by disposable until the
            // check ends.
            val copy = buffer.copyOf()
            disposable = copy
            buffer.fill('\u0000')
            count = 0
            wrong = false
            stage = NativeRestoreInputStage.CHECKING
            generation += 1L
            Triple(copy, state(), generation)
        }
        publish(request.second to request.third)
        try {
            worker.execute { verify(request.first, request.third) }
        } catch (_: Exception) {
            request.first.fill('\u0000')
            finish(request.third, NativeRestoreInputStage.FAILED, false)
        }
    }

    private fun verify(copy: CharArray, id: Long) {
        try {
            // Skips work if the input was closed or superseded before this task ran.
            if (!current(id)) return
            authorize()
            val challenge = create(copy)
            // Stored before the recheck so a concurrent close can also find and close it.
            pending.set(challenge)
            // 中文注释：代际变化时关闭无人引用的挑战，不能让它存活到进程结束。
            if (!current(id)) { pending.getAndSet(null)?.close(); return }
            authorize()
            notifications.execute {
                try {
                    if (!current(id)) { pending.getAndSet(null)?.close(); return@execute }
                    authorize()
                    // Synchronized is reentrant, so current runs under the same lock; losing a
                    // race here throws into the catch below.
                    synchronized(mutex) {
                        require(current(id))
                        // PREPARED is announced through prepared, not through publish.
                        stage = NativeRestoreInputStage.PREPARED
                        disposable = null
                        generation += 1L
                    }
                    val transferred = requireNotNull(pending.getAndSet(null))
                    // 中文注释：把界面回调失败视为本次交接失败。
                    try { prepared(transferred) } catch (failure: Exception) { transferred.close(); throw failure }
                } catch (_: Exception) {
                    pending.getAndSet(null)?.close()
                    // 中文注释：任何失败都关闭挑战并按交付失败处理。
                    failDelivery()
                }
            }
        } catch (_: NativeRecoveryRejected) {
            pending.getAndSet(null)?.close()
            finish(id, NativeRestoreInputStage.ENTER, true)
        } catch (_: Exception) {
            pending.getAndSet(null)?.close()
            finish(id, NativeRestoreInputStage.FAILED, false)
        } finally {
            // The copy is wiped on every path, including early returns.
            copy.fill('\u0000')
        }
    }

    private fun finish(id: Long, next: NativeRestoreInputStage, wrongCode: Boolean) {
        val event = synchronized(mutex) {
            if (!current(id)) return
            disposable = null
            stage = next
            wrong = wrongCode
            generation += 1L
            state() to generation
        }
        publish(event)
    }

    private fun failDelivery() {
        // Runs close first; if the input was already closed, close returns early but the single
        // report below still happens.
        close()
        if (failureSent.compareAndSet(false, true)) {
            try { failedDelivery() } catch (_: Exception) {}
        }
    }

    /**
     * Idempotent: a second call sees CLOSED and does nothing.
     */
    override fun close() {
        val event = synchronized(mutex) {
            if (stage == NativeRestoreInputStage.CLOSED) return
            buffer.fill('\u0000')
            disposable?.fill('\u0000')
            disposable = null
            count = 0
            wrong = false
            stage = NativeRestoreInputStage.CLOSED
            generation += 1L
            state() to generation
        }
        // The challenge is closed outside mutex, after state is already CLOSED.
        pending.getAndSet(null)?.close()
        publish(event)
    }

    /**
     * 30 characters accepted by append; anything else fails require before authorize runs.
     */
    private companion object { const val ALPHABET = "ABCDEFGHJKMNPQRSTVWXYZ23456789" }
}
