/*
 * Holds a device string, its certificate string and a transport eligibility flag.
 */
package app.zenberex.shell.security

data class NativeDiscoveryDeviceHint(
    val device: String,
    val certificate: String,
    val transportEligible: Boolean,
)
