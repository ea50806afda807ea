/*
 * Checks that a legacy archive-4 is read into a journal and restored, with every exchange running
 * over real HTTP routes. A World enrolls an account, opens its migration vault and creates a
 * legacy P-256 identity. It seals a random conversation key under that identity, describes a
 * 70,000-byte message body, and builds a framed inventory head that NativeLegacyInventoryHead4
 * verifies. The shared answer lambda then serves the head, the key and artifact pages, the sealed
 * key record and slices of the body. Tests flip the served record, blob or stored pages to show
 * that each one is refused.
 */
package app.zenberex.shell.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.zenberex.shell.standin.Servers
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A small archive-4 (the legacy identity, one conversation key, one two-page message body)
 * served by the servers stand-in at the source transport's paths, read by
 * AndroidNativeLegacyArchive4Source into the archive-4 journal and restored from its stored pages.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectoryOpeningLinux::class])
class LegacyArchive4Test {
    private val origin = "https://pearl.example"
    /**
     * The vault scope and the recovery scope share account u1, epoch 1 and the origin, and the
     * head below carries the same account, epoch and device d1.
     */
    private val scope = NativeVaultScope("u1", "d1", "account-authority", 1, origin)
    private val recovery = NativeRecoveryScope("u1", 1, origin)
    private val context = ApplicationProvider.getApplicationContext<Context>()

    companion object {
        /** The legacy server's answer per inventory path (last segment), from the request's fields. */
        @Volatile var answer: (String, Map<String, Any>) -> Map<String, Any> = { _, _ -> emptyMap() }
        @Volatile var registered = false
    }

    /**
     * The recorded traffic is cleared before every test, but the route is added only once, under
     * the Companion lock, so repeated runs do not register duplicate handlers.
     */
    @Before fun servers() {
        Servers.start().clear()
        synchronized(Companion) {
            if (!registered) {
                // The pattern matches any lowercase last segment, and the handler uses that
                // segment to choose both the fields it decodes and its reply.
                Servers.on("pearl.example", "POST", "/api/native/draft/archive4/inventory/[a-z]+") { posted ->
                    val path = posted.path.substringAfterLast('/')
                    // NativeFlatJson decodes only the listed keys. head needs the device; keys and
                    // artifacts are paged by offset; key is looked up by descriptor; every other
                    // segment is treated as a blob read with digest, offset and maximum.
                    val fields = NativeFlatJson.decode(posted.body, when (path) {
                        "head" -> setOf("device")
                        "keys", "artifacts" -> setOf("device", "sourceId", "offset")
                        "key" -> setOf("device", "sourceId", "descriptor")
                        else -> setOf("device", "sourceId", "digest", "offset", "maximum")
                    })
                    // Every reply is the flat-JSON encoding of answer's map.
                    Servers.json(String(NativeFlatJson.encode(answer(path, fields)), Charsets.UTF_8))
                }
                registered = true
            }
        }
    }

    /** An enrolled account (recovery code typed back) and its migration vault. */
    private inner class World {
        val records = NativeAccountJournalRecords(AndroidAccountJournalStore(context), AndroidVaultRecords(context))
        val access = softVault(context).access(scope, true)
        /**
         * The displayed code is confirmed from a copy, and the displayed characters are kept so
         * that journal and restore can type them back.
         */
        val code: CharArray = requireNotNull(NativeAccountRecovery(access, scope).resumeEnrollment()).let {
            it.forNativeDisplay().also { shown -> it.confirm(shown.copyOf()) }
        }
        val vault = NativeLegacyMigrationVault.open(access, scope, records, AndroidVaultRoots(context))

        // The legacy identity and what it sealed.
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        /**
         * The public key's encoding becomes the identity's agreement point, which is used by the
         * head, the key descriptor, head verification and sealing.
         */
        val point = NativeP256.agreementPoint(pair.public.encoded)
        /**
         * A function rather than a value because each caller closes the identity it receives,
         * through use here and inside the source transport.
         */
        fun identity() = NativeLegacyIdentity.fromArchive(pair.private.encoded, point)
        val conversationKey = ByteArray(32).also(SecureRandom()::nextBytes)
        /**
         * Random bytes, which the artifact descriptor commits to by size and hash; the test reads
         * them back as artifact pages 0 and 1.
         */
        val body = ByteArray(70_000).also(SecureRandom()::nextBytes)
        /**
         * Whatever the blob route slices from; a test points it at altered bytes and then back at
         * body.
         */
        var served = body

        /**
         * Seals conversationKey with AES-GCM and a 128-bit tag, under key material that the
         * adapter derives from the sealer and the point with the given label. The result is a
         * flat-JSON record of v, by, iv and ct.
         */
        fun wrap(sealer: NativeLegacyIdentity): String {
            val iv = ByteArray(12).also(SecureRandom()::nextBytes)
            val ct = NativeLegacyKeyAdapters.withAgreementKey(sealer, point, "magpie:conversation-key:v1") { material ->
                Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.ENCRYPT_MODE, SecretKeySpec(material, "AES"), GCMParameterSpec(128, iv))
                }.doFinal(conversationKey)
            }
            return String(NativeFlatJson.encode(linkedMapOf("v" to 1L, "by" to "u1", "iv" to NativeWire.encoded(iv), "ct" to NativeWire.encoded(ct))), Charsets.UTF_8)
        }
        val wrapped = identity().use(::wrap)
        /**
         * The record the key route returns for the conversation descriptor; a test reassigns it to
         * one sealed by another identity.
         */
        var record = wrapped

        /**
         * The identity descriptor commits to the hash of empty bytes and carries the point, while
         * the conversation descriptor commits to the hash of the record as first wrapped.
         */
        val self = NativeLegacyKeyDescriptor(NativeLegacyKeySurface.IDENTITY, "u1", 0, NativeWire.hash(ByteArray(0)), point)
        val conversation = NativeLegacyKeyDescriptor(NativeLegacyKeySurface.CONVERSATION, "c1", 0, NativeWire.hash(wrapped.toByteArray()))
        /**
         * The message is tied to conversation c1 and to the hash of the conversation descriptor's
         * encoding, and it records the body's size and hash.
         */
        val message = NativeLegacyArtifactDescriptor(NativeLegacyArtifactKind.MESSAGE_BODY, "m1", "c1", 0, 1,
            NativeWire.hash(conversation.encoded()), body.size.toLong(), NativeWire.hash(body), "text")
        /**
         * The key inventory's digest is passed into the artifact inventory and is also written
         * into the head, so both inventories are bound to it.
         */
        val keys = NativeLegacyInventoryState(recovery).apply { add(self); add(conversation) }
        val artifacts = NativeLegacyArtifactInventory(recovery, keys.digest()).apply { add(message) }
        /**
         * The head frames, in this order: the account, epoch, device, certificate and roster
         * bindings, the point, the key digest and count 2, the required-incomplete marker, the
         * artifact count 1, and the artifacts' bytes, pages and digest.
         */
        val head = NativeWire.frame(listOf(
            ByteBuffer.allocate(8).putInt(0x504C4834).putInt(4).array(), origin.toByteArray(), "u1".toByteArray(),
            NativeLegacyArchiveChunks.number(1), "d1".toByteArray(), vault.certificate.authorityId(), vault.certificate.digest(),
            vault.roster.digest(), NativeLegacyArchiveChunks.number(vault.roster.revision), vault.certificate.recoveryDigest(),
            point, keys.digest(), NativeLegacyArchiveChunks.number(2), keys.encodedCounts(),
            NativeLegacyArchiveChunks.number(NativeLegacyInventoryHead4.REQUIRED_INCOMPLETE), NativeLegacyArchiveChunks.number(1),
            NativeLegacyArchiveChunks.number(artifacts.bytes), NativeLegacyArchiveChunks.number(artifacts.pages), artifacts.digest(),
        ))
        /**
         * Verifying the head against the vault's certificate, roster and point yields the source
         * id, which is then echoed in every reply and page.
         */
        val id = NativeLegacyInventoryHead4.verify(vault.certificate, vault.roster, point, head).sourceId()

        init {
            // A page frames the source id, its offset, the item count twice, and then the framed
            // items themselves.
            fun page(offset: Long, items: List<ByteArray>) = NativeWire.frame(listOf(id,
                NativeLegacyArchiveChunks.number(offset), NativeLegacyArchiveChunks.number(items.size.toLong()),
                NativeLegacyArchiveChunks.number(items.size.toLong()), NativeWire.frame(items)))
            answer = { path, fields ->
                linkedMapOf<String, Any>("sourceId" to NativeWire.hex(id)) + when (path) {
                    "head" -> mapOf("head" to NativeWire.encoded(head))
                    "keys" -> mapOf("page" to NativeWire.encoded(page(0, listOf(self.encoded(), conversation.encoded()))))
                    "artifacts" -> mapOf("page" to NativeWire.encoded(page(0, listOf(message.encoded()))))
                    "key" -> {
                        // Decodes the posted descriptor, accepting between 1 and 1024 bytes.
                        val descriptor = NativeWire.bytes(fields["descriptor"] as String, 1, 1024)
                        // Only the conversation's descriptor gets a sealed record with author u1
                        // and the point; any other descriptor gets empty fields.
                        val sealed = descriptor.contentEquals(conversation.encoded())
                        mapOf("record" to NativeWire.encoded(NativeWire.frame(listOf(descriptor,
                            (if (sealed) record else "").toByteArray(), ByteArray(0), (if (sealed) "u1" else "").toByteArray(),
                            if (sealed) point else ByteArray(0), ByteArray(0)))))
                    }
                    else -> {
                        // A blob read returns maximum bytes of served starting at offset.
                        val offset = (fields["offset"] as Long).toInt()
                        mapOf("bytes" to NativeWire.encoded(served.copyOfRange(offset, offset + (fields["maximum"] as Long).toInt())))
                    }
                }
            }
        }

        /** A new session, exchange and source transport on the served archive. */
        fun source(): AndroidNativeLegacyArchive4Source {
            // The session is valid for 600,000 ms, which is ten minutes from now.
            val now = System.currentTimeMillis()
            val session = NativeTransportSession(scope, vault.certificate, vault.roster, "bearer".toByteArray(),
                NativeTransportKey.generate(scope), now, now + 600_000, System.nanoTime(), {}, System::nanoTime, System::currentTimeMillis)
            val (opened, pages) = NativeLegacyArchive4SourceTransport.open(AndroidNativeLegacyArchive4Exchange(session) {}, point)
            return AndroidNativeLegacyArchive4Source(opened, pages, identity())
        }

        // appendKeyPage refuses once artifact pages are stored, so a resumed journal skips it.
        fun journal(keys: Boolean = true) = NativeLegacyArchive4Journal.prepare(vault, source(), code.copyOf()).apply {
            // Each append returns true while pages remain, so each loop runs until its inventory
            // has been fully stored.
            while (keys && appendKeyPage()) Unit
            while (appendArtifactPage()) Unit
        }

        /**
         * The restore starts from the journal's verified readback and the account's active
         * recovery envelope, and its page source only returns the journal's stored key pages.
         */
        fun restore(journal: NativeLegacyArchive4Journal, input: CharArray = code.copyOf()) = NativeLegacyArchive4Restore.begin(
            NativeLegacyArchive4RecoveryProof.verified(journal.readback()), NativeAccountRecovery(access, scope).activeEnvelope(),
            input, recovery, vault.certificate.authorityId(), object : NativeLegacyArchive4RecoveryPages {
                override fun requireActive() = Unit
                override fun requireClosed() = Unit
                override fun keyPage(index: Long) = journal.encryptedKeyPage(index)
                override fun close() = Unit
            })
    }

    @Test fun archive4JournalRoundTripsASmallArchiveThroughTheSourceTransport() {
        val world = World()
        val journal = world.journal()
        val restore = world.restore(journal)
        // The key page follows inventory order: index 0 is the legacy private key and index 1 is
        // the conversation key.
        restore.openNextKey(0, journal.encryptedKeyPage(0)).use { chunk ->
            assertArrayEquals(world.pair.private.encoded, chunk.useKey(0) { it.copyOf() })
            assertArrayEquals(world.conversationKey, chunk.useKey(1) { it.copyOf() })
        }
        // The body's two artifact pages, 0 and 1, joined together give back the original 70,000
        // bytes.
        val clear = (0L..1L).map { restore.openNextArtifact(world.message, 0, it, journal.encryptedArtifactPage(0, it)) }
        assertArrayEquals(world.body, clear[0] + clear[1])
        // finish returns a digest that must equal the journal manifest's digest.
        assertArrayEquals(journal.manifest.digest(), restore.finish())
        journal.close()
        journal.requireClosed()
    }

    @Test fun wrongKeysAndTamperedPagesAreRefused() {
        val world = World()
        // A key record sealed under another identity does not open with the legacy one.
        world.record = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            .let { NativeLegacyIdentity.fromArchive(it.private.encoded, NativeP256.agreementPoint(it.public.encoded)) }.use(world::wrap)
        // The key record no longer opens under the legacy identity, so its GCM tag check fails
        // while the journal reads keys.
        assertThrows(AEADBadTagException::class.java) { world.journal() }
        // A blob that is not the artifact's original is refused at its last page.
        world.record = world.wrapped
        // Changes the final byte of the 70,000.
        world.served = world.body.copyOf().also { it[69_999] = (it[69_999] + 1).toByte() }
        assertThrows(IllegalArgumentException::class.java) { world.journal() }
        world.served = world.body
        val journal = world.journal(keys = false)
        // A wrong recovery code opens no restore; a changed stored key or artifact page is refused.
        assertThrows(NativeRecoveryRejected::class.java) { world.restore(journal, NativeRecoveryCode.generate().forNativeDisplay()) }
        // Changes the page in place and returns it, adding one to its last byte.
        val flipped = { page: ByteArray -> page.also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() } }
        assertThrows(AEADBadTagException::class.java) { world.restore(journal).openNextKey(0, flipped(journal.encryptedKeyPage(0))) }
        val restore = world.restore(journal)
        restore.openNextKey(0, journal.encryptedKeyPage(0)).close()
        assertThrows(AEADBadTagException::class.java) { restore.openNextArtifact(world.message, 0, 0, flipped(journal.encryptedArtifactPage(0, 0))) }
        // After the refused page, the same restore refuses even the unaltered page, throwing
        // NativeVaultLocked.
        assertThrows(NativeVaultLocked::class.java) { restore.openNextArtifact(world.message, 0, 0, journal.encryptedArtifactPage(0, 0)) }
    }
}
