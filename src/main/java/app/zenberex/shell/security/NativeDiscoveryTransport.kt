/*
 * Public calls build a request body and a parser and pass them to send, which registers the
 * request, sends it, and returns false when it is not queued. Replies come back through finish,
 * which unregisters the request on a non-null reply and hands the reply to the request's receive
 * step for parsing and delivery to the caller's callback, with null standing for any failure.
 * Rejected bodies and every handled reply are zeroed.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * 发现请求的串行传输包装器。
 *
 * 同一时刻只允许一个挂起请求占用原生传输队列；发送前以及解析前后都复验授权和解锁状态，
 * 关闭后立即取消挂起请求并丢弃晚到回答。
 */
class NativeDiscoveryTransport(
    private val connection: AndroidNativeTransportConnection,
    private val targets: NativeDiscoveryTransportTargets,
    private val authorize: () -> Unit,
) : AutoCloseable {
    // 原子标志阻止并发登记，并拒绝关闭后的回调。
    private val closed = AtomicBoolean(false)
    private val pending = AtomicReference<Pending?>()

    private class Pending(
        val claim: NativeTransportRequestClaim,
        val receive: (ByteArray?) -> Unit,
    ) {
        // True while a send or retry is outstanding; finish clears it and retry flips it back, so
        // only one retry runs at a time.
        val working = AtomicBoolean(true)
    }

    /**
     * The flag is read again after authorize because close may run on another thread in the
     * meantime.
     */
    private fun current() {
        if (closed.get()) {
            throw NativeVaultLocked()
        }
        authorize()
        if (closed.get()) {
            throw NativeVaultLocked()
        }
    }

    private fun <T> send(
        target: NativeMessageTransportTarget,
        body: ByteArray,
        parse: (ByteArray) -> T,
        complete: (T?) -> Unit,
    ): Boolean {
        var ticket: Pending? = null
        return try {
            current()
            val claimed = NativeTransportRequestClaim.create(target, body, ::current)
            // A null reply reports null unless closed; a non-null reply is parsed between two
            // checks, any failure there reports null, and the reply is zeroed at the end.
            val operation = Pending(claimed) receive@{ reply ->
                try {
                    if (reply == null) {
                        if (!closed.get()) {
                            try {
                                complete(null)
                            } catch (error: Exception) {
                                // 回调自身的异常不影响传输状态。
                            }
                        }
                    } else {
                        val value: T = try {
                            current()
                            parse(reply).also { current() }
                        } catch (error: Exception) {
                            if (!closed.get()) complete(null)
                            return@receive
                        }
                        try {
                            complete(value)
                        } catch (error: Exception) {
                            // 回调自身的异常不影响传输状态。
                        }
                    }
                } finally {
                    reply?.fill(0)
                }
            }
            ticket = operation
            // If another request is already registered, nothing is sent and false is returned.
            if (!pending.compareAndSet(null, operation)) {
                body.fill(0)
                return false
            }
            current()
            val accepted = connection.sendNative(claimed, body) { reply -> finish(operation, reply) }
            if (accepted) {
                // close may have run during sendNative, so the accepted request is cancelled here
                // and false returned.
                if (closed.get()) {
                    connection.cancelPendingNative(claimed)
                    pending.compareAndSet(operation, null)
                    false
                } else {
                    true
                }
            } else {
                connection.cancelPendingNative(claimed)
                pending.compareAndSet(operation, null)
                body.fill(0)
                false
            }
        } catch (error: Exception) {
            // Pending is cleared only if it still holds this request, leaving any other
            // registration intact.
            ticket?.let {
                connection.cancelPendingNative(it.claim)
                pending.compareAndSet(it, null)
            }
            body.fill(0)
            false
        }
    }

    private fun finish(operation: Pending, reply: ByteArray?) {
        // Example: a reply arriving after close, or after an earlier reply unregistered the
        // request, is only zeroed.
        if (pending.get() !== operation || closed.get()) {
            reply?.fill(0)
            return
        }
        // A non-null reply unregisters the request, so a duplicate loses this compareAndSet; a
        // null reply keeps it registered for retry, and new sends return false until a reply or
        // close clears it.
        if (reply != null && !pending.compareAndSet(operation, null)) {
            reply.fill(0)
            return
        }
        operation.working.set(false)
        operation.receive(reply)
    }

    fun conversations(
        after: String? = null,
        limit: Int = 8,
        complete: (NativeDiscoveryConversations?) -> Unit,
    ): Boolean = send(
        targets.conversations,
        NativeDiscoveryWire.conversations(after, limit),
        { reply -> NativeDiscoveryWire.receivedConversations(reply, after, limit) },
        complete,
    )

    fun members(
        candidate: NativeDiscoveryConversation,
        after: String? = null,
        limit: Int = 8,
        complete: (NativeDiscoveryMembers?) -> Unit,
    ): Boolean = send(
        targets.members,
        NativeDiscoveryWire.members(candidate, after, limit),
        { reply -> NativeDiscoveryWire.receivedMembers(reply, candidate, after, limit) },
        complete,
    )

    fun roster(
        candidate: NativeDiscoveryConversation,
        account: String,
        realm: String,
        complete: (NativeDiscoveryRosterCandidate?) -> Unit,
    ): Boolean = send(
        targets.roster,
        NativeDiscoveryWire.roster(candidate, account),
        { reply -> NativeDiscoveryWire.receivedRoster(reply, candidate, account, realm) },
        complete,
    )

    /**
     * 分页读取服务器链快照，每页追加到 collector。
     */
    fun chain(
        collector: NativeDiscoveryChainCollector,
        limit: Int = 16,
        complete: (Boolean?) -> Unit,
    ): Boolean = send(
        targets.chain,
        collector.request(limit),
        { reply ->
            collector.append(reply, limit)
            // complete receives true once append returns; a missing reply or a failure in append
            // or the checks gives null.
            true
        },
        complete,
    )

    /**
     * 重新提交已关联的发现请求。
     */
    fun retry(): Boolean {
        // Only a registered request that is idle after a null reply or a failed retry can be
        // resubmitted.
        val operation = pending.get() ?: return false
        if (!operation.working.compareAndSet(false, true)) return false
        return try {
            current()
            operation.claim.requireCurrent()
            val accepted = connection.retryPendingNative(operation.claim) { reply -> finish(operation, reply) }
            if (!accepted) operation.working.set(false)
            accepted
        } catch (error: Exception) {
            operation.working.set(false)
            false
        }
    }

    override fun close() {
        // compareAndSet makes repeated close calls no-ops.
        if (closed.compareAndSet(false, true)) {
            pending.getAndSet(null)?.let { connection.cancelPendingNative(it.claim) }
        }
    }
}
