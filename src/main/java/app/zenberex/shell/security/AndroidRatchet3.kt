package app.zenberex.shell.security

import android.content.Context
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The ordinary-messaging adapter: JavaScript crosses only plaintext over
 * `pearl:ratchet3`; every Ratchet3 operation happens here. Calls answer with
 * true/false/null only. The production opt-in is a single switch with no override.
 */
object AndroidRatchet3 {

    /**
     * The result of one approval fetch: the account scope, this device's certificate from the
     * local roster, and the requests still waiting on the phone.
     */
    class Confirming(
        val scope: NativeVaultScope,
        val certificate: NativeDeviceCertificate,
        val asks: List<NativePhoneConfirmAsk>,
    )

    /**
     * The result of one group step, returned together with the scope and certificate that were
     * current when the step ran.
     */
    class Group<T>(
        val scope: NativeVaultScope,
        val certificate: NativeDeviceCertificate,
        val draft: T,
    )

    /** The native-to-window channel; null while nothing listens. */
    @Volatile
    var events: ((event: String, data: String) -> Unit)? = null

    /**
     * ACCOUNT holds the provisioned account id, PUBLISHED the storageId of the scope last
     * published, EXPIRES the relay grant expiry in epoch milliseconds, and OFF the user's off
     * switch.
     */
    private const val PREFS = "pearl.ratchet3"
    private const val ACCOUNT = "account"
    private const val PUBLISHED = "published"
    private const val EXPIRES = "expires"
    private const val OFF = "off"

    /** The relay grant is renewed once less than this time remains. */
    private const val RELAY_KEY_AHEAD = 10L * 24 * 60 * 60 * 1000

    // JSON reaches this bridge from the untrusted web view, so every string is
    // shape-checked before it is used as a key, path segment, or log field.
    private val conversationId = Regex("[A-Za-z0-9_:-]{1,128}")

    // Local account identifiers.
    private val accountId = Regex("[A-Za-z0-9_-]{1,128}")
    /**
     * Exactly 32 lowercase hex characters; uppercase is rejected.
     */
    private val messageId = Regex("[0-9a-f]{32}")
    /**
     * Starts with a lowercase letter and is 1 to 32 characters long, so an empty kind never
     * matches.
     */
    private val kindName = Regex("[a-z][a-z0-9-]{0,31}")

    /** The two kinds carrying an open plaintext location reading. */
    val OLDER_KINDS = setOf("place", "sos")

    /** The file-carrying kinds the native file path seals itself. */
    val FILE_KINDS = setOf("image", "file", "voice", "learn-voice")

    /** One inner plaintext at most. */
    private const val MAX_BODY = 64 * 1024

    /**
     * Volatile so the unlocked first read in held() never sees a half-built instance.
     */
    @Volatile
    private var held: Held? = null
    /**
     * Every queued task runs on this one thread, so desk, vault and preference work never
     * overlaps. upkeep() blocks on this thread and must not be called from a task already running
     * here.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set while a sync is waiting to start. It is cleared as the sync begins, so a wake that
     * arrives during the sync queues another one.
     */
    private val queued = AtomicBoolean(false)

    /** The one production opt-in; off in this build. */
    fun enabled(): Boolean = false

    /** On unless the user turned ordinary messaging off on this phone. */
    fun switchedOn(context: Context): Boolean =
        !context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(OFF, false)

    /**
     * Undo the "off" on an opted-in build, then refresh the grant and drain
     * pending arrivals.
     */
    fun resume(context: Context): Boolean {
        // Builds that are not opted in always answer false. Opted-in builds answer true even when
        // nothing was switched off.
        if (!enabled()) return false
        val stash = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (stash.getBoolean(OFF, false)) {
            // The flag is removed before upkeep and sync run, so switchedOn() already reads true
            // for them.
            stash.edit().remove(OFF).commit()
            keepFresh(context)
            wake(context)
        }
        return true
    }

    /** Stop meeting ordinary messages on this phone. */
    fun off(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(OFF, true).commit()
    }

    /** Turns the feature off on this phone when the call reports the switch was thrown. */
    private fun <T> obeying(held: Held, call: () -> T): T = try {
        // A switched-off answer records OFF and is still rethrown, so the caller fails as well.
        call()
    } catch (switched: NativeSwitchedOff) {
        off(held.app)
        throw switched
    }

    /** Enrolled once an account has been provisioned on an opted-in build. */
    private fun enrolled(context: Context) =
        enabled() && context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(ACCOUNT)

    /** The one endpoint the platform uses. */
    private const val ORIGIN = "https://messenger.example"

    /**
     * Built once from the application context and shared by every call afterwards.
     */
    private class Held(val app: Context) {
        val origin: String = ORIGIN
        val records = AndroidVaultRecords(app)
        val journal = NativeAccountJournalRecords(AndroidAccountJournalStore(app), records)
        val keys = AndroidOrdinaryKeys(app)
        val custody = NativeOrdinaryCustody(
            keys, AndroidVaultRoots(app), records, journal, SystemClock::elapsedRealtimeNanos,
        )
        val client = AndroidNativeTransportClient(origin)
        val profiles = NativeAccountProfiles(AndroidAccountProfiles(app))
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private fun held(context: Context): Held =
        held ?: synchronized(this) {
            // Checked again under the lock so two threads racing here build only one Held.
            held ?: Held(context.applicationContext).also { held = it }
        }

    /** The phone's one packaged account, checked against its retained profile. */
    private fun scope(held: Held): NativeVaultScope? {
        // No stored account means not enrolled, and no scope is returned.
        val account = held.prefs.getString(ACCOUNT, null) ?: return null
        val scope = try {
            held.profiles.active(held.origin, account)?.scope
        } catch (failure: Exception) {
            null
        } ?: return null
        // A profile whose vault custody is not provisioned gives no scope.
        return scope.takeIf { held.custody.provisioned(it) }
    }

    private fun transport(held: Held, scope: NativeVaultScope, create: Boolean):
            NativeOrdinaryTransport {
        // The vault is closed again once the roster has been read.
        val roster = held.custody.open(scope).use { it.localDeviceRoster() }
        // If this device is missing from its own roster, that is reported as a locked vault.
        val mine = roster.device(scope.device) ?: throw NativeVaultLocked()
        val counter = AndroidOrdinaryCounter(held.app, scope)
        return NativeOrdinaryTransport(
            scope, mine, roster, held.keys.signer(scope, create), counter::next,
        )
    }

    /** The delegation signer; `create` allows the key to be made. */
    private fun delegate(held: Held, scope: NativeVaultScope, create: Boolean):
            NativeOrdinarySigner =
        held.keys.signer(scope, create, "bundle-sign")

    private fun desk(
        held: Held,
        scope: NativeVaultScope,
        session: NativeRatchet3Exchange? = null,
    ): NativeRatchet3Desk {
        // Built at most once per desk, and only when an ordinary relay target is first used. Desks
        // that only read never open the vault for a transport.
        val transport = lazy { transport(held, scope, create = false) }
        return NativeRatchet3Desk(
            custody = { held.custody.open(scope) },
            exchange = { target, body ->
                if (target in NativeOrdinaryTransport.TARGETS) {
                    // Targets outside the ordinary set need the registration session. Without one
                    // the call fails as locked.
                    exchange(held, transport.value, target, body)
                } else {
                    (session ?: throw NativeVaultLocked()).call(target, body)
                }
            },
            rolledBack = {
                // The published state is dropped so the next upkeep publishes again.
                held.prefs.edit().remove(PUBLISHED).commit()
            },
        )
    }

    /** One ordinary relay round trip; a switched-off answer turns the feature off. */
    private fun exchange(
        held: Held,
        transport: NativeOrdinaryTransport,
        target: NativeMessageTransportTarget,
        body: ByteArray,
    ): ByteArray {
        // The handle is closed whether the read succeeds or throws.
        val handle = held.client.ordinary(transport.request(target, body))
        try {
            return obeying(held) { held.client.read(handle) }
        } finally {
            handle.close()
        }
    }

    /** Fetch the phone-approval requests the account is waiting on. */
    fun confirming(
        context: Context,
        done: (Confirming?) -> Unit,
    ): Boolean {
        // False here means done is never called. Otherwise done runs exactly once on the worker.
        if (!enrolled(context)) return false
        val held = held(context)
        worker.execute {
            val result = try {
                val scope = scope(held) ?: throw NativeVaultLocked()
                val transport = transport(held, scope, create = false)
                val reply = exchange(
                    held, transport,
                    NativeMessageTransportTarget.CONFIRM_PENDING,
                    NativePhoneConfirm.pendingBody(),
                )
                Confirming(
                    scope,
                    certificate(held.app, scope),
                    NativePhoneConfirm.pending(reply),
                )
            } catch (failure: Exception) {
                // Every failure, a locked vault included, reaches done as null.
                null
            }
            done(result)
        }
        return true
    }

    /**
     * Approve (with a signature) or deny (without one) a phone-approval request.
     * Without a signing callback the request is denied.
     */
    fun answerConfirm(
        context: Context,
        scope: NativeVaultScope,
        ask: NativePhoneConfirmAsk,
        signed: (((ByteArray) -> Unit) -> Unit)?,
        done: (Boolean) -> Unit,
    ) {
        val held = held(context)
        worker.execute {
            val result = try {
                // A scope other than the current one is rejected, so a stale approval cannot be
                // answered.
                if (scope(held) != scope) throw NativeVaultLocked()
                val transport = transport(held, scope, create = false)
                // A null signature sends a denial; `yes` is derived from whether a signature
                // was given.
                val body = { given: ByteArray? ->
                    val reply = exchange(
                        held, transport, NativeMessageTransportTarget.CONFIRM_ANSWER,
                        NativePhoneConfirm.answer(ask, given),
                    )
                    NativePhoneConfirm.answered(reply, ask, yes = given != null)
                }
                // With no signer the request is denied at once. Otherwise the signer is handed
                // this body and feeds it the signature.
                if (signed == null) body(null) else signed(body::invoke)
                true
            } catch (failure: Exception) {
                false
            }
            done(result)
        }
    }

    /**
     * Run a group step against the desk and hand back the account scope and its
     * current certificate with the step's result.
     */
    fun <T> group(
        context: Context,
        conversation: String,
        step: (NativeRatchet3Desk) -> T,
        done: (Group<T>?) -> Unit,
    ): Boolean {
        // A malformed conversation id is refused before anything is queued.
        if (!enrolled(context) || !conversationId.matches(conversation)) {
            return false
        }
        val held = held(context)
        worker.execute {
            val result = try {
                val scope = scope(held) ?: throw NativeVaultLocked()
                // This device's certificate is read before the step runs. A missing device fails
                // the whole step as locked.
                val own = held.custody.open(scope).use { it.localDeviceRoster().device(scope.device) }
                    ?: throw NativeVaultLocked()
                Group(scope, own, step(desk(held, scope)))
            } catch (failure: Exception) {
                null
            }
            done(result)
        }
        return true
    }

    /** Publish a group-room step on the worker. */
    fun publishGroup(
        context: Context,
        step: (NativeRatchet3Desk) -> Unit,
        done: (Boolean) -> Unit,
    ) {
        val held = held(context)
        worker.execute {
            val result = try {
                val scope = scope(held) ?: throw NativeVaultLocked()
                step(desk(held, scope))
                true
            } catch (failure: Exception) {
                false
            }
            done(result)
        }
    }

    /** The durable account journal. */
    internal fun journal(context: Context): NativeAccountJournalRecords =
        held(context).journal

    fun provision(context: Context, scope: NativeVaultScope, stores: NativeMessagingVaults) {
        val held = held(context)
        // ACCOUNT is written only after custody provisioning returns, so a failed provisioning
        // never makes enrolled() true.
        held.custody.provision(stores)
        held.prefs.edit().putString(ACCOUNT, scope.account).commit()
    }

    /** Register the ordinary key with the relay and store the granted expiry. */
    fun register(context: Context, scope: NativeVaultScope, session: NativeRatchet3Exchange) {
        val held = held(context)
        // Registration is the point where the signing key may be created.
        val transport = transport(held, scope, create = true)
        val expires = transport.registered(
            session.call(
                NativeMessageTransportTarget.RATCHET3_ORDINARY_KEY,
                transport.registration(),
            ),
        )
        // The expiry is stored only once the relay's answer has been parsed.
        held.prefs.edit().putLong(EXPIRES, expires).commit()
    }

    /** This device's certificate from the local roster. */
    fun certificate(context: Context, scope: NativeVaultScope): NativeDeviceCertificate =
        held(context).custody.open(scope).use { it.localDeviceRoster().device(scope.device) }
            ?: throw NativeVaultLocked()

    fun delegation(context: Context, scope: NativeVaultScope): NativeRatchet3Delegation {
        val held = held(context)
        val desk = desk(held, scope)
        val signer = delegate(held, scope, create = true)
        return desk.delegation(signer.publicKey())
    }

    /** Persist the signed materials, mark the account published and schedule upkeep. */
    fun delegated(
        context: Context,
        scope: NativeVaultScope,
        delegation: NativeRatchet3Delegation,
        signature: ByteArray,
        session: NativeRatchet3Exchange,
    ) {
        val held = held(context)
        val desk = desk(held, scope, session)
        val signer = delegate(held, scope, create = false)
        val renewed = desk.delegated(delegation, signature, signer)
        // A null result means nothing was renewed, and PUBLISHED stays unchanged.
        if (renewed == null) throw NativeVaultLocked()

        // Marked published only after the signed materials were accepted. This is what ready()
        // compares against.
        held.prefs.edit().putString(PUBLISHED, scope.storageId()).commit()
        AndroidRatchet3Upkeep.schedule(held.app)
        // Tells the window the account's readiness.
        events?.invoke("pearl:protected-account", JSONObject().put("ready", ready(held.app)).toString())
    }

    /** Schedule the background upkeep for an enrolled account. */
    fun keepFresh(context: Context) {
        val application = context.applicationContext
        // Enrolment is checked on the worker, and any failure while scheduling is dropped.
        if (enabled()) worker.execute { runCatching { if (enrolled(application)) AndroidRatchet3Upkeep.schedule(application) } }
    }

    /**
     * Renew the grant and run the desk upkeep, blocking the calling thread;
     * false asks for a retry.
     */
    fun upkeep(context: Context): Boolean = worker.submit(Callable { freshen(context) }).get()

    /**
     * True means no retry is needed, including when there was nothing to do. False asks the caller
     * to retry later.
     */
    private fun freshen(context: Context): Boolean {
        if (!enrolled(context)) return true
        val held = held(context)
        val scope = scope(held) ?: return true
        val now = System.currentTimeMillis()
        // A grant that was never stored reads as 0, so it counts as expired and is skipped.
        val expires = held.prefs.getLong(EXPIRES, 0)
        if (expires <= now) return true // an expired grant is not renewed here

        return try {
            // RELAY_KEY_AHEAD is 864,000,000 ms, which is 10 days. A grant with 9 days left is
            // renewed; one with 11 days left is not.
            if (expires - now < RELAY_KEY_AHEAD) {
                val transport = transport(held, scope, create = false)
                val handle = held.client.ordinary(
                    transport.request(NativeMessageTransportTarget.RATCHET3_RENEW, NativeRatchet3Wire.renew()),
                )
                val renewed = try {
                    transport.registered(obeying(held) { held.client.read(handle) })
                } finally {
                    handle.close()
                }
                // The new expiry is saved only after the reply was parsed and the handle closed.
                held.prefs.edit().putLong(EXPIRES, renewed).commit()
            }
            // The signer is passed on only while its key is readable.
            val signer = delegate(held, scope, create = false)
                .takeIf { runCatching { it.publicKey() }.isSuccess }
            val desk = desk(held, scope)
            // The signer is null when its key cannot be read; the desk upkeep still runs.
            val first = desk.upkeep(signer)
            if (first?.renewed == true) {
                held.prefs.edit().putString(PUBLISHED, scope.storageId()).commit()
            }
            // Any upkeep result clears the user's off switch and starts a sync through resume().
            if (first != null) resume(held.app)
            true
        } catch (locked: NativeVaultLocked) {
            // Nothing to retry while the vault is locked.
            true
        } catch (switched: NativeSwitchedOff) {
            // The feature is off, not failing.
            true
        } catch (failure: Exception) {
            // Transient failure: retry later.
            false
        }
    }

    /** Is the account published and its relay grant still unexpired on this phone? */
    public fun ready(context: Context): Boolean {
        // A phone switched off is never ready, even with a live published grant.
        if (!enrolled(context) || !switchedOn(context)) return false
        return try {
            val stored = held(context)
            val scope = scope(stored) ?: return false
            // Ready only if the published marker matches this scope and the expiry is still in the
            // future.
            stored.prefs.getString(PUBLISHED, null) == scope.storageId() &&
                stored.prefs.getLong(EXPIRES, 0) > System.currentTimeMillis()
        } catch (failure: Exception) {
            false
        }
    }

    /**
     * Queue one sync on the worker (at most one waiting at a time) and report
     * whether the account is enrolled.
     */
    public fun wake(context: Context): Boolean {
        if (!enrolled(context)) return false
        val held = held(context)
        // At most one sync waits in the queue at a time; extra wakes only report enrolment.
        if (queued.compareAndSet(false, true)) {
            worker.execute {
                queued.set(false)
                try {
                    sync(held)
                } catch (failure: Exception) {
                    // A failed sync is dropped; the next wake tries again.
                }
            }
        }
        return true
    }

    /**
     * Flush outgoing work while switched on, then pull arrivals (at most 16
     * batches) and tell the window which messages arrived.
     */
    private fun sync(held: Held) {
        val scope = scope(held) ?: return
        val desk = desk(held, scope)
        // Flushing is skipped while switched off, but arrivals are still pulled. A failed flush
        // does not stop the pull.
        if (switchedOn(held.app)) runCatching { desk.flush() }
        val arrivals = JSONArray()
        // The cursor starts at 0 on every sync. Sixteen rounds bound the work of a single sync.
        var seen = 0L
        for (round in 0 until 16) {
            // A failed pull ends the loop but keeps the arrivals already gathered.
            val batch = runCatching { desk.pull(seen) }.getOrNull() ?: break
            batch.arrivals.forEach {
                arrivals.put(JSONObject().put("conversation", it.conversation).put("message", it.messageId))
            }
            // Try to discover each unverified peer; a waiting batch only loops
            // again when a discovery succeeded.
            var discovered = 0
            batch.unverified.forEach { (conversation, account) ->
                if (runCatching { desk.discover(conversation, account) }.getOrDefault(false)) discovered += 1
            }
            seen = batch.next
            // Another round runs only if the relay has more, or if a waiting batch saw at least
            // one peer discovered.
            if (!batch.more && !(batch.waiting && discovered > 0)) break
        }
        // The window hears nothing when no message arrived.
        if (arrivals.length() > 0) {
            events?.invoke("pearl:ratchet3", JSONObject().put("arrived", arrivals).toString())
        }
    }

    /**
     * Send one plaintext message on the worker. A reply (`target` set) must be
     * text; other sends take any valid kind except location and file kinds.
     * Returns whether the send was accepted.
     */
    public fun send(
        context: Context,
        conversation: String,
        account: String,
        message: String,
        body: String,
        target: String?,
        done: (Boolean) -> Unit,
    ): Boolean {
        if (target != null && !messageId.matches(target)) return false
        val plaintext = body.toByteArray(Charsets.UTF_8)
        // A body that is not JSON, or has no kind, gives an empty kind. That passes neither the
        // text check nor kindName.
        val kind = runCatching { JSONObject(body).optString("kind") }.getOrDefault("")
        val allowed = if (target != null) {
            kind == "text"
        } else {
            kindName.matches(kind) && kind !in OLDER_KINDS && kind !in FILE_KINDS
        }
        // A body is 2 to 65,536 bytes, where 2 fits the smallest object `{}`. Every rejection
        // wipes the bytes first.
        if (plaintext.size !in 2..MAX_BODY || !allowed) {
            plaintext.fill(0)
            return false
        }
        return post(context, conversation, account, message, { plaintext.fill(0) }, done) { desk ->
            desk.send(conversation, account.ifEmpty { null }, plaintext, message, target)
        }
    }

    /**
     * Send a file-bearing kind: the plaintext body plus the handles of the files
     * to attach. The handles are consumed only after a successful send.
     */
    public fun sendFiles(
        context: Context,
        conversation: String,
        account: String,
        message: String,
        body: String,
        handles: List<String>,
        done: (Boolean) -> Unit,
    ): Boolean {
        val plaintext = body.toByteArray(Charsets.UTF_8)
        val kind = runCatching { JSONObject(body).optString("kind") }.getOrDefault("")
        // Only the file kinds are accepted here; the other kinds go through send().
        if (plaintext.size !in 2..MAX_BODY || kind !in FILE_KINDS) {
            plaintext.fill(0)
            return false
        }
        // Check every handle is live before accepting the send.
        val probe = AndroidRatchet3Files.attachments(conversation, message, handles)
            ?: run {
                plaintext.fill(0)
                return false
            }
        // These probe attachments are closed at once; staging opens them again later.
        probe.forEach { it.close() }
        return post(context, conversation, account, message, { plaintext.fill(0) }, { delivered ->
            // A failure keeps the handles so a retry can attach them again.
            if (delivered) AndroidRatchet3Files.sent(handles)
            done(delivered)
        }) { desk ->
            desk.send(conversation, account.ifEmpty { null }, plaintext, message, null) {
                // Staging reopens each handle; a missing one fails the send.
                AndroidRatchet3Files.attachments(conversation, message, handles) ?: throw NativeOutgoingUnavailable()
            }
        }
    }

    /** Delete one message (`target`) on the worker. */
    public fun delete(
        context: Context,
        conversation: String,
        account: String,
        message: String,
        target: String,
        done: (Boolean) -> Unit,
    ): Boolean {
        // Deletion carries no plaintext, so the wipe does nothing.
        if (!messageId.matches(target)) return false
        return post(context, conversation, account, message, {}, done) { desk ->
            desk.delete(conversation, account.ifEmpty { null }, target, message)
        }
    }

    /**
     * The shared delivery tail: check the ids, run the step on the worker, wipe
     * the plaintext on every path and report the outcome.
     */
    private fun post(
        context: Context,
        conversation: String,
        account: String,
        message: String,
        wipe: () -> Unit,
        done: (Boolean) -> Unit,
        step: (NativeRatchet3Desk) -> Unit,
    ): Boolean {
        // A rejected id still wipes the plaintext before returning.
        if (!enrolled(context) || !conversationId.matches(conversation) ||
            (account.isNotEmpty() && !accountId.matches(account)) || !messageId.matches(message)
        ) {
            wipe()
            return false
        }
        val held = held(context)
        worker.execute {
            val delivered = try {
                val scope = scope(held) ?: throw NativeVaultLocked()
                val desk = desk(held, scope)
                try {
                    step(desk)
                } catch (unverified: NativePeerUnverified) {
                    // Re-introduce the peer once, then try the step again.
                    if (account.isEmpty()) throw NativeOutgoingUnavailable()
                    // Only one discovery and one retry. A second unverified peer fails the send.
                    desk.discover(conversation, account)
                    step(desk)
                }
                true
            } catch (failure: Exception) {
                false
            } finally {
                wipe() // every path, a thrown crossing included
            }
            done(delivered)
        }
        return true
    }

    /** List this message's files as JSON for the window. */
    fun files(context: Context, conversation: String, message: String): String? {
        if (!enrolled(context) || !conversationId.matches(conversation) || !messageId.matches(message)) {
            return null
        }
        return AndroidRatchet3Files.list(context, conversation, message) {
            val held = held(context)
            val scope = scope(held) ?: throw NativeVaultLocked()
            desk(held, scope).files(conversation, message)
        }
    }

    /**
     * The notification words for one message from the local record; on a miss,
     * one sync runs and the record is read again. Null when nothing is readable.
     */
    fun words(context: Context, conversation: String, message: String, done: (String?) -> Unit) {
        // Unlike read(), notification words require the switch to be on.
        if (!enrolled(context) || !switchedOn(context) || !conversationId.matches(conversation) ||
            !messageId.matches(message)
        ) {
            done(null)
            return
        }
        val held = held(context)
        worker.execute {
            // A sync runs only on a miss, never when the record already reads.
            var words = read(context, conversation, message)
            if (words == null) {
                try {
                    sync(held)
                } catch (failure: Exception) {
                    // The second read below answers either way.
                }
                words = read(context, conversation, message)
            }
            // Notification text is derived from the body, and null stays null.
            done(words?.let(NativePlatformPolicy::notifyText))
        }
    }

    /**
     * The decrypted body of one received message, or null when the local record
     * holds no readable text.
     */
    public fun read(context: Context, conversation: String, message: String): String? {
        // No switchedOn check here, so stored messages stay readable while switched off.
        if (!enrolled(context) || !conversationId.matches(conversation) || !messageId.matches(message)) return null
        return try {
            val stored = held(context)
            val scope = scope(stored) ?: return null
            val bytes = desk(stored, scope).read(conversation, message)
            try {
                // The String holds its own decoded copy, so wiping the bytes afterwards leaves the
                // result intact.
                String(bytes, Charsets.UTF_8) // decode before the wipe
            } finally {
                bytes.fill(0)
            }
        } catch (failure: Exception) {
            null
        }
    }
}
