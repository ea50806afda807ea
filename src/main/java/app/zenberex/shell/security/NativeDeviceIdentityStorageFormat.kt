package app.zenberex.shell.security

/**
 * Declares two constants naming storage formats for a device identity.
 */
enum class NativeDeviceIdentityStorageFormat {
    LEGACY_SOFTWARE_V2,

    HARDWARE_P256_V3,
}
