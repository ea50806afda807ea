/*
 * Holds the kept profile entries plus a list of vault scopes under dropped, which is empty unless
 * given.
 */
package app.zenberex.shell.security

internal class NativeProfileCatalog(
    val entries: List<NativeProfileEntry>,
    val dropped: List<NativeVaultScope> = emptyList(),
)
