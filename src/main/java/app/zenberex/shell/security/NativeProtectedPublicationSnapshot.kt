/*
 * Freezes a manifest with a copy of its targets, and the manifest checks that inventory during
 * construction.
 */
package app.zenberex.shell.security

import java.util.ArrayList
import java.util.Collections

internal class NativeProtectedPublicationSnapshot(
    val manifest: NativeProtectedPublicationManifest,
    targets: List<NativeProtectedPublicationTarget>,
) {
    val targets: List<NativeProtectedPublicationTarget> =
        Collections.unmodifiableList(ArrayList(targets))

    init {
        manifest.requireInventory(this.targets)
    }

    /**
     * Throws if even one target is done.
     */
    fun requireUnpublishedCiphertexts() {
        if (targets.any(NativeProtectedPublicationTarget::done))
            throw NativeProtectedPublicationMissingCiphertext()
    }
}
