/*
 * Validates the identifiers of a two-party ratchet session and writes them into one framed byte
 * form, whose hash is the binding digest; pqStep selects steps by the configured interval.
 */
package app.zenberex.shell.security

import java.io.DataOutputStream

data class NativeRatchetBinding(val conversation: String, val session: String, val initiator: NativeRatchetParty, val responder: NativeRatchetParty, val pqInterval: Int = 8, val groupAuthority: String? = null) {
    init {
        require(conversation.matches(Regex("[A-Za-z0-9_:-]{1,128}")))
        require(session.matches(Regex("[0-9a-f]{64}")) && session.any { it != '0' }); require(initiator != responder && initiator.scope.realm == responder.scope.realm)
        // One account may pair with itself only across two different devices.
        require(initiator.scope.account != responder.scope.account || initiator.device != responder.device)
        require(pqInterval in 2..32); require(groupAuthority == null || groupAuthority.matches(Regex("[0-9a-f]{64}")))
    }
    fun encoded(): ByteArray = NativeRatchetCrypto.frame {
        val out: DataOutputStream = this
        // A presence flag comes before the authority, which is written as 32 raw bytes decoded
        // from its hex pairs; when it is absent, only the flag is written.
        out.writeInt(1347568177); out.writeInt(2); out.writeInt(pqInterval); out.writeInt(2); NativeRatchetCrypto.text(out, PROTOCOL); NativeRatchetCrypto.text(out, initiator.scope.realm); NativeRatchetCrypto.text(out, conversation); NativeRatchetCrypto.text(out, session); out.writeBoolean(groupAuthority != null); groupAuthority?.chunked(2)?.map { it.toInt(16).toByte() }?.let { out.write(it.toByteArray()) }
        // The initiator is written before the responder, so swapping the roles changes the
        // encoding and therefore the digest.
        listOf(initiator, responder).forEach { party -> NativeRatchetCrypto.text(out, party.scope.account); out.writeLong(party.scope.epoch); NativeRatchetCrypto.text(out, party.device); NativeRatchetCrypto.text(out, party.certificate); out.writeLong(party.rosterRevision); NativeRatchetCrypto.text(out, party.roster) }
    }
    fun digest(): ByteArray = NativeRatchetCrypto.hash(encoded())
    /**
     * With interval 8, steps 8, 9, 16 and 17 qualify; steps 0 and 1 do not, because a step must
     * first reach the interval.
     */
    fun pqStep(step: Long): Boolean = step >= pqInterval && (step % pqInterval == 0L || step % pqInterval == 1L)
    fun party(isInitiator: Boolean): NativeRatchetParty = if (isInitiator) initiator else responder
    companion object { const val PROTOCOL = "pearl-shared-native-ratchet-draft2" }
}
