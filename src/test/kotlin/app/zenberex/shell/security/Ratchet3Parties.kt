package app.zenberex.shell.security

import android.content.Context
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * An enrolled account talking through NativeRatchet3Desk as AndroidRatchet3 builds it: custody is
 * NativeOrdinaryCustody over the app's vault records, and the exchange is an in-memory relay that
 * answers the Ratchet3 and discovery targets. A party stands at the seams, with no key-store keys:
 * the wrapping, ordinary custody and delegate keys are software keys handed in at their seams
 * (NativeVaultWrappingKeys, NativeOrdinaryKeys, NativeOrdinarySigner), and the device key that
 * signs the enrollment proof and the delegation is a software P-256 pair bound through
 * NativeHardwareAccountRecovery's binding lookup.
 */
internal class Ratchet3Party(private val context: Context, val scope: NativeVaultScope) {
    constructor(context: Context, account: String, device: String) :
        this(context, NativeVaultScope(account, device, "account-authority", 1, "https://example.com"))

    val account = scope.account
    val device = scope.device
    private val storage = AndroidVaultRecords(context)
    private val journal = NativeAccountJournalRecords(AndroidAccountJournalStore(context), storage)
    private val wrapping = SoftKeys()
    private val ordinary = aes()
    private val key = ec()
    /** The device key's signature, as the vault's detached signing gives it. */
    fun deviceSign(context: ByteArray): ByteArray = NativeP256.sign(key.private.encoded, context)
    val devicePublic: ByteArray get() = key.public.encoded
    private val binding = NativeDeviceSigningBinding(scope, key.public.encoded)
    /** The ordinary signer AndroidOrdinaryKeys would give (request signing and the bundle delegate). */
    val signer = object : NativeOrdinarySigner {
        val pair = ec()
        override fun publicKey(): ByteArray = pair.public.encoded
        override fun sign(context: ByteArray): ByteArray = NativeP256.sign(pair.private.encoded, context)
    }
    val custody = NativeOrdinaryCustody(
        object : NativeOrdinaryKeys {
            override fun encrypt(scope: NativeVaultScope, create: Boolean) = cipher(Cipher.ENCRYPT_MODE, ordinary)
            override fun decrypt(scope: NativeVaultScope, iv: ByteArray) = cipher(Cipher.DECRYPT_MODE, ordinary, iv)
        },
        AndroidVaultRoots(context), storage, journal, System::nanoTime,
    )
    lateinit var desk: NativeRatchet3Desk
    lateinit var roster: NativeDeviceRoster

    // This party's software wrapping key, the device key's binding looked up from the software pair.
    private fun open(enroll: Boolean): NativeVaultAccess = softVault(context, wrapping) { binding }.access(scope, enroll)

    /** The enrolled account's messaging stores, as AndroidRatchet3.provision is handed them. */
    var stores: () -> NativeMessagingVaults = { throw NativeVaultLocked() }
        private set

    /** Enrolls the account in its vault; [stores] then opens its messaging stores. */
    fun vault() {
        val access = enrollHardware(::open, scope, binding, key)
        stores = { NativeMessagingVaults.open(access, scope, journal, AndroidVaultRoots(context)) }
        enrolled = true
    }

    private var enrolled = false

    /** Enrolls the account (unless [vault] did) and provisions its ordinary custody; [relay] is not yet reached. */
    fun account(relay: Ratchet3Relay) {
        if (!enrolled) vault()
        // What AndroidRatchet3.provision hands to the custody.
        stores().use { custody.provision(it) }
        roster = custody.open(scope).use { it.localDeviceRoster() }
        desk = NativeRatchet3Desk(custody = { custody.open(scope) }, exchange = relay.exchange(this))
    }

    fun enroll(relay: Ratchet3Relay) {
        account(relay)
        // AndroidRatchet3.delegation and delegated: the device key signs the delegation, the
        // delegate signs the bundle it publishes.
        val delegation = desk.delegation(signer.publicKey())
        requireNotNull(desk.delegated(delegation, NativeP256.sign(key.private.encoded, delegation.context()), signer))
    }

    /** AndroidRatchet3.transport, with the software signer. */
    fun transport(): NativeOrdinaryTransport {
        val mine = requireNotNull(roster.device(scope.device))
        var counter = 0L
        return NativeOrdinaryTransport(scope, mine, roster, signer) { ++counter }
    }

    /** AndroidRatchet3.sync's pull loop: unverified senders are discovered and the pull runs again. */
    fun sync(): List<NativeRatchet3Arrival> {
        val arrivals = mutableListOf<NativeRatchet3Arrival>()
        var seen = 0L
        for (round in 0 until 16) {
            val batch = desk.pull(seen)
            arrivals += batch.arrivals
            val discovered = batch.unverified.count { (conversation, account) -> desk.discover(conversation, account) }
            seen = batch.next
            if (!batch.more && !(batch.waiting && discovered > 0)) break
        }
        return arrivals
    }

    companion object {
        fun ec(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        private fun aes() = SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES")

        private fun cipher(mode: Int, key: SecretKeySpec, iv: ByteArray? = null): Cipher = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { if (iv == null) init(mode, key) else init(mode, key, GCMParameterSpec(128, iv)) }

        fun text(words: String) = """{"kind":"text","text":"$words"}"""
    }
}

/** The relay: bundles, one-time offers, per-account inboxes, the discovery answers and the ordinary-key grant. */
internal class Ratchet3Relay {
    val parties = mutableMapOf<String, Ratchet3Party>()
    val bundles = mutableMapOf<String, Pair<String, MutableList<Any?>>>()
    val inbox = mutableMapOf<String, MutableList<Map<String, Any?>>>()
    val sent = mutableListOf<Map<String, Any?>>()
    var sequence = 0L
    /** The phone confirmations waiting, as the relay lists them. */
    val asks = mutableListOf<Map<String, Any?>>()
    /** The expiry the relay grants an ordinary key. */
    var grant = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000

    fun exchange(me: Ratchet3Party): NativeRatchet3Exchange {
        parties[me.account] = me
        return NativeRatchet3Exchange { target, body -> NativeProtectedJson.encode(answer(me, target, NativeProtectedJson.decode(body) as Map<*, *>)) }
    }

    fun deliver(to: String, item: Map<String, Any?>) {
        inbox.getOrPut(to) { mutableListOf() } += item + ("sequence" to ++sequence)
    }

    private fun answer(me: Ratchet3Party, target: NativeMessageTransportTarget, body: Map<*, *>): Map<String, Any?> = when (target) {
        NativeMessageTransportTarget.RATCHET3_ORDINARY_KEY -> {
            val scope = NativeRecoveryScope(me.scope.account, me.scope.epoch, me.scope.realm)
            val key = NativeWire.bytes(body["key"] as String, 1, 8192)
            linkedMapOf("digest" to NativeWire.hex(NativeOrdinaryTransport.digest(scope, me.device, key)), "expires" to grant)
        }
        NativeMessageTransportTarget.RATCHET3_MEMBERSHIPS ->
            linkedMapOf("conversation" to body["conversation"], "epochs" to emptyList<Any>(), "latest" to 0L, "members" to parties.keys.sorted())
        NativeMessageTransportTarget.CONFIRM_PENDING -> linkedMapOf("items" to asks)
        NativeMessageTransportTarget.CONFIRM_ANSWER -> {
            val ask = NativePhoneConfirm.pending(NativeProtectedJson.encode(linkedMapOf("items" to asks))).single { it.id == body["id"] }
            val statement = NativePhoneConfirm.statement(NativeRecoveryScope(me.scope.account, me.scope.epoch, me.scope.realm), me.device, ask)
            val signed = (body["signature"] as String?)?.let { NativeP256.verify(me.devicePublic, statement, NativeWire.bytes(it, 8, 144)) }
            linkedMapOf("id" to body["id"], "state" to if (signed == true) "yes" else "no")
        }
        NativeMessageTransportTarget.RATCHET3_PUBLISH -> {
            val offers = (body["oneTime"] as List<*>).toMutableList()
            bundles[me.account] = body["bundle"] as String to offers
            linkedMapOf("digest" to NativeWire.hex(NativeWire.hash(NativeWire.bytes(body["bundle"] as String, 1, 8192))),
                "oneTime" to offers.size.toLong(), "expires" to System.currentTimeMillis() + 1_209_600_000L)
        }
        NativeMessageTransportTarget.RATCHET3_BUNDLES -> {
            val (bundle, offers) = bundles.getValue(body["account"] as String)
            val peer = parties.getValue(body["account"] as String)
            linkedMapOf("conversation" to body["conversation"], "account" to body["account"], "bundles" to listOf(
                linkedMapOf("device" to peer.device, "bundle" to bundle, "oneTime" to offers.removeFirstOrNull())))
        }
        NativeMessageTransportTarget.RATCHET3_ANCHOR ->
            linkedMapOf("generation" to body["generation"], "anchor" to body["generation"], "rolledBack" to false)
        NativeMessageTransportTarget.RATCHET3_SEND -> {
            val items = body["items"] as List<*>
            val to = parties.keys.single { it != me.account }
            items.forEach {
                val item = it as Map<*, *>
                val envelope = NativeWire.bytes(item["envelope"] as String, 1, 65_536)
                linkedMapOf("sender" to me.account, "device" to me.device, "conversation" to body["conversation"],
                    "message" to body["message"], "binding" to item["binding"], "start" to item["start"],
                    "envelope" to item["envelope"], "digest" to NativeWire.hex(NativeWire.hash(envelope))).also { entry ->
                    sent += entry
                    deliver(to, entry)
                }
            }
            linkedMapOf("message" to body["message"], "accepted" to items.size.toLong(), "released" to true)
        }
        NativeMessageTransportTarget.RATCHET3_RECEIVE -> {
            val after = body["after"] as Long
            val page = inbox[me.account].orEmpty().filter { (it["sequence"] as Long) > after }.take((body["limit"] as Long).toInt())
            linkedMapOf("items" to page, "next" to (page.lastOrNull()?.get("sequence") ?: after), "more" to false)
        }
        NativeMessageTransportTarget.RATCHET3_ACK -> {
            val acknowledged = (body["items"] as List<*>).map { (it as Map<*, *>)["sequence"] as Long }
            inbox[me.account]?.removeAll { it["sequence"] in acknowledged }
            linkedMapOf("acknowledged" to acknowledged, "removed" to acknowledged.size.toLong())
        }
        NativeMessageTransportTarget.DISCOVERY_CONVERSATION ->
            linkedMapOf("conversation" to body["conversation"], "kind" to "direct", "members" to 2L, "snapshot" to "ab".repeat(32))
        NativeMessageTransportTarget.DISCOVERY_ROSTER -> {
            val roster = parties.getValue(body["account"] as String).roster
            linkedMapOf("conversation" to body["conversation"], "snapshot" to body["snapshot"], "account" to body["account"],
                "realm" to roster.scope.realm, "available" to true, "epoch" to roster.scope.epoch,
                "authorityId" to NativeWire.hex(roster.authorityId()), "roster" to NativeWire.encoded(roster.encoded()),
                "rosterDigest" to NativeWire.hex(roster.digest()), "rosterRevision" to roster.revision,
                "devices" to roster.devices().map {
                    linkedMapOf("device" to it.device, "certificate" to NativeWire.hex(it.digest()), "transportEligible" to true)
                })
        }
        else -> throw AssertionError("unexpected $target")
    }
}
