/*
 * Describes the conversation context a ratchet message is bound to: either direct, with epoch 0, a
 * fixed digest and no authority, or group, carrying the membership epoch, digest and authority
 * certificate. group and ordinaryGroup both require the binding and the verified membership to
 * share conversation, realm and authority, and require both parties to be targets. They differ
 * only in how target membership is tested. encoded produces a flag, epoch and digest frame, and
 * requireBinding checks a binding against the stored authority.
 */
package app.zenberex.shell.security

class NativeRatchetMessageContext private constructor(
    val epoch: Long,
    val digest: String,
    private val authority: String?,
) {
    /**
     * A direct context, whose authority is null, matches only a binding whose groupAuthority is
     * null. A mismatch throws IllegalArgumentException.
     */
    fun requireBinding(binding: NativeRatchetBinding) {
        require(binding.groupAuthority == authority)
    }

    /**
     * The flag byte is 0 for direct and 1 for group. It is followed by an 8-byte epoch and the
     * digest decoded from hex, which gives 1 + 8 + 32 = 41 bytes for a 64-character digest, the
     * value of BYTES.
     */
    fun encoded(): ByteArray = NativeRatchetCrypto.frame {
        writeByte(if (authority == null) 0 else 1)
        writeLong(epoch)
        write(NativeMessagingFanoutCodec.unhex(digest))
    }

    companion object {
        const val BYTES = 41

        fun direct() = NativeRatchetMessageContext(0, "0".repeat(64), null)

        fun group(
            binding: NativeRatchetBinding,
            membership: NativeVerifiedMembership,
        ): NativeRatchetMessageContext {
            // contains relies on the party's equals, so a target must equal the initiator or
            // responder as a whole.
            require(
                binding.conversation == membership.conversation &&
                    binding.initiator.scope.realm == membership.realm &&
                    binding.groupAuthority == membership.authority.certificate &&
                    membership.targets.contains(binding.initiator) &&
                    membership.targets.contains(binding.responder),
            )
            return NativeRatchetMessageContext(
                membership.epoch,
                membership.digest,
                membership.authority.certificate,
            )
        }

        fun ordinaryGroup(
            binding: NativeRatchetBinding,
            membership: NativeVerifiedMembership,
        ): NativeRatchetMessageContext {
            // Matches on scope, device and certificate only, so a target that differs in any other
            // field still counts, unlike the contains test in group.
            fun listed(party: NativeRatchetParty) = membership.targets.any { target ->
                target.scope == party.scope &&
                    target.device == party.device &&
                    target.certificate == party.certificate
            }
            require(
                binding.conversation == membership.conversation &&
                    binding.initiator.scope.realm == membership.realm &&
                    binding.groupAuthority == membership.authority.certificate &&
                    listed(binding.initiator) &&
                    listed(binding.responder),
            )
            return NativeRatchetMessageContext(
                membership.epoch,
                membership.digest,
                membership.authority.certificate,
            )
        }
    }
}
