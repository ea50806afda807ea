/*
 * Exercises the update checks in three stages: the policy that compares a candidate's package,
 * version and signers with the installed identity, the store that keeps or discards a staged
 * candidate file by its inspection, and the transfer that downloads across redirects. Each stage
 * runs on in-memory fakes: a temporary file, a lambda inspection and a map of canned replies keyed
 * by URL.
 */
package app.zenberex.shell.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL

/** The checks behind verified updates. */
class UpdateChecksTest {
    @get:Rule val folder = TemporaryFolder()
    private val signer = byteArrayOf(1, 2, 3)
    private val installed = UpdateIdentity("app.zenberex.shell", 10, listOf(signer))

    @Test fun onlyAHigherVersionOfTheSamePackageAndSignersIsAccepted() {
        // The signer here is a copy, so signers are matched by byte content, not by array
        // identity.
        assertTrue(UpdatePolicy.accepts(installed, UpdateIdentity("app.zenberex.shell", 11, listOf(signer.copyOf()))))
        assertEquals(UpdateDisposition.REJECTED, UpdatePolicy.classify(installed, UpdateIdentity("app.zenberex.shell", 11, listOf(byteArrayOf(9)))))
        // Keeping the installed signer but adding a second one is still rejected, so the
        // candidate's signers must match the installed ones, not merely include them.
        assertEquals(UpdateDisposition.REJECTED, UpdatePolicy.classify(installed, UpdateIdentity("app.zenberex.shell", 11, listOf(signer, byteArrayOf(9)))))
        assertEquals(UpdateDisposition.REJECTED, UpdatePolicy.classify(installed, UpdateIdentity("app.other", 11, listOf(signer))))
        // An equal version code gives OBSOLETE rather than REJECTED.
        assertEquals(UpdateDisposition.OBSOLETE, UpdatePolicy.classify(installed, UpdateIdentity("app.zenberex.shell", 10, listOf(signer))))
    }

    @Test fun aStagedCandidateIsKeptOnlyWhenAvailable() {
        val file = folder.newFile("candidate.apk")
        fun store(disposition: UpdateDisposition?) = UpdateCandidateStore(file, Any(), { true }) {
            disposition?.let { UpdateInspection(installed, it) }
        }.prepare()
        assertEquals(UpdateStageStatus.READY, store(UpdateDisposition.AVAILABLE).status)
        assertTrue(file.exists())
        // A null inspection rejects the staged file and deletes it, so the next prepare finds no
        // file and reports ABSENT.
        assertEquals(UpdateStageStatus.REJECTED, store(null).status)
        assertFalse(file.exists())
        assertEquals(UpdateStageStatus.ABSENT, store(null).status)
    }

    private class Reply(override val status: Int, val bytes: ByteArray = ByteArray(0), override val location: String? = null) : UpdateReply {
        override val encoding: String? = null
        override val length = bytes.size.toLong()
        override fun body() = ByteArrayInputStream(bytes)
        override fun close() {}
    }

    @Test fun transferFollowsRedirectsOnItsOriginOnly() {
        val replies = mapOf(
            "https://updates.example/app.apk" to Reply(302, location = "/v11/app.apk"),
            "https://updates.example/v11/app.apk" to Reply(200, byteArrayOf(5, 6, 7)),
            "https://updates.example/away" to Reply(302, location = "https://elsewhere.example/app.apk"),
        )
        val transfer = UpdateTransfer("https://updates.example", { true }, { replies.getValue(it.toString()) })
        val output = ByteArrayOutputStream()
        // The relative location resolves against updates.example, and the returned count is the
        // three body bytes copied.
        assertEquals(3L, transfer.copy(URL("https://updates.example/app.apk"), output))
        assertEquals(listOf<Byte>(5, 6, 7), output.toByteArray().toList())
        // Neither refused URL is a key in the map, so fetching it would throw
        // NoSuchElementException from getValue. The IllegalStateException shows that the transfer
        // turns down a foreign host, or plain http on the same host, before it fetches anything.
        assertThrows(IllegalStateException::class.java) { transfer.copy(URL("https://updates.example/away"), ByteArrayOutputStream()) }
        assertThrows(IllegalStateException::class.java) { transfer.copy(URL("http://updates.example/app.apk"), ByteArrayOutputStream()) }
    }
}
