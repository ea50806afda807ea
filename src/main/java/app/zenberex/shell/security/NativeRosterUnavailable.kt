package app.zenberex.shell.security

/**
 * IllegalStateException with a fixed message saying the roster needs a verified transition.
 */
class NativeRosterUnavailable : IllegalStateException("native device roster requires verified transition")
