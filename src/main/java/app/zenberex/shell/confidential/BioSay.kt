package app.zenberex.shell.confidential

/** What the biometric prompt says: its [title] and the [cancel] label. */
class BioSay(val title: String, val cancel: String)
