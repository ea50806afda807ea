/*
 * Lists three states, ACTIVE, RETIRING and FAILED, with no behavior attached.
 */
package app.zenberex.shell.security

enum class NativeRatchet3Status {
    ACTIVE,

    RETIRING,

    FAILED,
}
