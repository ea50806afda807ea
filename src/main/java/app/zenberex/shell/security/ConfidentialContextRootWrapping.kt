package app.zenberex.shell.security

/** Wraps, unwraps and forgets root material per binding and generation. */
interface ConfidentialContextRootWrapping {
    fun wrap(binding: ConfidentialWorkBinding, generation: String, root: ByteArray): ByteArray
    /**
     * Expects the same binding and generation that were passed to wrap.
     */
    fun unwrap(binding: ConfidentialWorkBinding, generation: String, wrapped: ByteArray): ByteArray
    fun forget(binding: ConfidentialWorkBinding, generation: String)
}
