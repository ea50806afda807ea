package app.zenberex.shell.confidential

/** Refusal from key custody, carrying the reason. */
class CustodyRefused(val why: String) : Exception("custody: $why")
