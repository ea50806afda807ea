/*
 * Pairs a validated header and verified membership with an unmodifiable copy of the bindings list.
 */
package app.zenberex.shell.security

import java.util.Collections

public class NativeProtectedGroupBindings(
    public val header: NativeProtectedGroupBindingHeader,
    public val membership: NativeVerifiedMembership,
    bindings: List<NativeRatchetBinding>
) { public val bindings: List<NativeRatchetBinding> = Collections.unmodifiableList(ArrayList(bindings)) }
