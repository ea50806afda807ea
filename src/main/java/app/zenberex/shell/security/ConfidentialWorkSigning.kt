package app.zenberex.shell.security

/**
 * Creates a unique object that can only be matched by reference, visible within this module.
 */
internal val confidentialWorkSigningCapability = Any()
