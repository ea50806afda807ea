package app.zenberex.shell.confidential

/** The chip did not answer. */
class ChipSilent : Exception("custody: chip silent")
