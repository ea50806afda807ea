package app.zenberex.shell.security

/**
 * AutoCloseable: close the challenge once it is confirmed or abandoned.
 */
interface NativeRecoveryChallenge : AutoCloseable {
    fun forNativeDisplay(): CharArray

    fun confirm(input: CharArray)
}
