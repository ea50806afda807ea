/*
 * Identifies a vault by account, device, vault, epoch and realm and validates them on
 * construction. It encodes them into domain-separated byte contexts and SHA-256 hex storage ids.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest

data class NativeVaultScope(
    val account: String,
    val device: String,
    val vault: String,
    val epoch: Long,
    val realm: String,
) {
    init {
        listOf(account, device, vault).all { it.matches(Regex("[A-Za-z0-9_-]{1,128}")) }.also { require(it) }
        require(epoch > 0)
        NativeRealm.requireCanonical(realm)
    }

    /**
     * Each UTF-8 field gets a 4-byte big-endian length prefix, so ("ab","c") and ("a","bc") encode
     * differently. For example, "ab" becomes 00 00 00 02 61 62. A root context ends with an empty
     * record, encoded as 00 00 00 00.
     */
    private fun context(domain: String, record: String = ""): ByteArray {
        val fields = listOf(domain, realm, account, device, vault, epoch.toString(), record)
            .map(String::toByteArray)
        val output = ByteBuffer.allocate(fields.sumOf { 4 + it.size })
        fields.forEach { output.putInt(it.size).put(it) }
        return output.array()
    }

    fun rootContext(): ByteArray = context("pearl/native-vault/root/v2")

    fun recordContext(record: String): ByteArray {
        require(record.matches(Regex("[A-Za-z0-9_./:-]{1,256}")))
        return context("pearl/native-vault/record/v2", record)
    }

    /**
     * The result is 64 lowercase hex characters, two per digest byte.
     */
    fun storageId(): String = MessageDigest.getInstance("SHA-256")
        .digest(rootContext()).joinToString("") { "%02x".format(it) }

    fun recordStorageId(record: String): String =
        MessageDigest.getInstance("SHA-256").digest(recordContext(record))
            .joinToString("") { "%02x".format(it) }
}
