/*
 * Single-method lookup that returns the existing device signing binding for a vault scope.
 */
package app.zenberex.shell.security

fun interface NativeHardwareDeviceBindingLookup {
    fun existing(scope: NativeVaultScope): NativeDeviceSigningBinding
}
