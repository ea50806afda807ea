/*
 * Runs a recovery-code confirmation as a state machine: it shows the challenge's code, collects 32
 * typed characters, verifies a copy on the worker executor, and ends in confirmed, failed, back at
 * entry, or closed. All mutable fields are guarded by mutex. Each transition bumps generation and
 * publishes a snapshot through the notifications executor, and stale snapshots and stale
 * verification results are dropped. Character buffers are zero-filled once they are no longer
 * needed, and the challenge is closed at most once. Callers go beginConfirmation, then append or
 * erase, then submit; close may come at any point.
 */
package app.zenberex.shell.security

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

internal class NativeRecoveryPresenter(
    private val challenge: NativeRecoveryChallenge,
    private val worker: Executor,
    private val notifications: Executor,
    private val changed: (NativeRecoveryViewState) -> Unit,
    private val failedDelivery: () -> Unit = {},
    private val confirmed: () -> Unit = {},
) : AutoCloseable {
    private val mutex = Any()
    private val released = AtomicBoolean(false)
    // The code is fetched during construction, so a throwing fetch releases the challenge before
    // rethrowing. A valid copy is 39 characters: 8 groups of 4 plus 7 hyphens, at indices 4, 9 and
    // so on up to 34.
    private val display = try {
        challenge.forNativeDisplay()
    } catch (error: Exception) {
        release()
        throw error
    }.also { copy ->
        // The code is shown as eight groups of four characters separated by hyphens.
        val valid = copy.size == 39 && copy.indices.all { index ->
            if (index % 5 == 4) copy[index] == '-' else "ABCDEFGHJKMNPQRSTVWXYZ23456789".contains(copy[index])
        }
        // A malformed copy, for example one of 38 characters, is wiped and the challenge is
        // released before the rejection is thrown.
        if (!valid) {
            copy.fill('\u0000')
            release()
            throw NativeRecoveryRejected()
        }
    }
    // Holds the 32 code characters typed without hyphens.
    private val input = CharArray(32)
    private var stage = NativeRecoveryStage.DISPLAY
    private var count = 0
    private var attempt: CharArray? = null
    private var wrong = false
    // Compared by publish, verify and finish so that work queued before a newer transition does
    // nothing.
    private var generation = 0L

    private fun state() = NativeRecoveryViewState(stage, count, wrong)

    private fun release() {
        // compareAndSet keeps the challenge's close to a single call, even when the constructor,
        // finish and dispose race.
        if (released.compareAndSet(false, true)) try {
            challenge.close()
        } catch (_: Exception) {
        }
    }

    fun snapshot(): NativeRecoveryViewState = synchronized(mutex) { state() }

    // draw runs under the lock, so dispose cannot wipe the buffer mid-draw; it is never invoked
    // after DISPLAY.
    fun drawCode(draw: (CharArray) -> Unit) = synchronized(mutex) {
        if (stage == NativeRecoveryStage.DISPLAY) draw(display)
    }

    // On the notifications thread the state is rechecked, and changed is skipped if any later
    // transition happened. If changed throws or the executor refuses the task, dispose(false)
    // closes without publishing again.
    private fun publish(expected: NativeRecoveryViewState, id: Long) = try {
        notifications.execute {
            if (synchronized(mutex) { generation == id && state() == expected }) try {
                changed(expected)
            } catch (_: Exception) {
                dispose(false)
            }
        }
    } catch (_: Exception) {
        dispose(false)
    }

    fun beginConfirmation() {
        var event: Pair<NativeRecoveryViewState, Long>? = null
        synchronized(mutex) {
            // synchronized is inline, so this return exits the whole method, and the !! below runs
            // only after a real transition.
            if (stage != NativeRecoveryStage.DISPLAY) return
            display.fill('\u0000')
            stage = NativeRecoveryStage.ENTER
            generation += 1
            event = Pair(state(), generation)
        }
        publish(event!!.first, event!!.second)
    }

    fun append(character: Char) {
        require("ABCDEFGHJKMNPQRSTVWXYZ23456789".contains(character))
        var event: Pair<NativeRecoveryViewState, Long>? = null
        synchronized(mutex) {
            // Characters typed into a full buffer are ignored, and typing clears the wrong flag.
            if (stage != NativeRecoveryStage.ENTER || count == input.size) return
            input[count++] = character
            wrong = false
            generation += 1
            event = Pair(state(), generation)
        }
        publish(event!!.first, event!!.second)
    }

    fun erase() {
        var event: Pair<NativeRecoveryViewState, Long>? = null
        synchronized(mutex) {
            if (stage != NativeRecoveryStage.ENTER || count == 0) return
            input[--count] = '\u0000'
            generation += 1
            event = Pair(state(), generation)
        }
        publish(event!!.first, event!!.second)
    }

    fun submit() {
        var event: Triple<CharArray, NativeRecoveryViewState, Long>? = null
        synchronized(mutex) {
            // The attempt is kept so dispose can wipe it, while input is cleared so a denial
            // returns to an empty entry.
            if (stage != NativeRecoveryStage.ENTER || count != input.size) return
            val copy = input.copyOf()
            attempt = copy
            input.fill('\u0000')
            count = 0
            wrong = false
            stage = NativeRecoveryStage.CHECKING
            generation += 1
            event = Triple(copy, state(), generation)
        }
        publish(event!!.second, event!!.third)
        try {
            // If the worker refuses the task, the copy is wiped and the flow ends as FAILED.
            worker.execute { verify(event!!.first, event!!.third) }
        } catch (_: Exception) {
            event!!.first.fill('\u0000')
            finish(event!!.third, NativeRecoveryStage.FAILED, false)
        }
    }

    private fun verify(copy: CharArray, id: Long) {
        // A closed or superseded flow skips the challenge entirely.
        if (!synchronized(mutex) { generation == id && stage == NativeRecoveryStage.CHECKING }) {
            copy.fill('\u0000')
            return
        }
        var next = NativeRecoveryStage.FAILED
        // A normal return gives CONFIRMED, NativeRecoveryRejected gives ENTER with wrong set, and
        // any other exception gives FAILED.
        val denied = try {
            challenge.confirm(copy)
            next = NativeRecoveryStage.CONFIRMED
            false
        } catch (_: NativeRecoveryRejected) {
            next = NativeRecoveryStage.ENTER
            true
        } catch (_: Exception) {
            false
        } finally {
            copy.fill('\u0000')
        }
        val current = synchronized(mutex) { generation == id && stage == NativeRecoveryStage.CHECKING }
        // confirmed fires only while still current, and a throwing callback downgrades the result
        // to FAILED.
        if (next == NativeRecoveryStage.CONFIRMED && current) try {
            confirmed()
        } catch (_: Exception) {
            next = NativeRecoveryStage.FAILED
        }
        finish(id, next, denied)
    }

    private fun finish(id: Long, next: NativeRecoveryStage, denied: Boolean) {
        var event: Pair<NativeRecoveryViewState, Long>? = null
        synchronized(mutex) {
            // A close during verification makes this return, so CLOSED stays in place.
            if (generation != id || stage != NativeRecoveryStage.CHECKING) return
            attempt = null
            stage = next
            wrong = denied
            generation += 1
            event = Pair(state(), generation)
        }
        // ENTER keeps the challenge open for a retry.
        if (next != NativeRecoveryStage.ENTER) release()
        publish(event!!.first, event!!.second)
    }

    // Repeat calls do nothing once CLOSED. With notify false, which is the delivery-failure path,
    // failedDelivery is called instead of publishing, and its exceptions are swallowed.
    private fun dispose(notify: Boolean) {
        var event: Pair<NativeRecoveryViewState, Long>? = null
        synchronized(mutex) {
            if (stage == NativeRecoveryStage.CLOSED) return
            stage = NativeRecoveryStage.CLOSED
            display.fill('\u0000')
            input.fill('\u0000')
            attempt?.fill('\u0000')
            attempt = null
            count = 0
            wrong = false
            generation += 1
            event = Pair(state(), generation)
        }
        release()
        if (notify) {
            publish(event!!.first, event!!.second)
        } else {
            try {
                failedDelivery()
            } catch (_: Exception) {
            }
        }
    }

    override fun close() = dispose(true)
}
