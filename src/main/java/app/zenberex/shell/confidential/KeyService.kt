/*
 * Keeps a PIN-locked vault on top of a record store. A random 32-byte root key is wrapped under
 * keys derived from the PIN and a chip MAC. While the root is held in memory, every record is
 * sealed with AES-GCM under it. Every request enters through answer, which parses the JSON
 * arguments, dispatches in handle and turns refusals into error verdicts; most operations need the
 * root loaded first by create, unlock or unlockBio. Besides page storage, the service keeps the
 * device identity, prekeys and per-account sessions, seals outgoing messages, opens incoming ones
 * into short-lived tokens that are committed later, and signs server challenges. The in-memory
 * root, the cached identity, the token map and the revision counter are shared state that shut,
 * erase and the writing operations keep consistent.
 */
package app.zenberex.shell.confidential

import org.json.JSONArray
import org.json.JSONObject
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds the device's keys and records behind a PIN. Every request is a JSON string in and a
 * JSON string out.
 */
class KeyService(
    private val records: Records,
    private val chip: Chip,
    /** Biometric: optional where the device cannot, and the PIN always works. */
    private val bio: Biometric?,
    private val rounds: Int = ROUNDS,
    private val now: () -> Long = { System.currentTimeMillis() },
    /** Reported by `status` as `waiting`. */
    private val waiting: () -> Boolean = { false },
) {
    // The 32-byte root key while the vault is open; null means locked. handle refuses every
    // operation outside UNLOCKED_OPS while it is null, and shut zero-fills it before dropping it.
    private var root: ByteArray? = null
    // Lazily filled by identity() from the ID record and wiped in shut, so the decoded identity
    // never outlives the root that decrypted it.
    private var held: Held? = null
    // Raised on every write; a token issued under another revision is stale.
    private var revision = 0L

    // Every public entry point synchronizes on the same monitor, so root, held, tokens and
    // revision are never changed by two requests at once. The result is always one JSON object,
    // either {"ok": …} or {"error": reason}.
    @Synchronized
    fun answer(op: String, args: String): String {
        // Always an answer: every failure becomes an error verdict with no detail beyond its name.
        return try {
            // Anything that is not a JSON object text is refused, for example "" or "[1]", before
            // any operation runs.
            val parsed = try {
                JSONObject(args)
            } catch (e: Exception) {
                refuse("args")
            }
            // handle returns either a JSONObject or a verdict, and both are nested under "ok" even
            // when the verdict itself reports a failure such as "wrong" or "wiped".
            JSONObject().put("ok", handle(op, parsed))
        } catch (refusal: CustodyRefused) {
            // A deliberate refusal reports its short reason, for example "locked", "args" or
            // "stale".
            JSONObject().put("error", refusal.why)
        } catch (e: Exception) {
            // Any other exception, including one from the record store or the crypto provider,
            // collapses to the single word "failed".
            JSONObject().put("error", "failed")
        }.toString()
    }

    // Reports only whether a root is loaded in memory, not whether a lock record exists.
    @Synchronized
    fun open(): Boolean = root != null

    // The same teardown as the "lock" operation, reachable without building a JSON request.
    @Synchronized
    fun lock() = shut()

    // Dispatches one operation after the lock gate. Each branch validates its own arguments
    // through the helpers below, so a malformed field becomes a refusal before any record is
    // touched.
    private fun handle(op: String, args: JSONObject): Any {
        // For example, "get" while locked gives the error "locked", while "status", "create",
        // "unlock", "unlockBio", "lock" and "wipe" still run.
        if (op !in UNLOCKED_OPS && root == null) refuse("locked")
        return when (op) {
            "status" -> status()
            "lock" -> shut().let { JSONObject() }
            "create" -> create(text(args.opt("pin")))
            "unlock" -> unlock(text(args.opt("pin")))
            "unlockBio" -> unlockBio(say(args.opt("say")))
            "bioOn" -> bioOn(text(args.opt("pin")), say(args.opt("say")))
            "bioOff" -> bioOff()
            "wipe" -> erase().let { JSONObject() }
            "changePin" -> changePin(text(args.opt("current")), text(args.opt("pin")))
            "duress" -> duress(
                text(args.opt("current")),
                args.opt("pin").let { if (it == null || it === JSONObject.NULL) null else text(it) },
            )
            "list" -> listRecords(text(args.opt("prefix")))
            "get" -> JSONObject().put("value", read(pageId(args.opt("id"))) ?: JSONObject.NULL)
            "keys" -> JSONObject().put(
                "ids",
                JSONArray(records.ids(text(args.opt("prefix"))).filter(::pageRecord)),
            )
            "write" -> {
                // Page values are sealed under the root with their ids as associated data. Puts
                // and removals land in one commit; ids in the service's own namespace are refused
                // by pageId.
                records.commit(
                    pageEntries(pagePuts(args.opt("put"))),
                    pageRemoves(args.opt("remove")),
                )
                // This branch does not raise revision, so a token issued before a plain page write
                // can still be committed.
                JSONObject()
            }
            "commit" -> commit(
                text(args.opt("token")),
                pagePuts(args.opt("put").let { if (it == null || it === JSONObject.NULL) JSONArray() else it }),
                pageRemoves(args.opt("remove")),
            )
            "discard" -> {
                // Dropping a pending open; an unknown or already used token is accepted without
                // complaint.
                tokens.remove(text(args.opt("token")))
                JSONObject()
            }
            "seal" -> seal(args)
            "open" -> openMail(text(args.opt("envelope")))
            "prove" -> prove(args)
            "session" -> has(args.opt("people"))
            "upkeep" -> upkeep(count(args.opt("oneTimeLeft")), count(args.opt("kemOneTimeLeft")))
            "upkeepDone" -> upkeepDone()
            "device" -> device()
            "register" -> register(text(args.opt("userId"), ACCOUNT))
            "registered" -> registered(text(args.opt("deviceId"), ACCOUNT))
            "forgetSessions" -> forgetSessions(text(args.opt("userId"), ACCOUNT))
            else -> refuse("op")
        }
    }

    // ---- Argument checks: what the protocol carries, and nothing else ------------------------

    private fun refuse(why: String): Nothing = throw CustodyRefused(why)

    // The value must be a String and, when a pattern is given, the whole string must match it. For
    // example, text(5) and text("a b", ACCOUNT) are both refused.
    private fun text(value: Any?, pattern: Regex? = null): String {
        if (value !is String || (pattern != null && !pattern.matches(value))) refuse("args")
        return value
    }

    // Accepts whole numbers as JSON parsing may deliver them: Int, Long, or a Double with no
    // fractional part. Every other type is refused.
    private fun count(value: Any?): Long {
        val number = when (value) {
            is Int -> value.toLong()
            is Long -> value
            is Double -> {
                // 3.0 becomes 3, while 2.5 and any Double above SAFE_INTEGER are refused before
                // conversion, so toLong never has to clamp.
                if (value % 1.0 != 0.0 || value > SAFE_INTEGER) refuse("args")
                value.toLong()
            }
            else -> refuse("args")
        }
        // Negative values fail here, for example -1, as do Longs above SAFE_INTEGER; the accepted
        // range is 0..SAFE_INTEGER inclusive.
        if (number !in 0..SAFE_INTEGER) refuse("args")
        return number
    }

    /** The words a host shows in the system prompt. */
    private fun say(value: Any?): BioSay {
        // Only a JSON object is accepted; a missing title or cancel text falls back to a single
        // space.
        val map = value as? JSONObject ?: refuse("args")
        return BioSay(map.optString("title", " "), map.optString("cancel", " "))
    }

    // A page id must be a string that passes pageRecord, so "k:id", "#lock" and "" are all
    // refused.
    private fun pageId(value: Any?): String {
        val id = text(value)
        if (!pageRecord(id)) refuse("args")
        return id
    }

    // Expects an array of [id, text] pairs. For example, [["a","x"]] yields ("a","x"), while
    // ["a","x"] or [["a"]] is refused. A missing value is refused here, so callers that allow it
    // substitute an empty array first.
    private fun pagePuts(value: Any?): List<Pair<String, String>> {
        val array = value as? JSONArray ?: refuse("args")
        return List(array.length()) { index ->
            val pair = array.opt(index) as? JSONArray ?: refuse("args")
            if (pair.length() != 2) refuse("args")
            pageId(pair.opt(0)) to text(pair.opt(1))
        }
    }

    // Only a missing key counts as no removals; an explicit JSON null is not a JSONArray and is
    // refused.
    private fun pageRemoves(value: Any?): List<String> {
        if (value == null) return emptyList()
        val array = value as? JSONArray ?: refuse("args")
        return List(array.length()) { pageId(array.opt(it)) }
    }

    // Decodes the text and requires an exact byte length. For example, a 64-byte signature of 63
    // bytes is refused with "args", as is text that does not decode.
    private fun bytesOf(value: Any?, size: Int): ByteArray {
        val bytes = try {
            B64.decode(text(value))
        } catch (_: IllegalArgumentException) {
            refuse("args")
        }
        if (bytes.size != size) refuse("args")
        return bytes
    }

    // A peer identity as the wire carries it: two 65-byte public keys and a 64-byte signature,
    // each checked for length.
    private fun identityArg(value: Any?): PublicIdentity {
        val map = value as? JSONObject ?: refuse("args")
        return PublicIdentity(
            bytesOf(map.opt("signPublic"), 65),
            bytesOf(map.opt("dhPublic"), 65),
            bytesOf(map.opt("dhSig"), 64),
        )
    }

    // count already rules out negatives. This additionally refuses 4294967295 and anything larger,
    // so an id stays below the largest 32-bit unsigned value.
    private fun keyIdOf(value: Any?): Long {
        val id = count(value)
        if (id >= 4294967295L) refuse("bundle")
        return id
    }

    // Any failure inside, including missing "signed" or "kem" objects, is reported as "bundle"
    // rather than a finer reason.
    private fun bundleArg(value: JSONObject): Bundle {
        try {
            val signed = value.getJSONObject("signed")
            val kem = value.getJSONObject("kem")
            // The one-time key is optional. Absent or JSON null means none; any other non-object
            // value is refused.
            val oneTime = value.opt("oneTime").let {
                if (it == null || it === JSONObject.NULL) null else (it as? JSONObject ?: refuse("bundle"))
            }
            return Bundle(
                identity = identityArg(value.opt("identity")),
                signedId = keyIdOf(signed.opt("id")),
                signedPublic = bytesOf(signed.opt("public"), 65),
                signedSig = bytesOf(signed.opt("sig"), 64),
                kemId = keyIdOf(kem.opt("id")),
                kemPublic = bytesOf(kem.opt("public"), PUBLIC_KEM),
                kemSig = bytesOf(kem.opt("sig"), 64),
                oneTimeId = oneTime?.let { keyIdOf(it.opt("id")) },
                oneTimePublic = oneTime?.let { bytesOf(it.opt("public"), 65) },
            )
        } catch (e: Exception) {
            refuse("bundle")
        }
    }

    // With versioned set, the object carries "v"; device() uses that form, while register nests
    // the unversioned form inside a device object that has its own "version".
    private fun identityWire(p: PublicIdentity, versioned: Boolean): JSONObject =
        JSONObject().apply {
            if (versioned) put("v", VERSION)
            put("signPublic", B64.encode(p.signPublic))
            put("dhPublic", B64.encode(p.dhPublic))
            put("dhSig", B64.encode(p.dhSig))
        }

    // A verdict is an ordinary result with a "kind"; callers add fields such as "left".
    private fun verdict(kind: String): JSONObject = JSONObject().put("kind", kind)

    // ---- The custody record --------------------------------------------------------------------

    private class Lock(
        val salt: String,
        val root: String,
        val duress: String?,
        val tries: Int,
        val bio: Boolean,
        val pinAt: Long,
    ) {
        // Copies the lock while keeping its salt. changePin builds a new Lock instead, because a
        // new PIN needs a new salt.
        fun with(
            root: String = this.root, duress: String? = this.duress, tries: Int = this.tries,
            bio: Boolean = this.bio, pinAt: Long = this.pinAt,
        ) = Lock(salt, root, duress, tries, bio, pinAt)

        // A missing duress tag is written as JSON null, which lockRecord reads back through
        // isNull.
        fun json(): JSONObject = JSONObject()
            .put("salt", salt).put("root", root)
            .put("duress", duress ?: JSONObject.NULL)
            .put("tries", tries).put("bio", bio).put("pinAt", pinAt)
    }

    // Null means no vault exists: it was never created, or it was erased. A lock that exists but
    // does not parse is refused as "record" rather than treated as absent, so a damaged lock
    // cannot be mistaken for an empty device.
    private fun lockRecord(): Lock? {
        val bytes = records.get(LOCK) ?: return null
        return try {
            val o = JSONObject(String(bytes, Charsets.UTF_8))
            Lock(
                o.getString("salt"), o.getString("root"),
                if (o.isNull("duress")) null else o.getString("duress"),
                o.getInt("tries"), o.getBoolean("bio"), o.getLong("pinAt"),
            )
        } catch (e: Exception) {
            refuse("record")
        }
    }

    /** The lock is written in the same commit as whatever else must change with it. */
    private fun lockEntry(lock: Lock) = LOCK to utf8(lock.json().toString())

    // The lock entry goes first, followed by any extra entries. Everything lands in a single
    // commit, so the lock and what depends on it change together.
    private fun saveLock(lock: Lock, also: List<Pair<String, ByteArray>> = emptyList(),
                         remove: List<String> = emptyList()) =
        records.commit(listOf(lockEntry(lock)) + also, remove)

    // ---- Deriving the keys from the PIN ---------------------------------------
    //
    // The stretched PIN is bound with a MAC from the chip; the wrap key for the root and the
    // duress tag are both derived from the two together.

    private class PinKeys(val wrap: ByteArray, val tag: ByteArray) {
        // Zero-fills both derived keys.
        fun wipe() = wipe(wrap, tag)
    }

    // The PIN is stretched with the salt and round count, joined after the salt, and handed to the
    // chip. The chip's token is then joined with the stretched PIN and expanded into two 32-byte
    // keys. Returns null when the chip gives no token and throws ChipSilent when it fails; callers
    // keep both cases apart from a wrong PIN.
    private fun pinKeys(pin: String, salt: ByteArray, create: Boolean): PinKeys? {
        val stretched = Pbkdf2.derive(pin, salt, rounds)
        // The bytes the chip is asked to MAC: salt followed by the stretched PIN.
        val bound = join(salt, stretched)
        var token: ByteArray? = null
        try {
            token = try {
                chip.mac(bound, create)
            } catch (hardware: Exception) {
                // Not a PIN question: never counted as one.
                stretched.fill(0)
                throw ChipSilent()
            }
            // A null token yields null keys. fresh, changePin and duress answer "silent"; judge
            // answers "hardware".
            if (token == null) { stretched.fill(0); return null }
            val material = join(stretched, token)
            return try {
                // Both keys come from the same material with different info labels, so the wrap
                // key and the duress tag are independent values from one derivation.
                PinKeys(
                    wrap = Kdf.hkdf(material, salt, PIN_INFO, 32),
                    tag = Kdf.hkdf(material, salt, DURESS_INFO, 32),
                )
            } finally {
                // Intermediate secrets are zeroed whether or not the derivation succeeds.
                wipe(material, stretched, token)
            }
        } finally {
            // The outer finally also covers the ChipSilent path, so bound is zeroed on every exit.
            bound.fill(0)
        }
    }

    // The nonce comes from the caller, and the tag is 128 bits. The associated data must be
    // identical when opening, or doFinal throws AEADBadTagException.
    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
        }

    // Stores the nonce followed by ciphertext and tag. A 32-byte root gives 12 + 32 + 16 = 60
    // bytes before base64.
    private fun wrapRoot(wrap: ByteArray, root: ByteArray): String {
        val nonce = randomBytes(12)
        val sealed = gcm(Cipher.ENCRYPT_MODE, wrap, nonce, ROOT_AAD).doFinal(root)
        return B64.encode(join(nonce, sealed))
    }

    /** Null when the key does not fit, which is answered exactly like a wrong PIN. */
    private fun unwrapRoot(wrap: ByteArray, wrapped: String): ByteArray? {
        val raw = try {
            B64.decode(wrapped)
        } catch (_: IllegalArgumentException) {
            refuse("record")
        }
        // Any length other than 60 means a damaged record, which is a different answer from a PIN
        // that does not fit.
        if (raw.size != 12 + 32 + 16) refuse("record")
        return try {
            gcm(
                Cipher.DECRYPT_MODE, wrap, raw.copyOfRange(0, 12), ROOT_AAD,
            ).doFinal(raw, 12, raw.size - 12)
        } catch (_: AEADBadTagException) {
            // A tag mismatch is the expected result of a wrong PIN, so it becomes null rather than
            // an error.
            null
        }
    }

    // shut runs first, so any previous root, cached identity, tokens and open record handles are
    // cleared before the new root is installed.
    private fun enter(next: ByteArray) {
        shut()
        root = next
    }

    // Returns to the locked state: the root is zeroed, the cached identity is wiped, pending
    // tokens are dropped and the record store is closed.
    private fun shut() {
        root?.fill(0); root = null
        held?.me?.wipe(); held = null
        // Without clearing, a token from an open made under the previous root could still be
        // committed.
        tokens.clear()
        records.close()
    }

    /** Forgetting is total: every record, the chip's key, and the biometric key go. */
    private fun erase() {
        // The root is dropped before records are cleared, so nothing can be sealed under it
        // afterwards.
        shut()
        // A token from before this moment must not register afterwards.
        revision++
        records.clear()
        // Failures from the chip or the biometric store are ignored, so a wipe cannot be blocked
        // by either; records.clear has already run by then.
        try { chip.forget() } catch (_: Exception) { }
        try { bio?.forget() } catch (_: Exception) { }
    }

    // Every read or write of sealed records goes through here, so a locked vault refuses with
    // "locked".
    private fun opened(): ByteArray = root ?: refuse("locked")

    // Each record gets a fresh 12-byte nonce, and its id is the associated data; the stored body
    // is nonce followed by ciphertext and tag.
    private fun sealRecord(id: String, plain: ByteArray): Pair<String, ByteArray> {
        val nonce = randomBytes(12)
        val sealed = gcm(Cipher.ENCRYPT_MODE, opened(), nonce, utf8(id)).doFinal(plain)
        return id to join(nonce, sealed)
    }

    private fun openRecord(id: String, body: ByteArray): ByteArray {
        val key = opened()
        // A body shorter than a nonce plus a tag cannot be valid, so it is refused before
        // decryption.
        if (body.size < 12 + 16) refuse("record")
        // The id is bound in as associated data: a ciphertext moved under another name fails
        // authentication instead of quietly decrypting.
        return try {
            gcm(Cipher.DECRYPT_MODE, key, body.copyOfRange(0, 12), utf8(id))
                .doFinal(body, 12, body.size - 12)
        } catch (_: AEADBadTagException) {
            refuse("record")
        }
    }

    // Returns null for an absent record, and text for a present one; a record that fails
    // authentication is refused.
    private fun read(id: String): String? = records.get(id)?.let {
        String(openRecord(id, it), Charsets.UTF_8)
    }

    // Null when the record is absent; otherwise decodes its binary layout through decoded.
    private fun <T> binary(id: String, decode: (Reader) -> T): T? =
        records.get(id)?.let { decoded(id, it, decode) }

    // The plaintext must start with the FORMAT byte, and decode must consume every remaining byte.
    // Reader errors (Refused) are reported as "record", and the plaintext is zeroed on every exit.
    // decode must copy what it keeps.
    private fun <T> decoded(id: String, body: ByteArray, decode: (Reader) -> T): T {
        var plain = openRecord(id, body)
        try {
            val r = Reader(plain)
            if (r.u8() != FORMAT) refuse("record")
            // Trailing bytes are refused, so a layout with an extra field is not silently
            // accepted.
            return decode(r).also { if (r.left != 0) refuse("record") }
        } catch (refusal: Refused) {
            refuse("record")
        } finally {
            plain.fill(0)
        }
    }

    // Prepends the FORMAT byte. With no parts, as for seen marks, the sealed plaintext is that one
    // byte.
    private fun sealedBinary(id: String, vararg parts: ByteArray): Pair<String, ByteArray> {
        val plain = join(byteArrayOf(FORMAT.toByte()), *parts)
        return try {
            sealRecord(id, plain)
        } finally {
            plain.fill(0)
        }
    }

    // ---- Status --------------------------------------------------------------------

    private fun status(): JSONObject {
        // Works while locked. With no vault, "set" is false, "tries" is 0 and "bioReady" is false.
        val l = lockRecord()
        return JSONObject()
            .put("set", l != null)
            .put("open", root != null)
            .put("tries", l?.tries ?: 0)
            .put("duress", l?.duress != null)
            .put("bio", l?.bio == true)
            .put(
                "bioReady",
                l != null && l.bio && now() - l.pinAt < BIO_PIN_EVERY_MS,
            )
            .put("bioKind", bio?.kind() ?: JSONObject.NULL)
            .put("waiting", waiting())
    }

    // ---- The account's device ------------------------------------------------------

    private fun create(pin: String): JSONObject {
        // An existing vault is never overwritten by create; it must be wiped first.
        if (lockRecord() != null) refuse("exists")
        return fresh(pin)
    }

    // Builds a whole new vault. It is shared by create and by the duress path, which calls it
    // right after erase.
    private fun fresh(pin: String): JSONObject {
        if (!validPin(pin)) refuse("pin")
        val salt = randomBytes(32)
        val keys = try {
            pinKeys(pin, salt, create = true)
        } catch (silent: ChipSilent) {
            // The chip did not answer; nothing is written.
            return verdict("silent")
        }
        // A null token also counts as silent here; the vault is not created.
        if (keys == null) return verdict("silent")
        val root = randomBytes(32)
        val lock = try {
            // A new vault starts with no duress tag, zero tries, biometric off and pinAt set to
            // now.
            Lock(B64.encode(salt), wrapRoot(keys.wrap, root), null, 0, false, now())
        } finally {
            keys.wipe()
        }
        // The root is entered before the commit because newDevice seals its records with opened().
        enter(root)
        try {
            // The lock record and the fresh identity land together.
            records.commit(listOf(lockEntry(lock)) + newDevice(), emptyList())
        } catch (e: Exception) {
            // If the commit fails, the vault is left locked with memory cleared, and the error
            // goes on to answer.
            shut(); throw e
        }
        // Raising revision makes any token issued before the vault existed stale.
        revision++
        return verdict("open")
    }

    // Layout after the format byte: 4-byte id, 32-byte secret, 65-byte public key, 64-byte
    // signature. publicSigned and lookup read it back in that order.
    private fun spkEntry(k: SignedPrekey): Pair<String, ByteArray> = sealedBinary(
        spkId(k.id),
        u32(k.id),
        k.pair.secret,
        k.pair.public,
        k.sig,
    )

    // Layout: 4-byte id, 32-byte secret, 65-byte public key. publicOneTime and lookup read these
    // fields.
    private fun otkEntry(k: DhPrekey): Pair<String, ByteArray> = sealedBinary(
        otkId(k.id),
        u32(k.id),
        k.pair.secret,
        k.pair.public,
    )

    // Layout: 4-byte id, one flag byte (1 for last resort), PUBLIC_KEM public bytes, 64-byte
    // signature, then SECRET_KEM secret bytes. The secret comes last so publicKem can skip it.
    private fun kemEntry(k: KemPrekey): Pair<String, ByteArray> = sealedBinary(
        kemId(k.id),
        u32(k.id),
        byteArrayOf(if (k.lastResort) 1 else 0),
        k.public,
        k.sig,
        k.secret,
    )

    // Makes the first identity and prekeys as sealed entries for create's commit. The last-resort
    // KEM key has id 1 and the one-time KEM keys 2 to 21, so nextKem starts at 22; the signed
    // prekey is 1, so nextSigned is 2. One-time prekeys are requested from id 1, ONE_TIME_MAX of
    // them, and nextOneTime starts at 101.
    private fun newDevice(): List<Pair<String, ByteArray>> {
        val me = Identities.newIdentity()
        try {
            val mine = Identities.publicIdentity(me)
            val spk = Identities.newSignedPrekey(me, 1)
            val otks = Identities.newOneTimePrekeys(1, ONE_TIME_MAX)
            val kems = listOf(Identities.newKemPrekey(me, 1, lastResort = true)) +
                List(KEM_ONE_TIME_MAX) { i -> Identities.newKemPrekey(me, 2L + i, lastResort = false) }
            // No account or device id until registration.
            val meta = Meta(null, null, 1, now(), emptyList(), 101, 22, 2, null)
            // The ID layout after the format byte: 32-byte sign secret, 65-byte sign public,
            // 32-byte DH secret, 65-byte DH public, 64-byte signature; identity() reads it in that
            // order.
            try {
                return listOf(
                    sealedBinary(
                        ID,
                        me.sign.secret,
                        mine.signPublic,
                        me.dh.secret,
                        mine.dhPublic,
                        mine.dhSig,
                    ),
                    sealRecord(DEVICE, utf8(meta.json().toString())),
                    spkEntry(spk),
                ) + otks.map(::otkEntry) + kems.map(::kemEntry)
            } finally {
                // Once sealed, the fresh secrets are zeroed in memory; the sealed records hold the
                // copies that persist.
                spk.pair.wipe()
                otks.forEach { it.pair.wipe() }
                kems.forEach { it.secret.fill(0) }
            }
        } finally {
            me.wipe()
        }
    }

    // ---- Unlocking by PIN and by biometric ---------------------------------------------------

    private sealed class Judged {
        /**
         * No lock record, or the try limit was reached and everything was erased.
         */
        object Wiped : Judged()
        /**
         * The chip threw while deriving; the try count is restored.
         */
        object Silent : Judged()
        /**
         * The chip answered with no token; the try count is restored.
         */
        object Hardware : Judged()
        /**
         * The PIN fits; the caller owns the root bytes and must enter or zero them.
         */
        class Right(val root: ByteArray) : Judged()
        /**
         * The PIN did not unwrap the root. The tag is kept for the duress comparison, and tries is
         * the count after this attempt.
         */
        class Miss(val tag: ByteArray, val tries: Int) : Judged()
    }

    /**
     * The attempt is counted before the chip is even asked, and the count is reset when the
     * PIN fits. A chip that does not answer leaves the count as it was.
     */
    private fun judge(pin: String): Judged {
        // A malformed PIN is refused before any try is counted.
        if (!validPin(pin)) refuse("pin")
        val l = lockRecord() ?: return Judged.Wiped
        // Out of tries: everything goes.
        if (l.tries >= MAX_TRIES) { erase(); return Judged.Wiped }
        // The higher count is persisted before derivation, so a process killed mid-check still
        // pays for the attempt.
        saveLock(l.with(tries = l.tries + 1))
        val keys = try {
            pinKeys(pin, B64.decode(l.salt), create = false)
        } catch (silent: ChipSilent) {
            // Restores the lock as it was read, undoing the counted try.
            saveLock(l)
            return Judged.Silent
        }
        // The same restore applies when the chip answers with nothing.
        if (keys == null) { saveLock(l); return Judged.Hardware }
        val root = try { unwrapRoot(keys.wrap, l.root) } finally { keys.wrap.fill(0) }
        return if (root != null) {
            keys.tag.fill(0)
            // A fitting PIN resets the count and refreshes pinAt, which restarts the biometric
            // window.
            saveLock(l.with(tries = 0, pinAt = now()))
            Judged.Right(root)
        } else {
            // For example, a miss with 4 earlier tries returns tries 5, which is already
            // persisted.
            Judged.Miss(keys.tag, l.tries + 1)
        }
    }

    // For example, tries 7 gives "wrong" with left 3. Tries 10 erases everything and gives
    // "wiped".
    private fun missed(tries: Int): JSONObject {
        if (tries >= MAX_TRIES) { erase(); return verdict("wiped") }
        return verdict("wrong").put("left", MAX_TRIES - tries)
    }

    // Right and Miss never reach here, so this only maps Wiped, Hardware and Silent.
    private fun plain(got: Judged): JSONObject = when (got) {
        Judged.Wiped -> verdict("wiped")
        Judged.Hardware -> verdict("hardware")
        else -> verdict("silent")
    }

    /**
     * The duress tag is checked only when the real PIN misses. A match wipes everything and
     * starts a fresh vault under the PIN that was entered.
     */
    private fun unlock(pin: String): JSONObject {
        // Read before judge; judge changes only tries and pinAt, so the duress tag read here is
        // the current one.
        val l = lockRecord()
        return when (val got = judge(pin)) {
            is Judged.Right -> { enter(got.root); verdict("open") }
            is Judged.Miss -> try {
                // The duress comparison is made only after the real PIN has missed, using the tag
                // derived from the entered PIN.
                if (l?.duress != null && same(got.tag, B64.decode(l.duress))) {
                    erase()
                    // The new vault lives under the PIN just entered, with fresh identity records.
                    // "duress" is reported only if fresh opened; a silent chip leaves only the
                    // wipe.
                    if (fresh(pin).getString("kind") == "open") verdict("duress") else verdict("wiped")
                } else missed(got.tries)
            } finally {
                // The tag is zeroed after the comparison or after missed, whichever path ran.
                got.tag.fill(0)
            }
            else -> plain(got)
        }
    }

    /** Null when the PIN is the device's, the reason to stop otherwise. */
    private fun confirm(pin: String): JSONObject? {
        // Confirmation needs an open vault. A correct PIN still counts through judge, so the count
        // resets and pinAt moves.
        opened()
        return when (val got = judge(pin)) {
            is Judged.Right -> { got.root.fill(0); null }
            is Judged.Miss -> { got.tag.fill(0); missed(got.tries) }
            // Hardware and Silent both come out as "silent" here.
            Judged.Wiped -> verdict("wiped")
            else -> verdict("silent")
        }
    }

    /**
     * Biometric unlock, allowed only while the last PIN entry is recent enough. Any failure
     * asks for the PIN and never moves the try counter.
     */
    private fun unlockBio(say: BioSay): JSONObject {
        // Read once. The later reset of tries is written from this copy.
        val l = lockRecord()
        val enrolled = bio?.takeIf { l != null && l.bio }
        // For example, a PIN last entered four days ago returns "pin" because BIO_PIN_EVERY_MS is
        // three days; the try count is not touched.
        if (enrolled == null || now() - l!!.pinAt >= BIO_PIN_EVERY_MS) return verdict("pin")
        val fingerprint = records.get(BIO)
        if (fingerprint == null) {
            // Enrolled, but the sealed root is missing.
            bioOff()
            return verdict("changed")
        }
        val answer = try {
            // Any exception from the biometric side is treated as a request for the PIN.
            enrolled.open(fingerprint, say)
        } catch (_: Exception) {
            BioAnswer.Pin
        }
        return when (answer) {
            BioAnswer.Cancel -> verdict("cancel")
            BioAnswer.Pin -> verdict("pin")
            BioAnswer.Changed -> { bioOff(); verdict("changed") }
            is BioAnswer.Root -> {
                // A root of the wrong size is zeroed and treated like a changed biometric
                // enrolment.
                if (answer.root.size != 32) {
                    answer.root.fill(0)
                    bioOff()
                    return verdict("changed")
                }
                // The root is entered before it is checked, because openRecord reads it through
                // opened().
                enter(answer.root)
                // The root must actually open the device record.
                val intact = try {
                    // A present device record must authenticate under the root. If the record is
                    // absent, the root is accepted.
                    records.get(DEVICE)?.let { openRecord(DEVICE, it).fill(0) }
                    true
                } catch (_: Exception) {
                    false
                }
                // A root that fails the check is dropped and enrolment is removed, so the PIN is
                // needed next time.
                if (!intact) { shut(); bioOff(); return verdict("changed") }
                // Only tries is reset; pinAt stays, so unlocking by biometric never extends the
                // biometric window.
                if (l.tries != 0) saveLock(l.with(tries = 0))
                verdict("open")
            }
        }
    }

    // Enrolling requires an open vault, a biometric kind, and the PIN confirmed through the
    // counted path.
    private fun bioOn(pin: String, say: BioSay): JSONObject {
        opened()
        if (bio?.kind() == null) return verdict("unavailable")
        // A silent or hardware failure becomes the error "silent". Any other stop verdict, such as
        // "wrong" or "wiped", is returned as it is.
        confirm(pin)?.let { return if (it.getString("kind") == "silent") refuse("silent") else it }
        // The biometric side receives a copy, which is zeroed afterwards; the live root is never
        // handed out.
        val root = opened().copyOf()
        val wrapped = try {
            bio!!.seal(root, say)
        } finally {
            root.fill(0)
        }
        // A null result means the prompt was cancelled, and nothing is written.
        if (wrapped == null) return verdict("cancel")
        val previous = records.get(BIO)
        val l = lockRecord() ?: refuse("record")
        // The lock flag, the refreshed pinAt and the new sealed root are written in one commit.
        saveLock(l.with(bio = true, pinAt = now()), also = listOf(BIO to wrapped))
        // The handle that was replaced is useless and must not survive.
        if (previous != null) try { bio?.release(previous) } catch (_: Exception) {}
        return verdict("on")
    }

    // Forgets the biometric key and removes the BIO record. The lock's bio flag is cleared in the
    // same commit when it was set.
    private fun bioOff(): JSONObject {
        try { bio?.forget() } catch (_: Exception) {}
        val l = lockRecord()
        if (l != null && l.bio) {
            saveLock(l.with(bio = false), remove = listOf(BIO))
        } else {
            records.commit(emptyList(), listOf(BIO))
        }
        return JSONObject()
    }

    /**
     * Verify first, then wrap with a fresh PIN key. The change lands as one record or not at
     * all, and the biometric key goes with the old PIN.
     */
    private fun changePin(current: String, pin: String): JSONObject {
        // The new PIN's format is checked before confirm, so a malformed new PIN costs no try.
        opened()
        if (!validPin(pin)) refuse("pin")
        confirm(current)?.let { return it }
        // A new salt means a new wrap key, and a previously stored duress tag, derived under the
        // old salt, no longer applies.
        val salt = randomBytes(32)
        val keys = try {
            pinKeys(pin, salt, create = true)
        } catch (silent: ChipSilent) {
            return verdict("silent")
        }
        if (keys == null) return verdict("silent")
        val lock = try {
            // The same root is re-wrapped, so records sealed under it stay readable. The duress
            // tag, biometric flag and try count are reset.
            Lock(B64.encode(salt), wrapRoot(keys.wrap, opened()), null, 0, false, now())
        } finally {
            keys.wipe()
        }
        // BIO is removed in the same commit as the new lock, and the biometric key is forgotten
        // after it.
        saveLock(lock, remove = listOf(BIO))
        try { bio?.forget() } catch (_: Exception) {}
        return verdict("open")
    }

    /** A null PIN turns the duress PIN off; otherwise its tag is stored in the lock. */
    private fun duress(current: String, pin: String?): JSONObject {
        // A null PIN means "turn duress off"; otherwise the new duress PIN's format is checked
        // before the counted confirmation.
        opened()
        if (pin != null && !validPin(pin)) refuse("pin")
        confirm(current)?.let { return it }
        // Re-read after confirm, because confirm has just rewritten tries and pinAt.
        val l = lockRecord() ?: refuse("record")
        if (pin == null) {
            saveLock(l.with(duress = null))
            return verdict("off")
        }
        // The duress PIN must differ from the real one.
        if (pin == current) return verdict("same")
        val keys = try {
            // The existing salt and create = false match what judge uses, so the stored tag equals
            // the one judge later derives when this PIN is entered.
            pinKeys(pin, B64.decode(l.salt), create = false)
        } catch (silent: ChipSilent) {
            return verdict("silent")
        }
        if (keys == null) return verdict("silent")
        try {
            // The derived keys are zeroed even if the save fails.
            saveLock(l.with(duress = B64.encode(keys.tag)))
        } finally {
            keys.wipe()
        }
        return verdict("set")
    }

    // ---- The page's records -------------------------------------------------------------------

    private fun listRecords(prefix: String): JSONObject {
        // Page records only: each entry is [id, text], and ids in the service's namespace within
        // the prefix range are skipped.
        opened()
        val entries = JSONArray()
        records.range(prefix).forEach { (id, body) ->
            if (pageRecord(id)) {
                entries.put(JSONArray().put(id).put(String(openRecord(id, body), Charsets.UTF_8)))
            }
        }
        return JSONObject().put("entries", entries)
    }

    // Each value is UTF-8 encoded and sealed under its own id.
    private fun pageEntries(put: List<Pair<String, String>>): List<Pair<String, ByteArray>> =
        put.map { (id, body) -> sealRecord(id, utf8(body)) }

    // ---- Identity and outgoing messages ---------------------------------------------------

    private class Held(val me: Identity, val mine: PublicIdentity)

    // Reads the ID layout once per open vault and caches it in held. A missing ID record is
    // refused as "record".
    private fun identity(): Held = held ?: (binary(ID) { r ->
        val signPair = KeyPair(r.take(32), r.take(65))
        val dhPair = KeyPair(r.take(32), r.take(65))
        val me = Identity(signPair, dhPair)
        /**
         * The public halves are separate copies, so the public identity does not share arrays with
         * the key pairs.
         */
        val mine = PublicIdentity(signPair.public.copyOf(), dhPair.public.copyOf(), r.take(64))
        Held(me, mine)
    } ?: refuse("record")).also { held = it }

    private class Older(val id: Long, val until: Long)

    /** Prekeys made but not yet confirmed as uploaded. */
    private class Owed(val oneTime: List<Long>, val kem: List<Long>, val signed: Boolean)

    // The device state kept in the DEVICE record: account and device ids, the current signed
    // prekey, older signed prekeys with their expiry, the next id for each key kind, and prekeys
    // still owed to the server.
    private class Meta(
        val userId: String?,
        val deviceId: String?,
        val signedId: Long,
        val signedAt: Long,
        val older: List<Older>,
        val nextOneTime: Long,
        val nextKem: Long,
        val nextSigned: Long,
        val owed: Owed?,
    ) {
        /**
         * Copies the state with only the named fields replaced.
         */
        fun with(
            userId: String? = this.userId,
            deviceId: String? = this.deviceId,
            signedId: Long = this.signedId,
            signedAt: Long = this.signedAt,
            older: List<Older> = this.older,
            nextOneTime: Long = this.nextOneTime,
            nextKem: Long = this.nextKem,
            nextSigned: Long = this.nextSigned,
            owed: Owed? = this.owed,
        ) = Meta(userId, deviceId, signedId, signedAt, older, nextOneTime, nextKem, nextSigned, owed)

        /**
         * Null ids and a missing debt are written as JSON null; meta() reads them back with
         * isNull.
         */
        fun json(): JSONObject = JSONObject()
            .put("userId", userId ?: JSONObject.NULL)
            .put("deviceId", deviceId ?: JSONObject.NULL)
            .put("signedId", signedId).put("signedAt", signedAt)
            .put(
                "older",
                JSONArray(older.map { JSONObject().put("id", it.id).put("until", it.until) }),
            )
            .put(
                "next",
                JSONObject().put("oneTime", nextOneTime).put("kem", nextKem).put("signed", nextSigned),
            )
            .put(
                "owed",
                owed?.let {
                    // Owed ids are plain numbers in JSON arrays; meta() reads them back with
                    // getLong.
                    JSONObject().put("oneTime", JSONArray(it.oneTime))
                        .put("kem", JSONArray(it.kem))
                        .put("signed", it.signed)
                } ?: JSONObject.NULL,
            )
    }

    // The device state is sealed like any record, but under the service's own id.
    private fun saveMeta(meta: Meta): Pair<String, ByteArray> =
        sealRecord(DEVICE, utf8(meta.json().toString()))

    // A missing or malformed device record is refused as "record".
    private fun meta(): Meta {
        val raw = read(DEVICE) ?: refuse("record")
        return try {
            val o = JSONObject(raw)
            val next = o.getJSONObject("next")
            val older = o.getJSONArray("older")
            Meta(
                userId = if (o.isNull("userId")) null else o.getString("userId"),
                deviceId = if (o.isNull("deviceId")) null else o.getString("deviceId"),
                signedId = o.getLong("signedId"),
                signedAt = o.getLong("signedAt"),
                older = List(older.length()) {
                    // Each older signed prekey is an object with "id" and "until".
                    val e = older.getJSONObject(it); Older(e.getLong("id"), e.getLong("until"))
                },
                nextOneTime = next.getLong("oneTime"),
                nextKem = next.getLong("kem"),
                nextSigned = next.getLong("signed"),
                owed = if (o.isNull("owed")) null else {
                    val e = o.getJSONObject("owed")
                    // Reads a JSON array of numbers into a list; a non-number element throws and
                    // becomes "record".
                    fun longs(a: JSONArray) = List(a.length()) { i -> a.getLong(i) }
                    Owed(longs(e.getJSONArray("oneTime")), longs(e.getJSONArray("kem")), e.getBoolean("signed"))
                },
            )
        } catch (e: Exception) {
            refuse("record")
        }
    }

    // Answers with the ids (null before registration) and the versioned public identity.
    private fun device(): JSONObject {
        val meta = meta()
        return JSONObject()
            .put("userId", meta.userId ?: JSONObject.NULL)
            .put("deviceId", meta.deviceId ?: JSONObject.NULL)
            .put("identity", identityWire(identity().mine, versioned = true))
    }

    private class PublicSigned(val id: Long, val public: ByteArray, val sig: ByteArray)
    private class PublicOneTime(val id: Long, val public: ByteArray)
    private class PublicKem(val id: Long, val lastResort: Boolean, val public: ByteArray, val sig: ByteArray)

    // The 32-byte secret is read only to move past it, then zeroed.
    private fun publicSigned(id: Long): PublicSigned = binary(spkId(id)) { r ->
        val signedId = r.u32()
        r.take(32).fill(0)
        PublicSigned(signedId, r.take(65), r.take(64))
    } ?: refuse("record")

    // The secret is zeroed as soon as it is read; only the id and public key leave.
    private fun publicOneTime(id: String, body: ByteArray): PublicOneTime = decoded(id, body) { r ->
        val keyId = r.u32(); r.take(32).fill(0)
        PublicOneTime(keyId, r.take(65))
    }

    // The secret follows the public key and signature, so it is read last and zeroed.
    private fun publicKem(id: String, body: ByteArray): PublicKem = decoded(id, body) { r ->
        val keyId = r.u32(); val last = r.u8() == 1
        val public = PublicKem(keyId, last, r.take(PUBLIC_KEM), r.take(64))
        r.take(SECRET_KEM).fill(0)
        public
    }

    // Public parts of a signed prekey as base64 fields.
    private fun signedWire(k: PublicSigned) = JSONObject()
        .put("id", k.id).put("public", B64.encode(k.public)).put("sig", B64.encode(k.sig))

    // Id and base64 public key of a one-time prekey.
    private fun oneTimeWire(k: PublicOneTime) = JSONObject()
        .put("id", k.id).put("public", B64.encode(k.public))

    // Id, base64 public key and signature of a KEM prekey.
    private fun kemWire(k: PublicKem) = JSONObject()
        .put("id", k.id).put("public", B64.encode(k.public)).put("sig", B64.encode(k.sig))

    // Builds the device upload: identity, current signed prekey, last-resort KEM key, and up to
    // ONE_TIME_MAX one-time and KEM_ONE_TIME_MAX KEM keys. An already bound account id must match.
    private fun register(userId: String): JSONObject {
        val meta = meta()
        if (meta.userId != null && meta.userId != userId) refuse("other-account")
        val mine = identity().mine
        // The current signed prekey must exist, or registration is refused as "record".
        val signed = publicSigned(meta.signedId)
        // takeLast keeps the last entries in the order range returns them. Ten-digit zero padding
        // makes lexical id order match numeric order.
        val oneTimes = records.range("k:otk:")
            .map { (id, body) -> publicOneTime(id, body) }
            .takeLast(ONE_TIME_MAX)
        val kemKeys = records.range("k:kem:").map { (id, body) -> publicKem(id, body) }
        // A device with no last-resort KEM key cannot register.
        val lastResort = kemKeys.firstOrNull { it.lastResort } ?: refuse("record")
        val device = JSONObject()
            .put("version", VERSION)
            .put("identity", identityWire(mine, versioned = false))
            .put("signed", signedWire(signed))
            .put("kem", kemWire(lastResort))
            .put("oneTime", JSONArray(oneTimes.map(::oneTimeWire)))
            .put(
                "kemOneTime",
                JSONArray(kemKeys.filter { !it.lastResort }.takeLast(KEM_ONE_TIME_MAX).map(::kemWire)),
            )
        // The account id is saved only when it changes.
        if (meta.userId != userId) {
            // Binding to a first account writes the device record; repeated registration under the
            // same id writes nothing.
            records.commit(listOf(saveMeta(meta.with(userId = userId))), emptyList())
        }
        // revision is raised even when nothing was written, so pending tokens become stale.
        revision++
        return JSONObject().put("device", device)
    }

    // Stores whatever device id the server assigned, replacing any earlier one.
    private fun registered(deviceId: String): JSONObject {
        val meta = meta()
        records.commit(listOf(saveMeta(meta.with(deviceId = deviceId))), emptyList())
        revision++
        return JSONObject()
    }

    // The owed ids that still fit the server's free slots.
    private class Within(val oneTime: List<Long>, val kem: List<Long>, val signed: Boolean) {
        /**
         * True when any one-time or KEM id is due, or a signed prekey is owed.
         */
        val any get() = oneTime.isNotEmpty() || kem.isNotEmpty() || signed
    }

    // Caps the owed lists by the free slots the server reports. For example, with ONE_TIME_MAX 100
    // and oneTimeLeft 90, only the first 10 owed one-time ids are due. A reported count above the
    // maximum gives zero slots.
    private fun owedWithin(meta: Meta, oneTimeLeft: Long, kemOneTimeLeft: Long): Within {
        val owed = meta.owed ?: Owed(emptyList(), emptyList(), false)
        val oneTimeTaken = maxOf(0L, ONE_TIME_MAX - oneTimeLeft).toInt()
        val kemTaken = maxOf(0L, KEM_ONE_TIME_MAX - kemOneTimeLeft).toInt()
        return Within(
            owed.oneTime.take(oneTimeTaken),
            owed.kem.take(kemTaken),
            owed.signed,
        )
    }

    // Tops up prekeys, rotates the signed prekey when due, and records what is owed. Everything,
    // including the device state, goes out in one commit; the answer says whether an upload is
    // due.
    private fun upkeep(oneTimeLeft: Long, kemOneTimeLeft: Long): JSONObject {
        val ts = now()
        val entries = mutableListOf<Pair<String, ByteArray>>()
        val remove = mutableListOf<String>()
        var meta = meta()
        val owed = meta.owed ?: Owed(emptyList(), emptyList(), false)
        // Only enough is made to reach the limit; debt already held counts toward it.
        val oneTimeNeed = if (oneTimeLeft < ONE_TIME_LOW) {
            // For example, oneTimeLeft 20 (below 25) with 30 already owed makes 100 - 20 - 30 = 50
            // new keys; oneTimeLeft 25 or more makes none.
            maxOf(0L, ONE_TIME_MAX - oneTimeLeft - owed.oneTime.size).toInt()
        } else 0
        val kemNeed = if (kemOneTimeLeft < KEM_LOW) {
            // For example, kemOneTimeLeft 3 (below 5) with nothing owed makes 20 - 3 = 17 new KEM
            // keys.
            maxOf(0L, KEM_ONE_TIME_MAX - kemOneTimeLeft - owed.kem.size).toInt()
        } else 0
        // A signed prekey older than seven days is rotated.
        val signedDue = ts - meta.signedAt > SIGNED_EVERY_MS

        // Only when something must be made is the identity loaded and are keys generated.
        if (oneTimeNeed > 0 || kemNeed > 0 || signedDue) {
            val me = identity().me
            // New one-time ids start at nextOneTime, so they continue past the existing range.
            val oneTimes = Identities.newOneTimePrekeys(meta.nextOneTime, oneTimeNeed)
            // KEM ids continue from nextKem; none of these is a last-resort key.
            val kem = List(kemNeed) { Identities.newKemPrekey(me, meta.nextKem + it, false) }
            val signed = if (signedDue) Identities.newSignedPrekey(me, meta.nextSigned) else null
            try {
                oneTimes.forEach { entries += otkEntry(it) }
                kem.forEach { entries += kemEntry(it) }
                var older = meta.older
                if (signed != null) {
                    // The current signed prekey becomes older below, so it stays usable for
                    // openings made against it.
                    entries += spkEntry(signed)
                    // Older signed prekeys past their grace period are deleted.
                    older.filter { it.until <= ts }.forEach { remove += spkId(it.id) }
                    // For example, signed prekey 3 replaced at time t stays readable until t + 30
                    // days.
                    older = older.filter { it.until > ts } + Older(meta.signedId, ts + SIGNED_KEEP_MS)
                }
                // The next counters advance by exactly what was made, and the new ids are appended
                // to the owed lists.
                meta = meta.with(
                    signedId = signed?.id ?: meta.signedId,
                    signedAt = if (signed != null) ts else meta.signedAt,
                    older = older,
                    nextOneTime = meta.nextOneTime + oneTimeNeed,
                    nextKem = meta.nextKem + kemNeed,
                    nextSigned = meta.nextSigned + if (signed != null) 1 else 0,
                    owed = Owed(
                        owed.oneTime + oneTimes.map { it.id },
                        owed.kem + kem.map { it.id },
                        owed.signed || signed != null,
                    ),
                )
            } finally {
                // Secrets are zeroed once sealed, and on failure as well.
                oneTimes.forEach { it.pair.wipe() }
                kem.forEach { it.secret.fill(0) }
                signed?.pair?.wipe()
            }
        }
        // Debt is measured against the server's free slots after the new keys are added.
        val due = owedWithin(meta, oneTimeLeft, kemOneTimeLeft)
        // When nothing fits or is owed, the debt is cleared from the state so no stale upload is
        // asked for.
        meta = if (meta.owed != null && !due.any) meta.with(owed = null) else meta
        entries += saveMeta(meta)
        // Keys, removals and device state are written together.
        records.commit(entries, remove)
        // revision is raised, so tokens issued before this point become stale.
        revision++
        return JSONObject().put("send", due.any)
    }

    // Called after the server has accepted an upload; the whole debt is cleared, whatever part of
    // it was sent.
    private fun upkeepDone(): JSONObject {
        val meta = meta()
        if (meta.owed != null) {
            records.commit(listOf(saveMeta(meta.with(owed = null))), emptyList())
        }
        // revision is raised even when there was no debt to clear.
        revision++
        return JSONObject()
    }

    // ---- Proofs the server needs ---------------------------------------

    private fun label(what: String) = "PearlConfidential/2:$what"

    // Signs a newline-joined statement: a label, the challenge, then fields that depend on kind.
    // The challenge must be 43 characters from the base64url alphabet.
    private fun prove(args: JSONObject): JSONObject {
        val challenge = text(args.opt("challenge"), CHALLENGE)
        val mine = identity()
        return when (text(args.opt("kind"))) {
            "call" -> JSONObject().put(
                "sig",
                proveSigned(
                    mine,
                    listOf(
                        label("Call"),
                        challenge,
                        text(args.opt("room"), ROOM),
                        text(args.opt("as"), SEAT),
                    ),
                ),
            )
            "prekeys" -> {
                // Resolves the same due set that upkeep reported as owed, capped by the counts
                // sent with this request.
                val meta = meta()
                val due = owedWithin(
                    meta,
                    count(args.opt("oneTimeLeft")),
                    count(args.opt("kemOneTimeLeft")),
                )
                // The signed prekey is included only when it is owed.
                val signed = if (due.signed) publicSigned(meta.signedId) else null
                val oneTimes = due.oneTime.map { id ->
                    publicOneTime(otkId(id), records.get(otkId(id)) ?: refuse("record"))
                }
                val kem = due.kem.map { id ->
                    publicKem(kemId(id), records.get(kemId(id)) ?: refuse("record"))
                }
                // A "signed" field appears only when due; the two arrays are always present,
                // possibly empty.
                val keys = JSONObject()
                signed?.let { keys.put("signed", signedWire(it)) }
                keys.put("oneTime", JSONArray(oneTimes.map(::oneTimeWire)))
                    .put("kemOneTime", JSONArray(kem.map(::kemWire)))
                // Each key contributes one line. For example, no signed prekey gives "s:-", and
                // one-time key 7 gives "o:7:" followed by its base64 public key, so the signature
                // covers exactly the keys returned.
                val statement = listOf(label("Prekeys"), challenge) +
                    listOf(
                        signed?.let { "s:${it.id}:${B64.encode(it.public)}:${B64.encode(it.sig)}" }
                            ?: "s:-",
                    ) +
                    oneTimes.map { "o:${it.id}:${B64.encode(it.public)}" } +
                    kem.map { "k:${it.id}:${B64.encode(it.public)}:${B64.encode(it.sig)}" }
                JSONObject().put("keys", keys).put("sig", proveSigned(mine, statement))
            }
            "drop" -> JSONObject().put("sig", proveSigned(mine, listOf(label("Drop"), challenge)))
            "pull" -> {
                // At most PULL_MAX (100) acknowledgements, each matching the account id pattern,
                // are signed in their given order.
                val acks = args.opt("ack") as? JSONArray ?: refuse("args")
                if (acks.length() > PULL_MAX) refuse("args")
                val ids = List(acks.length()) { text(acks.opt(it), ACCOUNT) }
                JSONObject().put("sig", proveSigned(mine, listOf(label("Pull"), challenge) + ids))
            }
            "switch" -> JSONObject().put(
                "sig",
                proveSigned(
                    mine,
                    listOf(
                        label("Switch"),
                        challenge,
                        B64.encode(mine.mine.signPublic),
                        B64.encode(mine.mine.dhPublic),
                    ),
                ),
            )
            else -> refuse("args")
        }
    }

    // Lines are joined with "\n" and signed with the identity's signing secret; the signature is
    // returned as base64.
    private fun proveSigned(held: Held, list: List<String>): String =
        B64.encode(Curve.sign(held.me.sign.secret, utf8(list.joinToString("\n"))))

    // ---- Sealing and opening ---------------------------------------------------

    private fun sessions(userId: String): List<Session> =
        binary(sessionId(userId)) { r ->
            val count = r.u32()
            // Layout: a 4-byte count, then for each session a 4-byte length and that many bytes. A
            // count above SESSIONS_KEPT (3) is refused and surfaces as "record".
            if (count > SESSIONS_KEPT) throw Refused("sessions")
            List(count.toInt()) {
                // Each encoded session is copied out of the plaintext and zeroed after decoding.
                val bytes = r.take(r.u32().toInt())
                try {
                    SessionCodec.decode(bytes)
                } finally {
                    bytes.fill(0)
                }
            }
        } ?: emptyList()

    // Writes the layout that sessions reads. For example, two sessions of 10 and 20 bytes give
    // count 2, then 10 and its bytes, then 20 and its bytes.
    private fun sessionsEntry(userId: String, list: List<Session>) =
        list.map(SessionCodec::encode).let { raw ->
            try {
                sealedBinary(
                    sessionId(userId),
                    *buildList {
                        // The count comes first, so the reader knows how many length-prefixed
                        // blobs follow.
                        add(u32(raw.size))
                        raw.forEach { add(u32(it.size)); add(it) }
                    }.toTypedArray(),
                )
            } finally {
                // The encoded session bytes are zeroed after sealing, whether or not it succeeds.
                raw.forEach { it.fill(0) }
            }
        }

    /** For each person asked about, whether a session with that identity is already held. */
    private fun has(people: Any?): JSONObject {
        // Decoded sessions are only compared by peer identity here and are not destroyed.
        opened()
        val tos = people as? JSONArray ?: refuse("args")
        val answers = JSONArray()
        for (i in 0 until tos.length()) {
            val request = tos.opt(i) as? JSONObject ?: refuse("args")
            // The identity is validated before the account's sessions are loaded.
            val theirs = identityArg(request.opt("identity"))
            val known = sessions(text(request.opt("userId"), ACCOUNT))
                .any { it.theirs.sameAs(theirs) }
            answers.put(known)
        }
        return JSONObject().put("has", answers)
    }

    private fun seal(args: JSONObject): JSONObject {
        // Sealing requires a registered account id, which travels inside each envelope as the
        // sender.
        val sender = meta().userId ?: refuse("unregistered")
        val tos = args.opt("to") as? JSONArray ?: refuse("args")
        // An empty recipient list is refused.
        if (tos.length() == 0) refuse("args")
        val plaintext = utf8(text(args.opt("plaintext")))
        // The page's own changes are written in the same commit as the sealing run.
        val put = pagePuts(args.opt("put").let { if (it == null || it === JSONObject.NULL) JSONArray() else it })
        val remove = pageRemoves(args.opt("remove"))
        val me = identity()
        // Working sets, changed in memory and written back once.
        val ratchets = mutableMapOf<String, List<Session>>()
        // Every session loaded or produced in this run; all are destroyed in the finally, after
        // their encodings are captured.
        val opened = mutableListOf<Session>()
        // The sealed entries for this single commit.
        val entries = mutableListOf<Pair<String, ByteArray>>()
        val envelopes = JSONArray()
        try {
            for (i in 0 until tos.length()) {
                val to = tos.opt(i) as? JSONObject ?: refuse("args")
                val userId = text(to.opt("userId"), ACCOUNT)
                val messageId = pageId(to.opt("out"))
                val outgoing = to.opt("meta") as? JSONObject ?: refuse("args")
                val theirs = identityArg(to.opt("identity"))

                // The same account listed twice continues from the list updated by its earlier
                // message.
                val list = ratchets.getOrPut(userId) { sessions(userId).also(opened::addAll) }
                // Sessions are matched by the peer's full identity, not by account id alone.
                val at = list.indexOfFirst { it.theirs.sameAs(theirs) }
                val session = if (at >= 0) {
                    list[at]
                } else {
                    val given = to.opt("bundle")
                    // With no matching session and no bundle, the recipient is refused as
                    // "no-session".
                    if (given == null || given === JSONObject.NULL) refuse("no-session")
                    val bundle = bundleArg(given as? JSONObject ?: refuse("bundle"))
                    // The bundle must carry the claimed identity and pass verification before a
                    // session is opened from it.
                    if (!bundle.identity.sameAs(theirs) || !Identities.verifyBundle(bundle)) refuse("bundle")
                    Sessions.open(me.me, me.mine, bundle).also(opened::add)
                }

                // Sealing yields the advanced session and the message bytes placed in the
                // envelope.
                val (after, nonce) = Sessions.seal(session, plaintext)
                opened += after
                val message = B64.encode(Envelope.seal(theirs.dhPublic, sender, nonce))
                // The advanced session goes to the front and the old copy is removed. For example,
                // [A, B, C] sealing with new D gives [D, A, B]; with at = -1 nothing is removed
                // before the cap of three.
                ratchets[userId] = (listOf(after) + list.filterIndexed { index, _ -> index != at })
                    .take(SESSIONS_KEPT)

                // Mark this session base as seen, once per run.
                Safety.seenId(me.mine, after.theirs, after.base).let { id ->
                    if (records.get(id) == null && entries.none { it.first == id }) {
                        // An empty sealed record marks the base as seen, and it is added once even
                        // when several messages share it.
                        entries += sealedBinary(id)
                    }
                }

                // The caller's metadata is copied and the envelope added, then stored under the
                // outgoing id.
                val recipientMeta = JSONObject(outgoing.toString()).put("envelope", message).toString()
                entries += sealRecord(messageId, utf8(recipientMeta))
                envelopes.put(message)
            }
            // Each touched account's list is written back once, after all messages are sealed.
            ratchets.forEach { (userId, list) -> entries += sessionsEntry(userId, list) }
        } finally {
            // The plaintext and all session states are cleared even when a recipient is refused;
            // nothing has been committed by then.
            plaintext.fill(0)
            drop(opened)
        }
        // One write carries the sessions, the outgoing records and the page's own changes.
        records.commit(entries + pageEntries(put), remove)
        // revision is raised, so tokens from earlier opens no longer commit over these sessions.
        revision++
        return JSONObject().put("envelopes", envelopes)
    }

    /** Only the current signed prekey, or an older one still within its grace period, is looked up. */
    private fun lookup(meta: Meta, signedId: Long, oneTimeId: Long?, kem: Long): Lookup {
        // An older signed prekey is usable only strictly before its until time.
        val ts = now()
        // A claim of any other signed id yields no signed prekey, so the handshake lookup fails
        // for it.
        val claimsSignedKey = signedId == meta.signedId ||
            meta.older.any { it.id == signedId && it.until > ts }
        return Lookup(
            signed = if (claimsSignedKey) {
                binary(spkId(signedId)) { r ->
                    val id = r.u32(); SignedPrekey(id, KeyPair(r.take(32), r.take(65)), r.take(64))
                }
            } else null,
            oneTime = oneTimeId?.let { id ->
                binary(otkId(id)) { r ->
                    DhPrekey(r.u32(), KeyPair(r.take(32), r.take(65)))
                }
            },
            kem = binary(kemId(kem)) { r ->
                val id = r.u32(); val last = r.u8() == 1
                val public = r.take(PUBLIC_KEM); val sig = r.take(64)
                // The record stores the public key before the secret, while the constructor takes
                // the secret first; the order here follows the constructor.
                KemPrekey(id, r.take(SECRET_KEM), public, last, sig)
            },
        )
    }

    /** Destroys the ratchet state of each session. */
    private fun drop(sessions: Iterable<Session>) {
        // Used after each session's encoding has been captured, so destroyed state is never
        // written.
        sessions.forEach { it.ratchet.destroy() }
    }

    private fun hold(
        from: String, theirs: PublicIdentity, plaintext: ByteArray, first: Boolean,
        put: List<Pair<String, ByteArray>>, remove: List<String>,
    ): JSONObject {
        // Holds the changes from an opened message under a fresh token and returns the plaintext
        // with it.
        val ts = now()
        // Expired tokens, older than TOKEN_MS (60 s), are pruned on every issue.
        tokens.entries.removeAll { ts - it.value.at > TOKEN_MS }
        // A 16-byte random token, base64-encoded.
        val token = B64.encode(randomBytes(16))
        // The current revision is captured; any later write that raises revision makes this token
        // stale.
        tokens[token] = Token(put, remove, revision, ts)
        // The plaintext bytes are zeroed once converted to a string.
        val text = String(plaintext, Charsets.UTF_8).also { plaintext.fill(0) }
        return JSONObject()
            .put("kind", "opened").put("from", from)
            .put("identity", identityWire(theirs, versioned = true))
            .put("plaintext", text).put("token", token).put("first", first)
    }

    /**
     * Opening commits nothing. The new session state waits under a token until the page
     * commits it together with its own changes.
     */
    private fun openMail(text: String): JSONObject {
        // Every way nothing came out of this gives the same answer.
        val unreadable = verdict("unreadable")
        // The device record and identity must be readable before any input is examined.
        val meta = meta()
        val me = identity()
        // Bad base64, a failed unseal, an unopenable message and a replay all give the same
        // "unreadable" answer.
        val inner = try { B64.decode(text) } catch (_: IllegalArgumentException) { return unreadable }
        val unsealed = try {
            Envelope.open(me.me, inner)
        } catch (refusal: Refused) {
            return unreadable
        }
        // The sender id comes from the unsealed envelope, and sessions are looked up under it.
        val fromId = unsealed.senderId
        val nonce = unsealed.inner
        // Messages from this account itself are not opened.
        if (fromId == meta.userId) return unreadable

        // All of the sender's sessions are loaded, and all are destroyed in the outer finally.
        val list = sessions(fromId)
        try {
            // Each session is tried in stored order, and the first that opens the message wins.
            for (i in list.indices) {
                val continued = try {
                    Sessions.open(list[i], nonce)
                } catch (refusal: Refused) {
                    continue
                }
                // The session that opened the message moves to the front.
                val after = listOf(continued.session) + list.filterIndexed { index, _ -> index != i }
                // The new state is not committed; it waits under the token returned by hold.
                try {
                    return hold(
                        fromId, continued.session.theirs, continued.plaintext, false,
                        put = listOf(sessionsEntry(fromId, after)), remove = emptyList(),
                    )
                } finally {
                    // Destroyed after its encoding is captured in the held entries.
                    drop(listOf(continued.session))
                }
            }

            val opening = try {
                // Only a message marked as a prekey message can start a new session.
                if (Handshake.isPrekeyMessage(nonce)) Handshake.readOpening(nonce) else null
            } catch (refusal: Refused) {
                return unreadable
            }
            // A non-prekey message that no session opened is unreadable.
            if (opening == null) return unreadable
            // A resend of an opening already accepted.
            if (list.any { same(it.base, opening.base) }) return unreadable
            // The seen mark is committed together with the session.
            val seenId = Safety.seenId(me.mine, opening.theirs, opening.base)
            // A seen mark already stored means this opening was accepted before, even if its
            // session has since been dropped.
            if (records.get(seenId) != null) return unreadable
            // Only the keys named by the opening are loaded.
            val look = lookup(meta, opening.signedId, opening.oneTimeId, opening.kemId)
            try {
                val accepted = try {
                    // A handshake that does not verify with the looked-up keys is unreadable.
                    Sessions.acceptFirst(me.me, me.mine, look, nonce)
                } catch (refusal: Refused) {
                    return unreadable
                }
                try {
                    // The new session joins the front of the list (capped at three), and the seen
                    // mark is held with it.
                    return hold(
                        fromId, accepted.session.theirs, accepted.plaintext, true,
                        put = listOf(
                            sessionsEntry(fromId, (listOf(accepted.session) + list).take(SESSIONS_KEPT)),
                            sealedBinary(seenId),
                        ),
                        remove = buildList {
                            // A used one-time prekey is removed on commit so it cannot serve a
                            // second opening.
                            accepted.used.oneTimeId?.let { add(otkId(it)) }
                            // The last-resort KEM key is kept.
                            if (!look.lastResort) add(kemId(accepted.used.kemId))
                        },
                    )
                } finally {
                    drop(listOf(accepted.session))
                }
            } finally {
                // Loaded secrets are zeroed whether or not the handshake succeeded.
                look.wipe()
            }
        } finally {
            // The stored sessions are destroyed on every path out of openMail.
            drop(list)
        }
    }

    // Entries held for a later commit, with the revision and time at which they were issued.
    private class Token(
        val put: List<Pair<String, ByteArray>>,
        val remove: List<String>,
        val revision: Long,
        val at: Long,
    )
    // Cleared by shut and consumed by commit or discard.
    private val tokens = mutableMapOf<String, Token>()

    /** Applies the changes held under a token together with the page's own changes, as one write. */
    private fun commit(token: String, put: List<Pair<String, String>>, remove: List<String>): JSONObject {
        /**
         * Requires an open vault, so tokens issued before a lock cannot land.
         */
        opened()
        /**
         * A token is removed on first use, so a stale or replayed token fails and cannot be tried
         * again.
         */
        val held = tokens.remove(token)
        /**
         * For example, a token issued at revision 5 fails once any tracked write has raised
         * revision to 6, and it fails after 60 seconds regardless.
         */
        if (held == null || now() - held.at > TOKEN_MS || held.revision != revision) refuse("stale")
        /**
         * The held session changes and the page's own changes land in one commit.
         */
        records.commit(held.put + pageEntries(put), held.remove + remove)
        revision++
        return JSONObject()
    }

    // Drops every session held for the account in one removal.
    private fun forgetSessions(userId: String): JSONObject {
        opened()
        records.commit(emptyList(), listOf(sessionId(userId)))
        // revision is raised, so a pending open for that account cannot restore the sessions.
        revision++
        return JSONObject()
    }

    // Serves only the keys that lookup loaded; the handshake gets null for any other id.
    private class Lookup(
        private val signed: SignedPrekey?,
        private val oneTime: DhPrekey?,
        private val kem: KemPrekey?,
    ) : PrekeyLookup {
        /**
         * True when no KEM key was loaded, so openMail then removes no KEM record.
         */
        val lastResort get() = kem?.lastResort ?: true
        /**
         * A match on the requested id is required, so a preloaded key never answers for another
         * id.
         */
        override fun signed(id: Long) = signed?.takeIf { it.id == id }
        override fun oneTime(id: Long) = oneTime?.takeIf { it.id == id }
        override fun kem(id: Long) = kem?.takeIf { it.id == id }
        /**
         * Zeroes the three secrets that lookup decoded.
         */
        fun wipe() = wipe(signed?.pair?.secret, oneTime?.pair?.secret, kem?.secret)
    }

    // Limits, timings and record ids shared by the checks above.
    companion object {
        const val VERSION = 2
        /**
         * The first plaintext byte of every binary record; decoded refuses any other value.
         */
        private const val FORMAT = 1

        /**
         * The default stretching round count; tests can pass fewer through the constructor.
         */
        const val ROUNDS = 600_000
        /**
         * The tenth miss erases the vault.
         */
        const val MAX_TRIES = 10
        const val PIN_LENGTH = 6

        /**
         * The one-time prekey limit; upkeep tops up only below ONE_TIME_LOW.
         */
        const val ONE_TIME_MAX = 100
        private const val ONE_TIME_LOW = 25
        /**
         * The KEM one-time limit; upkeep tops up only below KEM_LOW.
         */
        const val KEM_ONE_TIME_MAX = 20
        private const val KEM_LOW = 5
        /**
         * Byte lengths of KEM public and secret keys in the record layout.
         */
        private const val PUBLIC_KEM = 1568
        private const val SECRET_KEM = 3168
        /**
         * Seven days between signed prekey rotations.
         */
        private const val SIGNED_EVERY_MS = 7L * 24 * 60 * 60 * 1000
        /**
         * Thirty days during which a replaced signed prekey still opens handshakes.
         */
        private const val SIGNED_KEEP_MS = 30L * 24 * 60 * 60 * 1000
        /**
         * Three days after a PIN entry during which biometric unlock is allowed.
         */
        const val BIO_PIN_EVERY_MS = 3L * 24 * 60 * 60 * 1000
        /**
         * Sixty seconds for a held token to be committed.
         */
        const val TOKEN_MS = 60_000L
        /**
         * At most three sessions are kept per account.
         */
        private const val SESSIONS_KEPT = 3
        const val PULL_MAX = 100

        /**
         * Exact-length patterns for the challenge, room and seat fields that prove signs.
         */
        private val CHALLENGE = Regex("^[A-Za-z0-9_-]{43}$")
        private val ROOM = Regex("^[A-Za-z0-9_-]{22}$")
        private val SEAT = Regex("^[0-9a-f]{32}$")

        /**
         * Exactly six ASCII digits; "012345" passes, while "12345" and "12345a" fail.
         */
        private val PIN = Regex("^[0-9]{$PIN_LENGTH}$")
        fun validPin(pin: String) = PIN.matches(pin)

        // Operations allowed while locked.
        private val UNLOCKED_OPS = setOf("status", "create", "unlock", "unlockBio", "lock", "wipe")

        /** Page records can never reach the service's own namespace. */
        fun pageRecord(id: String): Boolean =
            id.isNotEmpty() && id.length <= 512 && !id.startsWith("k:") && !id.startsWith("#")

        /**
         * Distinct info labels for the two HKDF outputs, and the associated data that binds the
         * wrapped root.
         */
        private val PIN_INFO = utf8("PearlCustody/1:Pin")
        private val DURESS_INFO = utf8("PearlCustody/1:Duress")
        private val ROOT_AAD = utf8("PearlCustody/1:Root")

        /**
         * Account and device ids: one to 64 characters from the base64url alphabet.
         */
        private val ACCOUNT = Regex("^[A-Za-z0-9_-]{1,64}$")

        /**
         * The largest whole number count accepts.
         */
        private const val SAFE_INTEGER = 9007199254740991L

        // The record ids this service keeps, prefixed so a page can never reach any of them.
        private const val BIO = "#bio"
        /**
         * The "#" and "k:" prefixes are the ones pageRecord refuses.
         */
        private const val LOCK = "#lock"
        private const val ID = "k:id"
        private const val DEVICE = "k:device"
        /**
         * Ten digits, zero-padded. For example, 42 becomes "0000000042", so ids sort lexically in
         * numeric order.
         */
        private fun padded(n: Long): String = n.toString().padStart(10, '0')
        /**
         * Record ids per key kind, used both for writes and for range scans by prefix.
         */
        private fun spkId(n: Long) = "k:spk:${padded(n)}"
        private fun otkId(n: Long) = "k:otk:${padded(n)}"
        private fun kemId(n: Long) = "k:kem:${padded(n)}"
        /** Per account, not per peer. */
        private fun sessionId(userId: String) = "k:session:$userId"
    }
}
