package app.zenberex.shell.confidential

/**
 * A key pair: [secret] is the private part and [public] the public part.
 * Zero [secret] with [wipe] when done with it.
 */
class KeyPair(val secret: ByteArray, val `public`: ByteArray) {
    /** An independent copy of both parts. */
    fun copy(): KeyPair = KeyPair(secret.copyOf(), `public`.copyOf())

    /** Destroys the private part in place. */
    fun wipe() { secret.fill(0) }
}
