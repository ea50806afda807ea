package app.zenberex.shell.security

import java.util.concurrent.Executor

/**
 * complete runs exactly once: with the signed bytes, or with null after a rejection, a failure,
 * not being ready, or close. Signing runs on the worker and delivery on the main executor; an
 * approval that arrives while paused waits for resume, like NativeVaultPromptGate.
 */
internal class NativeDetachedSigningGate(
  private val worker: Executor,
  private val main: Executor,
  private val active: () -> Unit,
  private val current: () -> Unit,
  private val admit: (() -> Unit) -> Unit,
  private val abort: () -> Unit,
  private val release: () -> Unit,
  private val complete: (ByteArray?) -> Unit,
) : AutoCloseable {
  private val mutex = Any()
  private var finished = false
  private var foreground = true
  private var received = false
  private var approval: (() -> ByteArray)? = null

  fun pause() = synchronized(mutex) { foreground = false }

  fun result(approved: Boolean, operation: () -> ByteArray) {
    synchronized(mutex) {
      // Only the first result counts; any result after close is ignored.
      if (received || finished) return
      received = true
      if (approved) {
        approval = operation
        if (!foreground) return
      }
    }
    if (!approved) return close()
    drain(ready = true)
  }

  fun resume(ready: Boolean) {
    synchronized(mutex) { foreground = true }
    drain(ready)
  }

  private fun drain(ready: Boolean) {
    // Taking the approval out makes a second drain a no-op.
    val operation = synchronized(mutex) {
      if (finished || !foreground || !received) return
      approval.also { approval = null }
    } ?: return
    if (!ready) return close()
    try {
      worker.execute { sign(operation) }
    } catch (_: Exception) {
      close()
    }
  }

  private fun sign(operation: () -> ByteArray) {
    var signed: ByteArray? = null
    try {
      active()
      signed = operation()
      current()
      val bytes = signed
      main.execute { deliver(bytes) }
    } catch (_: Exception) {
      signed?.fill(0)
      close()
    }
  }

  private fun deliver(signed: ByteArray) {
    // A close that won meanwhile has already delivered null.
    synchronized(mutex) {
      if (finished) return signed.fill(0)
      finished = true
    }
    var delivered = false
    try {
      admit {
        delivered = true
        complete(signed)
      }
    } catch (_: Exception) {
      if (!delivered) {
        signed.fill(0)
        ignore(abort)
      }
    } finally {
      ignore(release)
    }
    if (!delivered) complete(null)
  }

  override fun close() {
    synchronized(mutex) {
      if (finished) return
      finished = true
      approval = null
    }
    ignore(abort)
    ignore(release)
    try {
      main.execute { complete(null) }
    } catch (_: Exception) {
      complete(null)
    }
  }

  private fun ignore(run: () -> Unit) = try {
    run()
  } catch (_: Exception) {
  }
}
