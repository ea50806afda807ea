/*
 * The three outcomes of a resource decision: a bundled asset, a network pass-through, or a denial.
 */
package app.zenberex.shell.security

sealed interface NativeClientResource
{
    data class Local(val asset: NativeClientAsset) : NativeClientResource

    data object Network : NativeClientResource

    data object Denied : NativeClientResource
}
