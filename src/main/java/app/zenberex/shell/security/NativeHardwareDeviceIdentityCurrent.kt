/*
 * Single-method check, requireCurrent, applied to a NativeHardwareDeviceIdentityStage.
 */
package app.zenberex.shell.security

fun interface NativeHardwareDeviceIdentityCurrent {
    fun requireCurrent(stage: NativeHardwareDeviceIdentityStage)
}
