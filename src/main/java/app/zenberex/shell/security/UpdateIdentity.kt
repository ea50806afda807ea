/*
 * Package name, version code and signer byte arrays, compared by UpdatePolicy.
 */
package app.zenberex.shell.security

data class UpdateIdentity(val packageName: String, val version: Long, val signers: List<ByteArray>)
