/*
 * Holds at most one pending transport task and controls when its input, request and call resources
 * are closed. admit creates the task already marked working; installRequest replaces the input
 * with a request, installCall adds a call, and complete, cancel or close detach the task.
 * finishWorking either keeps a task that has a request for a later retry or drops it. State
 * changes happen under one lock, while closing resources happens outside it, and the disposing
 * counter keeps new admissions out until those closes finish.
 */
package app.zenberex.shell.security

/** 持有单个待处理透传任务的输入、请求与调用，并负责释放这些资源。 */
internal class NativeTransportPendingOwner<Q : AutoCloseable, R : AutoCloseable, C : AutoCloseable> : AutoCloseable {
    private val mutex = Any()
    private var pending: NativeTransportPendingTask<Q, R, C>? = null
    private var closed = false
    /**
     * Counts detached resource lists that are still being closed; admit refuses new tasks while
     * this is above zero.
     */
    private var disposing = 0

    fun admit(target: NativeMessageTransportTarget, claim: NativeTransportRequestClaim?, input: Q): NativeTransportPendingTask<Q, R, C>? {
        val admitted = synchronized(mutex) {
            // Admission needs an open owner, no disposal in progress, no task already pending, and
            // either no claim or a claim for the same target.
            if (!closed && disposing == 0 && pending == null && (claim == null || claim.target == target)) {
                NativeTransportPendingTask<Q, R, C>(target, claim, input).also { pending = it }
            } else {
                null
            }
        }
        // A refused input is closed here, so the caller gives up ownership of input whether or not
        // admission succeeds.
        if (admitted == null) release(input)
        return admitted
    }

    fun retry(claim: NativeTransportRequestClaim?): NativeTransportPendingTask<Q, R, C>? {
        return synchronized(mutex) {
            val current = pending
            // Only an idle task that already holds a request, and whose claim matches, can be
            // picked up again; it becomes working at once, so two retries cannot both get it.
            if (!closed && current != null && !current.working && current.request != null && matches(current, claim)) {
                current.working = true
                current
            } else {
                null
            }
        }
    }

    fun requireCurrent(task: NativeTransportPendingTask<Q, R, C>) {
        synchronized(mutex) {
            if (closed || pending !== task || !task.working) throw NativeVaultLocked()
        }
    }

    fun input(task: NativeTransportPendingTask<Q, R, C>): Q {
        return synchronized(mutex) {
            requireCurrent(task)
            // Throws once installRequest has cleared the input, so the input can no longer be read
            // after a request exists.
            task.input ?: throw IllegalArgumentException("Required value was null.")
        }
    }

    fun request(task: NativeTransportPendingTask<Q, R, C>): R {
        return synchronized(mutex) {
            requireCurrent(task)
            task.request ?: throw IllegalArgumentException("Required value was null.")
        }
    }

    fun installRequest(task: NativeTransportPendingTask<Q, R, C>, request: R) {
        var releasePrevious = false
        var released: Q? = null
        try {
            // When requireCurrent or the single-request check throws, releasePrevious stays false
            // and the finally block closes the new request instead of leaking it.
            released = synchronized(mutex) {
                requireCurrent(task)
                check(task.request == null)
                task.request = request
                releasePrevious = true
                task.input
            }
        } finally {
            if (!releasePrevious) release(request)
        }
        // The old input is closed outside the lock, then cleared only if it is still the same
        // object, because a concurrent detach may already have taken it.
        release(released)
        synchronized(mutex) {
            if (task.input === released) task.input = null
        }
    }

    fun installCall(task: NativeTransportPendingTask<Q, R, C>, call: C) {
        var installed = false
        try {
            synchronized(mutex) {
                requireCurrent(task)
                check(task.call == null)
                task.call = call
                installed = true
            }
        } finally {
            // A rejected call is closed at once, so the caller never keeps ownership of a call
            // passed in here.
            if (!installed) release(call)
        }
    }

    fun releaseCall(task: NativeTransportPendingTask<Q, R, C>, call: C) {
        release(call)
        synchronized(mutex) {
            if (task.call === call) task.call = null
        }
    }

    fun complete(task: NativeTransportPendingTask<Q, R, C>) {
        val resources = synchronized(mutex) {
            requireCurrent(task)
            pending = null
            detach(task)
        }
        dispose(resources)
    }

    /**
     * Without a request there is nothing to retry, so the task is dropped and its input closed;
     * with one, it stays pending but idle.
     */
    fun finishWorking(task: NativeTransportPendingTask<Q, R, C>) {
        val resources = synchronized(mutex) {
            if (pending === task) {
                task.working = false
                if (task.request == null) {
                    pending = null
                    detach(task)
                } else {
                    null
                }
            } else {
                null
            }
        }
        if (resources != null) dispose(resources)
    }

    fun cancel(claim: NativeTransportRequestClaim?): Boolean {
        val resources = synchronized(mutex) {
            val current = pending
            if (!closed && current != null && matches(current, claim)) {
                pending = null
                detach(current)
            } else {
                null
            }
        } ?: return false
        dispose(resources)
        return true
    }

    /**
     * A task with a claim matches only a non-null claim that passes requireSame; a task without a
     * claim matches only a null claim.
     */
    private fun matches(task: NativeTransportPendingTask<Q, R, C>, claim: NativeTransportRequestClaim?): Boolean {
        return task.claim?.let {
            claim != null && try {
                it.requireSame(claim)
                true
            } catch (e: Exception) {
                false
            }
        } ?: (claim == null)
    }

    private fun detach(task: NativeTransportPendingTask<Q, R, C>): List<AutoCloseable> {
        val resources = listOfNotNull(task.call, task.request, task.input)
        task.call = null
        task.request = null
        task.input = null
        task.working = false
        disposing += 1
        return resources
    }

    /**
     * The counter is decreased in finally so a failing close cannot block admissions forever; each
     * detach pairs with one dispose.
     */
    private fun dispose(resources: List<AutoCloseable>) {
        try {
            resources.forEach(::release)
        } finally {
            synchronized(mutex) { disposing -= 1 }
        }
    }

    /**
     * Exceptions from close are swallowed so one failing resource does not stop the rest from
     * being closed.
     */
    private fun release(resource: AutoCloseable?) {
        if (resource != null) {
            try {
                resource.close()
            } catch (e: Exception) {
                // 释放失败时忽略
            }
        }
    }

    /**
     * Sets closed before detaching, so any later admit is refused and its input closed; calling
     * close more than once is harmless.
     */
    override fun close() {
        val resources = synchronized(mutex) {
            closed = true
            val current = pending?.let(::detach)
            pending = null
            current
        }
        resources?.let(::dispose)
    }
}
