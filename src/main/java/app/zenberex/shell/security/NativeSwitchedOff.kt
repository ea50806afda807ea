package app.zenberex.shell.security

/** Thrown when the native protocol is switched off. */
class NativeSwitchedOff : IllegalStateException("native protocol switched off")
