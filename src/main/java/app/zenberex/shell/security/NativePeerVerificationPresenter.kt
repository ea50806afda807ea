/*
 * Runs a one-shot comparison of a 64-symbol hex peer code. The presenter shows the code, collects
 * the user's typed copy, and hands it to `worker` for checking against the challenge, ending in a
 * confirmed, failed or closed stage. All mutable fields are guarded by `mutex`, and every
 * transition increments `revision`. Queued notifications and worker results are dropped unless
 * `revision` still matches, so a late callback cannot overwrite a newer stage. Each public action
 * first calls `live`; in all but `confirmation`, a throw there closes the presenter.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the display, keyboard, comparison state, and challenge lifetime for native peer-key comparison.
 */
internal class NativePeerVerificationPresenter(
    private val challenge: NativePeerComparisonChallenge,
    private val live: () -> Unit,
    private val worker: Executor,
    private val notifications: Executor,
    private val changed: (NativePeerVerificationViewState) -> Unit,
    private val failedDelivery: () -> Unit = {},
) : AutoCloseable {
    private val mutex = Any()
    // Makes `release` run the challenge's `close` at most once, even though the constructor,
    // `finish` and `dispose` can all call it, possibly from different threads.
    private val released = AtomicBoolean(false)
    // `live` runs before the code is fetched. If either call throws, the challenge is released
    // before the exception escapes, so a failed construction does not leave it open.
    private val display: CharArray =
        try {
            live()
            challenge.forNativeDisplay()
        } catch (error: Exception) {
            release()
            throw error
        }

    val scope: NativeRecoveryScope = challenge.scope
    val deviceCount: Int = challenge.deviceCount

    // Typed symbols fill from index 0, and `count` says how many are filled (0..64). Slots past
    // `count` hold zero characters.
    private val input = CharArray(64)
    // Holds the copy being verified so that `dispose` can zero it if the presenter closes during
    // CHECKING.
    private var attempt: CharArray? = null
    private var count = 0
    private var wrongReference = false
    private var stage = NativePeerVerificationStage.DISPLAY
    private var approval: NativePeerApprovalReceipt? = null
    // Acts as a token. A transition that captured a revision may only apply, or be published,
    // while this value is unchanged.
    private var revision = 0L
    private val expected: ByteArray

    init {
        // Accepts only 64 lowercase hex symbols and 0..32 devices. An uppercase character fails
        // this check because `SYMBOLS` is lowercase.
        if (
            display.size != 64 ||
            !display.all(SYMBOLS::contains) ||
            deviceCount !in 0..32
        ) {
            display.fill(0.toChar())
            release()
            throw NativePeerUnverified()
        }
        // Hex-decode the displayed code into the checkpoint the receipt must match.
        expected = ByteArray(32) { index ->
            val high = display[index * 2].digitToInt(16)
            // Each pair of characters becomes one byte. For example, "a3" gives 10*16+3 = 163,
            // which is stored as byte -93.
            val low = display[index * 2 + 1].digitToInt(16)
            (high * 16 + low).toByte()
        }
    }

    fun snapshot(): NativePeerVerificationViewState =
        synchronized(mutex) {
            NativePeerVerificationViewState(
                stage = stage,
                count = count,
                wrongReference = wrongReference,
            )
        }

    // Unlike the draw methods, a throwing `live` here propagates to the caller. A receipt is
    // returned only in CONFIRMED.
    fun confirmation(): NativePeerApprovalReceipt? {
        live()
        return synchronized(mutex) {
            if (stage == NativePeerVerificationStage.CONFIRMED) approval
            else null
        }
    }

    // The callback gets the live buffer, not a copy, and only during DISPLAY. It runs under
    // `mutex`, so `dispose` cannot zero the buffer while it draws.
    fun drawCode(draw: (CharArray) -> Unit) {
        try {
            live()
        } catch (_: Exception) {
            close()
            return
        }
        synchronized(mutex) {
            if (stage == NativePeerVerificationStage.DISPLAY) {
                draw(display)
            }
        }
    }

    // Passes the whole 64-slot buffer; only the first `count` entries are typed symbols.
    fun drawInput(draw: (CharArray, Int) -> Unit) {
        try {
            live()
        } catch (_: Exception) {
            close()
            return
        }
        synchronized(mutex) {
            if (stage == NativePeerVerificationStage.ENTER) {
                draw(input, count)
            }
        }
    }

    private fun state(): NativePeerVerificationViewState =
        NativePeerVerificationViewState(stage, count, wrongReference)

    private fun release() {
        if (released.compareAndSet(false, true)) {
            try {
                challenge.close()
            } catch (_: Exception) {
                // Preserve the primary lifecycle outcome if release cannot complete.
            }
        }
    }

    // The displayed code is zeroed as entry begins, so it can no longer be drawn once the user
    // starts typing.
    fun beginComparison() {
        try {
            live()
        } catch (_: Exception) {
            close()
            return
        }
        val transition =
            synchronized(mutex) {
                if (stage != NativePeerVerificationStage.DISPLAY) return
                display.fill(0.toChar())
                stage = NativePeerVerificationStage.ENTER
                Pair(state(), ++revision)
            }
        // Publishing happens after leaving the monitor, so the executor and listener are not
        // invoked while `mutex` is held.
        publish(transition.first, transition.second)
    }

    fun append(character: Char) {
        // Lowercasing first lets 'A' count as 'a'. Any non-hex character throws
        // IllegalArgumentException before the liveness check.
        val symbol = character.lowercaseChar()
        require(SYMBOLS.contains(symbol))
        try {
            live()
        } catch (_: Exception) {
            close()
            return
        }
        val transition =
            synchronized(mutex) {
                // Once 64 symbols are typed, further input is ignored silently.
                if (stage != NativePeerVerificationStage.ENTER || count == input.size) {
                    return
                }
                input[count++] = symbol
                // Typing again clears the mismatch flag left by a rejected attempt.
                wrongReference = false
                Pair(state(), ++revision)
            }
        publish(transition.first, transition.second)
    }

    fun erase() {
        try {
            live()
        } catch (_: Exception) {
            close()
            return
        }
        val transition =
            synchronized(mutex) {
                // Erasing on an empty buffer does nothing. Otherwise the vacated slot is zeroed.
                if (stage != NativePeerVerificationStage.ENTER || count == 0) return
                input[--count] = 0.toChar()
                Pair(state(), ++revision)
            }
        publish(transition.first, transition.second)
    }

    fun submit() {
        try {
            live()
        } catch (_: Exception) {
            close()
            return
        }
        val work =
            synchronized(mutex) {
                // A submission is accepted only with exactly 64 symbols, in the ENTER stage.
                if (stage != NativePeerVerificationStage.ENTER || count != input.size) {
                    return
                }
                // The worker gets its own copy. The shared buffer is cleared so a retry after a
                // mismatch starts empty.
                val attempt = input.copyOf()
                this.attempt = attempt
                input.fill(0.toChar())
                count = 0
                wrongReference = false
                stage = NativePeerVerificationStage.CHECKING
                Triple(attempt, state(), ++revision)
            }
        publish(work.second, work.third)
        try {
            worker.execute { verify(work.first, work.third) }
        } catch (_: Exception) {
            // If the executor rejects the task, the attempt is zeroed and the stage ends FAILED
            // through `finish`, which also releases the challenge.
            work.first.fill(0.toChar())
            finish(work.third, NativePeerVerificationStage.FAILED, false)
        }
    }

    // Bails out early if a close or other transition has already superseded this CHECKING
    // revision.
    private fun verify(attempt: CharArray, completion: Long) {
        val active =
            synchronized(mutex) {
                revision == completion &&
                    stage == NativePeerVerificationStage.CHECKING
            }
        if (!active) {
            attempt.fill(0.toChar())
            return
        }
        var destination = NativePeerVerificationStage.FAILED
        var mismatch = false
        var completed: NativePeerApprovalReceipt? = null
        try {
            live()
            // `live` is checked both before and after the challenge call. The receipt counts only
            // if its scope matches and its checkpoint equals `expected`, compared in constant
            // time.
            val value = challenge.confirm(attempt)
            live()
            require(
                value.scope == scope &&
                    MessageDigest.isEqual(value.checkpoint(), expected),
            )
            destination = NativePeerVerificationStage.CONFIRMED
            completed = value
        } catch (_: NativePeerReferenceMismatch) {
            destination = NativePeerVerificationStage.ENTER
            mismatch = true
        } catch (_: Exception) {
            destination = NativePeerVerificationStage.FAILED
        } finally {
            attempt.fill(0.toChar())
        }
        finish(
            completion,
            destination,
            mismatch,
            completed,
        )
    }

    // Applies a worker outcome only while the stage is still the CHECKING revision it started
    // from, so a close during verification takes precedence.
    private fun finish(
        completion: Long,
        destination: NativePeerVerificationStage,
        mismatch: Boolean,
        receipt: NativePeerApprovalReceipt? = null,
    ) {
        val transition =
            synchronized(mutex) {
                if (
                    revision != completion ||
                    stage != NativePeerVerificationStage.CHECKING
                ) {
                    return
                }
                attempt = null
                wrongReference = mismatch
                stage = destination
                approval =
                    if (
                        destination == NativePeerVerificationStage.CONFIRMED
                    ) {
                        receipt
                    } else {
                        null
                    }
                Pair(state(), ++revision)
            }
        // CONFIRMED and FAILED are final, so the challenge is released. ENTER keeps it for a
        // retry.
        if (destination != NativePeerVerificationStage.ENTER) {
            release()
        }
        publish(transition.first, transition.second)
    }

    private fun publish(
        newState: NativePeerVerificationViewState,
        publishedRevision: Long,
    ) {
        try {
            notifications.execute {
                val current =
                    synchronized(mutex) {
                        revision == publishedRevision && state() == newState
                    }
                if (current) {
                    try {
                        // CLOSED skips `live`, so the final closed notification is still delivered
                        // when liveness has already failed.
                        if (
                            newState.stage !=
                            NativePeerVerificationStage.CLOSED
                        ) {
                            live()
                        }
                        changed(newState)
                    } catch (_: Exception) {
                        // A listener or liveness failure disposes without notifying and reports
                        // through `failedDelivery`.
                        dispose(notify = false)
                    }
                }
            }
        } catch (_: Exception) {
            dispose(notify = false)
        }
    }

    // Idempotent through the CLOSED check. It zeroes every secret buffer and drops any receipt
    // before releasing the challenge.
    private fun dispose(notify: Boolean) {
        val terminal =
            synchronized(mutex) {
                if (stage == NativePeerVerificationStage.CLOSED) {
                    return
                }
                stage = NativePeerVerificationStage.CLOSED
                display.fill(0.toChar())
                expected.fill(0)
                input.fill(0.toChar())
                attempt?.fill(0.toChar())
                attempt = null
                approval = null
                count = 0
                wrongReference = false
                Pair(state(), ++revision)
            }
        release()
        // If publishing this CLOSED state fails, the nested `dispose` returns early because the
        // stage is already CLOSED, so `failedDelivery` is not called on that path.
        if (notify) {
            publish(terminal.first, terminal.second)
        } else {
            try {
                failedDelivery()
            } catch (_: Exception) {
                // The terminal state is already installed and the challenge has been released.
            }
        }
    }

    override fun close() {
        dispose(notify = true)
    }

    companion object {
        const val SYMBOLS = "0123456789abcdef"
    }
}
