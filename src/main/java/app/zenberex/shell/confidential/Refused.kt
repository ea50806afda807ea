package app.zenberex.shell.confidential

/** Thrown whenever protocol code must fail closed instead of guessing. */
class Refused(reason: String) : Exception("confidential: $reason")
