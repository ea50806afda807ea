package app.zenberex.shell.security

// Identity token guarding confidential signing authorization.
private val confidentialSigningAuthorizationCapability = Any()
