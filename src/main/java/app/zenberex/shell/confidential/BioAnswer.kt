package app.zenberex.shell.confidential

/**
 * Each way opening the biometric seal can end.
 */
sealed class BioAnswer {
    /** The seal opened; [root] is the unsealed root. */
    class Root(val root: ByteArray) : BioAnswer()

    /** Fall back to the PIN path. */
    object Pin : BioAnswer()

    /** The seal no longer opens. */
    object Changed : BioAnswer()

    /** The user pressed cancel. */
    object Cancel : BioAnswer()
}
