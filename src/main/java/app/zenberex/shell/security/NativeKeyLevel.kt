/*
 * Names three key storage levels, each with a lowercase string id.
 */
package app.zenberex.shell.security

enum class NativeKeyLevel(val id: String) {
    SOFTWARE("software"),
    TEE("tee"),
    STRONGBOX("strongbox")
}
