/*
 * Pairs a 32-character hex id with a 64-character hex digest.
 */
package app.zenberex.shell.security

class NativeMessagingFanoutHandle(val id: String, val digest: String) {
    init { require(Regex("[0-9a-f]{32}").matches(id) && Regex("[0-9a-f]{64}").matches(digest)) }
}
