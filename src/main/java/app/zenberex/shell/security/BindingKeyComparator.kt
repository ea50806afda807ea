/*
 * Orders ratchet bindings by the membership key of each binding's remote party, as resolved
 * against the given local vault scope.
 */
package app.zenberex.shell.security

internal class BindingKeyComparator(private val local: NativeVaultScope) : Comparator<NativeRatchetBinding> {
    override fun compare(a: NativeRatchetBinding, b: NativeRatchetBinding): Int =
        NativeMessagingFanoutMembership.key(NativeProtectedGroupBindingCodec.remote(local, a))
            .compareTo(NativeMessagingFanoutMembership.key(NativeProtectedGroupBindingCodec.remote(local, b)))
}
