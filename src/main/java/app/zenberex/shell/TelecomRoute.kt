package app.zenberex.shell

/** An audio route Telecom offers a call: its id, its kind (earpiece, speaker, wired, bluetooth, car) and a device name. */
data class TelecomRoute(val id: String, val kind: String, val name: String)
