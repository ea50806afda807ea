package app.zenberex.shell.security

internal data class NativeDiscoveryDeviceHint(
    val device: String,
    val certificate: String,
    val transportEligible: Boolean,
)
