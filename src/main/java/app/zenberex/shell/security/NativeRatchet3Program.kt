package app.zenberex.shell.security

/** The features a job is created under. */
object NativeRatchet3Program {
    fun features(vararg dialects: NativeRatchet3Dialect): Set<NativeRatchet3Dialect> = dialects.toSet()
}
