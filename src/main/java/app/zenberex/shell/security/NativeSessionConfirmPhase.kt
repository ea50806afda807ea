/*
 * Initiator and responder steps of the confirmation exchange, each side moving between sending and
 * waiting until its READY state.
 */
package app.zenberex.shell.security

enum class NativeSessionConfirmPhase {
    INITIATOR_NEEDS_CHALLENGE,
    INITIATOR_WAIT_REPLY,
    INITIATOR_NEEDS_FINAL_CHALLENGE,
    INITIATOR_WAIT_FINAL_REPLY,
    INITIATOR_READY,
    RESPONDER_WAIT_CHALLENGE,
    RESPONDER_NEEDS_REPLY,
    RESPONDER_WAIT_FINAL_CHALLENGE,
    RESPONDER_NEEDS_FINAL_REPLY,
    RESPONDER_READY,
}
