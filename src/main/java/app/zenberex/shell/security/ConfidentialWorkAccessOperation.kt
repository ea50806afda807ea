package app.zenberex.shell.security

/** One exact operation scope, identified by its payload digest, authorized by local access. */
data class ConfidentialWorkAccessOperation(
    val name: String,
    val method: String,
    val target: String,
    val payloadDigest: String,
) {
    /**
     * Construction throws unless name and method are known values and the target and digest pass
     * the wire checks.
     */
    init {
        require(name in ConfidentialWorkWire.operations)
        require(method in ConfidentialWorkRequestWire.methods)
        ConfidentialWorkRequestWire.target(target)
        ConfidentialWorkWire.digest(payloadDigest)
    }
}
